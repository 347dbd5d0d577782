/*
 * Shows the signed-in user's favourite points of interest, loaded from a web service, as a list
 * with an empty-state notice. When the view is created and the device is online, getPIFavoritos
 * fetches the favourites, fills the static DatosExploraGC.listadoPI and then either attaches the
 * adapter or shows the notice. The adapter, the row-click handler and putPIFavorito all index that
 * shared list by position, so they stay aligned only while every change to it is followed by
 * notifyDataSetChanged. Failed requests open a one-button dialog through lanzarDialogo, while a
 * 401 refreshes the token and repeats the same request.
 */
package com.garsano.exploragc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.garsano.exploragc.dataModels.DatosExploraGC;
import com.garsano.exploragc.dataModels.DatosPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFavoritasPInteres extends Fragment{
	/**
	 * Set from getActivity() in onCreateView; the error dialog and putPIFavorito's progress dialog
	 * are built on it.
	 */
	private Context mContext;
	private View view;
	/**
	 * Created once per view and attached only after a fetch returns at least one favourite.
	 */
	private PInteresAdapter adapter;
	private ListView listadoPuntosI;
	/**
	 * Notice layout shown instead of the list when the service returns no favourites.
	 */
	private RelativeLayout noFavoritos;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.favoritas_pinteres, container, false);
		
		mContext = getActivity();
		noFavoritos = (RelativeLayout) view.findViewById(R.id.layoutNoFavorita);
		listadoPuntosI = (ListView) view.findViewById(R.id.listadoFavoritasPInteres);
		
		// The adapter exists before any data arrives, but the list gets it only in the fetch
		// callback, so the list shows no rows while the request is pending.
		adapter = new PInteresAdapter(getActivity());

		// The clicked position indexes DatosExploraGC.listadoPI directly, which works because the
		// adapter renders that same list in the same order; only the point's id is passed on, and
		// the detail screen loads the rest itself.
		listadoPuntosI.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
                public void onItemClick(AdapterView<?> parent,View view, int position, long id)
                {
                        Intent i = new Intent(getActivity(), DetallePInteres.class);
                        //Enviamos el id del punto de interés pulsado
                        i.putExtra("id",DatosExploraGC.listadoPI.get(position).getId());
                        //Iniciamos la nueva actividad
                        getActivity().startActivity(i);
                }

        });
		
		// With no connection no request is sent, and the list and notice keep whatever visibility
		// the layout declares.
		if (DatosExploraGC.util.hasInternet(mContext)){
			//Sacamos los puntos de interés favoritos
			getPIFavoritos();
		} else {
            lanzarDialogo(1,"");
        }
		
		return view;
	}
	//Oculta el teclado
	public boolean onTouchEvent(MotionEvent event) 
	{
	    // Hides the soft keyboard for whichever view in the activity holds focus, and returns true
	    // so the touch counts as handled.
	    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);   
	    return true;
	}
	
	/*******************************************************************
	 * Obtencion de los datos desde el servicio web de puntos de interés
	 * 
	 ******************************************************************/
	private void getPIFavoritos() {
		//Obtener datos de puntos de interes favoritos
		
		// Instantiate the RequestQueue.
		RequestQueue queue = Volley.newRequestQueue(getActivity());
		// The endpoint name is appended straight onto piBaseURL, and the current access token
		// travels as a query parameter.
		String url =DatosExploraGC.piBaseURL+"getFavoritos?access_token="+DatosExploraGC.token;
		
		DatosExploraGC.listadoRutas = new ArrayList<>();

		// Dismissed in the success path once parsing and the visibility update finish, and first
		// thing in the error path.
		final ProgressDialog pDialog = new ProgressDialog(getActivity());
		pDialog.setMessage(mContext.getString(R.string.loading));
		pDialog.show();

		// A GET with no body; Volley delivers both listeners on the main thread, so the callbacks
		// can change views directly.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// The shared list is replaced before error_code is checked, so a
							// response with a non-zero code still leaves listadoPI empty.
							DatosExploraGC.listadoPI = new ArrayList<DatosPI>();
							Log.e("RESPUESTA", " " + response);
							
							// JSONObject.getString turns a numeric 0 into "0", so the check passes
							// whether the service sends the code as a number or as a string.
							if (response.getString("error_code").equals("0")) {

								JSONArray puntosInteres = response.getJSONArray("puntos_interes");
								// Every key read below is required; a missing one throws
								// JSONException, which jumps to the catch and skips the visibility
								// update and the dismiss.
								for (int i = 0;i < puntosInteres.length();i++){
									DatosPI pi = new DatosPI();
									pi.setId(puntosInteres.getJSONObject(i).getInt("id"));
									pi.setNombre(puntosInteres.getJSONObject(i).getString("nombre"));
									pi.setDescripcion(puntosInteres.getJSONObject(i).getString("descripcion"));
									pi.setFoto(puntosInteres.getJSONObject(i).getString("img"));
									// tematica is a nested object: its descripcion gives the theme
									// text and its id picks the row label and the fallback icon in
									// getView.
									pi.setTematica(puntosInteres.getJSONObject(i).getJSONObject("tematica").getString("descripcion"));
									pi.setId_tematica(puntosInteres.getJSONObject(i).getJSONObject("tematica").getInt("id"));
									pi.setLat(puntosInteres.getJSONObject(i).getDouble("lat"));
									pi.setLon(puntosInteres.getJSONObject(i).getDouble("lon"));
									
									DatosExploraGC.listadoPI.add(pi);
								}
								
								// One or more favourites shows the list; zero hides it and shows
								// the notice instead.
								if (DatosExploraGC.listadoPI.size()>0){
									//Si hay favoritos creamos el listado de puntos de interés favoritos
									listadoPuntosI.setVisibility(View.VISIBLE);
									noFavoritos.setVisibility(View.GONE);
									
									// A repeated fetch (for example after a 401 retry) sets the
									// same adapter instance again, which rebinds every row from
									// the new list.
									listadoPuntosI.setAdapter(adapter);
								} else {
									//Si no hay favoritos, mostramos el aviso
									listadoPuntosI.setVisibility(View.GONE);
									noFavoritos.setVisibility(View.VISIBLE);
								}
					    		 
								Log.e("RUTAS", " " + DatosExploraGC.listadoRutas);
							} else {
								Log.e("ERROR", response.getString("error_desc"));
							} 
							pDialog.dismiss();
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss();
						// On a 401, if the token refresh reports success the whole fetch runs
						// again, with a new queue and a new progress dialog.
						if (error instanceof TimeoutError) {
							lanzarDialogo(2, error.getLocalizedMessage());
						} else if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
			    			//Actualizar token caducado.
			    			if (DatosExploraGC.util.getRefreshTokenToken()){
			    				//Llamar de nuevo a la función.
			    				getPIFavoritos();
			    			}
			    		} else {
							lanzarDialogo(2, error.toString());
						}
					}
				}) {
					/** Passing some request headers* */
					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						// Builds an HTTP Basic header from "id:secret" encoded in Base64, e.g.
						// "ab:cd" becomes "Basic YWI6Y2Q="; NO_WRAP keeps a newline out of the
						// header value. It is sent along with the access_token query parameter.
						HashMap<String, String> params = new HashMap<String, String>();
						
						String creds = String.format("%s:%s",
								"CLIENT_ID", "CLIENT_SECRET");
						String auth = "Basic "
				                + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
				        params.put("Authorization", auth);
						return params;
					}
				};
		// Each call builds its own RequestQueue, so a retry after a 401 also runs on a new queue.
		queue.add(jsObjRequest);
	}
	
	/**
	 * Reads DatosExploraGC.listadoPI directly instead of keeping its own copy, so getCount follows
	 * the list's current size and any removal must be followed by notifyDataSetChanged.
	 */
	public class PInteresAdapter extends BaseAdapter {

    	private Context mContext;
    	
        public PInteresAdapter(Context c)
        {
                mContext= c;
        }
         
        public int getCount() 
        {
                // Only queried once the adapter is attached, which happens after listadoPI has
                // been assigned and filled.
                return DatosExploraGC.listadoPI.size();
        }

        public Object getItem(int position) 
        {
                return null;
        }
        public long getItemId(int position) 
        {
                // Every row reports id 1; the click handler ignores the id and works from
                // position.
                return 1;
        }

        /**
         * View-holder pattern: findViewById and the typeface setup run only when a row is first
         * inflated, and recycled rows reuse the holder kept in the view's tag.
         */
        public View getView(final int position, View convertView, ViewGroup parent) 
        {
                HolderPuntoInteres holder;
                LayoutInflater mInflater = LayoutInflater.from(mContext);
                
                if (convertView == null)
                {
                		convertView = mInflater.inflate(R.layout.vista_punto_interes, null);
                        holder = new HolderPuntoInteres();

                        holder.foto = (ImageView) convertView.findViewById(R.id.imagenPI);
            			
            			holder.nombre = (TextView) convertView.findViewById(R.id.nombrePI);
            			holder.nombre.setTypeface(DatosExploraGC.helvetica);
            			
            			holder.tipo = (TextView) convertView.findViewById(R.id.tipologiaPI);
            			holder.tipo.setTypeface(DatosExploraGC.helvetica_light);
            			
            			holder.favorito = (Button) convertView.findViewById(R.id.PIfavorito);
            			
                        convertView.setTag(holder);
                        convertView.setTag(holder);
                }
                
                else
                {
                        holder = (HolderPuntoInteres) convertView.getTag();
                }
         				
    			holder.nombre.setText(DatosExploraGC.listadoPI.get(position).getNombre());
    			// Every row in this list is a favourite, so the button always gets the
    			// favourite-state drawable.
    			holder.favorito.setBackgroundResource(R.drawable.punto_favorito_1);
    			int idTematica = DatosExploraGC.listadoPI.get(position).getId_tematica();
    			// Only theme ids 1, 2, 3, 14, 15, 17, 18 and 19 set a label, e.g. id 14 gives the
    			// type string, a space, then the flora string; any other id leaves the tipo text
    			// as it was.
    			switch (idTematica) {
    			case 1:
    				holder.tipo.setText(mContext.getString(R.string.type)+" "+mContext.getString(R.string.arqueologia));
    				break;
    			case 2:
    				holder.tipo.setText(mContext.getString(R.string.type)+" "+mContext.getString(R.string.etnografia));
    				break;
    			case 3:
    				holder.tipo.setText(mContext.getString(R.string.type)+" "+mContext.getString(R.string.geologia));
    				break;
    			case 14:
    				holder.tipo.setText(mContext.getString(R.string.type)+" "+mContext.getString(R.string.flora));
    				break;
    			case 15:
    				holder.tipo.setText(mContext.getString(R.string.type)+" "+mContext.getString(R.string.fauna));
    				break;
    			case 17:
    				holder.tipo.setText(mContext.getString(R.string.type)+" "+mContext.getString(R.string.foto360));
    				break;
    			case 18:
    				holder.tipo.setText(mContext.getString(R.string.type)+" "+mContext.getString(R.string.modelo3D));
    				break;
    			case 19:
    				holder.tipo.setText(mContext.getString(R.string.type)+" "+mContext.getString(R.string.cultura));
    				break;
    			}
    			
    			// A recycled row drops the previous point's image.
    			holder.foto.setImageDrawable(null);
    			String foto = DatosExploraGC.listadoPI.get(position).getFoto();
				// A photo URL is loaded only when one exists and the device is online; in every
				// other case the theme's small black-and-white drawable is set as the view's
				// background, e.g. an offline point with theme 3 gets pi_bn_geologia_small.
				if (foto != null) {
					if (DatosExploraGC.util.hasInternet(mContext)){	
						// The shared image loader fetches the URL and places it in the ImageView
						// using the app-wide display options.
						DatosExploraGC.imageLoader.displayImage(foto, holder.foto, DatosExploraGC.options);
					} else {
	    				switch (idTematica) {
			    			case 1:
			    				holder.foto.setBackgroundResource(R.drawable.pi_bn_arqueologia_small);
			    				break;
			    			case 2:
			    				holder.foto.setBackgroundResource(R.drawable.pi_bn_etnografia_small);
			    				break;
			    			case 3:
			    				holder.foto.setBackgroundResource(R.drawable.pi_bn_geologia_small);
			    				break;
			    			case 14:
			    				holder.foto.setBackgroundResource(R.drawable.pi_bn_flora_small);
			    				break;
			    			case 15:
			    				holder.foto.setBackgroundResource(R.drawable.pi_bn_fauna_small);
			    				break;
			    			case 17:
			    				holder.foto.setBackgroundResource(R.drawable.pi_bn_foto360_small);
			    				break;
			    			case 18:
			    				holder.foto.setBackgroundResource(R.drawable.pi_bn_3d_small);
			    				break;
			    			case 19:
			    				holder.foto.setBackgroundResource(R.drawable.pi_bn_cultura_small);
			    				break;
			    		}
					}
	    		} else {
	    			switch (idTematica) {
		    			case 1:
		    				holder.foto.setBackgroundResource(R.drawable.pi_bn_arqueologia_small);
		    				break;
		    			case 2:
		    				holder.foto.setBackgroundResource(R.drawable.pi_bn_etnografia_small);
		    				break;
		    			case 3:
		    				holder.foto.setBackgroundResource(R.drawable.pi_bn_geologia_small);
		    				break;
		    			case 14:
		    				holder.foto.setBackgroundResource(R.drawable.pi_bn_flora_small);
		    				break;
		    			case 15:
		    				holder.foto.setBackgroundResource(R.drawable.pi_bn_fauna_small);
		    				break;
		    			case 17:
		    				holder.foto.setBackgroundResource(R.drawable.pi_bn_foto360_small);
		    				break;
		    			case 18:
		    				holder.foto.setBackgroundResource(R.drawable.pi_bn_3d_small);
		    				break;
		    			case 19:
		    				holder.foto.setBackgroundResource(R.drawable.pi_bn_cultura_small);
		    				break;
		    		}
	    		}
				
				// The listener is set again on every bind so that the captured position always
				// matches the row currently shown in this recycled view.
				holder.favorito.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Offline taps show the no-connection dialog instead of calling the
						// service.
						if (DatosExploraGC.util.hasInternet(mContext)){
							
							try { 
								putPIFavorito(DatosExploraGC.listadoPI.get(position).getId(),position);
							} catch(NumberFormatException nfe) { 
								nfe.printStackTrace();
							}
						} else {
				        	lanzarDialogo(1,"");
				        }
					}
					
				});
                return convertView;
        }

        /**
         * Holds the four child views of one row so a recycled row skips the view lookups.
         */
        public class HolderPuntoInteres
        {
                public ImageView foto;
                public TextView nombre;
                public TextView tipo;
                public Button favorito;
          
        }
	}
	
	/********************************
	 * Lanza el diálogo de error
	 * 
	 * @param id
	 */
	void lanzarDialogo(int id, String mensaje){
        // The dialog has no title and ignores the back button and outside touches, so the OK
        // button is the only way to close it.
        final Dialog dialogo = new Dialog(mContext);
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogo.setContentView(R.layout.dialogo1boton);
        dialogo.setCancelable(false);
        dialogo.setCanceledOnTouchOutside(false);
        
        TextView texto = (TextView) dialogo.findViewById(R.id.mensajeDialogo);
        
        // Id 0 shows the not-logged-in text, 1 the no-connection text and 2 the caller's message;
        // any other id keeps the layout's default text.
        switch(id){
        case 0:
        	texto.setText(getString(R.string.noLogin));
        	break;
        case 1:
        	texto.setText(getString(R.string.noConnection));
        	break;
        case 2:
	    	texto.setText(mensaje);
        	break;
        }
        
        Button boton = (Button) dialogo.findViewById(R.id.botonOkDialogo);
        boton.setText(getString(R.string.ok));
        
        boton.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View v) {
                  dialogo.dismiss();
          }
        });
       
        dialogo.show();
	}
	
	/*******************************************************************
	 * Cambia el estado de favorito de un punto de interés en el servicio
	 * web y lo quita del listado
	 * 
	 ******************************************************************/
	private void putPIFavorito(final int id, final int position) {
		// Instantiate the RequestQueue.
		RequestQueue queue = Volley.newRequestQueue(mContext);
		// The point's id goes into the path and the token into the query string.
		String url =DatosExploraGC.piBaseURL+"putFavorito/"+id+"?access_token="+DatosExploraGC.token;
		// Logs the URL without the token query parameter.
		Log.e("URL", DatosExploraGC.piBaseURL+"putFavorito/"+id);
		
		final ProgressDialog pDialog = new ProgressDialog(mContext);
		// Unlike the fetch dialog, this one can't be cancelled, so the user waits for the toggle
		// request to finish.
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage(mContext.getString(R.string.loading));
		pDialog.show();

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.e("RESPONSE", " " + response);
							if (response.getString("error_code").equals("0")){
			        			// Removes by the index captured when the row was bound; the rows
			        			// after it shift up one, e.g. with three favourites, removing
			        			// position 1 moves the old third item to position 1, and
			        			// notifyDataSetChanged rebinds them with their new positions.
			        			DatosExploraGC.listadoPI.remove(position);
			        			adapter.notifyDataSetChanged();
			        		} else {
								Log.e("ERROR", response.getString("error_desc"));
							}
							pDialog.dismiss();
						}catch(JSONException e) {
							Log.e("ERROR PONER PI FAVORITO" , " " + e);
							pDialog.dismiss();
						}
						
					}
				}, new Response.ErrorListener() { 
		        @Override
		        public void onErrorResponse(VolleyError error) {
					pDialog.dismiss();
		               
		               // Same handling as the fetch: a timeout shows its message, a 401 refreshes
		               // the token and repeats this call with the same id and position, and any
		               // other error shows the error's text.
		               if( error instanceof TimeoutError) {
		            	   lanzarDialogo(2,error.getLocalizedMessage());
		           		} else if (error.networkResponse != null && error.networkResponse.statusCode == 401){		
		        			//Actualizar token caducado.
		        			if (DatosExploraGC.util.getRefreshTokenToken()){
		        				//Llamar de nuevo a la función.
		        				putPIFavorito(id, position);
		        			}
		           		} else {
		           			lanzarDialogo(2,error.toString());
		           		}
		           }

		        }) {
			};
		
		// 15 000 ms initial timeout and one retry; Volley grows the timeout by timeout ×
		// multiplier, so the retry waits 15 000 + 15 000 = 30 000 ms. The fetch request keeps
		// Volley's default policy.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
		queue.add(jsObjRequest);
	}
}
