/*
 * Lists the points of interest of the route held in DatosExploraGC.rutaDetalle and lets a
 * logged-in user mark them as favourites. loadPI turns the route's raw points array into the
 * shared DatosExploraGC.listadoPI, and PInteresAdapter reads that shared list every time it counts
 * or draws rows, so the list must be rebuilt before the adapter is notified. Tapping a row opens
 * DetallePInteres with the point's id, while the row's button flips the favourite flag locally and
 * then sends it to the server through putPIFavorito. getDetalleRuta (server) and
 * cargarDetallesRuta (local database) refill the route and then refresh the list with loadPI(1).
 * Network failures show lanzarDialogo, and a 401 answer refreshes the token and repeats the same
 * request.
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
import android.widget.ListAdapter;
import android.widget.ListView;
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
import com.garsano.exploragc.dataModels.DatosPI;
import com.garsano.exploragc.dataModels.DatosRutas;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPInteres extends Fragment {
	private View view;
	private Context mContext;
	private ListView listadoPuntosI;
	private PInteresAdapter adapter;
	/**
	 * Fragments need a public no-argument constructor so the system can re-create them.
	 */
	public FragmentPInteres(){
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.fragment_pinteres, container, false);
		// Must be set before the adapter and any request are created, since both use it.
		mContext=getActivity();
		
		listadoPuntosI=(ListView)view.findViewById(R.id.ls);
		
		// The adapter is not attached yet; loadPI(0) attaches it once listadoPI has been filled.
		adapter=new PInteresAdapter(mContext);
		listadoPuntosI.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i=new Intent(getActivity(), DetallePInteres.class);
				// position indexes DatosExploraGC.listadoPI directly, so the shared list must
				// match what the adapter is showing.
				i.putExtra("id", DatosExploraGC.listadoPI.get(position).getId());
		        getActivity().startActivity(i);
			}
		});
		// paso 0 marks the first fill: attach the adapter and size the list to its rows.
		loadPI(0);
		return view;
	}
	//metodo para ocultar teclado en cualquier punto de la vista
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard of the window that holds the focused view; returning true reports the
		// touch as consumed.
		imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		return true;
	}
	//metodo para ajustar altura listview a contenido
	public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        // With no adapter there is nothing to measure, and the list height is left unchanged.
        if (listAdapter == null) {
            return;
        }
        // Each row is measured at most as wide as the screen, which the list spans, so long texts
        // wrap as they will on screen. The list itself is not laid out yet.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as convertView, so the adapter rebinds one view
            // for every item instead of inflating a new one each time.
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                // Rows are inflated with no parent and so have no layout params; the first gets
                // explicit ones, and later passes reuse that same view.
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // An UNSPECIFIED height lets each row report its full natural height.
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows; for example, three rows of 120 px with 2 px
        // dividers give 360 + 2 × 2 = 364 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        // Makes the new fixed height take effect, so the list grows to show every row rather than
        // scrolling.
        listView.requestLayout();
    }
	//marca o desmarca un punto de interes como favorito en el servidor
	private void putPIFavorito(final int id, final int pos, final boolean estado){
		RequestQueue queue = Volley.newRequestQueue(mContext);
		// The point id goes in the path and the current token in the query. The URL is rebuilt on
		// each call, so a repeat after a token refresh carries the new token.
		String url=DatosExploraGC.piBaseURL+"putFavorito/"+id+"?access_token="+DatosExploraGC.token;
		Log.e("URL", DatosExploraGC.piBaseURL+"putFavorito/"+id);
		// The dialog cannot be dismissed by the user; only the response or error callback closes
		// it.
		final ProgressDialog pDialog=new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage(mContext.getString(R.string.loading));
		pDialog.show();
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
				url, null, new Response.Listener<JSONObject>() {
	
					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.e("RESPONSE", " "+response);
							// error_code is compared as a string here. A nonzero code is only
							// logged, and the favourite flag already flipped in listadoPI stays as
							// it is.
							if(!response.getString("error_code").equals("0"))
								Log.e("ERROR", response.getString("error_desc"));
							pDialog.dismiss();
						} catch (JSONException e) {
							pDialog.dismiss();
							// A response that lacks the expected fields is shown to the user as
							// the parse exception text.
							lanzarDialogo(0, e.toString());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss();
						if ( error instanceof TimeoutError){
							lanzarDialogo(0, error.getLocalizedMessage());
						}
						else{
							// On a 401, the request is repeated with the same arguments only if
							// the token refresh reports success; otherwise nothing is shown.
							if(error.networkResponse!=null && error.networkResponse.statusCode==401){
								if(DatosExploraGC.util.getRefreshTokenToken())
									putPIFavorito(id, pos, estado);
							}
							else
								lanzarDialogo(0, error.toString());
						}
					}
					}) {
					};
		// 15 s timeout, one retry, backoff multiplier 1: Volley raises the timeout by timeout ×
		// multiplier, so the retry waits 15000 + 15000 = 30000 ms.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
		// Each call builds its own request queue.
		queue.add(jsObjRequest);
	}
	
	/**
	 * Fetches the route with this code, replaces DatosExploraGC.rutaDetalle with it and redraws
	 * the points list.
	 */
	private void getDetalleRuta(final String codigo){
		RequestQueue queue = Volley.newRequestQueue(mContext);
		String url=DatosExploraGC.rutaBaseURL+"getDetalle/"+codigo+"?access_token="+DatosExploraGC.token;
		Log.e("URL", DatosExploraGC.rutaBaseURL+"getDetalle/"+codigo);
		// The shared route list is emptied before the request is even sent.
		DatosExploraGC.listadoRutas=new ArrayList<DatosRutas>();
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
				url, null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// Here error_code is read as an int. Any nonzero value is only logged,
							// and the current route and list stay unchanged.
							if(response.getInt("error_code")==0){
								JSONObject ruta=response.getJSONObject("detalle_ruta");
								Log.e("DETALLE RUTA", " "+ruta);
								DatosExploraGC.rutaDetalle=new DatosRutas();
								DatosExploraGC.rutaDetalle.setId(ruta.getInt("id"));
								DatosExploraGC.rutaDetalle.setCodigo(ruta.getString("codigo"));
								DatosExploraGC.rutaDetalle.setNombre(ruta.getString("nombre"));
								DatosExploraGC.rutaDetalle.setDuracion(ruta.getString("duracion"));
								// Difficulty is stored as its nested id, while location and type
								// keep only their nested names.
								DatosExploraGC.rutaDetalle.setDificultad(ruta.getJSONObject("dificultad").getInt("id"));
								DatosExploraGC.rutaDetalle.setDistancia(ruta.getString("distancia"));
								DatosExploraGC.rutaDetalle.setDescripcion(ruta.getString("descripcion"));
								DatosExploraGC.rutaDetalle.setRecomendaciones(ruta.getString("recomendaciones"));
								DatosExploraGC.rutaDetalle.setLocalizacion(ruta.getJSONObject("localizacion").getString("nombre"));
								DatosExploraGC.rutaDetalle.setTipo(ruta.getJSONObject("tipo").getString("nombre"));
								// The points array is stored unparsed; loadPI reads it element by
								// element.
								DatosExploraGC.rutaDetalle.setPinteres(ruta.getJSONArray("puntos_interes"));
								DatosExploraGC.rutaDetalle.setImagen(ruta.getString("imagenRuta"));
								DatosExploraGC.rutaDetalle.setImagen_blur(ruta.getString("imagenRutaBlur"));
								DatosExploraGC.rutaDetalle.setPerfil(ruta.getString("perfilruta"));
								DatosExploraGC.rutaDetalle.setPunto_inicio(ruta.getJSONArray("punto_inicio"));	
								adapter.notifyDataSetChanged();
								// loadPI(1) rebuilds listadoPI from the new route and notifies the
								// adapter again, so the rows show the new points.
								loadPI(1);
							}
							else{
								Log.e("ERROR", response.getString("error_desc"));
							}
						} catch (JSONException e) {
							lanzarDialogo(0, e.toString());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						
						if ( error instanceof TimeoutError){
							lanzarDialogo(0, error.getLocalizedMessage());
						}
						else{
							if(error.networkResponse!=null && error.networkResponse.statusCode==401){
								// Same refresh-and-repeat handling as in putPIFavorito.
								if(DatosExploraGC.util.getRefreshTokenToken())
									getDetalleRuta(codigo);
							}
							else
								lanzarDialogo(0, error.toString());
						}
					}
					}) {
					};
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
		queue.add(jsObjRequest);
	}
	
	public void cargarDetallesRuta(String codigo) throws JSONException {
		// Any JSONException from this call reaches the caller, because loadPI handles its own
		// parsing errors.
		DatosExploraGC.db.cargarRutaGuardada(codigo);
		// loadPI reads DatosExploraGC.rutaDetalle, so the rows show whatever route that field
		// holds after the database call.
		loadPI(1);
	}
	//carga informacion puntos de interes
	private void loadPI(int paso){
		//cargar informacion en listado puntos de interes
		try {
			// A fresh list replaces the old one; the adapter reads the static field on every call,
			// so it sees the replacement without being rebuilt.
			DatosExploraGC.listadoPI=new ArrayList<DatosPI>();
			// Requires rutaDetalle and its points array to be set. Each element must carry id,
			// nombre, descripcion, img, tematica.descripcion, tematica.id, lat and lon.
			for(int i=0;i<DatosExploraGC.rutaDetalle.getPinteres().length();i++){
				DatosPI pi=new DatosPI();
				
				pi.setId(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(i).getInt("id"));
				pi.setNombre(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(i).getString("nombre"));
				pi.setDescripcion(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(i).getString("descripcion"));
				pi.setFoto(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(i).getString("img"));
				pi.setTematica(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(i).getJSONObject("tematica").getString("descripcion"));
				pi.setId_tematica(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(i).getJSONObject("tematica").getInt("id"));
				pi.setLat(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(i).getDouble("lat"));
				pi.setLon(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(i).getDouble("lon"));
				// The favourite field is read only for logged-in users; otherwise DatosPI keeps
				// its default.
				if(DatosExploraGC.logueado)
					pi.setFavorito(DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(i).getBoolean("favorito"));
				DatosExploraGC.listadoPI.add(pi);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
		// paso 0 attaches the adapter and fixes the height; any other value only notifies the
		// attached adapter.
		if(paso==0){
			listadoPuntosI.setAdapter(adapter);
			setListViewHeightBasedOnChildren(listadoPuntosI);
		}
		else
			adapter.notifyDataSetChanged();
	}
	
	//adapter listado puntos de interes
	public class PInteresAdapter extends BaseAdapter{
		private Context mContext;
		public PInteresAdapter(Context c){
            mContext = c;           
		}
		public int getCount() {
			// The row count comes straight from the shared list.
			return DatosExploraGC.listadoPI.size();
		}
		public Object getItem(int position) {
            return null;
		}
		public long getItemId(int position) {
			return 1;
		}
		public android.view.View getView(final int position, android.view.View convertView, android.view.ViewGroup parent) {
			LayoutInflater mInflater = LayoutInflater.from(mContext);
            final HolderPuntoInteres holder;
            // A fresh row caches its child views in a holder stored as the view's tag, so recycled
            // rows skip findViewById.
            if(convertView == null)
            {             	
                // Inflated with no parent, which is why setListViewHeightBasedOnChildren gives the
                // first row explicit layout params.
                convertView = mInflater.inflate(R.layout.vista_punto_interes, null);
                holder = new HolderPuntoInteres();
                
                holder.foto=(ImageView)convertView.findViewById(R.id.imagenPI);
                holder.nombre = (TextView) convertView.findViewById(R.id.nombrePI);
                holder.tipo=(TextView)convertView.findViewById(R.id.tipologiaPI);
                holder.favorito=(Button)convertView.findViewById(R.id.PIfavorito);

                convertView.setTag(holder);
            }
            else{
                holder = (HolderPuntoInteres) convertView.getTag();
            }
            
            holder.nombre.setText(DatosExploraGC.listadoPI.get(position).getNombre());
            
            //tipologia
            int idTematica=DatosExploraGC.listadoPI.get(position).getId_tematica();
			// Theme ids 1, 2, 3, 14, 15, 17, 18 and 19 get a "type" label. Any other id leaves the
			// text as it was.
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
			default:
				break;
			}
			
			// Logged-in users see a filled or empty favourite icon; otherwise the button is
			// removed from the layout.
			if(DatosExploraGC.logueado){
				if(DatosExploraGC.listadoPI.get(position).isFavorito()){
					holder.favorito.setBackgroundResource(R.drawable.punto_favorito_1);
				}
				else
					holder.favorito.setBackgroundResource(R.drawable.punto_favorito_0);
			}
			else
				holder.favorito.setVisibility(View.GONE);
			
			// A recycled row drops the previous point's image.
			holder.foto.setImageDrawable(null);
			String foto =DatosExploraGC.listadoPI.get(position).getFoto();
        	if(foto!=null){
        		// The image is downloaded only when the route is not saved in the local database
        		// and there is internet. Otherwise the saved file is tried first.
        		if(!DatosExploraGC.db.existeRuta(DatosExploraGC.rutaDetalle.getCodigo())&&DatosExploraGC.util.hasInternet(mContext)){
            		if(DatosExploraGC.util.hasInternet(mContext))
            			DatosExploraGC.imageLoader.displayImage(foto, holder.foto, DatosExploraGC.options);
            		else{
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
            			default:
            				break;
            			}
            		}
            	}
            	else{   		
            		// The saved image is looked up by the URL's last path segment in the route's
            		// folder. For example, foto "a/b/p1.jpg" with route code R01 gives "<external
            		// files dir>/R01/p1.jpg".
            		String rutaBase = mContext.getApplicationContext().getExternalFilesDir("")+"/"+DatosExploraGC.rutaDetalle.getCodigo()+"/";
            		String rutafotopi=rutaBase+foto.substring(foto.lastIndexOf("/")+1,foto.length());
            		File imgFile = new  File(rutafotopi);
                    if(imgFile.exists()){
                    	Log.e("FOTO PI", "EXISTE");
                    	Log.e("RUTA", " "+imgFile);
                        // The file is decoded at full size and shown in place of any earlier
                        // image.
                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        holder.foto.setImageBitmap(myBitmap);
                    }
                    else if(DatosExploraGC.util.hasInternet(mContext)){
                        DatosExploraGC.imageLoader.displayImage(foto, holder.foto, DatosExploraGC.options);
                    }
                    else{
						// No saved file and no internet: the theme icon is set as the view's
						// background.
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
						default:
							break;
						}
                    }
            	}
			}
			else{
            	// A point with no image URL gets the theme icon as background.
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
    			default:
    				break;
    			}
            }
            
			// A new listener replaces the previous one on each bind, so a recycled button always
			// acts on the position it is currently drawing.
			holder.favorito.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The flag is flipped and the rows redrawn before the request, so the icon
						// changes at once and putPIFavorito sends the new state.
						DatosExploraGC.listadoPI.get(position).setFavorito(DatosExploraGC.listadoPI.get(position).isFavorito()?false:true);
						adapter.notifyDataSetChanged();
						putPIFavorito(DatosExploraGC.listadoPI.get(position).getId(), position, DatosExploraGC.listadoPI.get(position).isFavorito());
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			});
           
            return convertView;
		}
		/**
		 * Caches a row's child views so getView can rebind a recycled row without searching its
		 * layout again.
		 */
		public class HolderPuntoInteres {
            public ImageView foto;
            public TextView nombre;
            public TextView tipo;
            public Button favorito;
        }	
	}
	
	//metodo mostrar dialog 
	void lanzarDialogo(int id,String texto){
		final Dialog dialogo=new Dialog(mContext);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo1boton);
		// The dialog cannot be cancelled by back or by touching outside; only the accept button
		// closes it.
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);
		
		TextView text=(TextView)dialogo.findViewById(R.id.mensajeDialogo);
		switch(id){
		case 0:
			text.setText(texto);
			break;
		}
		
		Button aceptar=(Button)dialogo.findViewById(R.id.botonOkDialogo);
		aceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogo.dismiss();
			}
		});
		dialogo.show(); 
	}
}
