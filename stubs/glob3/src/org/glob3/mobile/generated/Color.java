// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public class Color {
	public final float _red;
	public final float _green;
	public final float _blue;
	public final float _alpha;

	private Color(float red, float green, float blue, float alpha) {
		_red = red;
		_green = green;
		_blue = blue;
		_alpha = alpha;
	}

	public static Color fromRGBA255(int red, int green, int blue, int alpha) {
		return new Color(red / 255f, green / 255f, blue / 255f, alpha / 255f);
	}

	public static Color newFromRGBA(float red, float green, float blue, float alpha) {
		return new Color(red, green, blue, alpha);
	}

	public static Color red() {
		return new Color(1, 0, 0, 1);
	}

	public static Color black() {
		return new Color(0, 0, 0, 1);
	}

	public static Color white() {
		return new Color(1, 1, 1, 1);
	}

	/** The colour as an Android-style 0xAARRGGBB int. */
	public int toARGB() {
		return (Math.round(_alpha * 255) << 24) | (Math.round(_red * 255) << 16)
				| (Math.round(_green * 255) << 8) | Math.round(_blue * 255);
	}
}
