// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public abstract class ICanvas {
	/** Width and height (ascent plus descent) of the text in the current font. */
	public abstract Vector2F textExtent(String text);

	public abstract void setFillColor(Color color);

	public abstract void setShadow(Color color, float blur, float offsetX, float offsetY);

	/** Draws the text with its baseline at y. */
	public abstract void fillText(String text, float x, float y);
}
