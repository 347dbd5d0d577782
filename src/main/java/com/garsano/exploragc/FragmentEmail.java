/*
 * Shows two lists built from the device's contacts: people already registered, who can be sent a
 * friend request, and pending requests, which can be removed. checkEmails posts the contact emails
 * from DatosExploraGC.util.getContactsMobile, rebuilds the shared amigos and pendientes fields
 * from the reply, and attaches AmigosAdapter and SolicitudesAdapter, which read those fields
 * directly. sendFriendRequest and deleteFriendRequest each post one id and, when the server
 * answers, call checkEmails so both lists reload. All three network calls show a progress dialog
 * the user cannot dismiss. After a 401 they call themselves again once the token refresh reports
 * success, and other failures are reported through lanzarDialogo.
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentEmail extends Fragment {
	
	private View view;
    private ListView listadoPendientes, listadoAmigos;
    /**
     * Assigned only in checkEmails's success path, and both adapters read them directly. They stay
     * null until the first successful reply, which is why the adapters are attached only there.
     */
    private ArrayList<DatosAmigos> amigos, pendientes;
    
    /**
     * finalBitmap holds the blurred copy made by the most recent base64ToFile call.
     */
    private Bitmap tempBitmap, finalBitmap;  
    /**
     * Unblurred, scaled photo from the most recent base64ToFile call.
     */
    private Drawable fotoUsuario;
    private JSONArray contactos;
    
    private Context mContext;
    private RequestQueue queue;
    
    /**
     * Empty-state panels, each shown in place of its list when that list has no entries.
     */
    private RelativeLayout noSolicitudes, noAmigos;
    private AmigosAdapter adapterA;
    private SolicitudesAdapter adapterS;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_email, container, false);
        mContext = getActivity();
        // One request queue for every load, add and remove of this tab.
        queue 				= Volley.newRequestQueue(mContext);
        
        noSolicitudes 		= (RelativeLayout) view.findViewById(R.id.noSolicitudesPendientes);
        noAmigos 			= (RelativeLayout) view.findViewById(R.id.noAmigosPendientesEmail);
        contactos 			= new JSONArray();
        
        listadoPendientes 	= (ListView) view.findViewById(R.id.listadoSolicitudesPendientesContactos);
        adapterS 			= new SolicitudesAdapter(getActivity());
        
        listadoAmigos 			= (ListView) view.findViewById(R.id.listadoAmigosContactos);
        adapterA 				= new AmigosAdapter(getActivity());
        
        // The first load runs only with a connection. Without one, the no-connection dialog (mode
        // 1) is shown and nothing is requested.
        if(DatosExploraGC.util.hasInternet(mContext))
        	checkEmails();
        else
        	lanzarDialogo(1, "");
		
        return view;
    }
	
	/**
	 * Hides the soft keyboard from the window of the activity's focused view and reports the event
	 * as handled by returning true.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		return true;
	}
	
	/**
	 * Decodes a base64 image and scales it. It writes the result as a JPEG to foto.jpg under
	 * DatosExploraGC.path, adds that file to the media store, keeps the sharp version in
	 * fotoUsuario and returns a blurred drawable. A null string, or bytes that do not decode to a
	 * bitmap, give null. An IOException from writing the file reaches the caller.
	 */
	private Drawable base64ToFile(String fotoBase64) throws IOException {
	    Bitmap bitmap;
	    BitmapDrawable d = null;
	    
	    if(fotoBase64 != null){
		    byte[] decodedString = Base64.decode(fotoBase64, Base64.DEFAULT);
		    bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		    if(bitmap != null){
		    	// Scaling ignores the aspect ratio and uses no filtering. For example, a 1280x720
		    	// photo becomes exactly 640x480.
		    	bitmap = Bitmap.createScaledBitmap(bitmap, 640, 480, false);
		    
			    // Only the profile directory is created here; the JPEG below goes to
			    // DatosExploraGC.path. FileOutputStream throws FileNotFoundException, an
			    // IOException, if that directory does not exist.
			    File f = new File(mContext.getApplicationContext().getExternalFilesDir(""),"profile");
			    f.mkdirs();
	
			    File file = new File(DatosExploraGC.path, "foto.jpg");
			    OutputStream fOut = new FileOutputStream(file);
	
			    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
			    fOut.flush();
			    fOut.close();
	
			    // Copies the written file into the shared media store, using the file name as both
			    // title and description.
			    MediaStore.Images.Media.insertImage(mContext.getContentResolver(),file.getAbsolutePath(), file.getName(), file.getName());
			    
			    fotoUsuario	= new BitmapDrawable(getResources(), bitmap);
			    
			    // The blur is applied to the scaled bitmap, and the returned drawable wraps this
			    // blurred copy rather than the sharp one.
			    finalBitmap = DatosExploraGC.util.fastblur(bitmap);
			    d =  new BitmapDrawable(getResources(), finalBitmap);
				
		    } else {
		    	return null; 
		    }
	    } else {
	    	return null; 
	    }
	    
	    return d;
	}

	/**
	 * Decodes the placeholder profile resource again on every call and shows it in fotoAmigo.
	 */
	private Drawable userNoFoto(ImageView fotoAmigo) {
		Bitmap bitmapOrg = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.no_photo_profile);
	    
		Drawable d = new BitmapDrawable(getResources(), bitmapOrg);
		fotoAmigo.setImageDrawable(d);
	    
		return d;
	}
	
	/**
	 * Sends the device's contact emails to the server and fills both lists from the reply. It is
	 * the one place amigos and pendientes are built, and the success handlers of the add and
	 * remove calls run it again to refresh the screen.
	 */
	private void checkEmails(){
		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage(mContext.getString(R.string.loading));
		pDialog.show();
		
		// The token travels in the query string; the body carries only the emails array.
		String url= DatosExploraGC.userBaseURL+"checkEmails?access_token="+DatosExploraGC.token;
		Log.e("URL", DatosExploraGC.userBaseURL+"checkEmails");
		
		JSONObject postDatos = new JSONObject();
		try {
			postDatos.put("emails",DatosExploraGC.util.getContactsMobile());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.e("EMAILS", " "+postDatos);
		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest
		(Request.Method.POST, url, postDatos, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					pDialog.dismiss();
					Log.e("RESPUESTA", " "+response);
					// Only error_code 0 rebuilds the lists. Any other code dismisses the progress
					// dialog but leaves lists, panels and messages unchanged.
					int errorCode = response.getInt("error_code");

					if(errorCode == 0){
						
						JSONArray friends 		= response.getJSONArray("amigos");
						JSONArray solicitudes 	= response.getJSONArray("solicitudes_pendientes");
						
						// Fresh lists replace the previous ones on every reload. Because the
						// adapters read these fields, calling setAdapter again below makes each
						// ListView ask for the new count.
						amigos 		= new ArrayList<DatosAmigos>();
						pendientes 	= new ArrayList<DatosAmigos>();
						
						for (int i = 0; i < friends.length(); i++) {
							DatosAmigos amigo = new DatosAmigos();
							// Entries here carry the name under "name", while pending entries
							// below use "amigo". A missing key throws JSONException, which the
							// catch turns into an error dialog.
							amigo.setId(friends.getJSONObject(i).getInt("id"));
							amigo.setNombre(friends.getJSONObject(i).getString("name"));
							amigo.setFoto(friends.getJSONObject(i).getString("fotoPerfil"));
							amigos.add(amigo);
						}
						
						for (int i = 0; i < solicitudes.length(); i++) {
							DatosAmigos amigo = new DatosAmigos();
							amigo.setId(solicitudes.getJSONObject(i).getInt("id"));
							amigo.setNombre(solicitudes.getJSONObject(i).getString("amigo"));
							amigo.setFoto(solicitudes.getJSONObject(i).getString("fotoPerfil"));
							pendientes.add(amigo);
						}
						
		            	// Each list is toggled against its empty panel, so exactly one of the two
		            	// is visible after a successful reply.
		            	if(amigos.size() > 0){
		            		listadoAmigos.setVisibility(View.VISIBLE);
		            		listadoAmigos.setAdapter(adapterA);
		            		noAmigos.setVisibility(View.GONE);
		            	} else {
		            		listadoAmigos.setVisibility(View.GONE);
		            		noAmigos.setVisibility(View.VISIBLE);
		            	}
		            	
		            	if(pendientes.size() > 0){
		            		listadoPendientes.setVisibility(View.VISIBLE);
		            		listadoPendientes.setAdapter(adapterS);
		            		noSolicitudes.setVisibility(View.GONE);
		            	} else {
		            		listadoPendientes.setVisibility(View.GONE);
		            		noSolicitudes.setVisibility(View.VISIBLE);
		            	}
					} 
				} catch (JSONException e) {
					// A missing key or wrong type in the reply dismisses the progress dialog and
					// shows the exception text in a mode 0 dialog.
					pDialog.dismiss();
					lanzarDialogo(0, e.getLocalizedMessage());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				pDialog.dismiss();
				// A timeout is reported only after the retry allowed by the retry policy below has
				// also timed out.
				if ( error instanceof TimeoutError) {
					lanzarDialogo(0, error.getLocalizedMessage()); 
				} else {
					// On 401 the token is refreshed and, if that succeeds, the whole call repeats
					// with a new progress dialog. If the refresh fails, no message is shown.
					if(error.networkResponse != null && error.networkResponse.statusCode == 401){
						if(DatosExploraGC.util.getRefreshTokenToken())
							checkEmails();
					} else {
						lanzarDialogo(0, error.toString()); 
					}
				}
			}
		}
		){};

		// This is 15000 ms for the first attempt, with one retry. Volley grows the timeout by
		// timeout times multiplier, so the retry waits 15000 + 15000 * 1.0 = 30000 ms.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000,1,1.0f));

		queue.add(jsObjRequest);	
	}
	
	private class LongOperation extends AsyncTask<String, Void, Drawable> {
		
		String fotoBase64;
		ImageView fotoAmigo;
		
		public LongOperation(String foto, ImageView fotoA){
			fotoBase64	= foto;
			fotoAmigo 	= fotoA;
			
		}

		@Override
		protected Drawable doInBackground(String... params) {
			Drawable blurUsuario;
			try {
				blurUsuario = base64ToFile(fotoBase64);
			} catch (IOException e) {
				e.printStackTrace();
				blurUsuario = null;
			}
			
			return blurUsuario;
		}               

		@Override
		protected void onPostExecute(Drawable blurUsuario) {
			if(blurUsuario != null)
				fotoAmigo.setImageDrawable(blurUsuario);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}
	
	private class usernophoto extends AsyncTask<String, Void, Drawable> {
		
		ImageView fotoAmigo;
		public usernophoto(ImageView foto){
			fotoAmigo = foto;
		}

		@Override
		protected Drawable doInBackground(String... params) {

			userNoFoto(fotoAmigo);
			
			return null;
		}               

		@Override
		protected void onPostExecute(Drawable blurUsuario) {
			fotoAmigo.setImageDrawable(blurUsuario);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}
	
	/**
	 * Builds rows for pending requests, each with a photo, a name and a delete button. getCount
	 * reads pendientes directly, so this adapter must only be attached after checkEmails has
	 * assigned that list.
	 */
	public class SolicitudesAdapter extends BaseAdapter{

	    private Context mContext;

	    public SolicitudesAdapter(Context c) {
	        mContext = c;
	    }

	    public int getCount() {
	        return pendientes.size();
	    }

	    public Object getItem(int position) {
	        return null;
	    }

	    public long getItemId(int position) {
	        return 1;
	    }

	    @Override
	    public View getView(final int position, View v, ViewGroup parent) {
	        View view   = v;
	        LayoutInflater mInflater = LayoutInflater.from(mContext);

	        HolderSolicitudes holder = null;

	        // A recycled row reuses the views found when it was first inflated, kept in the holder
	        // stored as the row's tag.
	        if (v == null) {
	            view = mInflater.inflate(R.layout.vista_elemento_solicitud_pendiente_enviada,null);

	            holder      	= new HolderSolicitudes();
	            holder.fotoPerfil        = (ImageView) view.findViewById(R.id.fotoUsuarioSolicitudPendiente);
	            holder.nombreUsuario   	 = (TextView) view.findViewById(R.id.nombreUsuarioSolicitudPendiente);
	            holder.correo      = (TextView) view.findViewById(R.id.correoUsuarioSolicitudPendiente);
	            holder.eliminar			 = (Button) view.findViewById(R.id.botonEliminarSolicitud);

	            view.setTag(holder);

	        } else {
	            holder = (HolderSolicitudes) view.getTag();
	        }

	        // An empty value or the text "null" falls back to the placeholder from userNoFoto. Any
	        // other value is handed to DatosExploraGC.imageLoader as the image address.
	        String foto = pendientes.get(position).getFoto();
	    	
	        if(foto.length() >  0 && foto != null && !foto.equals("null")){
	        	DatosExploraGC.imageLoader.displayImage(foto, holder.fotoPerfil, DatosExploraGC.options); 
	        } else {
	        	userNoFoto(holder.fotoPerfil);
	        }

	        holder.nombreUsuario.setText(pendientes.get(position).getNombre());

	        // The listener is replaced on every bind, so a recycled row always acts on the entry
	        // at its current position.
	        holder.eliminar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(DatosExploraGC.util.hasInternet(mContext))
						deleteFriendRequest(pendientes.get(position).getId());
		        	else
		        		lanzarDialogo(1, "");
				}
			});

	        return view;
	    }

	    public class HolderSolicitudes {

	        public ImageView fotoPerfil;
	        public TextView nombreUsuario, correo;
	        public Button eliminar;

	    }

	}
	
	/**
	 * Posts id_amigo to the addFriend endpoint. Any successful reply triggers checkEmails without
	 * reading error_code, and the error handling matches checkEmails.
	 */
	private void sendFriendRequest(final int id) {
		
		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage(mContext.getString(R.string.loading));
		pDialog.show();
		
		String url= DatosExploraGC.userBaseURL+"addFriend?access_token="+DatosExploraGC.token;
		
		JSONObject postDatos = new JSONObject();
		try {
			postDatos.put("id_amigo",id);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.e("EMAILS", " "+postDatos);
		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest
		(Request.Method.POST, url, postDatos, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				pDialog.dismiss();
				Log.e("RESPUESTA", " "+response);
				// Reloading both lists is how the screen reflects the new request; nothing is
				// updated locally.
				checkEmails();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				pDialog.dismiss();
				if ( error instanceof TimeoutError) {
					lanzarDialogo(0, error.getLocalizedMessage()); 
				} else {
					if(error.networkResponse != null && error.networkResponse.statusCode == 401){
						if(DatosExploraGC.util.getRefreshTokenToken())
							sendFriendRequest(id);
					} else {
						lanzarDialogo(0, error.toString()); 
					}
				}
			}
		}
		){};

		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000,1,1.0f));

		queue.add(jsObjRequest);
	}
	
	/**
	 * Posts id_solicitud with aceptado set to 0 to the acceptFriend endpoint. The id is the
	 * pending entry's id from "solicitudes_pendientes", and any successful reply reloads both
	 * lists through checkEmails.
	 */
	private void deleteFriendRequest(final int id) {
		
		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage(mContext.getString(R.string.loading));
		pDialog.show();
		
		String url= DatosExploraGC.userBaseURL+"acceptFriend?access_token="+DatosExploraGC.token;
		
		JSONObject postDatos = new JSONObject();
		try {
			postDatos.put("id_solicitud",id);
			postDatos.put("aceptado",0);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.e("EMAILS", " "+postDatos);
		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest
		(Request.Method.POST, url, postDatos, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				pDialog.dismiss();
				Log.e("RESPUESTA", " "+response);
				checkEmails();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				pDialog.dismiss();
				if ( error instanceof TimeoutError) {
					lanzarDialogo(0, error.getLocalizedMessage()); 
				} else {
					if(error.networkResponse != null && error.networkResponse.statusCode == 401){
						if(DatosExploraGC.util.getRefreshTokenToken())
							deleteFriendRequest(id);
					} else {
						lanzarDialogo(0, error.toString()); 
					}
				}
			}
		}
		){};

		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000,1,1.0f));

		queue.add(jsObjRequest);
	}
	
	/**
	 * Builds rows for contacts found on the server, each with a photo, a name and an add button
	 * that calls sendFriendRequest with that contact's id. getCount reads amigos directly, so the
	 * adapter is attached only after checkEmails fills it.
	 */
	public class AmigosAdapter extends BaseAdapter{

	       private Context mContext;

	       public AmigosAdapter(Context c) {
	           mContext = c;
	       }

	       public int getCount() {
	           return amigos.size();
	       }

	       public Object getItem(int position) {
	           return null;
	       }

	       public long getItemId(int position) {
	           return 1;
	       }

	       @Override
	       public View getView(final int position, View v, ViewGroup parent) {
	           View view   = v;
	           LayoutInflater mInflater = LayoutInflater.from(mContext);

	           HolderAmigos holder = null;

	           if (v == null) {
	               view = mInflater.inflate(R.layout.vista_elemento_amigo_fb,null);

	               holder      		= new HolderAmigos();
	               holder.fotoPerfil         = (ImageView) view.findViewById(R.id.fotoUsuarioSolicitudPendiente);
	               holder.nombreUsuario   	 = (TextView) view.findViewById(R.id.nombreUsuarioSolicitudPendiente);
	               holder.add				 = (Button) view.findViewById(R.id.botonAddUsuarioFB);

	               view.setTag(holder);

	           } else {
	               holder = (HolderAmigos) view.getTag();
	           }

	         
	           // The placeholder is set first so a recycled row does not keep the previous
	           // contact's photo. When the stored value is usable, the image loader then replaces
	           // it.
	           userNoFoto(holder.fotoPerfil);
	           
	           String foto = amigos.get(position).getFoto();
	           
	           if(foto.length() >  0 && foto != null && !foto.equals("null")){
		        	DatosExploraGC.imageLoader.displayImage(foto, holder.fotoPerfil, DatosExploraGC.options); 
		        }

		        holder.nombreUsuario.setText(amigos.get(position).getNombre());
	          
	           holder.add.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(DatosExploraGC.util.hasInternet(mContext))
							sendFriendRequest(amigos.get(position).getId());
			        	else
			        		lanzarDialogo(1, "");
					}
				});

	           return view;
	       }

	       public class HolderAmigos {

	           public ImageView fotoPerfil;
	           public TextView nombreUsuario;
	           public Button add;

	       }
	   }
	
	/**
	 * Shows a one-button modal dialog. Mode 0 shows texto, mode 1 shows the no-connection string
	 * and ignores texto, and any other id leaves the layout's default text.
	 */
	void lanzarDialogo(int id, String texto){
		final Dialog dialogo = new Dialog(mContext);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo1boton); 
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);

		TextView text = (TextView) dialogo.findViewById(R.id.mensajeDialogo);

		switch (id) {
		case 0:
			text.setText(texto);
			break;
		// Falling through into default only reaches its break, so mode 1 shows just the
		// no-connection text.
		case 1:
			text.setText(mContext.getString(R.string.noConnection));
		default:
			break;
		}

		Button aceptar = (Button) dialogo.findViewById(R.id.botonOkDialogo);	
		// Cancelling is disabled above, so this button is the only way to close the dialog.
		aceptar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogo.dismiss();
			}
		});

		dialogo.show();
	}

}
