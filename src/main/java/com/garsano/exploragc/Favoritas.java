/*
 * A Favoritas fragment with two tab buttons, one for favourite routes and one for favourite points
 * of interest. The activated state marks the selected tab. Each tap calls changeFragment, which
 * replaces the fragment_favoritas container with a new child fragment. changeFragment stores the
 * position, the manager and the transaction in shared DatosExploraGC fields, so other code reading
 * them sees the most recent switch.
 */
package com.garsano.exploragc;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.garsano.exploragc.dataModels.DatosExploraGC;

public class Favoritas extends Fragment {

	// Vista
	private View view;
	private Button rutas;
	private Button Pinteres;
	
	// Variables
	private Context mContext;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.favoritas, container, false);
		mContext= getActivity();
		
		rutas = (Button)view.findViewById(R.id.botonRutasFavoritas);
		rutas.setTypeface(DatosExploraGC.helvetica);
		// The routes tab starts selected to match the changeFragment(0) call at the end of this
		// method.
		rutas.setActivated(true);
		
		Pinteres = (Button)view.findViewById(R.id.botonPIFavoritos);
		Pinteres.setTypeface(DatosExploraGC.helvetica);
	
		rutas.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				rutas.setActivated(true);
				if(Pinteres.isActivated())
					Pinteres.setActivated(false);
				changeFragment(0);
			}
		});	
		
		Pinteres.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Pinteres.setActivated(true);
				if(rutas.isActivated())
					rutas.setActivated(false);
				changeFragment(1);
			}
		});	
		
		changeFragment(0);

		return view;
	}
	
	/**
	 * 0 shows routes and 1 shows points of interest. Any other value commits a transaction with no
	 * replacement but still records pos.
	 */
	private void changeFragment(int pos)
	{
		
		DatosExploraGC.posFragment = pos;
		DatosExploraGC.fragmentManager = getFragmentManager();		
		DatosExploraGC.fragmentTransaction = DatosExploraGC.fragmentManager.beginTransaction();

		// Actualizamos el fragmento central
		switch (pos) {
		case 0:
			FragmentFavoritasRutas fragmentRutas = new FragmentFavoritasRutas();
			DatosExploraGC.fragmentTransaction.replace(R.id.fragment_favoritas, fragmentRutas); 
			break;

		case 1:
			FragmentFavoritasPInteres fragmentInteres = new FragmentFavoritasPInteres();
			DatosExploraGC.fragmentTransaction.replace(R.id.fragment_favoritas, fragmentInteres); 
			break;
		}

		DatosExploraGC.fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Every switch is added to the back stack, including the first one and repeated taps on
		// the same tab, so Back steps through each earlier switch.
		DatosExploraGC.fragmentTransaction.addToBackStack(null);
		DatosExploraGC.fragmentTransaction.commit();
	}

	
}
