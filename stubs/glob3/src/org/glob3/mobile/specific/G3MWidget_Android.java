// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.specific;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.glob3.mobile.generated.Angle;
import org.glob3.mobile.generated.Camera;
import org.glob3.mobile.generated.G3MContext;
import org.glob3.mobile.generated.G3MWidget;
import org.glob3.mobile.generated.Geodetic3D;
import org.glob3.mobile.generated.IImage;
import org.glob3.mobile.generated.IImageDownloadListener;
import org.glob3.mobile.generated.Mark;
import org.glob3.mobile.generated.MarksRenderer;
import org.glob3.mobile.generated.PlanetRenderer;
import org.glob3.mobile.generated.Renderer;
import org.glob3.mobile.generated.TimeInterval;
import org.glob3.mobile.generated.URL;

/**
 * The globe view. Draws no globe: it has the background colour and, as child TextViews tagged with
 * their Mark, the marks of the MarksRenderers (label, and icon or image above it), placed by a
 * top-down view from the camera. A click on such a view calls the mark's MarkTouchListener. While
 * attached to a window it runs a frame every FRAME_MS on the main looper.
 */
public class G3MWidget_Android extends FrameLayout {
	public static final long FRAME_MS = 50;
	private static final double HALF_FIELD_OF_VIEW_TAN = Math.tan(Math.toRadians(30));

	private final G3MWidget _widget;
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private final HashMap<Mark, TextView> _markViews = new HashMap<Mark, TextView>();
	private boolean _attached;

	private final Runnable _frame = new Runnable() {
		@Override
		public void run() {
			if (!_attached || _widget.isDestroyed()) {
				return;
			}
			_widget.onFrame(getWidth(), getHeight());
			updateMarkViews();
			_handler.postDelayed(this, FRAME_MS);
		}
	};

	public G3MWidget_Android(Context context, G3MWidget widget) {
		super(context);
		_widget = widget;
		setBackgroundColor(widget.getBackgroundColor().toARGB());
	}

	public G3MWidget getG3MWidget() {
		return _widget;
	}

	public G3MContext getG3MContext() {
		return _widget.getG3MContext();
	}

	public PlanetRenderer getPlanetRenderer() {
		return _widget.getPlanetRenderer();
	}

	public Camera getNextCamera() {
		return _widget.getNextCamera();
	}

	public void setCameraPosition(Geodetic3D position) {
		_widget.setCameraPosition(position);
	}

	public void setCameraHeading(Angle heading) {
		_widget.setCameraHeading(heading);
	}

	public void setCameraPitch(Angle pitch) {
		_widget.setCameraPitch(pitch);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		_attached = true;
		_handler.removeCallbacks(_frame);
		_handler.post(_frame);
	}

	@Override
	protected void onDetachedFromWindow() {
		_attached = false;
		_handler.removeCallbacks(_frame);
		super.onDetachedFromWindow();
	}

	private void updateMarkViews() {
		final HashSet<Mark> marks = new HashSet<Mark>();
		for (final Renderer renderer : _widget.getRenderers()) {
			if (renderer instanceof MarksRenderer) {
				marks.addAll(((MarksRenderer) renderer).getMarks());
			}
		}
		for (final Mark mark : new ArrayList<Mark>(_markViews.keySet())) {
			if (!marks.contains(mark)) {
				removeView(_markViews.remove(mark));
			}
		}
		for (final Mark mark : marks) {
			TextView view = _markViews.get(mark);
			if (view == null) {
				view = createMarkView(mark);
				_markViews.put(mark, view);
				addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			placeMarkView(mark, view);
		}
	}

	private TextView createMarkView(final Mark mark) {
		final TextView view = new TextView(getContext());
		view.setTag(mark);
		view.setText(mark.getLabel());
		if (mark.getLabelFontSize() > 0) {
			view.setTextSize(mark.getLabelFontSize());
		}
		if (mark.getLabelFontColor() != null) {
			view.setTextColor(mark.getLabelFontColor().toARGB());
		}
		if (mark.getLabelShadowColor() != null) {
			view.setShadowLayer(2, 1, 1, mark.getLabelShadowColor().toARGB());
		}
		final IImage image = mark.getImage();
		if (image instanceof Image_Android) {
			setIcon(view, (Image_Android) image);
		} else if (mark.getIconURL() != null) {
			_widget.getG3MContext().getDownloader().requestImage(mark.getIconURL(), 1000,
					TimeInterval.fromDays(30), true, new IImageDownloadListener() {
						@Override
						public void onDownload(URL url, IImage icon, boolean expired) {
							setIcon(view, (Image_Android) icon);
						}

						@Override
						public void onError(URL url) {
						}

						@Override
						public void onCancel(URL url) {
						}

						@Override
						public void onCanceledDownload(URL url, IImage icon, boolean expired) {
						}
					}, true);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mark.touched();
			}
		});
		return view;
	}

	private void setIcon(TextView view, Image_Android image) {
		view.setCompoundDrawablesWithIntrinsicBounds(null,
				new BitmapDrawable(getResources(), image.getBitmap()), null, null);
	}

	/** The mark's bottom centre goes where a camera looking straight down would see it. */
	private void placeMarkView(Mark mark, View view) {
		final Camera camera = _widget.getCurrentCamera();
		final Geodetic3D eye = camera.getGeodeticPosition();
		final Geodetic3D position = mark.getPosition();
		final int width = getWidth();
		final int height = getHeight();
		// Stands in for glob3's 3D projection with a flat top-down scale for a 60-degree vertical
		// field of view (tan 30° on each side), with eye heights below 1 m counted as 1 m; for
		// example, an eye at 1000 m over a 1000 px tall view gives 1000 / (2 · 1000 · 0.577) ≈
		// 0.87 px per metre.
		final double pixelsPerMetre = height / (2 * Math.max(1, eye._height) * HALF_FIELD_OF_VIEW_TAN);
		final double north = (position._latitude._degrees - eye._latitude._degrees) * 111320;
		final double east = (position._longitude._degrees - eye._longitude._degrees) * 111320
				* Math.cos(eye._latitude._radians);
		final double heading = camera.getHeading()._radians;
		// Rotates the east/north offset by the heading so that the direction the camera faces is
		// screen-up; with heading 90°, right = -north and up = east, so a mark due east of the eye
		// appears above the centre.
		final double right = east * Math.cos(heading) - north * Math.sin(heading);
		final double up = east * Math.sin(heading) + north * Math.cos(heading);
		view.setX((float) (width / 2.0 + right * pixelsPerMetre - view.getWidth() / 2.0));
		view.setY((float) (height / 2.0 - up * pixelsPerMetre - view.getHeight()));
	}
}
