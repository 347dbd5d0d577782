// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public class LayerTilesRenderParameters {
	public final Sector _topSector;
	public final int _topSectorSplitsByLatitude;
	public final int _topSectorSplitsByLongitude;
	public final int _firstLevel;
	public final int _maxLevel;
	public final Vector2I _tileTextureResolution;
	public final Vector2I _tileMeshResolution;
	public final boolean _mercator;

	public LayerTilesRenderParameters(Sector topSector, int topSectorSplitsByLatitude,
			int topSectorSplitsByLongitude, int firstLevel, int maxLevel, Vector2I tileTextureResolution,
			Vector2I tileMeshResolution, boolean mercator) {
		_topSector = topSector;
		_topSectorSplitsByLatitude = topSectorSplitsByLatitude;
		_topSectorSplitsByLongitude = topSectorSplitsByLongitude;
		_firstLevel = firstLevel;
		_maxLevel = maxLevel;
		_tileTextureResolution = tileTextureResolution;
		_tileMeshResolution = tileMeshResolution;
		_mercator = mercator;
	}
}
