package com.garsano.exploragc;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garsano.exploragc.dataModels.DatosExploraGC;

import org.json.JSONException;

/**
 * Screen for picking a point on the map. Pressing the back button returns RESULT_OK with the last
 * marker position in the "lat" and "lon" extras.
 */
public class MapaIncidencia extends FragmentActivity {
	private double latInc=0, lonInc=0;
	private String codigoArbol="";
	private Button volver;
	private TextView cabecera;
	private boolean centrado=false;
	private LocationManager locationManager;
	private Criteria criterio;
	private Location location;
	private com.google.android.gms.maps.model.Marker marker;
	private com.google.android.gms.maps.model.Marker marker2;
	private GoogleMap mapa;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView, or Android throws when the feature
		// is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.mapa_incidencia);
		
		volver = (Button)findViewById(R.id.botonVolverMapaIncidencia);
		volver.setTypeface(DatosExploraGC.helvetica);
		
		cabecera = (TextView)findViewById(R.id.cabeceraLocIncidencia);
		cabecera.setTypeface(DatosExploraGC.helvetica_medium);
		
		// Must run before the listeners below, because they use mapa.
		setUpMapIfNeeded();
			
		if (mapa != null)
		mapa.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			public void onMapClick(LatLng point) {
				// A tap replaces the single marker and makes the tapped point the value that will
				// be returned. Location updates stop here, so no later fix moves it away.
				locationManager.removeUpdates(locationListener);
				addMarker(point.latitude, point.longitude, "");
			}
		});	
		
		volver.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				// These hold whatever addMarker stored last: a tap, the route start, or a location
				// fix. After the user's tap no fix arrives.
				returnIntent.putExtra("lat", latInc);
				returnIntent.putExtra("lon", lonInc);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
		
		// Runs before the route start marker is added. The last known fix centres the camera
		// first. The start marker then replaces that marker but leaves the camera where it is.
		comenzarLocalizacion();
		
		try {
			// punto_inicio holds longitude at index 0 and latitude at index 1, so the indices are
			// swapped here. If the array is malformed, only the start marker is skipped.
			addMarker(DatosExploraGC.rutaDetalle.getPunto_inicio().getDouble(1), DatosExploraGC.rutaDetalle.getPunto_inicio().getDouble(0) , "INICIO");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps at most one marker on the map and records its coordinates for the result. The title is
	 * only shown when the marker is tapped.
	 */
	private void addMarker(double lat, double lon, String codigo){
		latInc = lat;
		lonInc = lon;
		if (mapa == null)
			return;
		if (marker != null)
			marker.remove();
		
		marker = mapa.addMarker(new MarkerOptions()
			.position(new LatLng(lat, lon))
			.title(codigo)); 
	}	
	
	/**
	 * Moves the marker and animates the camera to zoom 13 centred on the point.
	 */
	private void actualizarMapa (double lat, double lon, String codigo){
		addMarker(lat, lon, codigo);
		
		LatLng pos3 = new LatLng(lat, lon);
		
		CameraPosition camPos = new CameraPosition.Builder()
								.target(pos3)
								.zoom(13)
								.build();
		
		CameraUpdate camUpd3 =          
			        	CameraUpdateFactory.newCameraPosition(camPos);	
	 
		if (mapa != null)
			mapa.animateCamera(camUpd3);	
	}
	
	/**
	 * Accepts 0 to 3. Any other value leaves the map type unchanged.
	 */
	private void alternarVista(int vista){
		if (mapa == null)
			return;
		switch(vista){
			case 0: mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			case 1: mapa.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;		
			case 2: mapa.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				break;
			case 3: mapa.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				break;
		}		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_gm, menu);
		return true;	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.vista_normal: alternarVista(0);
				break;
			case R.id.vista_hibrida: alternarVista(1);
				break;
			case R.id.vista_satelite: alternarVista(2);
				break;
			case R.id.vista_terreno: alternarVista(3);
				break;
		}
		
		return super.onOptionsItemSelected(item);	
	}
	
	
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mapa == null) {
            // Try to obtain the map from the SupportMapFragment.
            mapa = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            
            // Check if we were successful in obtaining the map.
            if (mapa != null) {           
                mapa.setMapType(GoogleMap.MAP_TYPE_SATELLITE); //Por defecto
                mapa.setMyLocationEnabled(true); //Para que aparezca la flecha
            }            
        }
    }
    
    /**
     * getBestProvider with enabledOnly true returns null when no enabled provider matches. In that
     * case nothing is shown and no updates are requested.
     */
    private void comenzarLocalizacion(){
    	// Obtenemos una referencia al LocationManager
    	locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    	
    	//Obtenemos la última posición conocida
    	criterio = new Criteria();
    	criterio.setAccuracy(Criteria.ACCURACY_FINE); //Obtener la localización más exacta
    	criterio.setAltitudeRequired(false);
    	criterio.setBearingRequired(false);
    	criterio.setCostAllowed(true);
    	criterio.setPowerRequirement(Criteria.POWER_LOW);
    	   	   	    	
    	// Obtenemos el mejor proveedor en función de los criterios definidos
    	String provider = locationManager.getBestProvider(criterio, true);
    	
    	// Sin proveedor activo no se puede consultar la posición
    	if (provider != null) {
    		location = locationManager.getLastKnownLocation(provider);

    		updateWithNewLocation(location);

    		// Nos registramos para recibir actualizaciones de la posición
    		locationManager.requestLocationUpdates(provider, 1000, 0, locationListener);  
    	}
    }
    
    private final LocationListener locationListener = new LocationListener() {
    	    public void onLocationChanged(Location location) {
    	        updateWithNewLocation(location);
    	    }

    	    public void onProviderDisabled(String provider){
    	    	// updateWithNewLocation ignores null, so disabling the provider keeps the last
    	    	// marker in place.
    	    	updateWithNewLocation(null);
    	    }

    	    public void onProviderEnabled(String provider){
    	    	
    	    }
    	    
    	    public void onStatusChanged(String provider, int status,Bundle extras){
    	    	
    	    }
    };  
  
    private void updateWithNewLocation(Location location) {
        if (location != null) {
        	double lat = location.getLatitude();
        	double lng = location.getLongitude();
        	
        	actualizarMapa(lat, lng, "");
        	
            Log.e("LOCATION", "your Current Position is :" + "\n" + lat  + "\n " + lng);
        }
    } 
    
 	/**
 	 * Only code 1 sets a message. Only codes 1, 4 and 5 close the dialog and go to Main. The
 	 * dialog cannot be cancelled, so any other code keeps it on screen.
 	 */
 	void lanzarDialogo(final int codigo){
        final Dialog dialogo = new Dialog(MapaIncidencia.this);
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogo.setContentView(R.layout.dialogo1boton);
        dialogo.setCancelable(false);
        dialogo.setCanceledOnTouchOutside(false);
        
        final TextView text;
        text = (TextView)dialogo.findViewById(R.id.mensajeDialogo);
        
        switch (codigo) {
        	case 1: 
        		//Si codigo = 1 lanzamos el mensaje de error de conexion con GPS en el caso de que el dispositivo no tenga dispositivo GPS o el mismo esté desactivado
        		text.setText("El dispositivo no tiene GPS o está desactivado");
        		break;
        }
        
        final Button aceptar = (Button)dialogo.findViewById(R.id.botonOkDialogo);
        aceptar.setText(getString(R.string.aceptar));
        aceptar.setOnClickListener(
            	new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					if (codigo == 1 || codigo == 4 || codigo == 5){
    						dialogo.dismiss();
    						Intent i = new Intent(MapaIncidencia.this, Main.class);
    						finish();
    						startActivity(i);
    					}
    				}
    			});
        dialogo.show();	
    }	
 	
 	@Override
 	protected void onDestroy() {
 		super.onDestroy();
 		// The finished screen stops receiving location updates.
 		locationManager.removeUpdates(locationListener);
 	}

 	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event)  {
 	    // Finishes this screen, then lets the default handling see the key as well.
 	    if (keyCode == KeyEvent.KEYCODE_BACK) {
 	    	Intent i = new Intent(this, DetalleRuta.class);
 	        finish();
 	    }
 	    return super.onKeyDown(keyCode, event);
 	}   	
}
