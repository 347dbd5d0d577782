// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public class Planet {
	private static final double RADIUS = 6378137.0;

	private Planet() {
	}

	public static Planet createFlatEarth() {
		return new Planet();
	}

	/** Great-circle distance in metres. */
	public double computePreciseLatLonDistance(Geodetic2D g1, Geodetic2D g2) {
		final double dLat = g2._latitude._radians - g1._latitude._radians;
		final double dLon = g2._longitude._radians - g1._longitude._radians;
		final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(g1._latitude._radians)
				* Math.cos(g2._latitude._radians) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
