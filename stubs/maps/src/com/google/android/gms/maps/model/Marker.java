// Stand-in for Google Maps (play-services-maps, com.google.android.gms.maps.model.Marker),
// written for this app. A marker of a GoogleMap; its view and info window are kept by the map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.model.internal.MarkerDelegate;

public final class Marker {

	private final String id;
	private final LatLng position;
	private final String title;
	private final MarkerDelegate mapa;

	public Marker(String id, MarkerOptions options, MarkerDelegate mapa) {
		this.id = id;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.mapa = mapa;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void showInfoWindow() {
		mapa.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		mapa.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return mapa.isInfoWindowShown(this);
	}

	public void remove() {
		mapa.remove(this);
	}
}
