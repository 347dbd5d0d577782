// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

import java.util.ArrayList;

public class GEO2DCoordinatesData {
	public final ArrayList<Geodetic2D> _coordinates;

	public GEO2DCoordinatesData(ArrayList<Geodetic2D> coordinates) {
		_coordinates = coordinates;
	}
}
