// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public class Geodetic3D {
	public final Angle _latitude;
	public final Angle _longitude;
	public final double _height;

	public Geodetic3D(Angle latitude, Angle longitude, double height) {
		_latitude = latitude;
		_longitude = longitude;
		_height = height;
	}

	public Geodetic3D(Geodetic2D position, double height) {
		this(position._latitude, position._longitude, height);
	}

	public Geodetic2D asGeodetic2D() {
		return new Geodetic2D(_latitude, _longitude);
	}

	@Override
	public String toString() {
		return "(lat=" + _latitude + ", lon=" + _longitude + ", height=" + _height + ")";
	}
}
