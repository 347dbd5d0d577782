// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public class GEOLineRasterSymbol {
	public final GEO2DCoordinatesData _coordinates;
	public final GEO2DLineRasterStyle _style;

	public GEOLineRasterSymbol(GEO2DCoordinatesData coordinates, GEO2DLineRasterStyle style) {
		_coordinates = coordinates;
		_style = style;
	}
}
