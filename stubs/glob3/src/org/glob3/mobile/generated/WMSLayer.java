// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

/** Kept only: no tile is fetched. */
public class WMSLayer extends Layer {
	/**
	 * Only _mapLayer, _serverURL and _parameters are read below. The other fields are stored and
	 * never used, whereas glob3 builds its WMS tile requests from the version, format, SRS, style
	 * and the other settings.
	 */
	private final String _mapLayer;
	private final URL _serverURL;
	private final WMSServerVersion _serverVersion;
	private final Sector _dataSector;
	private final String _format;
	private final String _srs;
	private final String _style;
	private final boolean _isTransparent;
	private final LevelTileCondition _condition;
	private final TimeInterval _timeToCache;
	private final boolean _readExpired;
	private final LayerTilesRenderParameters _parameters;
	private final float _transparency;

	public WMSLayer(String mapLayer, URL serverURL, WMSServerVersion serverVersion, Sector dataSector,
			String format, String srs, String style, boolean isTransparent, LevelTileCondition condition,
			TimeInterval timeToCache, boolean readExpired, LayerTilesRenderParameters parameters) {
		this(mapLayer, serverURL, serverVersion, dataSector, format, srs, style, isTransparent, condition,
				timeToCache, readExpired, parameters, 1);
	}

	public WMSLayer(String mapLayer, URL serverURL, WMSServerVersion serverVersion, Sector dataSector,
			String format, String srs, String style, boolean isTransparent, LevelTileCondition condition,
			TimeInterval timeToCache, boolean readExpired, LayerTilesRenderParameters parameters,
			float transparency) {
		_mapLayer = mapLayer;
		_serverURL = serverURL;
		_serverVersion = serverVersion;
		_dataSector = dataSector;
		_format = format;
		_srs = srs;
		_style = style;
		_isTransparent = isTransparent;
		_condition = condition;
		_timeToCache = timeToCache;
		_readExpired = readExpired;
		_parameters = parameters;
		_transparency = transparency;
	}

	/** The WMS layer name (for tests). */
	public String getName() {
		return _mapLayer;
	}

	@Override
	public LayerTilesRenderParameters getLayerTilesRenderParameters() {
		return _parameters;
	}

	@Override
	public String toString() {
		return "WMSLayer " + _mapLayer + " " + _serverURL;
	}
}
