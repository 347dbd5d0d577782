// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public class GEO2DLineRasterStyle {
	public final Color _color;
	public final float _width;
	public final StrokeCap _cap;
	public final StrokeJoin _join;
	public final float _miterLimit;
	public final float[] _dashLengths;
	public final int _dashCount;
	public final int _dashPhase;

	public GEO2DLineRasterStyle(Color color, float width, StrokeCap cap, StrokeJoin join, float miterLimit,
			float[] dashLengths, int dashCount, int dashPhase) {
		_color = color;
		_width = width;
		_cap = cap;
		_join = join;
		_miterLimit = miterLimit;
		_dashLengths = dashLengths;
		_dashCount = dashCount;
		_dashPhase = dashPhase;
	}
}
