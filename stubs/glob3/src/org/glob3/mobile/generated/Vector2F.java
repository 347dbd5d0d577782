// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public class Vector2F {
	public final float _x;
	public final float _y;

	public Vector2F(float x, float y) {
		_x = x;
		_y = y;
	}
}
