// Stand-in for Google Maps (play-services-maps, com.google.android.gms.maps.SupportMapFragment),
// written for this app. A support Fragment whose view is a MapView (declared in layouts with
// <fragment android:name="com.google.android.gms.maps.SupportMapFragment" .../>).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private MapView mapView;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(getActivity());
		mapView.onCreate(savedInstanceState);
		return mapView;
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/** The map, once the fragment's view exists; null before. */
	public GoogleMap getMap() {
		return mapView != null ? mapView.getMap() : null;
	}
}
