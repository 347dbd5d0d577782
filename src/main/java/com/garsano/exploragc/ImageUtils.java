/*
 * Produces a map marker image for the glob3 engine. The constructor starts an asynchronous
 * download, and onDownload scales the picture so its shorter side matches the requested size.
 * resizeImage then optionally renders a text label, and createCanvas composes the image and the
 * wrapped label text on a canvas. The result arrives asynchronously in finalImage, so callers poll
 * isImageReady until it is non-null. If the download or the label build fails, nothing is reported
 * and finalImage stays null.
 */
package com.garsano.exploragc;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import org.glob3.mobile.generated.Camera;
import org.glob3.mobile.generated.Color;
import org.glob3.mobile.generated.G3MContext;
import org.glob3.mobile.generated.GFont;
import org.glob3.mobile.generated.ICanvas;
import org.glob3.mobile.generated.IImage;
import org.glob3.mobile.generated.IImageBuilderListener;
import org.glob3.mobile.generated.IImageDownloadListener;
import org.glob3.mobile.generated.IImageListener;
import org.glob3.mobile.generated.ILogger;
import org.glob3.mobile.generated.LabelImageBuilder;
import org.glob3.mobile.generated.TimeInterval;
import org.glob3.mobile.generated.URL;
import org.glob3.mobile.specific.Canvas_Android;
import org.glob3.mobile.specific.Image_Android;

public class ImageUtils {

	Context ctx;
	private Image_Android originalImage;
	public Image_Android finalImage;
	public IImage textImage;
	private G3MContext context;
	private boolean squareMarker;

	/* Marker Settings */

	public ImageUtils(Context ctx, G3MContext context, String url, Camera camera,
			double percent, String text, boolean isSquareMarker) {
		// Both sides are a percentage of the shorter viewport side. On a 1080x1920 viewport with
		// percent 10, the value is (int)(10800.0) / 100 = 108.
		this(ctx, context, url, givePercentFromShortestSide(camera, percent),
				givePercentFromShortestSide(camera, percent), text,
				isSquareMarker);
	}

	/**
	 * Becomes true only after createCanvas's image callback has run.
	 */
	public boolean isImageReady() {

		if (finalImage != null) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * A label longer than 25 characters is wrapped, and lines are spaced 5 px beyond their text
	 * height.
	 */
	final int charactersForLine = 25;
	final int heightIncrement = 5;
	final int widthIncrement = 5;
	/**
	 * The label text is consumed while wrapping: createCanvas overwrites this field with the
	 * unprinted remainder.
	 */
	String text;

	public ImageUtils(Context ctx, G3MContext context, String url,
			final int width, final int height, String text,
			boolean isSquareMarker) {
		this.ctx = ctx;
		this.context = context;
		this.squareMarker = isSquareMarker;
		context.getDownloader().requestImage(new URL(url, false), 1000L,
				TimeInterval.fromSeconds(1.5e7), false,
				new IImageDownloadListener() {

					@Override
					public void onDownload(URL url, IImage image, boolean expired) {
						originalImage = (Image_Android) image;

						double imageWidth = originalImage.getWidth();
						double imageHeight = originalImage.getHeight();

						// imageRatio is long side over short side, so it is always 1 or more. The
						// requested box grows along the longer side: a 200x400 photo asked at
						// 108x108 gives a ratio of 2 and is drawn at 108x216.
						double imageRatio = Math.max(imageWidth, imageHeight)
								/ Math.min(imageWidth, imageHeight);

						if (imageWidth < imageHeight) {
							resizeImage(width, (int) (height * imageRatio));
						} else {
							resizeImage((int) (width * imageRatio), height);
						}

					}

					@Override
					public void onError(URL url) {
					}

					@Override
					public void onCancel(URL url) {
					}

					@Override
					public void onCanceledDownload(URL url, IImage image,
							boolean expired) {
					}
				}, true);
		this.text = text;
	}

	private static int givePercentFromShortestSide(Camera camera,
			double percent) {
		double viewPortHeight = camera.getViewPortHeight();
		double viewPortWidth = camera.getViewPortWidth();
		double min = Math.min(viewPortHeight, viewPortWidth);
		// The cast applies before the integer division, so 1080 * 7.5 = 8100 becomes 81.
		return (int) (min * percent) / 100;
	}

	private void resizeImage(final int width, final int height) {

		// With a non-empty label, canvas creation waits until the label image has been built,
		// because the label's width sets the canvas width.
		if (text != null && !text.equals("")) {

			Resources r = ctx.getResources();
			final int dips = 24;
			final float px = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, dips, r.getDisplayMetrics());

			GFont font = GFont.sansSerif(px, false);
			LabelImageBuilder textBuilder = new LabelImageBuilder(text, font);
			textBuilder.build(this.context, new IImageBuilderListener() {

				@Override
				public void onError(String error) {
				}

				@Override
				public void imageCreated(IImage image, String imageName) {

					textImage = image;

					// The canvas is at least as wide as both the image and the label, plus 5 px.
					// Square markers add only the label height below the image, while other
					// markers double the image height. For a 108x108 image and a 300 px wide
					// label, the canvas is 305 wide.
					if (squareMarker) {
						createCanvas(width,
								height,
								Math.max(width, textImage.getWidth())
										+ widthIncrement, height
										+ textImage.getHeight());
					} else {
						createCanvas(width,
								height,
								Math.max(width, textImage.getWidth())
										+ widthIncrement, height * 2);
					}

				}

				@Override
				public void dispose() {
				}
			}, true);

		} else {

			// Without a label, the canvas is exactly the scaled image size.
			createCanvas(width, height, width, height);

		}
	}

	private void createCanvas(int width, int height, int canvasWidth,
			int canvasHeight) {

		Canvas_Android cnv = new Canvas_Android();

		cnv.initialize(canvasWidth, canvasHeight);

		Resources r = this.ctx.getResources();
		final int dips = 24;
		final float px = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dips, r.getDisplayMetrics());
		ILogger.instance().logInfo(
				"Pixeles para una letra de fuente " + Integer.toString(dips)
						+ ":" + Float.toString(px));
		GFont font = GFont.sansSerif(px, true);

		cnv.setFont(font);

		if (textImage != null) {

			// Centres the image horizontally: (305 - 108) / 2 = 98 px from the left.
			double displacement = (canvasWidth - width) / 2;
			cnv.drawImage(originalImage, (int) displacement, 0, width, height);

			if (text.length() > charactersForLine) {

				int position = -1;
				int originalY = height;
				while (text.length() > charactersForLine) {

					position = -1;
					// look for the space closest to the line break position
					for (int i = 0; (charactersForLine - 1) - i > 0
							&& i + (charactersForLine - 1) < text.length(); i++) {
						if (text.charAt((charactersForLine - 1) - i) == ' ') {
							position = (charactersForLine - 1) - i;
							break;
						} else if (text.charAt(i + (charactersForLine - 1)) == ' ') {
							position = i + (charactersForLine - 1);
							break;
						}
					}

					// If no usable space is found, the whole remainder is drawn on one line. The
					// -1 position then stops it from being drawn again after the loop.
					if (position == -1) {
						drawText(cnv, text, canvasWidth, originalY);
						break;
					}

					String line = text.substring(0, position);
					String rest = text.substring(position + 1,
							text.length());

					// Each line pushes the next one down by its own measured height plus
					// heightIncrement, starting just below the image.
					int textHeight = (int) cnv.textExtent(line)._y + heightIncrement;

					drawText(cnv, line, canvasWidth, originalY);

					originalY += textHeight;

					text = rest;

				}

				if (position != -1) {
					drawText(cnv, text, canvasWidth, originalY);
				}

			} else {
				drawText(cnv, text, canvasWidth, height);
			}

		} else {
			cnv.drawImage(originalImage, 0, 0, width, height);

		}
		// Rendering to an image is asynchronous, and only this callback sets finalImage.
		cnv.createImage(new IImageListener() {

			@Override
			public void imageCreated(IImage image) {
				finalImage = (Image_Android) image;
			}
		}, true);
	}

	/**
	 * Centres the text horizontally and places its baseline one text height below originalY. It
	 * draws four black copies offset by 1 px diagonally as an outline, then the white text on top.
	 */
	private void drawText(ICanvas cnv, String text, double canvasWidth,
			int originalY) {

		double textSizeX = (int) cnv.textExtent(text)._x;

		double offset = (canvasWidth - textSizeX) / 2;

		cnv.setFillColor(Color.black());
		cnv.setShadow(Color.black(), 0, 1, 1);
		cnv.fillText(text, (int) offset - 1, (int) cnv.textExtent(text)._y
				+ originalY - 1);
		cnv.fillText(text, (int) offset - 1, (int) cnv.textExtent(text)._y
				+ originalY + 1);

		cnv.fillText(text, (int) offset + 1, (int) cnv.textExtent(text)._y
				+ originalY - 1);
		cnv.fillText(text, (int) offset + 1, (int) cnv.textExtent(text)._y
				+ originalY + 1);

		cnv.setFillColor(Color.white());
		cnv.fillText(text, (int) offset, (int) cnv.textExtent(text)._y
				+ originalY);
	}
}
