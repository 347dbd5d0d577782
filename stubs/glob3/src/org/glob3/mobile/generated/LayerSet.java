// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

import java.util.ArrayList;

public class LayerSet {
	private final ArrayList<Layer> _layers = new ArrayList<Layer>();

	public LayerSet() {
	}

	public void addLayer(Layer layer) {
		_layers.add(layer);
	}

	public void removeAllLayers(boolean deleteLayers) {
		_layers.clear();
	}

	public int size() {
		return _layers.size();
	}

	public Layer getLayer(int index) {
		return _layers.get(index);
	}
}
