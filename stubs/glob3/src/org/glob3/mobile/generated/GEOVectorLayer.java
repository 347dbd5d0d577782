// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

import java.util.ArrayList;

/** Keeps its symbols: nothing is rasterized. */
public class GEOVectorLayer extends Layer {
	private final ArrayList<LayerTilesRenderParameters> _parametersList;
	private final ArrayList<GEOLineRasterSymbol> _symbols = new ArrayList<GEOLineRasterSymbol>();

	public GEOVectorLayer(ArrayList<LayerTilesRenderParameters> parametersList) {
		_parametersList = parametersList;
	}

	public void addSymbol(GEOLineRasterSymbol symbol) {
		_symbols.add(symbol);
	}

	public int getSymbolsCount() {
		return _symbols.size();
	}

	@Override
	public LayerTilesRenderParameters getLayerTilesRenderParameters() {
		return _parametersList.isEmpty() ? null : _parametersList.get(0);
	}
}
