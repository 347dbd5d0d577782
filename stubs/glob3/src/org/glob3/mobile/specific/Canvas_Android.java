// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.specific;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import org.glob3.mobile.generated.Color;
import org.glob3.mobile.generated.GFont;
import org.glob3.mobile.generated.ICanvas;
import org.glob3.mobile.generated.IImage;
import org.glob3.mobile.generated.IImageListener;
import org.glob3.mobile.generated.Vector2F;

/** Draws on an Android Bitmap. */
public class Canvas_Android extends ICanvas {
	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap _bitmap;
	private Canvas _canvas;

	public Canvas_Android() {
	}

	public void initialize(int width, int height) {
		_bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		_canvas = new Canvas(_bitmap);
	}

	public void setFont(GFont font) {
		_paint.setTextSize(font.getSize());
		_paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, font.isBold() ? Typeface.BOLD : Typeface.NORMAL));
	}

	@Override
	public Vector2F textExtent(String text) {
		final Paint.FontMetrics metrics = _paint.getFontMetrics();
		return new Vector2F(_paint.measureText(text), metrics.descent - metrics.ascent);
	}

	@Override
	public void setFillColor(Color color) {
		_paint.setColor(color.toARGB());
	}

	@Override
	public void setShadow(Color color, float blur, float offsetX, float offsetY) {
		_paint.setShadowLayer(Math.max(blur, 0.5f), offsetX, offsetY, color.toARGB());
	}

	@Override
	public void fillText(String text, float x, float y) {
		_canvas.drawText(text, x, y, _paint);
	}

	public void drawImage(IImage image, float left, float top, float width, float height) {
		_canvas.drawBitmap(((Image_Android) image).getBitmap(), null,
				new RectF(left, top, left + width, top + height), null);
	}

	/**
	 * The autodelete flag is ignored in this stub, while glob3 disposes the listener after the
	 * call when it is true.
	 */
	public void createImage(IImageListener listener, boolean autodelete) {
		listener.imageCreated(new Image_Android(_bitmap));
	}
}
