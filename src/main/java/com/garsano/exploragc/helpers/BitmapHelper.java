package com.garsano.exploragc.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapHelper {
	
	/**
	 * Decodes the whole image behind uri (a camera or gallery content Uri) at full size; the
	 * callers scale it down afterwards. Returns null when the stream is not an image. Throws when
	 * the Uri cannot be opened.
	 */
	public static Bitmap readBitmap(Context context, Uri uri) throws FileNotFoundException {
		InputStream entrada = context.getContentResolver().openInputStream(uri);
		if (entrada == null) {
			throw new FileNotFoundException("No se puede abrir " + uri);
		}
		try {
			return BitmapFactory.decodeStream(entrada);
		} finally {
			try {
				entrada.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
