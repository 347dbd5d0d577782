/*
 * Shows two lists from the app's server: Facebook-linked users the person can add as friends, and
 * pending friend requests the person can decline. onCreateView asks DatosExploraGC.util to fetch
 * the Facebook friends, then checkIdsFB posts their ids and rebuilds the shared amigos and
 * pendientes lists, which the two adapters read by position. The add and decline buttons in each
 * row send a POST through the shared Volley queue and, on success, call checkIdsFB again so both
 * lists reload. A 401 reply refreshes the token and repeats the same call; other failures open
 * lanzarDialogo. A Facebook login helper and a base64 photo helper sit beside this flow.
 */
package com.garsano.exploragc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.garsano.exploragc.dataModels.DatosAmigos;
import com.garsano.exploragc.dataModels.DatosExploraGC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFacebook extends Fragment {

	/**
	 * Root view inflated in onCreateView and returned to the fragment manager.
	 */
	private View view;
	private ListView listadoSolicitudes;
	private ListView listadoAmigos;
	/**
	 * Both adapters are created once and attached to their list only when a reload finds that list
	 * non-empty.
	 */
	private SolicitudesAdapter adapterS;
	private AmigosAdapter adapterA;
	
	
	/**
	 * Placeholder layouts shown in place of a list whose reload came back empty.
	 */
	private RelativeLayout noSolicitudes,noAmigos;
	/**
	 * Null until the first successful checkIdsFB response, then replaced by a new list on each
	 * reload; AmigosAdapter reads it directly, so the adapter is attached only after it is filled.
	 */
	private ArrayList<DatosAmigos> amigos;
	/**
	 * Unblurred photo written by base64ToFile on a background thread and read by
	 * LongOperation.onPostExecute.
	 */
	private Drawable fotoUsuario;
	/**
	 * finalBitmap holds the last blurred bitmap and is overwritten by both base64ToFile and
	 * userNoFoto.
	 */
	private Bitmap finalBitmap,tempBitmap;
	private JSONArray contactos;
	/**
	 * Pending requests from the last successful reload, read by SolicitudesAdapter.
	 */
	private ArrayList<DatosAmigos> pendientes;
	
	/**
	 * Activity captured in onCreateView and used for dialogs, toasts, inflation and the request
	 * queue.
	 */
	private Context mContext;
	private RequestQueue queue;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.fragment_facebook, container, false);
		
		mContext = getActivity();
		// One request queue for every load, add and remove of this tab.
		queue = Volley.newRequestQueue(mContext);
		
		noSolicitudes = (RelativeLayout)view.findViewById(R.id.noSolicitudesPendientes);
		noAmigos = (RelativeLayout)view.findViewById(R.id.noAmigosPendientesEmail);
		contactos = new JSONArray();

		listadoSolicitudes = (ListView)view.findViewById(R.id.listadoSolicitudesPendientesFB);
		adapterS = new SolicitudesAdapter(getActivity());

		
		listadoAmigos = (ListView)view.findViewById(R.id.listadoAmigosFB);
		adapterA = new AmigosAdapter(getActivity());
	
		// checkIdsFB loads the lists once the Facebook friends' ids are there.
		DatosExploraGC.util.makeFriendsRequest(new Runnable() {
			public void run() {
				checkIdsFB();
			}
		});

		return view;
	}
	
	/**
	 * Hides the soft keyboard using the window token of the activity's focused view and returns
	 * true to mark the event as handled.
	 */
	public boolean onTouchEvent(MotionEvent event){ 
	    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
	    return true;
	}
	
	//Metodo onClick del boton Log In que abre la sesion de Facebook
	private void onClickLogin() {
		// The new session is registered as the active one before it is opened.
		Session session = new Session(mContext);
		Session.setActiveSession(session);

		// The request is built from this fragment so the login flow is started from it.
		Session.OpenRequest request = new Session.OpenRequest(this);

		request.setPermissions(Arrays.asList("basic_info", "email"));

		request.setCallback(new Session.StatusCallback() {
			@Override
			public void call(final Session session, SessionState state,
					Exception exception) {
				// Only an opened session leads to the /me request; any other state reaching this
				// callback is ignored.
				if (session.isOpened()) {
					Request.newMeRequest(session,
							new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user,
								Response response) {
							if (user != null) {
								// Mostramos un mensaje con el
								// correo del usuario
	
								Toast.makeText(
										mContext,
										"User email is:"
												+ user.getProperty("email"),
												Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(mContext, "Error User Null",
										Toast.LENGTH_SHORT).show();
							}
						}
					}).executeAsync();
				}
			}
		});

		// Starts the login with the read permissions set above; the callback runs as the session
		// state changes.
		session.openForRead(request);
	}

	//Convierte una cadena en codificación base64 a un archivo y lo almacena en local (foto.jpg).
	private Drawable base64ToFile(String base64ImageData) throws IOException {
		Drawable blurUsuario = null;
		Bitmap fotoPerfil;
		if (base64ImageData != null) {
			byte[] decodedString = Base64.decode(base64ImageData,
					Base64.DEFAULT);
			Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
					decodedString.length);
			fotoPerfil = Bitmap.createScaledBitmap(decodedByte, 640, 480, false);

			File f = new File(mContext.getApplicationContext().getExternalFilesDir("")
					, "profile");

			// Creates the profile folder under the app's external files directory; the photo
			// itself is written to DatosExploraGC.path.
			f.mkdirs();

			final File file = new File(DatosExploraGC.path, "foto.jpg");

			// An IOException from opening or writing the file propagates to the caller, which is
			// LongOperation.
			OutputStream fOut = new FileOutputStream(file);

			fotoPerfil.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
			fOut.flush();
			fOut.close();

			MediaStore.Images.Media.insertImage(mContext.getContentResolver(),file.getAbsolutePath(), file.getName(), file.getName());

			fotoUsuario = new BitmapDrawable(getResources(), fotoPerfil);

			// The blurred copy is what this method returns.
			finalBitmap = DatosExploraGC.util.fastblur(fotoPerfil);

			blurUsuario = new BitmapDrawable(getResources(), finalBitmap);
		}
		return blurUsuario;
	}

	/**
	 * Shows the bundled placeholder photo in the given row image and also keeps a blurred copy in
	 * finalBitmap, replacing any earlier value.
	 */
	private void userNoFoto(ImageView fotoAmigo){

		Bitmap tempNoPhoto = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.no_photo_profile);

		Drawable noFoto = new BitmapDrawable(getResources(), tempNoPhoto);

		fotoAmigo.setImageDrawable(noFoto);

		finalBitmap = DatosExploraGC.util.fastblur(tempNoPhoto);
	}

	//Envía los ids de Facebook de los contactos y carga los amigos y las solicitudes pendientes.
	private void checkIdsFB() {
		// The progress dialog cannot be dismissed by the user; each listener below dismisses it
		// before doing anything else.
		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage(mContext.getString(R.string.loading));
		pDialog.show();		
		String url =DatosExploraGC.userBaseURL+"checkIdFB?access_token="+DatosExploraGC.token;


		//Se crea el objeto que contendrá los ids de Facebook que serán enviados al servidor.
		JSONObject jsonBody = new JSONObject();

		// If building the body fails, the exception is only printed and the request is still sent
		// without ids_facebook.
		try {
			jsonBody.put("ids_facebook", DatosExploraGC.util.getContactsFB());

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Log.e("IDS_FB"," " +jsonBody);

		final JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, jsonBody, new com.android.volley.Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					pDialog.dismiss();
					Log.e("RESPUESTA"," " +response);
					// A nonzero error_code closes the dialog and leaves both lists and views
					// unchanged, with no message.
					if(response.getInt("error_code")==0){

						JSONArray amigosFB = response.getJSONArray("amigos");
						JSONArray amigosPendientes = response.getJSONArray("solicitudes_pendientes");

						// Fresh lists replace the old ones instead of merging, so a reload after
						// adding or declining shows exactly what the server returned.
						amigos= new ArrayList<DatosAmigos>();
						pendientes= new ArrayList<DatosAmigos>();

						for(int i=0; i< amigosFB.length(); i++)
						{
							DatosAmigos amigo = new DatosAmigos();

							amigo.setId(amigosFB.getJSONObject(i).getInt("id"));
							amigo.setNombre(amigosFB.getJSONObject(i).getString("name"));
							amigo.setFoto(amigosFB.getJSONObject(i).getString("fotoPerfil"));

							amigos.add(amigo);
						}

						for(int j=0; j< amigosPendientes.length(); j++)
						{
							DatosAmigos pendiente = new DatosAmigos();

							pendiente.setId(amigosPendientes.getJSONObject(j).getInt("id"));
							// Pending requests carry the name under "amigo", while Facebook
							// friends use "name".
							pendiente.setNombre(amigosPendientes.getJSONObject(j).getString("amigo"));
							pendiente.setFoto(amigosPendientes.getJSONObject(j).getString("fotoPerfil"));

							pendientes.add(pendiente);
						}

						// Example: a reply with two amigos and no solicitudes_pendientes shows the
						// friends list with two rows and the no-requests placeholder. setAdapter
						// is called again on every reload so the list picks up the new ArrayList.
						if(amigos.size()>0){
							listadoAmigos.setVisibility(View.VISIBLE);
							listadoAmigos.setAdapter(adapterA);
							noAmigos.setVisibility(View.GONE);
						}else{
							listadoAmigos.setVisibility(View.GONE);
							noAmigos.setVisibility(View.VISIBLE);
						}

						if(pendientes.size()>0){
							listadoSolicitudes.setVisibility(View.VISIBLE);
							listadoSolicitudes.setAdapter(adapterS);
							noSolicitudes.setVisibility(View.GONE);
						}else{
							listadoSolicitudes.setVisibility(View.GONE);
							noSolicitudes.setVisibility(View.VISIBLE);
						}
					}
				} catch (JSONException e) {
					pDialog.dismiss();
					lanzarDialogo(0,e.getLocalizedMessage());
				}
			}
		}, new com.android.volley.Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				pDialog.dismiss();
				if(error instanceof TimeoutError) { 
					lanzarDialogo(0,error.getLocalizedMessage());
				}
				else if (error.networkResponse != null && error.networkResponse.statusCode==401){
					// Obtenemos nuevo access token
					if(DatosExploraGC.util.getRefreshTokenToken())
						checkIdsFB();
				}
				else {
					lanzarDialogo(0,error.toString());
				}

			}
		}){




		};
		// 15000 ms timeout with one retry and backoff multiplier 1.0, so Volley's second attempt
		// waits 30000 ms, up to about 45 s before a TimeoutError reaches the error listener.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000,1,1.0f));
		queue.add(jsObjRequest);

	}

	/**
	 * Posts the chosen user's id as id_amigo to addFriend; any successful reply, whatever its
	 * content, triggers a full reload through checkIdsFB, which opens its own progress dialog.
	 */
	private void sendFriendRequest(final int idAmigo){
		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage(mContext.getString(R.string.loading));
		pDialog.show();		
		String url =DatosExploraGC.userBaseURL+"addFriend?access_token="+DatosExploraGC.token;


		//Se crea el objeto con el id del amigo que será enviado al servidor.
		JSONObject jsonBody = new JSONObject();

		try {
			jsonBody.put("id_amigo", idAmigo);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Log.e("EMAILS"," " +jsonBody);

		final JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, jsonBody, new com.android.volley.Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				pDialog.dismiss();
				Log.e("RESPUESTA"," " +response);

				checkIdsFB();
			}
		}, new com.android.volley.Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				pDialog.dismiss();
				if(error instanceof TimeoutError) {
					lanzarDialogo(0,error.getLocalizedMessage());
				}
				else if (error.networkResponse != null && error.networkResponse.statusCode==401){
					// Obtenemos nuevo access token
					if(DatosExploraGC.util.getRefreshTokenToken())
						sendFriendRequest(idAmigo);
				}
				else {
					lanzarDialogo(0,error.toString());
				}
			}
		}){




		};
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000,1,1.0f));
		queue.add(jsObjRequest);

	}

	/**
	 * Posts the request id to acceptFriend with aceptado set to 0, declining that pending request,
	 * then reloads both lists through checkIdsFB on success.
	 */
	private void deleteFriendRequest(final int idSolicitud){

		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage(mContext.getString(R.string.loading));
		pDialog.show();		
		String url =DatosExploraGC.userBaseURL+"acceptFriend?access_token="+DatosExploraGC.token;


		//Se crea el objeto con la solicitud rechazada que será enviado al servidor.
		JSONObject jsonBody = new JSONObject();

		try {
			jsonBody.put("id_solicitud", idSolicitud);
			jsonBody.put("aceptado", 0);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Log.e("EMAILS"," " +jsonBody);

		final JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, jsonBody, new com.android.volley.Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				pDialog.dismiss();
				Log.e("RESPUESTA"," " +response);
				checkIdsFB();
			}
		}, new com.android.volley.Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				pDialog.dismiss();
				if(error instanceof TimeoutError) {
					lanzarDialogo(0,error.getLocalizedMessage());
				}
				else if (error.networkResponse != null && error.networkResponse.statusCode==401){
					// Obtenemos nuevo access token
					if(DatosExploraGC.util.getRefreshTokenToken())
						deleteFriendRequest(idSolicitud);
				}
				else {
					lanzarDialogo(0,error.toString());
				}
			}
		}){




		};
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000,1,1.0f));
		queue.add(jsObjRequest);

	}
	
	/**
	 * Case 0 shows the given text and case 1 shows the no-connection string, ignoring the text;
	 * any other id leaves the layout's default text. The dialog can only be closed with its OK
	 * button.
	 */
	void lanzarDialogo(int id, final String texto){

		final Dialog dialogo = new Dialog(mContext);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo1boton);
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);
		
		TextView text = (TextView)dialogo.findViewById(R.id.mensajeDialogo);

		switch(id){
		
		case  0: //ERROR Excepcion
			text.setText(texto);
			break;
		case  1: //Sin conexion
			text.setText(mContext.getString(R.string.noConnection));
			break;
		
		}
		
		Button aceptar = (Button) dialogo.findViewById(R.id.botonOkDialogo);
		aceptar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogo.dismiss();

			}
		});
		dialogo.show();
	}

	/**
	 * Runs base64ToFile off the main thread for one row image. onPostExecute shows the unblurred
	 * photo from the shared fotoUsuario field rather than the blurred drawable it receives.
	 */
	private class LongOperation extends AsyncTask<String, Void, Drawable> {

		private String fotoBase64;
		private ImageView fotoAmigo;

		public LongOperation(String foto, ImageView fotoA) {

			fotoBase64=foto;
			fotoAmigo=fotoA;
		}

		@Override
		protected Drawable doInBackground(String... params) {
			Drawable blur = null;
			
			try {
				blur = base64ToFile(fotoBase64);
			
			} catch (IOException e) {
				e.printStackTrace();
			}
			return blur;
		}
		@Override
		protected void onPostExecute(Drawable blurUsuario) {
			fotoAmigo.setImageDrawable(fotoUsuario);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}

	/**
	 * Builds pending-request rows from pendientes. getItem returns null and getItemId returns 1
	 * for every row, so clicks are handled by each row's button rather than by item lookup.
	 */
	public class SolicitudesAdapter extends BaseAdapter {

		private Context mContext;


		public SolicitudesAdapter(Context context){

			mContext = context;



		}

		@Override
		public int getCount() {
			// Reads pendientes directly, which is why checkIdsFB attaches this adapter only after
			// filling that list.
			return pendientes.size();
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int index) {
			return 1;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = LayoutInflater
					.from(mContext);


			HolderSolicitudes holder;

			// A recycled row keeps its view lookups in the tag; only a new row is inflated and
			// searched.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.vista_elemento_solicitud_pendiente_enviada, null);

				holder = new HolderSolicitudes();
				holder.fotoPerfil = (ImageView) convertView.findViewById(R.id.fotoUsuarioSolicitudPendiente);
				holder.nombreUsuario = (TextView) convertView.findViewById(R.id.nombreUsuarioSolicitudPendiente);
				holder.correo = (TextView) convertView.findViewById(R.id.correoUsuarioSolicitudPendiente);
				holder.eliminar = (Button) convertView.findViewById(R.id.botonEliminarSolicitud);

				convertView.setTag(holder);
			}
			else {
				holder = (HolderSolicitudes) convertView.getTag();
			}

			String foto = pendientes.get(position).getFoto();

			// The literal string "null", which org.json's getString yields for a JSON null, also
			// counts as no photo and shows the placeholder.
			if(foto.length()>0 && foto != null && !foto.equals("null")){

				// The shared image loader fetches the photo from the URL asynchronously into the
				// row image.
				DatosExploraGC.imageLoader.displayImage(foto, holder.fotoPerfil, DatosExploraGC.options);

			}else{

				userNoFoto(holder.fotoPerfil);
			}
			
			holder.nombreUsuario.setText(pendientes.get(position).getNombre());
			// The listener is replaced on every bind so a recycled row acts on the position it
			// currently shows.
			holder.eliminar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(DatosExploraGC.util.hasInternet(mContext)){
						// Sends the pending request's own id, which deleteFriendRequest posts as
						// id_solicitud.
						deleteFriendRequest(pendientes.get(position).getId());
					}else{
						lanzarDialogo(1, "");
					}
				}
			});

			return convertView;
		}

		/**
		 * Caches the row's subviews so getView does not look them up again on recycled rows.
		 */
		public class HolderSolicitudes {
			public ImageView fotoPerfil;
			public TextView nombreUsuario,correo;
			public Button eliminar;

		}

	}

	/**
	 * Builds rows for Facebook-linked users from amigos, with the same recycling and constant item
	 * id as SolicitudesAdapter.
	 */
	public class AmigosAdapter extends BaseAdapter {

		private Context mContext;


		public AmigosAdapter(Context context){

			mContext = context;

		}

		@Override
		public int getCount() {
			return amigos.size();
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int index) {
			return 1;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = LayoutInflater
					.from(mContext);


			HolderAmigosFB holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.vista_elemento_amigo_fb, null);

				holder = new HolderAmigosFB();
				// The photo and name views use the same ids as the pending-request row, looked up
				// here in the Facebook friend row layout.
				holder.fotoPerfil = (ImageView) convertView.findViewById(R.id.fotoUsuarioSolicitudPendiente);
				holder.nombreUsuario = (TextView) convertView.findViewById(R.id.nombreUsuarioSolicitudPendiente);
				holder.add = (Button) convertView.findViewById(R.id.botonAddUsuarioFB);

				convertView.setTag(holder);
			}
			else {
				holder = (HolderAmigosFB) convertView.getTag();
			}


			String foto = amigos.get(position).getFoto();

			// Same photo rule as the pending list: empty or "null" falls back to the placeholder.
			if(foto.length()>0 && foto != null && !foto.equals("null")){

				DatosExploraGC.imageLoader.displayImage(foto, holder.fotoPerfil, DatosExploraGC.options);

			}else{
				
				userNoFoto(holder.fotoPerfil);
			}
			
			holder.nombreUsuario.setText(amigos.get(position).getNombre());
			holder.add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(DatosExploraGC.util.hasInternet(mContext)){
						// The user's id is posted as id_amigo; without a connection the
						// no-connection dialog opens instead.
						sendFriendRequest(amigos.get(position).getId());
					}else{
						lanzarDialogo(1, "");
					}
					
				}
			});

			return convertView;
		}

		/**
		 * Caches the Facebook friend row's photo, name and add button.
		 */
		public class HolderAmigosFB {
			public ImageView fotoPerfil;
			public TextView nombreUsuario;
			public Button add;

		}

	}
}
