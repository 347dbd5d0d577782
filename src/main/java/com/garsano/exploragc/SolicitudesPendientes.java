/*
 * Shows the signed-in user's pending friend requests, lets them accept or reject each one, and
 * reloads the list after every answer. getSolicitudesPendientes fetches the requests into the
 * shared solicitudes list, and the adapter builds one row per entry from it. Each photo is decoded
 * by a background LongOperation through base64ToFile, which passes the sharp image back in the
 * shared fotoUsuario field. A row's accept button calls responderSolicitud directly; its reject
 * button first opens a confirmation dialog. After the server replies, the row plays a colour
 * transition and a Timer calls getSolicitudesPendientes again four seconds later.
 */
package com.garsano.exploragc;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.garsano.exploragc.dataModels.DatosAmigos;
import com.garsano.exploragc.dataModels.DatosExploraGC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolicitudesPendientes extends Activity {
	
	private Context mContext;
	private Button volver;
	private ListView solicitudesPendientes;
	/**
	 * Stays null until the first successful load. The adapter reads it in getCount, so the adapter
	 * is attached only after this list is filled.
	 */
	private ArrayList<DatosAmigos> solicitudes;
	private SolicitudesPendientesAdapter adapter;
	/**
	 * Sharp drawable of the most recently decoded photo, written by base64ToFile and read by
	 * LongOperation right after that call.
	 */
	private Drawable fotoUsuario;
	/**
	 * Blurred copy of the last decoded or placeholder photo; each decode overwrites it.
	 */
	private Bitmap finalBitmap ;
	private Bitmap tempBitmap ;
	/**
	 * Holds at most one pending reload, because responderSolicitud cancels any earlier timer
	 * before it schedules a new one.
	 */
	private Timer timer;
	private MyTimerTask timerTask;
	private RequestQueue queue;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.solicitudes_pendientes);
        mContext=this;
        // One request queue for every load and answer of this screen.
        queue = Volley.newRequestQueue(mContext);
        
        volver = (Button) findViewById(R.id.botonVolverSolicitudesPendientes);
        volver.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
        solicitudesPendientes = (ListView) findViewById(R.id.listadoSolicitudesPendientes);
        adapter= new SolicitudesPendientesAdapter(mContext);
        
        // Without a connection only the no-connection dialog is shown, and no adapter is attached,
        // so the list stays empty.
        if(DatosExploraGC.util.hasInternet(mContext)){
        	getSolicitudesPendientes();
        }else{
        	lanzarDialogo(3, "");
        }
	}
	
	/**
	 * Decodes the Base64 text and scales it to exactly 640x480 without keeping the aspect ratio.
	 * It writes it as a JPEG at quality 75 and adds that file to the media store. It keeps the
	 * sharp drawable in fotoUsuario and returns a blurred one. A null input returns null and
	 * leaves the fields unchanged. It is called from a background thread.
	 */
	private Drawable base64ToFile(String base64ImageData) throws IOException{
		BitmapDrawable foto = null;
		if (base64ImageData!=null) {
			byte[] decodedString = Base64.decode(base64ImageData, Base64.DEFAULT);
			Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
					decodedString.length);

			// creating scaled bitmap, 640 x 480
			decodedByte = Bitmap.createScaledBitmap(decodedByte, 640,
					480, false);
			
			File internalFile = new File(mContext.getApplicationContext()
					.getExternalFilesDir(""), "profile");
			internalFile.mkdirs();
			// writing to file foto.jpg
			File file = new File(DatosExploraGC.path, "foto.jpg");
			// Every call writes the same foto.jpg, so each decode replaces the previous file. An
			// IOException passes to the caller.
			OutputStream fOut = new FileOutputStream(file);
			decodedByte.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
			fOut.flush();
			fOut.close();
			String photoOutPath = file.getAbsolutePath();

			MediaStore.Images.Media.insertImage(mContext
					.getContentResolver(), photoOutPath, file.getName(),
					file.getName());
			fotoUsuario= new BitmapDrawable(getResources(), decodedByte);
			finalBitmap = DatosExploraGC.util.fastblur(decodedByte);
			foto = new BitmapDrawable(getResources(), finalBitmap);
		}
		
		return foto;
	}
	
	/**
	 * Used when a request has no photo: it shows the bundled placeholder and also stores its
	 * blurred form in finalBitmap.
	 */
	private void userNoFoto(ImageView fotoAmigo){
		Bitmap noPhoto = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.no_photo_profile);
		Drawable d = new BitmapDrawable(getResources(), noPhoto);
		fotoAmigo.setImageDrawable(d);		
		finalBitmap = DatosExploraGC.util.fastblur(noPhoto);

	}
	
	/**
	 * Shows a progress dialog the user cannot cancel, and every path below dismisses it. On
	 * error_code 0 the list is rebuilt from the server's array. With any other code the dialog
	 * closes without a message and the previous list stays.
	 */
	private void getSolicitudesPendientes() {
		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage("Loading...");
		pDialog.show();

		String url = DatosExploraGC.userBaseURL + "friendsRequest?access_token=" + DatosExploraGC.token;
		DatosExploraGC.listadoRutas = new ArrayList<>();
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.GET, url, null, 
				new Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {									
					try {
						Log.e("RESPUESTA GET FRIENDS"," "+ response);
						// A missing key or field makes getInt or getString throw, which goes to
						// the catch and shows the parser's message.
						if (response.getInt("error_code")==0) {
							solicitudes = new ArrayList<DatosAmigos>();
							JSONArray respuesta = response.getJSONArray("solicitudes");
							for(int i=0; i<respuesta.length();i++){
								DatosAmigos amigo = new DatosAmigos();
								amigo.setId(respuesta.getJSONObject(i).getInt("id"));
								amigo.setNombre(respuesta.getJSONObject(i).getString("amigo"));
								solicitudes.add(amigo);
							}
							// Attaching the adapter again makes the ListView bind from the newly
							// built list.
							solicitudesPendientes.setAdapter(adapter);
							
						}
						pDialog.dismiss();
						
					} catch (JSONException e) {	
						pDialog.dismiss();
						lanzarDialogo(2,e.getLocalizedMessage());
					}
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					pDialog.dismiss();
					if(error instanceof TimeoutError){ 
					    lanzarDialogo(2,error.getLocalizedMessage());
					} else {
						// An expired token (HTTP 401) is refreshed and the same load is sent again
						// when the refresh reports success. If the refresh fails, nothing is
						// shown.
						if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
							if (DatosExploraGC.util.getRefreshTokenToken())
							getSolicitudesPendientes();
						}else{
							lanzarDialogo(2,error.toString());
						}
						
					}
				}
			}) { };
		// Each attempt waits up to 15000 ms and uses Volley's default retry count and backoff.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				15000,
			    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
			    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.add(jsObjRequest);
	}
	
	/**
	 * peticion is the request id sent to the server, aceptado is 1 to accept and 0 to reject, and
	 * posicion is the index in solicitudes and in the list.
	 */
	private void responderSolicitud(final int peticion, final int aceptado, final int posicion) {
		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage("Loading...");
		pDialog.show();
		String url = DatosExploraGC.userBaseURL + "acceptFriend?access_token=" + DatosExploraGC.token;
		JSONObject dato = new JSONObject();
		
		try {
			// If the put fails, it is only logged and the POST is still sent.
			dato.put("id_solicitud", peticion);
			dato.put("aceptado", aceptado);
		} catch (JSONException e1) {
			Log.e("ERROR SOLICITUDES PENDIENTES LINEA 213"," " + e1);
		}
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.POST, url, dato, 
				new Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {									
					try {
						if (response.getInt("error_code")==0) {	
							Log.e("RESPUESTA ACEPTAR AMIGO"," "+ response);
						}
						pDialog.dismiss();
					} catch (JSONException e) {
						pDialog.dismiss();
						lanzarDialogo(2,e.getLocalizedMessage());					
					}finally{
						// The finally block runs after a success, a non-zero error_code or a parse
						// error, so the row always switches to the answered message.
						// Child views count from the first visible row, not from the top of the list.
						View v = solicitudesPendientes.getChildAt(posicion - solicitudesPendientes.getFirstVisiblePosition());							
						TextView mensaje = (TextView) v.findViewById(R.id.textoAmigoAceptado);							
						mensaje.setVisibility(View.VISIBLE);
						v.findViewById(R.id.RelativeLayout3).setVisibility(View.GONE);
						TransitionDrawable transition;
						// A rejection (0) uses the red transition and the "no longer friend" text;
						// any other value uses green.
						if (aceptado==0) {
							transition = (TransitionDrawable) getResources().getDrawable(R.drawable.transition_red);
							mensaje.setText(solicitudes.get(posicion).getNombre()+ mContext.getString(R.string.ahoraNoAmigo));
						}else{
							transition = (TransitionDrawable) getResources().getDrawable(R.drawable.transition_green);
							mensaje.setText(solicitudes.get(posicion).getNombre()+ mContext.getString(R.string.ahoraAmigo));
						}
						v.setBackground(transition);
						// The 4000 ms fade matches the 4000 ms timer delay, so the reload starts
						// once the colour change is complete.
						transition.startTransition(4000);	
						
						// reload the list once the transition has finished
						if (timer!=null) {
							timer.cancel();
							timer= null;
						}
						timer= new Timer();
						timerTask= new MyTimerTask();
						timer.schedule(timerTask, 4000);
						
					}					
					
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					pDialog.dismiss();
					if(error instanceof TimeoutError){ 
					    lanzarDialogo(2,error.getLocalizedMessage());
					} else {
						// After a successful token refresh, the same answer is resent with the
						// same id, value and row.
						if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
							if (DatosExploraGC.util.getRefreshTokenToken())
							responderSolicitud(peticion, aceptado, posicion);
						}else{
							lanzarDialogo(2,error.toString());
						}
						
					}
				}
			}) { };
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				15000,
			    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
			    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.add(jsObjRequest);
	}
	
	/**
	 * Every row is reached by its position in solicitudes. getItem and getItemId return the same
	 * value for every row.
	 */
	public class SolicitudesPendientesAdapter extends BaseAdapter {
        private Context mContext;

        public SolicitudesPendientesAdapter(Context c) {
            mContext = c;
        }

		@Override
		public int getCount() {
			return solicitudes.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 1;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			HolderAmigosFB holder;
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			// Rows are inflated only when no recycled view is offered. The holder stored in the
			// tag saves the findViewById lookups when a view is reused.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.vista_elemento_solicitud_pendiente_aceptar, null);
				holder = new HolderAmigosFB();	
				holder.fotoPerfil = (ImageView) convertView.findViewById(R.id.fotoUsuarioSolicitudPendienteGeneral);
				holder.nombreUsuario = (TextView) convertView.findViewById(R.id.nombreUsuarioSolicitudPendienteGeneral);
				holder.add= (Button) convertView.findViewById(R.id.aceptarSolicitud);
				holder.rechazar= (Button) convertView.findViewById(R.id.rechazarSolicitud);
				convertView.setTag(holder);
			}else{
				holder = (HolderAmigosFB) convertView.getTag();
			}		
			
			// An empty photo string shows the placeholder; otherwise a new background decode
			// starts on every bind of this row. The tag tells a late decode which photo the row
			// shows now.
			holder.fotoPerfil.setTag(solicitudes.get(position).getFoto());
			if (solicitudes.get(position).getFoto().length()>0) {
				new LongOperation(solicitudes.get(position).getFoto(),holder.fotoPerfil).execute();
			}else{
				userNoFoto(holder.fotoPerfil);
			}
			
			holder.nombreUsuario.setText(solicitudes.get(position).getNombre());
			// Listeners are set again on every bind, so a recycled row acts on its current
			// position rather than an earlier one.
			holder.add.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Accepting sends 1 at once, while rejecting goes through the confirmation
					// dialog.
					responderSolicitud(solicitudes.get(position).getId(), 1, position);
				}
			});
			holder.rechazar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					lanzarDialogo(0,position);
				}
			});
            return convertView;
        }
        public class HolderAmigosFB {
    		public ImageView fotoPerfil;
    		public TextView nombreUsuario;
    		public Button add;
    		public Button rechazar;

    	}
    }	
	
	/**
	 * The photo and the target ImageView come in through the constructor, and the execute
	 * parameters are not used.
	 */
	private class LongOperation extends AsyncTask<String, Void, Drawable> {
		private String fotoBase64;
		private ImageView fotoAmigo;
		private Drawable fotoNitida;
		public LongOperation(String foto, ImageView fotoA){
			fotoBase64 = foto;
			fotoAmigo= fotoA;
		}
		@Override
		protected Drawable doInBackground(String... params) {
			Drawable blurUsuario=null;
			try {
				// Returns the blurred drawable. onPostExecute ignores this value and uses the
				// sharp one.
				blurUsuario = base64ToFile(fotoBase64);
				// Tasks run one at a time, so fotoUsuario still holds this task's photo here.
				fotoNitida = fotoUsuario;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return blurUsuario;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// Shows the sharp photo stored by base64ToFile, not the blurred drawable returned in
			// result, and only if the row still shows this request.
			if (fotoBase64.equals(fotoAmigo.getTag()))
				fotoAmigo.setImageDrawable(fotoNitida);
		}

		@Override
		protected void onPreExecute() {
			
		}
		@Override protected void onProgressUpdate(Void... values) {}
	}
	
	/**
	 * Runs on the Timer's own thread, so the reload is posted to the UI thread, where the progress
	 * dialog and the views may be touched.
	 */
	class MyTimerTask extends TimerTask{
		@Override
		public void run() {	
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// No reload once the user has left the screen.
					if (!isFinishing())
						getSolicitudesPendientes();
				}
			});
		}
	}
	/**
	 * Confirmation before a rejection. Only id 0 sets the question text, using the name at pos.
	 * Pressing the delete button closes the dialog and sends the answer 0 for that row.
	 */
	void lanzarDialogo(int id, final int pos){
		
		final Dialog dialogo = new Dialog(this);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo_solicitud_amistad);
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);
		TextView text = (TextView) dialogo.findViewById(R.id.mensajeDialogo);
		switch (id) {
		case 0:
			// For example, id 0 with pos 2 asks about the third entry in solicitudes.
			text.setText(getString(R.string.eliminarSolicitud)+solicitudes.get(pos).getNombre()+"?");
			break;

		default:
			break;
		}

		Button eliminar = (Button) dialogo.findViewById(R.id.botonEliminar);
		eliminar.setText(getString(R.string.eliminar));
		eliminar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogo.dismiss();
				responderSolicitud(solicitudes.get(pos).getId(), 0, pos);
			}
		});

		Button cancelar = (Button) dialogo.findViewById(R.id.botonCancelar);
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
	 * Shows a single-button message that the user can close only with its OK button. Id 2 shows
	 * the given text and id 3 the no-connection text; ids 0 and 1 show fixed texts. Any other id
	 * leaves the layout's own text.
	 */
	void lanzarDialogo(int id, String mensaje){
		final Dialog dialogo = new Dialog(mContext);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo1boton);
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);
		TextView text = (TextView) dialogo.findViewById(R.id.mensajeDialogo);
		switch (id) {
		case 0:
			text.setText(getString(R.string.issueSent));
			break;
		case 1:
			text.setText("Error al enviar incidencia");
			break;
		case 2:
			// Network and parse failures all arrive here through id 2 with their error text.
			text.setText(mensaje);
			break;
		case 3:
			text.setText(getString(R.string.noConnection));
			break;
		default:
			break;
		}

		Button aceptar = (Button) dialogo.findViewById(R.id.botonOkDialogo);
		aceptar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogo.dismiss();
			}
		});
		dialogo.show();
	}
}
