// Stand-in for Google Maps (play-services-maps, com.google.android.gms.maps.MapsInitializer),
// written for this app. The stand-in has no library to load, so there is nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static void initialize(Context context) {
	}
}
