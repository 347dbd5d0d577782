/*
 * Shows the friend list returned for the current access token, a banner for pending friend
 * requests, and an empty-state layout when there are no friends. onCreateView only inflates and
 * wires the views. onResume checks connectivity and then calls getAmigos, which fetches the list
 * as JSON through Volley, rebuilds the amigos field and toggles the list, the empty layout and the
 * banner. AmigosAdapter reads amigos by position for each row, and the item click reads the same
 * list to open DetalleAmigo. Failures and missing connectivity are reported through lanzarDialogo.
 */
package com.garsano.exploragc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.garsano.exploragc.dataModels.DatosAmigos;
import com.garsano.exploragc.dataModels.DatosExploraGC;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Amigos extends Fragment{

	private Context mContext;
	/**
	 * finalBitmap holds the latest blurred placeholder; onCreateView fills it from a down-sampled
	 * decode, and every userNoFoto call overwrites it with a full-size blur.
	 */
	private Bitmap tempBitmap,finalBitmap;
	private Drawable fotoUsuario;
	private ListView listadoAmigos;
	private AmigosAdapter adapter;
	/**
	 * Null until the first successful response. getCount and the item click both index it, and the
	 * adapter is attached only after it has been filled with at least one friend.
	 */
	private ArrayList<DatosAmigos> amigos;
	private RelativeLayout noAmigos,solicitudes;
	private TextView sigueProgreso,añadeContactos,nSolicitudesPendientes;
	private View view;
	private int solicitudesPendientes;
	private RequestQueue queue;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.amigos, container, false);
		mContext=getActivity();
		// One request queue for every load of this screen, resumes and token retries included.
		queue=Volley.newRequestQueue(mContext);

		noAmigos=(RelativeLayout) view.findViewById(R.id.layoutNoAmigos);

		sigueProgreso=(TextView) view.findViewById(R.id.textoProgresoAmigos);
		sigueProgreso.setTypeface(DatosExploraGC.helvetica);
		añadeContactos=(TextView) view.findViewById(R.id.textoAñadeAmigos);
		añadeContactos.setTypeface(DatosExploraGC.helvetica);	

		solicitudes=(RelativeLayout) view.findViewById(R.id.layoutSolicitudesPendientesAmigos);
		nSolicitudesPendientes=(TextView) view.findViewById(R.id.textoNSolicitudesPendientes);
		nSolicitudesPendientes.setTypeface(DatosExploraGC.helvetica_light);

		solicitudes.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i=new Intent(getActivity(),SolicitudesPendientes.class);
				getActivity().startActivity(i);	
			}		
		});

		listadoAmigos=(ListView) view.findViewById(R.id.listadoAmigos);		
		adapter=new AmigosAdapter(mContext);

		listadoAmigos.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View v, int position,long id) {
				// position indexes amigos directly because the adapter builds row n from
				// amigos.get(n); the id, name and photo URL go to DetalleAmigo as extras.
				Intent i=new Intent(getActivity(),DetalleAmigo.class);
				i.putExtra("id", amigos.get(position).getId());
				i.putExtra("nombre", amigos.get(position).getNombre());
				i.putExtra("foto", amigos.get(position).getFoto());
				getActivity().startActivity(i);
			}			
		});

		BitmapFactory.Options opciones=new BitmapFactory.Options();
		// inSampleSize 2 halves the width and height, so the placeholder is decoded with a quarter
		// of its pixels before blurring.
		opciones.inSampleSize=2;
		tempBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_photo_profile,opciones);
		finalBitmap = DatosExploraGC.util.fastblur(tempBitmap);
		return view;
	}

	/**
	 * Fallback for rows with no usable photo URL: the default profile image goes into the photo
	 * view unchanged, and a blurred copy goes into the background view.
	 */
	private void userNoFoto(ImageView fotoAmigo,ImageView fondo){
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.no_photo_profile);
		Drawable d=new BitmapDrawable(getResources(), bitmap);
		fotoAmigo.setImageDrawable(d);
		finalBitmap = DatosExploraGC.util.fastblur(bitmap);
		Drawable d2 = new BitmapDrawable(getResources(), finalBitmap);
		fondo.setImageDrawable(d2);	
	}

	/**
	 * Each call shows its own modal progress dialog and adds one GET to the shared queue; every
	 * response path dismisses that dialog before anything else is shown.
	 */
	private void getAmigos(){
		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage(mContext.getString(R.string.loading));
		pDialog.show();

		// The access token is sent in the query string; the debug log below prints the URL without
		// it.
		final String url=DatosExploraGC.userBaseURL+"getFriends?access_token="+DatosExploraGC.token;
		if(BuildConfig.DEBUG)Log.e("GET AMIGOS", DatosExploraGC.userBaseURL+"getFriends");
		DatosExploraGC.listadoRutas=new ArrayList<>();

		JsonObjectRequest jsObjRequest= new JsonObjectRequest(Request.Method.GET,url, null,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {		
				try {
					if(BuildConfig.DEBUG)Log.e("RESPUESTA GET FRIENDS"," "+response);
					// error_code 0 means the lists are present; any other code skips all view
					// updates and only dismisses the progress dialog.
					int code=response.getInt("error_code");
					if(code==0){
						amigos=new ArrayList<DatosAmigos>();
						JSONArray friends=response.getJSONArray("amigos");						
						for(int i=0;i<friends.length();i++){
							DatosAmigos amigo=new DatosAmigos();
							amigo.setId(friends.getJSONObject(i).getInt("id"));
							amigo.setNombre(friends.getJSONObject(i).getString("name"));
							amigo.setFoto(friends.getJSONObject(i).getString("fotoPerfil"));							
							amigos.add(amigo);							
						}
						
						solicitudesPendientes=response.getInt("solicitudes_pendientes");
						if(BuildConfig.DEBUG)Log.e("SOLICITUDES PENDIENTES"," "+solicitudesPendientes);
						// For 1, the singular string is appended after the count; for 3, the
						// plural one. A count of 0 or less hides the banner.
						if(solicitudesPendientes>0){							
							solicitudes.setVisibility(View.VISIBLE);
							if(solicitudesPendientes==1)
								nSolicitudesPendientes.setText(mContext.getString(R.string.tienes)+solicitudesPendientes+mContext.getString(R.string.solicitudPendiente));
							else
								nSolicitudesPendientes.setText(mContext.getString(R.string.tienes)+solicitudesPendientes+mContext.getString(R.string.solicitudesPendientes));
						}else
							solicitudes.setVisibility(View.GONE);
						
						
						if(amigos.size()>0){
							listadoAmigos.setVisibility(View.VISIBLE);
							noAmigos.setVisibility(View.GONE);
							listadoAmigos.setAdapter(adapter);
						}else{
							listadoAmigos.setVisibility(View.GONE);
							noAmigos.setVisibility(View.VISIBLE);
						}																			
					}
					pDialog.dismiss();					
				} catch (JSONException e) {
					// A missing or mistyped key anywhere in the response ends up here and shows
					// the exception text.
					pDialog.dismiss();		
					lanzarDialogo(0,e.toString());
					return;
				}						
			} 
		}, new Response.ErrorListener(){
			// Timeouts show the localized message. A 401 asks util to refresh the token and, only
			// if that reports success, reruns getAmigos with a new progress dialog. Any other
			// failure shows the error text.
			public void onErrorResponse(VolleyError error) {				
				pDialog.dismiss();
				if(error instanceof TimeoutError)
					lanzarDialogo(0,error.getLocalizedMessage());
				else{
					if(error.networkResponse!=null && error.networkResponse.statusCode==401){	

						if((DatosExploraGC.util.getRefreshTokenToken())) 	    		
							getAmigos();

					}else
						lanzarDialogo(0,error.toString());
				}
			}
		}

				) {
		};	
		// Sets a 15-second timeout with Volley's default retry count and backoff multiplier.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				15000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		queue.add(jsObjRequest);
	}

	/**
	 * id 0 shows texto, and id 1 shows a fixed no-connection message that ignores texto. Back and
	 * outside touches cannot dismiss the dialog; only its OK button closes it.
	 */
	void lanzarDialogo(int id,String texto){
		final Dialog dialogo=new Dialog(mContext);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		dialogo.setContentView(R.layout.dialogo1boton);
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);
		TextView text = (TextView) dialogo.findViewById(R.id.mensajeDialogo);
		switch (id) {
		case 0:			
			text.setText(texto);
			break;
		case 1:	
			text.setText(mContext.getString(R.string.noConnection));
			break;
		}		
		Button aceptar=(Button)dialogo.findViewById(R.id.botonOkDialogo);
		aceptar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialogo.dismiss();
			}	
		});			
		dialogo.show();
	}

	/**
	 * Runs on every resume, so returning from SolicitudesPendientes or DetalleAmigo reloads the
	 * list and the banner.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(DatosExploraGC.util.hasInternet(mContext))
			getAmigos();
		else
			lanzarDialogo(1,"");
	}
	
	
	/**
	 * Backs the ListView with the enclosing fragment's amigos list rather than a copy, so it is
	 * attached only once that list exists.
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
			
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderAmigos holder=null;
			LayoutInflater mInflater= LayoutInflater.from(mContext);						
			if(convertView==null){				
				convertView=mInflater.inflate(R.layout.vista_elemento_amigos,null);
				holder=new HolderAmigos();
				holder.nombre=(TextView) convertView.findViewById(R.id.nombreAmigo);
				holder.nombre.setTypeface(DatosExploraGC.helvetica_thin);

				holder.estado=(TextView) convertView.findViewById(R.id.estadoAmigo);

				holder.fondo=(ImageView) convertView.findViewById(R.id.fondoBlur);
				holder.foto=(ImageView) convertView.findViewById(R.id.fotoAmigo);
				convertView.setTag(holder);
			}else holder=(HolderAmigos)convertView.getTag();

			holder.nombre.setText(amigos.get(position).getNombre());
			
			// Row typefaces alternate: rows 0, 2 and 4 use the medium weight, and rows 1, 3 and 5
			// the thin one. Both branches set it because recycled rows keep their previous
			// typeface.
			if(position%2==0)
				holder.nombre.setTypeface(DatosExploraGC.helvetica_medium);			
			else
				holder.nombre.setTypeface(DatosExploraGC.helvetica_thin);			
			
			String foto=amigos.get(position).getFoto();	
			// A photo counts as usable when it is non-empty and not the literal string null. The
			// background URL replaces the extension; for example, pics/u12.jpg becomes
			// pics/u12_blur.png.
			if(foto.length()>0 && foto!=null && !foto.equals("null")){
				DatosExploraGC.imageLoader.displayImage(foto, holder.foto,DatosExploraGC.options);
				DatosExploraGC.imageLoader.displayImage(foto.substring(0,foto.lastIndexOf(".")).concat("_blur.png"), holder.fondo,DatosExploraGC.options);
			}else
				userNoFoto(holder.foto,holder.fondo);
			
			return convertView;
		}
		
		public class HolderAmigos{
			public TextView nombre,estado;
			public ImageView foto,fondo;
		}		
	}
}
