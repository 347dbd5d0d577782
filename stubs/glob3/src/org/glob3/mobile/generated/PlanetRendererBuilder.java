// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public class PlanetRendererBuilder {
	private LayerSet _layerSet;
	private ElevationDataProvider _elevationDataProvider;
	private float _verticalExaggeration = 1;

	public void setLayerSet(LayerSet layerSet) {
		_layerSet = layerSet;
	}

	public void setElevationDataProvider(ElevationDataProvider elevationDataProvider) {
		_elevationDataProvider = elevationDataProvider;
	}

	public void setVerticalExaggeration(float verticalExaggeration) {
		_verticalExaggeration = verticalExaggeration;
	}

	public PlanetRenderer create() {
		return new PlanetRenderer(_layerSet == null ? new LayerSet() : _layerSet, _elevationDataProvider,
				_verticalExaggeration);
	}
}
