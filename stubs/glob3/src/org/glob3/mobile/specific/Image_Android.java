// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.specific;

import android.graphics.Bitmap;

import org.glob3.mobile.generated.IImage;

public class Image_Android implements IImage {
	private final Bitmap _bitmap;

	public Image_Android(Bitmap bitmap) {
		_bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return _bitmap;
	}

	@Override
	public int getWidth() {
		return _bitmap.getWidth();
	}

	@Override
	public int getHeight() {
		return _bitmap.getHeight();
	}
}
