// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public class Geodetic2D {
	public final Angle _latitude;
	public final Angle _longitude;

	public Geodetic2D(Angle latitude, Angle longitude) {
		_latitude = latitude;
		_longitude = longitude;
	}

	@Override
	public String toString() {
		return "(lat=" + _latitude + ", lon=" + _longitude + ")";
	}
}
