package com.garsano.exploragc;

import android.app.Activity;
import android.os.Bundle;

/**
 * Legend of the thematic map layers of the globe, opened from GlobeActivity's layer list. The
 * back key returns to the globe.
 */
public class LeyendaCartografia extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leyenda_cartografia);
	}
}
