// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public class GFont {
	private final float _size;
	private final boolean _bold;

	private GFont(float size, boolean bold) {
		_size = size;
		_bold = bold;
	}

	public static GFont sansSerif(float size, boolean bold) {
		return new GFont(size, bold);
	}

	public float getSize() {
		return _size;
	}

	public boolean isBold() {
		return _bold;
	}
}
