// Stand-in for Google Maps (play-services-maps, com.google.android.gms.maps.GoogleMap, the old
// API reached through getMap()), written for this app. It keeps the markers, the camera, the map
// type and the my-location flag, and shows them in its MapView without tiles:
// - each marker is a small red TextView child (its title, if any), placed at its position;
// - a tap on a marker's view goes to the OnMarkerClickListener; if there is none, or it returns
//   false, the camera moves to the marker and its info window opens: the InfoWindowAdapter's
//   getInfoWindow view, else its getInfoContents view on a white frame, else the title. The info
//   window is one more child (the last one), above its marker; a tap on it goes to the
//   OnInfoWindowClickListener;
// - a tap or long press on the empty map closes the info window (tap) and gives the touched
//   point, as a LatLng, to the OnMapClickListener / OnMapLongClickListener.
// Projection: linear around the camera target, 256 * 2^zoom dp per 360 degrees on both axes.
package com.google.android.gms.maps;

import java.util.LinkedHashMap;
import java.util.Map;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.internal.MarkerDelegate;

public class GoogleMap {

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapView mapView;
	private final Map<Marker, View> marcadores = new LinkedHashMap<Marker, View>();
	private int siguienteId = 0;
	private CameraPosition camara = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
	private int tipo;
	private boolean miUbicacion = false;

	private InfoWindowAdapter infoWindowAdapter;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMapClickListener onMapClickListener;
	private OnMapLongClickListener onMapLongClickListener;

	// The open info window: its marker and its view (a child of mapView).
	private Marker marcadorInfo;
	private View vistaInfo;

	private final MarkerDelegate delegado = new MarkerDelegate() {
		@Override
		public void showInfoWindow(Marker marker) {
			mostrarInfo(marker);
		}

		@Override
		public void hideInfoWindow(Marker marker) {
			if (marker == marcadorInfo) {
				ocultarInfo();
			}
		}

		@Override
		public boolean isInfoWindowShown(Marker marker) {
			return marker == marcadorInfo;
		}

		@Override
		public void remove(Marker marker) {
			hideInfoWindow(marker);
			View vista = marcadores.remove(marker);
			if (vista != null) {
				mapView.removeView(vista);
			}
		}
	};

	GoogleMap(MapView mapView) {
		this.mapView = mapView;
		setMapType(MAP_TYPE_NORMAL);
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker("m" + (siguienteId++), options, delegado);
		Context context = mapView.getContext();
		float densidad = context.getResources().getDisplayMetrics().density;
		TextView vista = new TextView(context);
		vista.setText(options.getTitle());
		vista.setTextColor(Color.WHITE);
		vista.setBackgroundColor(Color.rgb(0xD3, 0x3A, 0x2C));
		vista.setMinWidth((int) (16 * densidad));
		vista.setMinHeight((int) (16 * densidad));
		vista.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tocarMarcador(marker);
			}
		});
		marcadores.put(marker, vista);
		// Markers stay below the info window.
		mapView.addView(vista, vistaInfo != null ? mapView.indexOfChild(vistaInfo) : -1,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return marker;
	}

	/** No animation here: the camera is at its new place at once. */
	public void animateCamera(CameraUpdate update) {
		camara = update.aplicar(camara);
		mapView.requestLayout();
	}

	public CameraPosition getCameraPosition() {
		return camara;
	}

	public void setMapType(int type) {
		tipo = type;
		switch (type) {
		case MAP_TYPE_NORMAL:
			mapView.setBackgroundColor(Color.rgb(0xEC, 0xE8, 0xDC));
			break;
		case MAP_TYPE_SATELLITE:
			mapView.setBackgroundColor(Color.rgb(0x2F, 0x4A, 0x2F));
			break;
		case MAP_TYPE_TERRAIN:
			mapView.setBackgroundColor(Color.rgb(0xD6, 0xDE, 0xBE));
			break;
		case MAP_TYPE_HYBRID:
			mapView.setBackgroundColor(Color.rgb(0x44, 0x5E, 0x44));
			break;
		default:
			mapView.setBackgroundColor(Color.LTGRAY);
			break;
		}
	}

	public int getMapType() {
		return tipo;
	}

	public void setMyLocationEnabled(boolean enabled) {
		miUbicacion = enabled;
	}

	public boolean isMyLocationEnabled() {
		return miUbicacion;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClickListener = listener;
	}

	private void tocarMarcador(Marker marker) {
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
			return;
		}
		camara = new CameraPosition.Builder().target(marker.getPosition()).zoom(camara.zoom).build();
		mostrarInfo(marker);
		mapView.requestLayout();
	}

	/**
	 * Asks the adapter for the window first; the marker counts as shown only once the view is in
	 * place, so an adapter that re-shows the window from inside getInfoContents ends.
	 */
	private void mostrarInfo(final Marker marker) {
		if (!marcadores.containsKey(marker)) {
			return;
		}
		Context context = mapView.getContext();
		View contenido = null;
		boolean enMarco = false;
		if (infoWindowAdapter != null) {
			contenido = infoWindowAdapter.getInfoWindow(marker);
			if (contenido == null) {
				contenido = infoWindowAdapter.getInfoContents(marker);
				enMarco = true;
			}
		}
		if (contenido == null) {
			if (marker.getTitle() == null || marker.getTitle().length() == 0) {
				return;
			}
			TextView titulo = new TextView(context);
			titulo.setText(marker.getTitle());
			titulo.setTextColor(Color.BLACK);
			contenido = titulo;
			enMarco = true;
		}
		ocultarInfo();
		if (contenido.getParent() instanceof ViewGroup) {
			((ViewGroup) contenido.getParent()).removeView(contenido);
		}
		FrameLayout marco = new FrameLayout(context);
		if (enMarco) {
			int margen = (int) (8 * context.getResources().getDisplayMetrics().density);
			marco.setBackgroundColor(Color.WHITE);
			marco.setPadding(margen, margen, margen, margen);
		}
		marco.addView(contenido);
		marco.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onInfoWindowClickListener != null) {
					onInfoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		mapView.addView(marco, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		marcadorInfo = marker;
		vistaInfo = marco;
	}

	private void ocultarInfo() {
		if (vistaInfo != null) {
			mapView.removeView(vistaInfo);
		}
		vistaInfo = null;
		marcadorInfo = null;
	}

	/** A tap or long press on the empty map at pixel (x, y) of the MapView. */
	void tocarMapa(float x, float y, boolean largo) {
		double porGrado = pixelesPorGrado();
		LatLng punto = new LatLng(camara.target.latitude - (y - mapView.getHeight() / 2.0) / porGrado,
				camara.target.longitude + (x - mapView.getWidth() / 2.0) / porGrado);
		if (largo) {
			if (onMapLongClickListener != null) {
				onMapLongClickListener.onMapLongClick(punto);
			}
		} else {
			ocultarInfo();
			if (onMapClickListener != null) {
				onMapClickListener.onMapClick(punto);
			}
		}
	}

	/** Places each marker's view with its bottom centre on its position, and the info window above it. */
	void colocarVistas(int ancho, int alto) {
		double porGrado = pixelesPorGrado();
		for (Map.Entry<Marker, View> entrada : marcadores.entrySet()) {
			LatLng p = entrada.getKey().getPosition();
			View vista = entrada.getValue();
			int x = (int) Math.round(ancho / 2.0 + (p.longitude - camara.target.longitude) * porGrado);
			int y = (int) Math.round(alto / 2.0 - (p.latitude - camara.target.latitude) * porGrado);
			int izquierda = x - vista.getMeasuredWidth() / 2;
			int arriba = y - vista.getMeasuredHeight();
			vista.layout(izquierda, arriba, izquierda + vista.getMeasuredWidth(), y);
			if (entrada.getKey() == marcadorInfo && vistaInfo != null) {
				int izquierdaInfo = x - vistaInfo.getMeasuredWidth() / 2;
				vistaInfo.layout(izquierdaInfo, arriba - vistaInfo.getMeasuredHeight(),
						izquierdaInfo + vistaInfo.getMeasuredWidth(), arriba);
			}
		}
	}

	private double pixelesPorGrado() {
		float densidad = mapView.getContext().getResources().getDisplayMetrics().density;
		return 256.0 * Math.pow(2, camara.zoom) * densidad / 360.0;
	}
}
