/*
 * Shows a screen where two buttons switch one container between FragmentFacebook and
 * FragmentEmail, with Email shown first. Each button click sets its own activated state, clears
 * the other's and calls changeFragment. changeFragment records the chosen position and the
 * fragment manager and transaction in static fields of DatosExploraGC, then commits a fade
 * replace. The layout's back button simply finishes the activity.
 */
package com.garsano.exploragc;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.garsano.exploragc.dataModels.DatosExploraGC;

public class AddAmigos extends FragmentActivity {

	private Button volver,facebook,email;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_amigo);

		volver=(Button) findViewById(R.id.volverAddAmigo);
		volver.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});	

		facebook=(Button) findViewById(R.id.facebookAddAmigo);
		facebook.setTypeface(DatosExploraGC.helvetica);

		email=(Button) findViewById(R.id.emailAddAmigo);		
		email.setTypeface(DatosExploraGC.helvetica);
		// Email starts activated to match the changeFragment(1) call that ends onCreate, so the
		// Email button and the fragment agree on first display.
		email.setActivated(true);

		facebook.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				facebook.setActivated(true);
				if(email.isActivated())
					email.setActivated(false);		
				changeFragment(0);						
			}			
		});

		email.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
				email.setActivated(true);
				if(facebook.isActivated())
					facebook.setActivated(false);		
				changeFragment(1);							
			}			
		});
		
		changeFragment(1);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
	    if (event.getAction()==KeyEvent.ACTION_DOWN) 
	        finish();
	    return super.onKeyDown(keyCode, event);
	}


	/**
	 * pos 0 shows FragmentFacebook and 1 shows FragmentEmail; any other value falls through the
	 * switch and commits a transaction with no replace. Each change is added to the back stack.
	 */
	private void changeFragment(int pos){
		DatosExploraGC.posFragment=pos;

		DatosExploraGC.fragmentManager=getSupportFragmentManager();
		DatosExploraGC.fragmentTransaction = DatosExploraGC.fragmentManager.beginTransaction();

		switch(pos){
		case 0:
			FragmentFacebook fragmentFB = new FragmentFacebook();
			DatosExploraGC.fragmentTransaction.replace(R.id.fragment_addAmigo, fragmentFB);
			break;
		case 1:
			FragmentEmail fragmentEmail = new FragmentEmail();
			DatosExploraGC.fragmentTransaction.replace(R.id.fragment_addAmigo, fragmentEmail);
			break;
		}

		DatosExploraGC.fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		DatosExploraGC.fragmentTransaction.addToBackStack(null);
		DatosExploraGC.fragmentTransaction.commit();
	}


}
