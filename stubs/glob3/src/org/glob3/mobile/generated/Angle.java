// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public class Angle {
	public final double _degrees;
	public final double _radians;

	private Angle(double degrees) {
		_degrees = degrees;
		_radians = Math.toRadians(degrees);
	}

	public static Angle fromDegrees(double degrees) {
		return new Angle(degrees);
	}

	@Override
	public String toString() {
		return _degrees + "d";
	}
}
