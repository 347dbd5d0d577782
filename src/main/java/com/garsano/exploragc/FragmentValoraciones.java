/*
 * Shows a route's average ratings and lets the user add a rating or report an issue, each through
 * its own dialog that posts JSON to the server. onCreateView fills the bars from the stored
 * route's ratings, then wires the two buttons to valorar and reportar. Both uploads check for a
 * connection, show a blocking progress dialog and use one static Volley queue; a 401 answer asks
 * for a token refresh and, if that succeeds, repeats the same upload. A successful rating reply
 * feeds its new averages back through actualizarRate, while lanzarDialogo shows the issue result
 * and the error messages. The issue location comes back through onActivityResult into latInc and
 * lonInc, which the issue dialog's send button reads.
 */
package com.garsano.exploragc;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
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

public class FragmentValoraciones extends Fragment {
	public Context mContext;
	private View view;
	private TextView numPerson,paisaje,seguridad,señalizacion,general;
	private RatingBar mediaPaisaje,mediaSeguridad,mediaSeñalizacion,mediaGeneral;
	private Button valorar,reportar;
	/**
	 * Holds the last non-empty text typed in the issue dialog; only the text watcher sets it, so
	 * clearing the field keeps the earlier text.
	 */
	private String textoIncidencia;
	/**
	 * Start empty, so an issue sent before a location is picked posts empty lat and lon; once set,
	 * they stay for every later issue dialog of this fragment.
	 */
	private String latInc="",lonInc="";
	/** One queue for every upload and retry, built on the first one. */
	private static RequestQueue queue;

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		// attachToRoot is false because the fragment's returned view is attached by the fragment
		// manager.
		view = inflater.inflate(R.layout.fragment_valoraciones, container, false);
		// Must be set before actualizarRate below, which reads its label strings through mContext.
		mContext = getActivity();

		valorar=(Button) view.findViewById(R.id.botonAddValoracion);	
		reportar=(Button) view.findViewById(R.id.botonReportarIncidencia);
		numPerson = (TextView) view.findViewById(R.id.numPersonas);
		paisaje=(TextView)view.findViewById(R.id.medidor1Dialogo);
		seguridad=(TextView)view.findViewById(R.id.medidor2Dialogo);
		señalizacion=(TextView)view.findViewById(R.id.medidor3Dialogo);
		general=(TextView)view.findViewById(R.id.medidor4Dialogo);
		mediaPaisaje=(RatingBar)view.findViewById(R.id.RatingBar01);
		mediaSeguridad=(RatingBar)view.findViewById(R.id.RatingBar02);
		mediaSeñalizacion=(RatingBar)view.findViewById(R.id.RatingBar03);
		mediaGeneral=(RatingBar)view.findViewById(R.id.RatingBar04);

		// A missing key or a short "medias" array only prints the exception, leaving the bars and
		// label with their layout values.
		try {
			actualizarRate(DatosExploraGC.rutaDetalle.getValoraciones());
		} catch (JSONException e) {	
			e.printStackTrace();
		}

		valorar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				valorar();
			}
		});		
		reportar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reportar();
			}
		});
		return view;
	}

	/**
	 * Hides the soft keyboard using the window token of the view that holds focus, and reports the
	 * touch as handled.
	 */
	public boolean onTouchEvent(MotionEvent event){
		InputMethodManager imm = (InputMethodManager) 
				getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		return true;
	}

	/**
	 * Builds a titleless rating dialog with four bars; sending closes it and either uploads the
	 * four values or shows the no-connection message.
	 */
	void valorar(){
		final Dialog dialogo=new Dialog(getActivity());
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo_add_valoracion);

		dialogo.setCancelable(true);
		dialogo.setCanceledOnTouchOutside(true);

		// Replaces the default dialog window background with a transparent one, so only the
		// inflated layout is visible.
		dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		final RatingBar ratingPaisaje=(RatingBar)dialogo.findViewById(R.id.RatingBar01);
		final RatingBar ratingSeguridad=(RatingBar)dialogo.findViewById(R.id.RatingBar02);
		final RatingBar ratingSeñalizacion=(RatingBar)dialogo.findViewById(R.id.RatingBar03);
		final RatingBar ratingGeneral=(RatingBar)dialogo.findViewById(R.id.RatingBar04);


		// Each of the four bars gets the same floor: any value below 1, such as 0 from a drag to
		// the left edge, is set back to 1, so no category is sent as zero.
		ratingPaisaje.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {  

			@Override  
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {  
				if(rating<1f)
					ratingPaisaje.setRating(1f);
			}
		});

		ratingSeguridad.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {  

			@Override  
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {  
				if(rating<1f)
					ratingSeguridad.setRating(1f);
			}
		});

		ratingSeñalizacion.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {  

			@Override  
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {  
				if(rating<1f)
					ratingSeñalizacion.setRating(1f);
			}
		});

		ratingGeneral.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {  

			@Override  
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {  
				if(rating<1f)
					ratingGeneral.setRating(1f);
			}
		});

		Button enviar=(Button)dialogo.findViewById(R.id.botonEnviarValoracion);
		enviar.setText(getString(R.string.send));
		enviar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONArray rates=new JSONArray();
				// Sends getProgress(), not getRating(). The two match only while the dialog
				// layout's max equals its star count. The array order of the bars is positional.
				rates.put(ratingPaisaje.getProgress());
				rates.put(ratingSeguridad.getProgress());
				rates.put(ratingSeñalizacion.getProgress());
				rates.put(ratingGeneral.getProgress());
				Log.e("VALORACIÓN","Medidor1: "+ratingPaisaje.getProgress()+ " Medidor2: "+ratingSeguridad.getProgress()+ " Medidor3: "+ratingSeñalizacion.getProgress()+ " Medidor4: "+ratingGeneral.getProgress());
				// The dialog closes before the connection check, so afterwards only the progress
				// dialog or the no-connection message remains.
				dialogo.dismiss();
				try {
					if(DatosExploraGC.util.hasInternet(mContext))
						subirValoracion(rates);
					else
						lanzarDialogo(4, "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		Button cancelar=(Button)dialogo.findViewById(R.id.botonCancelarValoracion);
		cancelar.setText(getString(R.string.cancelar));
		cancelar.setOnClickListener(new OnClickListener() {

			@Override

			public void onClick(View v) {
				dialogo.dismiss();
			}
		});
		dialogo.show();
	}

	/**
	 * Builds the issue dialog: the send button stays hidden until text is typed, and the location
	 * button opens MapaIncidencia for a result.
	 */
	void reportar(){
		final Dialog dialogo=new Dialog(getActivity());
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo_reportar_incidencia);

		dialogo.setCancelable(true);
		dialogo.setCanceledOnTouchOutside(true);

		dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


		final EditText textoInc=(EditText)dialogo.findViewById(R.id.textoReportarIncidencia);	
		textoInc.setTypeface(DatosExploraGC.helvetica);				

		final Button enviar=(Button)dialogo.findViewById(R.id.botonEnviarIncidencia);
		Button geo=(Button)dialogo.findViewById(R.id.botonGeolocalizarIncidencia);
		Button cancelar=(Button)dialogo.findViewById(R.id.botonCancelarIncidencia);	

		// Enter no termina la escritura: se deja pasar como salto de línea
		textoInc.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override

			public boolean onEditorAction(TextView v,int actionId, KeyEvent event) {

				if (event != null && event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {}
				return false;
			}
		});

		// Keeps textoIncidencia in step with the field and shows the send button only while the
		// field has text.
		textoInc.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if(textoInc.getText().toString().length()>0){
					//mostrar boton
					textoIncidencia=textoInc.getText().toString();
					Log.e("TEXTOINCIDENCIA",textoIncidencia);
					enviar.setVisibility(View.VISIBLE);
				}
				else{
					//poner invisible botón
					enviar.setVisibility(View.INVISIBLE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
		});

		geo.setTypeface(DatosExploraGC.helvetica);				
		geo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(mContext,MapaIncidencia.class);
				// Request code 0 is the one case onActivityResult handles; starting from the
				// fragment delivers the result to this fragment's onActivityResult.
				startActivityForResult(i, 0);
			}
		});

		// Starts as GONE, taking no space; the text watcher later switches it between VISIBLE and
		// INVISIBLE, which keeps its space.
		enviar.setVisibility(View.GONE);
		enviar.setTypeface(DatosExploraGC.helvetica);
		enviar.setText(getString(R.string.send));
		enviar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogo.dismiss();
				try {
					// Sends textoIncidencia with whatever lat and lon were last returned by the
					// map screen, even from an earlier dialog.
					if(DatosExploraGC.util.hasInternet(mContext))
						subirIncidencia(textoIncidencia, latInc, lonInc);

					else
						lanzarDialogo(4, "");	
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		cancelar.setTypeface(DatosExploraGC.helvetica);
		cancelar.setText(getString(R.string.cancelar));
		cancelar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogo.dismiss();				
			}
		});
		dialogo.show();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case 0: //GEOLOCALIZAR INCIDENCIA
			if(resultCode==Activity.RESULT_OK && data!=null){
				latInc=String.valueOf(data.getDoubleExtra("lat", 0.0));
				lonInc=String.valueOf(data.getDoubleExtra("lon", 0.0));
				Log.e("POSICION INCIDENCIA", "LAT: "+latInc+" LON: "+lonInc);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a progress dialog that cannot be cancelled. Every path through the listeners dismisses
	 * it. The shared RequestQueue is built on the first call.
	 */
	private void subirIncidencia(final String desc,final String lat,final String lon) throws JSONException{ 
		final ProgressDialog pDialog;
		pDialog=new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage(mContext.getString(R.string.loading));
		pDialog.show();
		// The queue is built on the application context rather than the activity.
		if(queue==null)
			queue = Volley.newRequestQueue(mContext.getApplicationContext());
		// The access token travels as a query parameter: base URL + "putIssue?access_token=" +
		// token.
		String url=DatosExploraGC.rutaBaseURL+"putIssue?access_token="+DatosExploraGC.token;
		// lat and lon are sent as strings, and are empty when no location was picked.
		JSONObject data=new JSONObject();
		data.put("codigo_ruta",DatosExploraGC.rutaDetalle.getCodigo());
		data.put("description",desc);					
		data.put("lat",lat);
		data.put("lon",lon);

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.POST, url, data, 
				new Response.Listener<JSONObject>(){

					@Override
					public void onResponse(JSONObject response) {
						try {
							// error_code 0 leads to dialog 0 (issueSent), any other value to
							// dialog 1; a reply without error_code throws, and the catch shows
							// dialog 2 with the exception text.
							if(response.getInt("error_code")==0){
								Log.e("INCIDENCIA","ENVIADA CORRECTAMENTE");
							}
							else{
								Log.e("INCIDENCIA","NO ENVIADA CORRECTAMENTE");
							}
							pDialog.dismiss();
							lanzarDialogo(response.getInt("error_code")==0 ? 0 : 1, "");
						} catch (JSONException e) {
							pDialog.dismiss();
							lanzarDialogo(2, e.toString());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Dismissed first on every error path; if the refresh succeeds, the repeat
						// call opens a new progress dialog and rebuilds the URL from
						// DatosExploraGC.token, and if it fails, nothing further is shown.
						pDialog.dismiss();
						if( error instanceof TimeoutError){
							lanzarDialogo(2, error.getLocalizedMessage());
						}
						else 	
							if(error.networkResponse!=null && error.networkResponse.statusCode==401){
								if(DatosExploraGC.util.getRefreshTokenToken()){
									try {
										subirIncidencia(desc, lat, lon);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}else{
								lanzarDialogo(2,error.toString());//generic error
							}	
					}
				}){
		}; 
		// Each attempt waits up to 15 seconds; Volley's default retry count and backoff multiplier
		// decide whether and with what longer timeout the request is sent again.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				15000, 
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.add(jsObjRequest);
	}



	/**
	 * Same flow as subirIncidencia, posting the route code and the four-value array to putRate;
	 * success redraws the averages with no message, and a non-zero error_code is only logged.
	 */
	private void subirValoracion(final JSONArray valoraciones) throws JSONException { 
		final ProgressDialog pDialog;
		pDialog=new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage(mContext.getString(R.string.loading));
		pDialog.show();
		if(queue==null)
			queue = Volley.newRequestQueue(mContext.getApplicationContext());
		String url=DatosExploraGC.rutaBaseURL+"putRate?access_token="+DatosExploraGC.token;
		JSONObject data=new JSONObject();
		data.put("codigo_ruta",DatosExploraGC.rutaDetalle.getCodigo());
		data.put("rates",valoraciones);			

		// Replaces the shared route list with an empty one before the request is sent, whatever
		// its outcome.
		DatosExploraGC.listadoRutas=new ArrayList<>();


		JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.POST, url, data, 
				new Response.Listener<JSONObject>(){

					@Override
					public void onResponse(JSONObject response) {
						try {
							if(response.getInt("error_code")==0){
								// The reply's "rates" object is read exactly as the route's stored
								// ratings are; if it throws, the catch closes the progress dialog
								// and shows the exception text.
								actualizarRate(response.getJSONObject("rates"));
							}
							else{
								Log.e("RATE","NO ENVIADO CORRECTAMENTE");
							}
							pDialog.dismiss();
						} catch (JSONException e) {
							pDialog.dismiss();
							lanzarDialogo(2, e.toString());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss();
						if( error instanceof TimeoutError){
							lanzarDialogo(2, error.getLocalizedMessage());
						}
						else 	
							if(error.networkResponse!=null && error.networkResponse.statusCode==401){
								if(DatosExploraGC.util.getRefreshTokenToken()){
									try {
										subirValoracion(valoraciones);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}else{
								lanzarDialogo(2,error.toString());//generic error
							}	
					}
				}){
		}; 
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				15000, 
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.add(jsObjRequest);
	}


	/**
	 * Reads the "usuarios" count and the "medias" array. When the count is 0 or less, the label
	 * and bars keep their layout values. Otherwise "medias" needs at least four entries, and entry
	 * i goes to RatingBar0(i+1) in order. A missing key or a short array throws JSONException.
	 */
	private void actualizarRate(JSONObject rates) throws JSONException{
		int numUsuarios;
		JSONArray datos;
		numUsuarios = rates.getInt("usuarios");
		if(numUsuarios>0){
			// Count 1 takes R.string.usuario and any larger count R.string.usuarios, giving
			// rutaValorada + " " + n + " " + word.
			if(numUsuarios==1) 
				numPerson.setText(mContext.getString(R.string.rutaValorada)
						+" "+numUsuarios+" "+mContext.getString(R.string.usuario));
			else				
				numPerson.setText(mContext.getString(R.string.rutaValorada)
						+" "+numUsuarios+" "+mContext.getString(R.string.usuarios));
			datos=rates.getJSONArray("medias");
			// Each "rate" double is narrowed to float for the bar; entries 0 to 3 match the order
			// the dialog sends them in.
			mediaPaisaje.setRating((float)datos.getJSONObject(0).getDouble("rate"));
			mediaSeguridad.setRating((float)datos.getJSONObject(1).getDouble("rate"));
			mediaSeñalizacion.setRating((float)datos.getJSONObject(2).getDouble("rate"));
			mediaGeneral.setRating((float)datos.getJSONObject(3).getDouble("rate"));
		}
	} 

	/**
	 * Ids 0, 1, 2 and 4 set the text; any other id leaves the layout's text. mensaje is used only
	 * for id 2, and only the OK button closes the dialog.
	 */
	void lanzarDialogo(int id, String mensaje){
		final Dialog dialogo=new Dialog(mContext);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo1boton);

		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);

		TextView texto=(TextView)dialogo.findViewById(R.id.mensajeDialogo);
		switch(id){
		case 0:
			texto.setText(mContext.getString(R.string.issueSent));
			break;
		case 1:
			texto.setText("Error al enviar incidencia");
			break;
		case 2:
			texto.setText(mensaje);
			break;
		case 4:
			texto.setText(mContext.getString(R.string.noConnection));
			break;
		default:
			break;
		}

		Button aceptar=(Button)dialogo.findViewById(R.id.botonOkDialogo);
		aceptar.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				dialogo.dismiss();
			}
		});
		dialogo.show();
	}	
}
