// Stand-in for Google Maps (play-services-maps), written for this app: what a Marker asks of
// the map that holds it (GoogleMap).
package com.google.android.gms.maps.model.internal;

import com.google.android.gms.maps.model.Marker;

public interface MarkerDelegate {

	void showInfoWindow(Marker marker);

	void hideInfoWindow(Marker marker);

	boolean isInfoWindowShown(Marker marker);

	void remove(Marker marker);
}
