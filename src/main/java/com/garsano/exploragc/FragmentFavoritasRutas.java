/*
 * Shows the signed-in user's favourite routes as a list, fetched from the server with a Volley GET
 * and stored in the shared DatosExploraGC.listadoRutas and DatosExploraGC.rutas. onCreateView
 * wires the views, then either requests the favourites or shows a no-connection dialog. The
 * response handler fills the shared list and switches between the list and the empty-state layout.
 * The adapter, row clicks and removals all index that same shared list by position, so it must
 * match what is on screen. A request rejected with HTTP 401 refreshes the token and, if that
 * succeeds, repeats itself.
 */
package com.garsano.exploragc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.garsano.exploragc.dataModels.DatosExploraGC;
import com.garsano.exploragc.dataModels.DatosRutas;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFavoritasRutas extends Fragment{
	
	private View view;
	private Context mContext;
	private RelativeLayout noFavorito;
	private ListView favoritas;
	private FavoritasAdapter adapter;
	private TextView noFavoritas,consejo;

	/**
	 * Shared by both requests: each call replaces it with a new dialog, and the callbacks dismiss
	 * whichever dialog the field holds at that moment.
	 */
	private ProgressDialog pDialog;

	/**
	 * Builds the views and sets fonts first, because the request callbacks toggle favoritas and
	 * noFavorito and need them assigned.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.favoritas_rutas,container, false);
		mContext = getActivity();
		
		favoritas = (ListView) view.findViewById(R.id.listadoFavoritasRutas);
		adapter = new FavoritasAdapter(mContext);
		noFavorito = (RelativeLayout) view.findViewById(R.id.layoutNoFavorita);
		consejo = (TextView) view.findViewById(R.id.textoConsejoGuardarRuta);
		consejo.setTypeface(DatosExploraGC.helvetica);
		noFavoritas = (TextView) view.findViewById(R.id.textoNoRutasFavoritas);
		noFavoritas.setTypeface(DatosExploraGC.helvetica);

	    favoritas.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The position indexes DatosExploraGC.listadoRutas directly, so the row order must
				// be the list order; the detail screen receives the route's codigo under the
				// "codigo" key.
				Intent i = new Intent(getActivity(),DetalleRuta.class);
				i.putExtra("codigo", DatosExploraGC.listadoRutas.get(position).getCodigo());
				// The hosting activity is finished before the detail activity starts, so it is not
				// left on the back stack.
				getActivity().finish();
				getActivity().startActivity(i);
			}
			
		});
		
		// Offline, no request is made and dialog id 1 shows the no-connection text; the list stays
		// without an adapter.
		if (DatosExploraGC.util.hasInternet(mContext))
			getRutasFavoritas();
		else
			lanzarDialogo(1, "");

		
		return view;
    }
	
	/**
	 * Hides the soft keyboard for the window of the currently focused view and returns true to
	 * report the event as handled.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
	   InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
	      Context.INPUT_METHOD_SERVICE);
	   imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),0);

	   return true;
	}
	
	//OBTENEMOS LAS RUTAS FAVORITAS DEL USUARIO
	private void getRutasFavoritas()
	{
		// Each call creates its own request queue.
		RequestQueue queue = Volley.newRequestQueue(getActivity());  
		// The access token travels as a query parameter, not as a header.
		String url = DatosExploraGC.rutaBaseURL+"getFavoritas?access_token="+DatosExploraGC.token;
		// The shared list is replaced before the request, so anything reading it sees an empty
		// list until the response arrives.
		DatosExploraGC.listadoRutas = new ArrayList<DatosRutas>();

		pDialog = new ProgressDialog(getActivity());
		pDialog.setMessage(mContext.getString(R.string.loading));
		pDialog.show();
		
		// prepare the Request
		JsonObjectRequest jsObjRequest = new JsonObjectRequest
		(Request.Method.GET, url, null, new Response.Listener<JSONObject>() 
				{

			@Override
			public void onResponse(JSONObject response) {
				
				try {
					
					// The error code is compared as a string, so a server code "0" means success;
					// any other value takes the empty-state branch.
					if (response.getString("error_code").equals("0"))
					{
						// The map is rebuilt on each successful response, keyed by route codigo.
						DatosExploraGC.rutas = new HashMap<String, DatosRutas>();
						
						JSONArray rutas = response.getJSONArray("rutas");
						for (int i=0;i<rutas.length();i++)
						{
							DatosRutas ruta = new DatosRutas();
							// A missing or mistyped key throws JSONException, which jumps to the
							// catch block; routes parsed before that entry stay in listadoRutas.
							ruta.setId(rutas.getJSONObject(i).getInt("id")); //ID
							ruta.setCodigo(rutas.getJSONObject(i).getString("codigo")); //CODIGO
							ruta.setNombre(rutas.getJSONObject(i).getString("nombre")); //NOMBRE
							ruta.setSubtitulo(rutas.getJSONObject(i).getString("subtitulo")); //SUBTITULO
                                                        ruta.setDuracion(rutas.getJSONObject(i).getString("duracion")); //DURACION
							// Difficulty comes from the nested object's id; getView maps 1, 2 and
							// 3 to a label and icon.
							ruta.setDificultad(rutas.getJSONObject(i).getJSONObject("dificultad").getInt("id")); //NIVEL DIFICULTAD
							ruta.setDistancia(rutas.getJSONObject(i).getString("distancia")); //DISTANCIA
                    		ruta.setImagen(rutas.getJSONObject(i).getString("imagenRuta")); //imagen
							
							DatosExploraGC.listadoRutas.add(ruta);
							// A duplicate codigo overwrites the earlier map entry, while the list
							// keeps both routes.
							DatosExploraGC.rutas.put(ruta.getCodigo(), ruta);

						}
						
						// Copying into a TreeMap makes iteration follow the codigo order, e.g.
						// "A2" before "B1".
						DatosExploraGC.rutas = new TreeMap<String, DatosRutas>(DatosExploraGC.rutas);
						
						// The adapter is attached only when there is at least one route; with zero
						// routes the empty-state layout is shown instead.
						if (DatosExploraGC.listadoRutas.size()>0)
						{
							favoritas.setVisibility(View.VISIBLE);
							noFavorito.setVisibility(View.GONE);
							// SETEAMOS EL ADAPTADOR
							favoritas.setAdapter(adapter);
						}
						else
						{
							favoritas.setVisibility(View.GONE);
							noFavorito.setVisibility(View.VISIBLE);
						}
						
						Log.e("RUTAS"," "+DatosExploraGC.listadoRutas);
					}
					else
					{
						// A server-side error only logs error_desc and shows the empty state; no
						// dialog is raised.
						Log.e("ERROR",response.getString("error_desc"));
						favoritas.setVisibility(View.GONE);
						noFavorito.setVisibility(View.VISIBLE);
					}
					pDialog.dismiss();
				}
				catch (JSONException e) {
	                Log.e("ERROR GET RUTAS FAVORITAS", " "+e);
	                pDialog.dismiss();
	                lanzarDialogo(2, e.toString());
	            }  

			}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						pDialog.dismiss();
						// Volley reports a TimeoutError once the 15-second timeout and its retries
						// are used up.
						if (error instanceof TimeoutError)
						{
							lanzarDialogo(2, error.getLocalizedMessage());
						}
						else if (error.networkResponse != null && error.networkResponse.statusCode==401){  // token caducado

			               	// After a successful token refresh the whole request runs again, which
			               	// again resets listadoRutas and opens a new progress dialog; if the
			               	// refresh returns false nothing further is shown.
			               	if (DatosExploraGC.util.getRefreshTokenToken())
			            		getRutasFavoritas();
			                	                    
		                } 
						else
						{
							lanzarDialogo(2, error.toString());
						}
					}
		}) {

		};

		// 15000 ms socket timeout with Volley's default retry count and backoff multiplier.
		jsObjRequest.setRetryPolicy (new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// add it to the RequestQueue
		queue.add(jsObjRequest);  
	}
	
	/**
	 * Shows a one-button message dialog: id 0 shows the not-logged-in text, 1 the no-connection
	 * text and 2 the given mensaje; any other id leaves the layout's own text.
	 */
	void lanzarDialogo(int id, String mensaje){
		final Dialog dialogo = new Dialog(mContext);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo1boton);
		// Neither back nor an outside touch closes it; only the OK button does.
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);
		
		TextView text = (TextView) dialogo.findViewById(R.id.mensajeDialogo);
		
		switch(id){
		case 0:
			text.setText(getString(R.string.noLogin));
			break;
		case 1:
			text.setText(getString(R.string.noConnection));
			break;
		case 2:
			text.setText(mensaje);
			break;
		}
		
		
		Button aceptar = (Button) dialogo.findViewById(R.id.botonOkDialogo);
		aceptar.setText(getString(R.string.ok));
		aceptar.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialogo.dismiss();
			}
		});
		
		dialogo.show();
	}
	
// QUITAR RUTA DE FAVORITAS
		private void putRutaFavorita(final String codigo, final int position) 
		{
			// Sends GET putFavorita/{codigo} and, on success, removes the row locally rather than
			// reloading the list.
			RequestQueue queue = Volley.newRequestQueue(mContext);  
			String url = DatosExploraGC.rutaBaseURL+"putFavorita/"+codigo+"?access_token="+DatosExploraGC.token;
			// Logs the request URL without the token.
			Log.e("URL",DatosExploraGC.rutaBaseURL+"putFavorita/"+codigo);
			
			pDialog = new ProgressDialog(mContext);
			// Unlike the loading dialog in getRutasFavoritas, this one cannot be cancelled, so the
			// user waits for the response.
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setCancelable(false);
			pDialog.setMessage(mContext.getString(R.string.loading));
			pDialog.show();
			
			// prepare the Request
			JsonObjectRequest jsObjRequest = new JsonObjectRequest
			(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
			{

				@Override
				public void onResponse(JSONObject response) {
					
					try {
						Log.e("RESPONSE", " "+response);
						if (response.getString("error_code").equals("0"))
						{
							// Removal is by index: with routes A, B, C and position 1, B is
							// removed and C moves to position 1. The map DatosExploraGC.rutas
							// keeps the removed entry.
							DatosExploraGC.listadoRutas.remove(position);
							// Tells the ListView to re-read getCount and rebind the rows from the
							// shortened list.
							adapter.notifyDataSetChanged();
							Log.e("RUTA","PUESTA FAVORITA");
						}
						else
						{
							Log.e("ERROR",response.getString("error_desc"));
						}
						pDialog.dismiss();
					}
					catch (JSONException e) {
		                Log.e("ERROR PUT RUTA FAVORITA", " "+e);
		                pDialog.dismiss();
		                lanzarDialogo(2, e.toString());
		            }  

				}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							pDialog.dismiss();
							
							if (error instanceof TimeoutError)
							{
								lanzarDialogo(2, error.getLocalizedMessage());
							}
							else if (error.networkResponse != null && error.networkResponse.statusCode==401){  // token caducado

				               	if (DatosExploraGC.util.getRefreshTokenToken())
				            		putRutaFavorita(codigo, position);
				                	                    
			                } 
							else
							{
								lanzarDialogo(2, error.toString());
							}
						}
			}) {

			};

			jsObjRequest.setRetryPolicy (new DefaultRetryPolicy(15000,
			        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
			        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			// add it to the RequestQueue
			queue.add(jsObjRequest);  
		}
	
	/**
	 * Holds no data of its own; every method reads DatosExploraGC.listadoRutas, so changes to that
	 * list show after notifyDataSetChanged.
	 */
	public class FavoritasAdapter extends BaseAdapter
	{
		private Context mContext;
		
		public FavoritasAdapter(Context mContext)
		{
			super();
			this.mContext = mContext;
		}
	
		
		@Override
		public int getCount() 
		{
			Log.e("TAMAÑO LISTADO"," "+DatosExploraGC.listadoRutas.size());
			return DatosExploraGC.listadoRutas.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 1;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			// Rows are recycled: a new row is inflated and its views cached in a HolderRutas tag
			// only when convertView is null; otherwise the cached holder is reused.
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			HolderRutas holder;
			
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.vista_ruta, null);
				
				holder = new HolderRutas();
				holder.fondo = (ImageView) convertView.findViewById(R.id.fondoRutaEnDetalle);
				holder.nombreRuta = (TextView) convertView.findViewById(R.id.nombreRuta);
				holder.nombreRuta.setTypeface(DatosExploraGC.helvetica_light);
				holder.distancia = (TextView) convertView.findViewById(R.id.distanciaRuta);
				holder.distancia.setTypeface(DatosExploraGC.helvetica);
				holder.duracion = (TextView) convertView.findViewById(R.id.duracionRuta);
				holder.duracion.setTypeface(DatosExploraGC.helvetica);
				holder.vecesExplorada = (TextView) convertView.findViewById(R.id.vecesExplorada);
				holder.vecesExplorada.setTypeface(DatosExploraGC.helvetica);
				holder.imgDificultad = (ImageView) convertView.findViewById(R.id.imagenDificultad);
				holder.dificultad = (TextView) convertView.findViewById(R.id.dificultadRuta);
				holder.dificultad.setTypeface(DatosExploraGC.helvetica);
				holder.favorita = (Button) convertView.findViewById(R.id.rutaFavoritaListado);
				holder.descargada = (Button) convertView.findViewById(R.id.rutaDescargadaListado);
				
				convertView.setTag(holder);
				
			}
			else
			{
				holder = (HolderRutas) convertView.getTag();
			}
			// Every row here is a favourite, so the heart is set to its "on" image for each row.
			holder.favorita.setBackgroundResource(R.drawable.rutafavoritaon);
			// The local database decides the icon: a route stored locally shows the downloaded
			// image.
			if (DatosExploraGC.db.existeRuta(DatosExploraGC.listadoRutas.get(position).getCodigo()))
    		{
    			holder.descargada.setBackgroundResource(R.drawable.ruta_descargada);
    		}
    		else
    		{
    			holder.descargada.setBackgroundResource(R.drawable.ruta_sin_descargar);
    		}
			
			/*
			 * SETEAR LA INFORMACION
			 */
	        
			holder.nombreRuta.setText(DatosExploraGC.listadoRutas.get(position).getNombre());
			// Distance is shown as received with " Km" appended, e.g. "12.5" becomes "12.5 Km".
			holder.distancia.setText(DatosExploraGC.listadoRutas.get(position).getDistancia()+" Km");
			holder.duracion.setText(DatosExploraGC.listadoRutas.get(position).getDuracion());
			holder.vecesExplorada.setText(String.valueOf(DatosExploraGC.listadoRutas.get(position).getnExplorada()));
	
		    String foto = DatosExploraGC.listadoRutas.get(position).getImagen();
	    	// A route not stored locally is loaded from its remote URL through the shared image
	    	// loader when online; otherwise the picture is read from local storage.
	    	if (!DatosExploraGC.db.existeRuta(DatosExploraGC.listadoRutas.get(position).getCodigo()) && DatosExploraGC.util.hasInternet(mContext))
			{
				if (DatosExploraGC.util.hasInternet(mContext))
					DatosExploraGC.imageLoader.displayImage(foto, holder.fondo, DatosExploraGC.options);	
			}
			else
			{
				// Local path is the app's external files directory, then the codigo folder and
				// file, e.g. codigo "R1" gives ".../R1/foto_R1.png".
				String rutaBase = mContext.getApplicationContext().getExternalFilesDir("")+"/"+DatosExploraGC.listadoRutas.get(position).getCodigo()+"/";
				String rutablur = rutaBase+"foto_"+DatosExploraGC.listadoRutas.get(position).getCodigo()+".png";
			
	                    File imgFile = new  File(rutablur);

	                    if(imgFile.exists()){
	                    	Log.e("FOTOBLUR","EXISTE");
	    					Log.e("RUTA"," "+imgFile);

	                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	                        holder.fondo.setImageBitmap(myBitmap);

	                    }
	                    else
	                    {
	                    	Log.e("FOTOBLUR","NO EXISTE");
	    					Log.e("RUTA"," "+imgFile);

	                    }
			}
	    	
	    	//SETEAMOS EL TIPO DE DIFICULTAD
			int dif = DatosExploraGC.listadoRutas.get(position).getDificultad();
			String dificultad = "";
			// Values 1, 2 and 3 map to Baja, Media and Alta with matching icons; any other value
			// leaves the label empty and the icon as it was.
			switch(dif){
			//BAJA
			case 1:
				dificultad = "Baja";
				holder.imgDificultad.setBackgroundResource(R.drawable.dificultad_baja);
				break;
			//MEDIA
			case 2:
				dificultad = "Media";
				holder.imgDificultad.setBackgroundResource(R.drawable.dificultad_media);
				break;
			//ALTA
			case 3:
				dificultad = "Alta";
				holder.imgDificultad.setBackgroundResource(R.drawable.dificultad_alta);
				break;
			}
			holder.dificultad.setText(dificultad);
			
			if (DatosExploraGC.db.existeRuta(DatosExploraGC.listadoRutas.get(position).getCodigo()))
    		{
    			holder.descargada.setBackgroundResource(R.drawable.ruta_descargada);
    		}
    		else
    		{
    			holder.descargada.setBackgroundResource(R.drawable.ruta_sin_descargar);
    		}
	    	
			//LISTENER BOTON FAVORITO
			holder.favorita.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// QUITAR LA RUTA DE FAVORITAS EN EL SERVIDOR
					if (DatosExploraGC.logueado)
		    		{
		           		if (DatosExploraGC.util.hasInternet(mContext))
		            	{
		           			putRutaFavorita(DatosExploraGC.listadoRutas.get(position).getCodigo(),position);
		            	}
		    		}
		    		else
		    		{
		    			lanzarDialogo(0,"");    			
		    		}
				}
			});
			
			return convertView;
		}
		
		/**
		 * Caches the row's child views so recycled rows skip findViewById.
		 */
		public class HolderRutas{
			public ImageView fondo;
			public TextView nombreRuta;
			public TextView distancia;
			public TextView duracion; 
			public TextView vecesExplorada;
			public ImageView imgDificultad;
			public TextView dificultad;
			public Button favorita;
			public Button descargada;
		}
		
			}
			

		}
