// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

/** A label and/or an icon (by URL or as an image) at a position. An image mark has an empty label. */
public class Mark {
	private final String _label;
	private final URL _iconURL;
	private final IImage _image;
	private final String _imageID;
	private final Geodetic3D _position;
	private final AltitudeMode _altitudeMode;
	private final double _minDistanceToCamera;
	private final float _labelFontSize;
	private final Color _labelFontColor;
	private final Color _labelShadowColor;
	private final MarkUserData _userData;
	private final MarkTouchListener _listener;

	/**
	 * This constructor drops labelBottom, labelGapSize and both auto-delete flags, so the label's
	 * place beside the icon and the gap between them come from nothing here, while glob3's Mark
	 * keeps these arguments and uses them.
	 */
	public Mark(String label, URL iconURL, Geodetic3D position, AltitudeMode altitudeMode,
			double minDistanceToCamera, boolean labelBottom, float labelFontSize, Color labelFontColor,
			Color labelShadowColor, int labelGapSize, MarkUserData userData, boolean autoDeleteUserData,
			MarkTouchListener listener, boolean autoDeleteListener) {
		this(label, iconURL, null, null, position, altitudeMode, minDistanceToCamera, labelFontSize,
				labelFontColor, labelShadowColor, userData, listener);
	}

	public Mark(IImage image, String imageID, Geodetic3D position, AltitudeMode altitudeMode,
			double minDistanceToCamera, MarkUserData userData, boolean autoDeleteUserData,
			MarkTouchListener listener, boolean autoDeleteListener) {
		this("", null, image, imageID, position, altitudeMode, minDistanceToCamera, 0, null, null, userData,
				listener);
	}

	public Mark(String label, Geodetic3D position, AltitudeMode altitudeMode, double minDistanceToCamera,
			float labelFontSize, Color labelFontColor, Color labelShadowColor, MarkUserData userData,
			boolean autoDeleteUserData, MarkTouchListener listener) {
		this(label, null, null, null, position, altitudeMode, minDistanceToCamera, labelFontSize,
				labelFontColor, labelShadowColor, userData, listener);
	}

	private Mark(String label, URL iconURL, IImage image, String imageID, Geodetic3D position,
			AltitudeMode altitudeMode, double minDistanceToCamera, float labelFontSize, Color labelFontColor,
			Color labelShadowColor, MarkUserData userData, MarkTouchListener listener) {
		_label = label;
		_iconURL = iconURL;
		_image = image;
		_imageID = imageID;
		_position = position;
		_altitudeMode = altitudeMode;
		_minDistanceToCamera = minDistanceToCamera;
		_labelFontSize = labelFontSize;
		_labelFontColor = labelFontColor;
		_labelShadowColor = labelShadowColor;
		_userData = userData;
		_listener = listener;
	}

	public String getLabel() {
		return _label;
	}

	public URL getIconURL() {
		return _iconURL;
	}

	public IImage getImage() {
		return _image;
	}

	public Geodetic3D getPosition() {
		return _position;
	}

	public float getLabelFontSize() {
		return _labelFontSize;
	}

	public Color getLabelFontColor() {
		return _labelFontColor;
	}

	public Color getLabelShadowColor() {
		return _labelShadowColor;
	}

	public MarkTouchListener getMarkTouchListener() {
		return _listener;
	}

	/** Calls the touch listener, as a tap on the mark does; false when there is none. */
	public boolean touched() {
		return _listener != null && _listener.touchedMark(this);
	}
}
