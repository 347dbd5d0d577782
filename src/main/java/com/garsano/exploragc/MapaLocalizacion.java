/*
 * Shows a full-screen map with one movable marker. The marker starts at the route's start point,
 * read from DatosExploraGC.rutaDetalle, then follows each location fix under the label "Usted",
 * and a long press also moves it. Every move goes through addMarker, which stores the coordinates,
 * swaps the marker, opens its info window and animates the camera there through actualizarMapa.
 * Location updates are requested in onCreate and removed in onDestroy. The back button and the
 * volver button both just finish the screen.
 */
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
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garsano.exploragc.dataModels.DatosExploraGC;

import org.json.JSONException;

public class MapaLocalizacion extends FragmentActivity {
	/**
	 * Mirror the last position passed to addMarker; they are written even when no map exists, and
	 * they start at 0,0.
	 */
	private double latitudMarker=0,longitudMarker=0;
	private String codigoArbol="";
	private Button volver;
	private TextView cabecera;
	private boolean centrado=false;
	private LocationManager locationManager;
	private Criteria criterio;
	private Location location;
	private Context mContext;
	/**
	 * The single visible marker; addMarker removes it before adding the next one.
	 */
	private com.google.android.gms.maps.model.Marker marker;
	private com.google.android.gms.maps.model.Marker marker2;
	private GoogleMap mapa;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.mapa_localizacion);
		
		// Must be set before comenzarLocalizacion runs, because its toast uses this context.
		mContext = this;
		volver = (Button)findViewById(R.id.botonVolverMapaLocalizacion);
		volver.setTypeface(DatosExploraGC.helvetica);
		
		cabecera = (TextView)findViewById(R.id.cabeceraLocalizacion);
		cabecera.setTypeface(DatosExploraGC.helvetica_medium);
		
		setUpMapIfNeeded();
			
		// The listener is attached only when a map was obtained. A long press, not a tap, moves
		// the marker.
		if (mapa != null)
		mapa.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			
			// The camera follows the new marker, but location updates keep running, so the next
			// fix, about a second later, replaces it with an "Usted" marker.
			public void onMapLongClick(LatLng point) {
				addMarker(point.latitude, point.longitude, "");
			}
		});	
		
		volver.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		
		// Runs before the route marker below, so a last known fix, if any, is drawn and then at
		// once replaced by the route start, which stays until the next fix arrives.
		comenzarLocalizacion();
		
		//Colocamos Marker con la ubicacion del inicio de la ruta
		try {
			// Reads index 1 as latitude and index 0 as longitude. On a JSONException only the
			// stack trace is printed, and the marker already placed stays.
			addMarker(DatosExploraGC.rutaDetalle.getPunto_inicio().getDouble(1), DatosExploraGC.rutaDetalle.getPunto_inicio().getDouble(0) , "Inicio Ruta");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void addMarker(double lat, double lon, String codigo){
		latitudMarker = lat;
		longitudMarker = lon;
		// Without a map only the coordinates are kept. This return also stops actualizarMapa,
		// which does not check mapa, from running on null.
		if (mapa == null)
			return;
		if (marker != null)
			marker.remove();
		
		marker = mapa.addMarker(new MarkerOptions()
			.position(new LatLng(lat, lon))
			.title(codigo)); 
		// Shows the title passed in: "Inicio Ruta", "Usted" or empty.
		marker.showInfoWindow();
		
		actualizarMapa(lat, lon, codigo);
	}	
	
	/**
	 * Precondition: mapa is non-null; addMarker is its only caller, after its null check. The zoom
	 * is fixed at 10, so each fix re-centres the map at that zoom.
	 */
	private void actualizarMapa (double lat, double lon, String codigo){
		LatLng pos3 = new LatLng(lat, lon);
		
		CameraPosition camPos = new CameraPosition.Builder()
								.target(pos3)
								.zoom(10)
								.build();
		
		CameraUpdate camUpd3 =          
			        	CameraUpdateFactory.newCameraPosition(camPos);	
	 
		mapa.animateCamera(camUpd3);	
	}
	
	private void alternarVista(int vista){
		if (mapa == null)
			return;
		// Values outside 0 to 3 leave the map type unchanged.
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
		
		// Returns the superclass result for every item, including the four handled ones.
		return super.onOptionsItemSelected(item);	
	}
	
	
    /**
     * When getMap yields null, mapa stays null and every map step in this class is skipped, while
     * coordinates are still stored.
     */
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
    
    private void comenzarLocalizacion(){
    	// Obtenemos una referencia al LocationManager
    	locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    	
    	//Obtenemos la última posición conocida
    	criterio = new Criteria();
    	// Asks for fine accuracy at low power and allows providers that may cost money; altitude
    	// and bearing are not needed.
    	criterio.setAccuracy(Criteria.ACCURACY_FINE); //Obtener la localización más exacta
    	criterio.setAltitudeRequired(false);
    	criterio.setBearingRequired(false);
    	criterio.setCostAllowed(true);
    	criterio.setPowerRequirement(Criteria.POWER_LOW);
    	   	   	    	
    	// Obtenemos el mejor proveedor en función de los criterios definidos
    	String provider = locationManager.getBestProvider(criterio, true);
    	
    	// getBestProvider with true considers only enabled providers, so null means none is
    	// enabled, and the user gets a toast instead.
    	if(provider!=null){
    		location = locationManager.getLastKnownLocation(provider);

        	// A null last known location is ignored. Updates are then asked for at least 1000 ms
        	// apart with no minimum distance, so a fix can move the marker about once a second.
        	updateWithNewLocation(location);

        	// Nos registramos para recibir actualizaciones de la posición
        	locationManager.requestLocationUpdates(provider, 1000, 0, locationListener);  
    	}else{
    		Toast.makeText(mContext, "IMPOSIBLE OBTENER POSICIÓN GPS. POR FAVOR, INTÉNTELO EN UNA ZONA CON MAYOR COBERTURA", Toast.LENGTH_SHORT).show();
    	}
    }
    
    private final LocationListener locationListener = new LocationListener() {
    	    public void onLocationChanged(Location location) {
    	        updateWithNewLocation(location);
    	    }

    	    // Passing null is ignored, so the marker stays at its last position.
    	    public void onProviderDisabled(String provider){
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
        	
        	// Each non-null fix moves the single marker and re-centres the camera on it.
        	addMarker(lat, lng, "Usted");
        	
            Log.e("LOCATION", "your Current Position is :" + "\n" + lat  + "\n " + lng);
        }
    } 
    
 	/**
 	 * The dialog can't be closed by back or by a touch outside. Its text is set only for code 1.
 	 */
 	void lanzarDialogo(final int codigo){
        final Dialog dialogo = new Dialog(MapaLocalizacion.this);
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
    					// Only codes 1, 4 and 5 close the dialog and open Main; startActivity
    					// still launches after finish.
    					if (codigo == 1 || codigo == 4 || codigo == 5){
    						dialogo.dismiss();
    						Intent i = new Intent(MapaLocalizacion.this, Main.class);
    						finish();
    						startActivity(i);
    					}
    				}
    			});
        dialogo.show();	
    }	
 	
 	/**
 	 * locationManager is assigned in comenzarLocalizacion before the provider check, so it is set
 	 * here even when no provider was found.
 	 */
 	@Override
 	protected void onDestroy() {
 		super.onDestroy();
 		// The finished screen stops receiving location updates.
 		locationManager.removeUpdates(locationListener);
 	}

 	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event)  {
 	    // Back finishes this screen, and the key still goes on to the default handling.
 	    if (keyCode == KeyEvent.KEYCODE_BACK) {
 	    	Intent i = new Intent(this, DetalleRuta.class);
 	        finish();
 	    }
 	    return super.onKeyDown(keyCode, event);
 	}   	
}
