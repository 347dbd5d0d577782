// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public class Vector2I {
	public final int _x;
	public final int _y;

	public Vector2I(int x, int y) {
		_x = x;
		_y = y;
	}
}
