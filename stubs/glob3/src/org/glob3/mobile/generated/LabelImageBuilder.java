// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.glob3.mobile.specific.Image_Android;

/** Draws a white text in the font into an image of the text's size. */
public class LabelImageBuilder {
	private final String _text;
	private final GFont _font;

	public LabelImageBuilder(String text, GFont font) {
		_text = text;
		_font = font;
	}

	public void build(G3MContext context, IImageBuilderListener listener, boolean deleteListener) {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(_font.getSize());
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, _font.isBold() ? Typeface.BOLD : Typeface.NORMAL));
		paint.setColor(0xFFFFFFFF);
		final Paint.FontMetrics metrics = paint.getFontMetrics();
		final int width = Math.max(1, (int) Math.ceil(paint.measureText(_text)));
		final int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawText(_text, 0, -metrics.ascent, paint);
		listener.imageCreated(new Image_Android(bitmap), "label:" + _text);
		if (deleteListener) {
			listener.dispose();
		}
	}
}
