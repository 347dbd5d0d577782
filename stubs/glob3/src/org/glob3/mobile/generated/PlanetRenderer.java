// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

/**
 * Draws nothing. A frame "renders" the top-level tiles of the first layer (or one tile) once the
 * viewport has a size and the elevation data provider, if any, has its grids.
 */
public class PlanetRenderer {
	private final LayerSet _layerSet;
	private final ElevationDataProvider _elevationDataProvider;
	private final float _verticalExaggeration;
	private int _renderedTiles;

	public PlanetRenderer(LayerSet layerSet, ElevationDataProvider elevationDataProvider,
			float verticalExaggeration) {
		_layerSet = layerSet;
		_elevationDataProvider = elevationDataProvider;
		_verticalExaggeration = verticalExaggeration;
	}

	public void initialize(G3MContext context) {
		if (_elevationDataProvider != null) {
			_elevationDataProvider.initialize(context);
		}
	}

	public void render(int viewportWidth, int viewportHeight) {
		if (viewportWidth <= 0 || viewportHeight <= 0
				|| (_elevationDataProvider != null && !_elevationDataProvider.isReadyToRender())) {
			_renderedTiles = 0;
			return;
		}
		LayerTilesRenderParameters parameters = null;
		if (_layerSet != null && _layerSet.size() > 0) {
			parameters = _layerSet.getLayer(0).getLayerTilesRenderParameters();
		}
		_renderedTiles = (parameters == null) ? 1
				: parameters._topSectorSplitsByLatitude * parameters._topSectorSplitsByLongitude;
	}

	public int getNumberOfRenderedTiles() {
		return _renderedTiles;
	}

	public LayerSet getLayerSet() {
		return _layerSet;
	}
}
