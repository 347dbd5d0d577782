/*
 * Shows one friend's profile and route history, and lets the user remove that friend. onCreate
 * reads the friend's id, name and photo from the intent extras and wires the buttons. It then
 * either requests the history or shows the no-connection dialog. A successful history response
 * fills the counters, and rellenarHistorial and pintarPI then build one block of views per route
 * inside layoutHistorialAmigo. getHistorial and deleteFriend share one Volley queue and show a
 * blocking progress dialog. Both report failures through lanzarDialogo and send themselves again
 * after an HTTP 401 when DatosExploraGC.util.getRefreshTokenToken() returns true.
 */
package com.garsano.exploragc;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetalleAmigo extends Activity {

	// Vista
	private RelativeLayout amigoNoHistorial;
	private Button volver;
	private Button eliminarAmigo;
	private TextView rutas;
	private TextView tiempo;
	private TextView nombre;
	private TextView pi;
	private ScrollView scrollview;
	private ImageView fotoAmigo;
	private ImageView fondo;
	private Bitmap tempBitmap;
	private Drawable fotoUsuario;
	
	// Variables
	private Context mContext;
	/**
	 * Entries from the last successful history response. rellenarHistorial iterates this array, so
	 * it must be assigned before that call.
	 */
	private JSONArray historialAmigo;
	/**
	 * Stays -1 when the activity starts without extras, and is then sent as it is in both the
	 * history URL and the delete request body.
	 */
	private int friend_id = -1;
	private String friend_name = "";
	/**
	 * A null value, an empty string or the literal text "null" all fall back to the placeholder
	 * photo in onCreate.
	 */
	private String friend_photo = "";
	private RequestQueue queue;
	
	// Historial
	private LinearLayout historial;
	/**
	 * Scratch fields that are overwritten for each inflated route header, layout size and point of
	 * interest, so they only ever hold the last one built.
	 */
	private View vistaRuta;
	private LayoutParams params ;
	private View vistaPI;
	/**
	 * Blurred copy of the placeholder photo, set by userNoFoto and shown as the header background.
	 */
	private Bitmap finalBitmap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detalle_amigo); 
		mContext=this;
		// One request queue for the history load, its retries and the friend's removal.
		queue = Volley.newRequestQueue(mContext);
			
		// Bundle.getString returns null for a missing key, which the photo check further down
		// handles.
		Bundle b = getIntent().getExtras();
		if(b!=null)
		{
			friend_id = b.getInt("id");
			friend_name = b.getString("nombre");
			friend_photo = b.getString("foto");
		}
		
		Log.e("ID AMIGO", " "+friend_id);
		
		scrollview = (ScrollView)findViewById(R.id.scrollViewHistorialAmigo);
		amigoNoHistorial = (RelativeLayout)findViewById(R.id.amigoNoHistorial);
		volver = (Button)findViewById(R.id.volverDetalleAmigo);
		eliminarAmigo = (Button)findViewById(R.id.eliminarAmigoPerfil);
		volver.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});	
		
		eliminarAmigo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				deleteFriend(friend_id);
			}
		});			
		
		
		nombre = (TextView)findViewById(R.id.nombreDetalleAmigo);
		nombre.setTypeface(DatosExploraGC.helvetica_thin);
		
		rutas = (TextView)findViewById(R.id.rutasDetalleAmigo);
		rutas.setTypeface(DatosExploraGC.helvetica_light);
		
		pi = (TextView)findViewById(R.id.piDetalleAmigo);
		pi.setTypeface(DatosExploraGC.helvetica_light);
		
		tiempo = (TextView)findViewById(R.id.tiempoDetalleAmigo);
		tiempo.setTypeface(DatosExploraGC.helvetica_light);
		
		historial = (LinearLayout)findViewById(R.id.layoutHistorialAmigo);
		
		// Without a connection no request is made and the counters keep their layout defaults.
		if (DatosExploraGC.util.hasInternet(mContext))
			getHistorial();
		else
			lanzarDialogo(1,"");	
		
		fotoAmigo = (ImageView)findViewById(R.id.fotoDetalleAmigo);
		fondo = (ImageView)findViewById(R.id.blurDetalleAmigo);
		// The photo views must be looked up before this point, because userNoFoto writes to both
		// fotoAmigo and fondo.
		if(friend_photo!=null)
		{
			if(friend_photo.length()>0)
			{
				if(!friend_photo.equals("null")){
					DatosExploraGC.imageLoader.displayImage(friend_photo, fotoAmigo, DatosExploraGC.options); 
					// The blurred background sits next to the photo with a suffix, so for example
					// ".../p.jpg" becomes ".../p_blur.png".
					String blur = friend_photo.substring(0, friend_photo.lastIndexOf("."));
					blur = blur.concat("_blur.png");
					DatosExploraGC.imageLoader.displayImage(blur,fondo, DatosExploraGC.options);
				}
				else
					userNoFoto();
			}
			else
				userNoFoto();
		}
		else
			userNoFoto();		
		
		
	}
	
	/**
	 * Each call builds a new ProgressDialog, so a retry after a token refresh shows its own
	 * dialog.
	 */
	private void getHistorial() {
		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage(mContext.getString(R.string.loading));
		pDialog.show();
		
		// The token is read from DatosExploraGC each time the URL is built, so a retry after a
		// refresh sends the current token.
		String url = DatosExploraGC.userBaseURL+"getHistorial/"+friend_id+"?access_token="+DatosExploraGC.token;
		// Clears the shared route list on every history load, retries included.
		DatosExploraGC.listadoRutas = new ArrayList<>(); 
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.e("RESPUESTA GET HISTORIAL", " "+response);
					
							// getInt throws if error_code is missing, and that goes to the catch
							// block, which closes the dialog and shows the exception text.
							int code = response.getInt("error_code");
							
							if (code == 0) {
								historialAmigo = new JSONArray();
								nombre.setText(friend_name);
								nombre.setTypeface(DatosExploraGC.helvetica_thin);
								int Nrutas = response.getInt("rutas");
								rutas.setText(String.valueOf(Nrutas));
								rutas.setTypeface(DatosExploraGC.helvetica_light);
								
								int Npi =  response.getInt("pi");
								pi.setText(String.valueOf(Npi));
								pi.setTypeface(DatosExploraGC.helvetica_light);
								
								String tTotal = response.getString("tiempo_total") ;
								tiempo.setText(tTotal);
								tiempo.setTypeface(DatosExploraGC.helvetica_light);
								
								// If "historial" is absent on a success response, getJSONArray
								// throws and the counters already written stay on screen.
								historialAmigo = response.getJSONArray("historial");
							}
							
							// A non-zero error_code shows error_desc. An empty history shows the
							// no-history panel and hides the scroll view.
							if (code != 0)
								lanzarDialogo(0, response.getString("error_desc"));
							else if (historialAmigo.length()>0)
							{
								amigoNoHistorial.setVisibility(View.GONE);
								scrollview.setVisibility(View.VISIBLE);
								rellenarHistorial();
							}
							else
							{
								amigoNoHistorial.setVisibility(View.VISIBLE);
								scrollview.setVisibility(View.GONE);
							}
							
							// The dialog closes only after the views are built, so the user cannot
							// interact with a half-filled list.
							pDialog.dismiss();
						} catch (JSONException e) {
							pDialog.dismiss();
							lanzarDialogo(0, e.toString());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
						// A timeout shows the error's own message rather than its toString form.
						if(error instanceof TimeoutError){
                            lanzarDialogo(0, error.getLocalizedMessage());
                        }else {
                            // After an HTTP 401, the request is resent only if the token refresh
                            // reports success. Otherwise nothing further is shown.
                            if (error.networkResponse != null && error.networkResponse.statusCode == 401){
                                if(DatosExploraGC.util.getRefreshTokenToken()) getHistorial();
                            }else{
                                lanzarDialogo(0, error.toString());
                            }
                        }
					}
				}) {
		};
		
		// Añadimos un timeout de red
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				5 * 3000, // 15 segundos de timeout
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// The request uses a 15000 ms initial timeout with Volley's default retry count and
		// backoff multiplier.
		queue.add(jsObjRequest);

	}
	
	/**
	 * Posts {"id_amigo": id} to deleteFriend and closes this activity when error_code is 0. A
	 * non-zero code shows error_desc, and network errors take the same timeout, 401 and other
	 * paths as getHistorial.
	 */
	private void deleteFriend( int id_amigo) {
		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage(mContext.getString(R.string.loading));
		pDialog.show();
		
		String url = DatosExploraGC.userBaseURL+"deleteFriend?access_token="+DatosExploraGC.token;
		JSONObject data = new JSONObject();
		try {
			data.put("id_amigo", id_amigo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.e("ID AMIGO"," "+data);
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, data,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
                            // The dialog is dismissed before the code is read, so it is also
                            // closed when the activity finishes on success.
                            pDialog.dismiss();
							Log.e("RESPUESTA ELIMINAR AMIGO", " "+response);
					
							int code = response.getInt("error_code");
							
							if (code == 0) {
								Log.e("AMIGO", "ELIMINADO CORRECTAMENTE");
								finish();
							}
							else
							{
								lanzarDialogo(0, response.getString("error_desc"));
							}
							
						} catch (JSONException e) {
                            pDialog.dismiss();
							lanzarDialogo(0, e.toString());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
						if(error instanceof TimeoutError){
                            lanzarDialogo(0, error.getLocalizedMessage());
                        }else {
                            if (error.networkResponse != null && error.networkResponse.statusCode == 401){
                                // The retry reuses the same friend id and builds a new URL and
                                // body.
                                if(DatosExploraGC.util.getRefreshTokenToken()) deleteFriend(id_amigo);
                            }else{
                                lanzarDialogo(0, error.toString());
                            }
                        }
					}
				}) {
		};
		
		// Añadimos un timeout de red
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				5 * 3000, // 15 segundos de timeout
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		queue.add(jsObjRequest);

	}
	/**
	 * Appends one block per history entry to layoutHistorialAmigo. Each block is a RelativeLayout
	 * holding the route image, a vertical column with the route header, the points of interest and
	 * a spacer, and a 2-pixel divider. A missing JSON field stops the loop with a JSONException,
	 * which the caller turns into an error dialog.
	 */
	@SuppressWarnings("deprecation")
	private void rellenarHistorial() throws JSONException {

		// Blocks are only ever added here, so each call extends the existing list.
		for(int i = 0; i<historialAmigo.length(); i++)
		{
			// Obtención del JSON
			JSONObject historia = historialAmigo.getJSONObject(i);
			
			// ==========
			// RUTA
			//===========
			vistaRuta = ((LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vista_ruta_historial, null);   

			// Principal
			RelativeLayout vistaHistoria = new RelativeLayout(mContext);
			params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			vistaHistoria.setLayoutParams(params);
			
			String fotoRuta = historia.getJSONObject("ruta").getString("imagenRuta");
			// Imagen de fondo
			ImageView fondo = new ImageView(mContext);
			fondo.setScaleType(ScaleType.FIT_XY);
			
			// Cogemos la imagen de la ruta
			if(fotoRuta!=null)
				DatosExploraGC.imageLoader.displayImage(fotoRuta, fondo, DatosExploraGC.options);
			
			// Layout para linear layout
			int height = (historia.getJSONObject("ruta").getJSONArray("puntos_interes").length()*101) + 90 + 40;
			final float scale = mContext.getResources().getDisplayMetrics().density;
			// Converts the dp height to pixels and rounds it. For example, 3 points gives
			// 3*101+90+40 = 433 dp, and at density 2.0 that is 433*2+0.5 = 866.5, which becomes
			// 866 px.
			int pixels = (int) (height * scale + 0.5f);
			// The same params object is also applied to the column a few lines below, so the image
			// and the column have the same height.
			params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, pixels);
			fondo.setLayoutParams(params);

			vistaHistoria.addView(fondo);

			// Vista - Linear
			LinearLayout vistaPuntosInteres = new LinearLayout(mContext);
			vistaPuntosInteres.setOrientation(LinearLayout.VERTICAL);
			vistaPuntosInteres.setLayoutParams(params);
			// Nombre de la ruta
			TextView nombreRuta = (TextView) vistaRuta.findViewById(R.id.nombreRutaHistorial);
			TextView datosRuta = (TextView) vistaRuta.findViewById(R.id.datosRutaHistorial);
			
			nombreRuta.setText(historia.getJSONObject("ruta").getString("nombre"));
			// Produces text such as "fecha · 12km  · tiempo", with the date and time strings taken
			// from the server response unchanged.
			datosRuta.setText(historia.getString("fecha")+" · "+historia.getJSONObject("ruta").getString("distancia")+"km  · "+historia.getString("tiempo"));
			
			vistaPuntosInteres.addView(vistaRuta);
			
			String fotoBlur = historia.getJSONObject("ruta").getString("imagenRutaBlur");
			// The second argument passes the route's blurred image along with each point of
			// interest.
			for (int j = 0; j < historia.getJSONObject("ruta").getJSONArray("puntos_interes").length(); j++ ){
				vistaPuntosInteres.addView(pintarPI(historia.getJSONObject("ruta").getJSONArray("puntos_interes").getJSONObject(j), fotoBlur));
			}
			RelativeLayout vistaVacia = new RelativeLayout(mContext);
			// Unlike the background height, this 40 is passed as raw pixels without density
			// scaling.
			params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 40);
			vistaVacia.setLayoutParams(params);
			vistaVacia.setBackgroundColor(Color.TRANSPARENT);
			
			vistaPuntosInteres.addView(vistaVacia);
			vistaHistoria.addView(vistaPuntosInteres);
			
			// Línea
			View v = new View(mContext);
			params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2);
			v.setBackgroundColor(mContext.getResources().getColor(R.color.verdeActionBar));
			v.setLayoutParams(params);
			vistaHistoria.addView(v);
			
			// Final
			historial.addView(vistaHistoria);
		}
	}

	/**
	 * Inflates one point-of-interest row, sets its name, font and photo, gives its background a
	 * fixed height of 200 pixels, and wraps it in a new RelativeLayout for the route column.
	 */
	public RelativeLayout pintarPI (JSONObject pi, String fotoFondo) throws JSONException
	{
		vistaPI = ((LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vista_punto_interes_historial, null);
		

		// Layout para el fondo del PI
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 200);
		// Vista
		TextView nombrePI = (TextView) vistaPI.findViewById(R.id.nombrePI);
		
		nombrePI.setText(pi.getString("nombre"));
		nombrePI.setTypeface(DatosExploraGC.helvetica);
		
		ImageView fondoPI = (ImageView) vistaPI.findViewById(R.id.fondoPIHistorial); 
		fondoPI.setLayoutParams(params);
		
		ImageView fotoPI = (ImageView) vistaPI.findViewById(R.id.imagenPI); 
		String foto = pi.getString("img" );
		// Cogemos la imagen del PI
		if(foto!=null)
			DatosExploraGC.imageLoader.displayImage(foto, fotoPI, DatosExploraGC.options);

		ImageView favorito = (ImageView) vistaPI.findViewById(R.id.PIfavorito); 
		// The favourite marker is hidden in the friend's history.
		favorito.setVisibility(View.GONE);
		
		RelativeLayout historial_pi = new RelativeLayout(mContext);
		historial_pi.addView(vistaPI);
		return historial_pi;
		
	}

	/**
	 * Shows a modal dialog with a single OK button that only dismisses it. With id 0 the dialog
	 * shows texto, and with id 1 it shows the no-connection string and ignores texto.
	 */
	void lanzarDialogo(int id, String texto)
	{
		final Dialog dialogo = new Dialog(mContext);      
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo1boton);
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);
		TextView text = (TextView)dialogo.findViewById(R.id.mensajeDialogo);		         

		switch (id)
		{
		case 0:
			text.setText(texto);
			break;
		case 1:
			text.setText(mContext.getString(R.string.noConnection));
			break;
		}		 
		Button aceptar = (Button)dialogo.findViewById(R.id.botonOkDialogo);
		aceptar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialogo.dismiss();
			}
		});
		dialogo.show();
	}

	/**
	 * Shows the bundled placeholder as the friend's photo and a blurred version of it as the
	 * header background.
	 */
	private void userNoFoto(){
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.no_photo_profile);
		Drawable d = new BitmapDrawable(getResources(), bitmap);
		fotoAmigo.setImageDrawable(d);

		// The blur works on the decoded bitmap, so the decoding step above must succeed first.
		finalBitmap=DatosExploraGC.util.fastblur(bitmap);

		Drawable d2 = new BitmapDrawable(getResources(), finalBitmap);
		fondo.setImageDrawable(d2);
	}
}
