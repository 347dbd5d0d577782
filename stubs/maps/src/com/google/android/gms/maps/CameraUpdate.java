// Stand-in for Google Maps (play-services-maps, com.google.android.gms.maps.CameraUpdate),
// written for this app. A change of the camera: a new target, a new zoom, or both.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	private final LatLng target;
	private final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition aplicar(CameraPosition actual) {
		return new CameraPosition.Builder()
				.target(target != null ? target : actual.target)
				.zoom(zoom != null ? zoom : actual.zoom)
				.build();
	}
}
