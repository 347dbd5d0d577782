// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public class Sector {
	public final Geodetic2D _lower;
	public final Geodetic2D _upper;

	public Sector(Geodetic2D lower, Geodetic2D upper) {
		_lower = lower;
		_upper = upper;
	}

	public static Sector fromDegrees(double lowerLat, double lowerLon, double upperLat, double upperLon) {
		return new Sector(new Geodetic2D(Angle.fromDegrees(lowerLat), Angle.fromDegrees(lowerLon)),
				new Geodetic2D(Angle.fromDegrees(upperLat), Angle.fromDegrees(upperLon)));
	}

	public double deltaLatitudeDegrees() {
		return _upper._latitude._degrees - _lower._latitude._degrees;
	}

	public double deltaLongitudeDegrees() {
		return _upper._longitude._degrees - _lower._longitude._degrees;
	}

	/** Takes percent of the size off, half on each side. */
	public Sector shrinkedByPercent(float percent) {
		final double dLat = deltaLatitudeDegrees() * percent / 2;
		final double dLon = deltaLongitudeDegrees() * percent / 2;
		return fromDegrees(_lower._latitude._degrees + dLat, _lower._longitude._degrees + dLon,
				_upper._latitude._degrees - dLat, _upper._longitude._degrees - dLon);
	}

	public Geodetic2D getCenter() {
		return new Geodetic2D(Angle.fromDegrees(_lower._latitude._degrees + deltaLatitudeDegrees() / 2),
				Angle.fromDegrees(_lower._longitude._degrees + deltaLongitudeDegrees() / 2));
	}

	public boolean contains(Geodetic2D position) {
		final double lat = position._latitude._degrees;
		final double lon = position._longitude._degrees;
		return lat >= _lower._latitude._degrees && lat <= _upper._latitude._degrees
				&& lon >= _lower._longitude._degrees && lon <= _upper._longitude._degrees;
	}

	public boolean touchesWith(Sector that) {
		return that._lower._latitude._degrees <= _upper._latitude._degrees
				&& that._upper._latitude._degrees >= _lower._latitude._degrees
				&& that._lower._longitude._degrees <= _upper._longitude._degrees
				&& that._upper._longitude._degrees >= _lower._longitude._degrees;
	}

	@Override
	public String toString() {
		return "Sector[" + _lower + " - " + _upper + "]";
	}
}
