// Stand-in for Google Maps (play-services-maps, com.google.android.gms.maps.MapView), written for
// this app. No tiles: a FrameLayout whose background colour tells the map type, whose children
// are the markers and the open info window (see GoogleMap), placed by a simple linear projection
// around the camera target. A tap or a long press on its empty area becomes a LatLng for the
// map's click listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private GoogleMap map;
	private GestureDetector gestos;

	public MapView(Context context) {
		super(context);
		iniciar(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		iniciar(context);
	}

	private void iniciar(Context context) {
		map = new GoogleMap(this);
		gestos = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				map.tocarMapa(e.getX(), e.getY(), false);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				map.tocarMapa(e.getX(), e.getY(), true);
			}
		});
	}

	/** Nothing is kept between instances (no tiles, no saved camera). */
	public void onCreate(Bundle savedInstanceState) {
	}

	/** Nothing to resume: there is no renderer. */
	public void onResume() {
	}

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestos.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		map.colocarVistas(right - left, bottom - top);
	}
}
