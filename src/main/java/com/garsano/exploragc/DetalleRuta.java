/*
 * Shows the detail screen of one route, picked by the "codigo" string, and lets the user download
 * it, open it on the globe, delete the stored copy or share it. onCreate wires the buttons, sets
 * flag from whether the local database already holds the route, then loads the detail from the
 * server (getDetalleRuta) or, offline, from the database (cargarDetallesRuta). Both paths end in
 * montarRuta, which fills the labels, the pager's image list and the first fragment. State passes
 * between these steps through static DatosExploraGC fields, above all rutaDetalle, which the
 * delete, download and share actions read later. Downloading runs DownloadRuta: bajarRuta stores
 * the route in the database, then saveFile tasks fetch each file into a per-route folder, and the
 * task marked last starts the map cache fill.
 */
package com.garsano.exploragc;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.garsano.exploragc.dataModels.DatosExploraGC;
import com.garsano.exploragc.dataModels.DatosRutas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DetalleRuta extends MyActivity {

	private Context mContext;

	private TextView nombre;
	private Button eliminar;
	private ImageView fondo;
	private Button perfil;
	private Button multimedia;
	private TextView duracion;
	private TextView distancia;
	private TextView pendiente;
	private TextView dificultad;
	private ImageView nivelDificultad;
	private Button informacion;
	private Button pInteres;
	private Button valoraciones;
	private Button localizacion;
	private Button descargarExplorar;
	private Button compartir;
	private Button volver;
	/**
	 * Route code taken from the intent extra or the restored bundle; used for the database lookups
	 * in onCreate and DownloadRuta, and in the request URLs of getDetalleRuta and bajarRuta.
	 */
	private String codigo;
	private ProgressDialog pDialog;
	/**
	 * Compared with the "code" field of the bajarRuta response; only this value lets the route be
	 * parsed and stored.
	 */
	static int STATUS_OK = 200;
	/**
	 * HTTP status that the Volley error listeners treat as an expired token: they refresh it and
	 * reissue the same request.
	 */
	static int OLD_TOKEN = 401;
	private MyPagerAdapter adapter;
	private ViewPager myPager;
	/**
	 * Image URIs for the pager, in a fixed order: index 0 is the elevation profile and index 1 the
	 * route photo. MyPagerAdapter.finishUpdate relies on this order to highlight the perfil or
	 * multimedia tab.
	 */
	private ArrayList<String> img;
	/**
	 * 0 means the route is not stored locally and the main button downloads it; 1 means it is
	 * stored and the button opens the globe. Set in onCreate and after a download, and reset to 0
	 * by eliminarRuta.
	 */
	int flag = 0;
	/**
	 * Created in DownloadRuta.onPreExecute and then updated by both DownloadRuta and bajarRuta, so
	 * bajarRuta needs this dialog to exist before it runs.
	 */
	private ProgressDialog mProgressDialog;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

	/**
	 * Facebook SDK lifecycle helper. onCreate and onActivityResult forward to it, and shareFB
	 * registers its pending dialog with it so the result can be matched later.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Text built by share(). shareFB, copyLink and sendRequestDialog read it, so share() has to
	 * fill it before any of them runs.
	 */
	private String textToShare = "";

	/**
	 * The state bundle is passed to uiHelper so the Facebook SDK can restore pending calls. The
	 * order of steps matters: the views are bound before listeners use them, the pager gets its
	 * adapter before montarRuta fills the image list, and loading starts last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.detalle_ruta);
		mContext = this;
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);

		// The intent extra comes first, but after a recreation the saved bundle overrides it.
		// getString with a null default gives null if the bundle has no such key.
		codigo = getIntent().getStringExtra("codigo");
		if (savedInstanceState != null) {
			codigo = savedInstanceState.getString("codigo", null);
		}

		volver = (Button) findViewById(R.id.botonVolverDetalleRuta);
		volver.setTypeface(DatosExploraGC.helvetica);
		
		eliminar = (Button) findViewById(R.id.botonEliminarRuta);
		eliminar.setTypeface(DatosExploraGC.helvetica);
		
		nombre = (TextView) findViewById(R.id.cabeceraDetalleRuta);
		nombre.setTypeface(DatosExploraGC.helvetica_medium);
		perfil = (Button) findViewById(R.id.botonPerfilDR);
		perfil.setActivated(true);
		multimedia = (Button) findViewById(R.id.botonMultiemdiaDR);
		duracion = (TextView) findViewById(R.id.duracionDetalleRuta);
		distancia = (TextView) findViewById(R.id.kmDetalleRuta);
		pendiente = (TextView) findViewById(R.id.pendienteDetalleRuta);
		dificultad = (TextView) findViewById(R.id.dificultadDetalleRuta);
		nivelDificultad = (ImageView) findViewById(R.id.dificultadDR);
		informacion = (Button) findViewById(R.id.botonInformacionDetalleRuta);
		informacion.setActivated(true);
		pInteres = (Button) findViewById(R.id.botonPInteresDetalleRuta);
		valoraciones = (Button) findViewById(R.id.botonValoracionesDetalleRuta);
		localizacion = (Button) findViewById(R.id.BotonLocalizacionDetalleRuta);
		descargarExplorar = (Button) findViewById(R.id.botonDescargarExplorarRuta);
		compartir = (Button) findViewById(R.id.BotonCompartirDetalleRuta);

		volver.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				goRuta();
			}
		});

		// Uses the code on DatosExploraGC.rutaDetalle, not the codigo field, so deleting works
		// only once a load has set that object.
		eliminar.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				eliminarRuta(DatosExploraGC.rutaDetalle.getCodigo());
			}
		});

		localizacion.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(DetalleRuta.this, MapaLocalizacion.class);
				startActivity(i);
			}
		});

		fondo = (ImageView) findViewById(R.id.fondoDetalleRuta2);

		descargarExplorar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Case 0 (not stored) needs both a connection and a login before downloading. Case
				// 1 (stored) needs only a login, since the files are already local. lanzarDialogo
				// id 0 asks to log in and id 1 reports no connection.
				switch (flag) {
				case 0:
					if(DatosExploraGC.util.hasInternet(mContext)) {
						if (DatosExploraGC.logueado) {
							downloadRuta();
						} else {
							lanzarDialogo(0, "");
						}						
					} else {
						lanzarDialogo(1, "");
					}

					break;
				case 1:
					if (DatosExploraGC.logueado) {
						explorarRuta();
					} else {
						lanzarDialogo(0, "");
					}
					break;
				}
			}
		});

		compartir.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(DatosExploraGC.util.hasInternet(mContext)) {
					if (DatosExploraGC.logueado) {
						// Plain-text share through the system chooser. The body joins three
						// localized strings with the route name and, at the end, the route id.
						Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						String shareBody = mContext.getString(R.string.hedescubiertoruta)+" "+DatosExploraGC.rutaDetalle.getNombre()+" "+mContext.getString(R.string.con)+" "+mContext.getString(R.string.hashtag)+" >> http://www.routes-portal.example/rutas/"+DatosExploraGC.rutaDetalle.getId();
						sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
						startActivity(Intent.createChooser(sharingIntent, getString(R.string.shareVia)));						
					} else {
						lanzarDialogo(0, "");
					}
				} else {
					lanzarDialogo(1, "");
				}

			}
		});

		// The two tab buttons switch the highlighted style and move the pager to the matching
		// page: 0 for the profile, 1 for the multimedia.
		perfil.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				cambioPerfil();
				myPager.setCurrentItem(0);
			}
		});

		multimedia.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				cambioMultimedia();
				myPager.setCurrentItem(1);
			}
		});

		// The three section buttons keep exactly one of them activated. Each click activates
		// itself, clears the other two and swaps the fragment: 0 information, 1 points of
		// interest, 2 ratings.
		informacion.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				informacion.setActivated(true);
				if (pInteres.isActivated()) {
					pInteres.setActivated(false);
				}
				if (valoraciones.isActivated()) {
					valoraciones.setActivated(false);
				}

				changeFragment(0);
			}
		});

		pInteres.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				pInteres.setActivated(true);

				if (informacion.isActivated()) {
					informacion.setActivated(false);
				}
				if (valoraciones.isActivated()) {
					valoraciones.setActivated(false);
				}

				changeFragment(1);
			}
		});

		// Unlike the other two sections, ratings need a login. Without one, only the login dialog
		// appears and the active tab stays as it was.
		valoraciones.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (DatosExploraGC.logueado) {
					valoraciones.setActivated(true);

					if (informacion.isActivated()) {
						informacion.setActivated(false);
					}
					if (pInteres.isActivated()) {
						pInteres.setActivated(false);
					}

					changeFragment(2);
				} else {
					lanzarDialogo(0, "");
				}
			}
		});

		// The adapter starts over an empty list. montarRuta fills img later and sets the adapter
		// again so the pager reads the new count.
		img = new ArrayList<String>();
		adapter = new MyPagerAdapter();

		myPager = (ViewPager) findViewById(R.id.pager);
		myPager.setAdapter(adapter);

		// Picks the button label and whether the delete button is shown from the local database,
		// before any network answer arrives.
		if (DatosExploraGC.db.existeRuta(codigo)) {
			flag = 1;
			descargarExplorar.setText(mContext.getString(R.string.explorar));
			eliminar.setVisibility(View.VISIBLE);
		} else {
			descargarExplorar.setText(mContext
					.getString(R.string.descargarExplorar));
			flag = 0;
			eliminar.setVisibility(View.INVISIBLE);
		}

		fuentesLabel();

		// Online, the server detail is fetched even if the route is stored. Offline, the stored
		// copy is used, and a parse failure is only printed, leaving the screen unfilled.
		if (DatosExploraGC.util.hasInternet(mContext)) {
			getDetalleRuta(codigo);
		} else {

			try {
				cargarDetallesRuta(codigo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the globe view with the code of the route currently loaded into
	 * DatosExploraGC.rutaDetalle.
	 */
	private void explorarRuta() {
		Intent i = new Intent(this, GlobeActivity.class);
		i.putExtra("codigo", DatosExploraGC.rutaDetalle.getCodigo());
		startActivity(i);
	}

	/**
	 * Goes to Main with "pos" 0 and finishes this activity so it does not stay on the back stack.
	 */
	private void goRuta() {
		Intent i = new Intent(this, Main.class);
		i.putExtra("pos", 0);
		startActivity(i);
		finish();
	}

	/**
	 * Every key-down event, whatever the key, leads to goRuta; the event is still passed to the
	 * superclass afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			goRuta();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The position and the fragment manager and transaction are stored in static DatosExploraGC
	 * fields, where other code can read them. The chosen fragment replaces whatever sits in
	 * R.id.simple_fragment.
	 */
	private void changeFragment(int pos) {
		DatosExploraGC.posFragment = pos;

		DatosExploraGC.fragmentManager = getSupportFragmentManager();
		DatosExploraGC.fragmentTransaction = DatosExploraGC.fragmentManager.beginTransaction();

		switch (pos) {
		case 0:
			FragmentInformacion fragmentInfo = new FragmentInformacion();
			DatosExploraGC.fragmentTransaction.replace(R.id.simple_fragment, fragmentInfo);
			break;

		case 1:
			FragmentPInteres fragmentInteres = new FragmentPInteres();
			DatosExploraGC.fragmentTransaction.replace(R.id.simple_fragment, fragmentInteres);
			break;

		case 2:
			FragmentValoraciones fragmentValoraciones = new FragmentValoraciones();
			DatosExploraGC.fragmentTransaction.replace(R.id.simple_fragment,
					fragmentValoraciones);
			break;
		}
		DatosExploraGC.fragmentTransaction
				.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// Each switch adds a back stack entry with a fade transition, so Back steps through
		// earlier sections.
		DatosExploraGC.fragmentTransaction.addToBackStack(null);
		DatosExploraGC.fragmentTransaction.commit();
	}

	/**
	 * Volley variant of the download: it fetches the route JSON, stores it through db.guardarRuta
	 * and queues its files. It shares the route field layout with bajarRuta but reads the shorter
	 * text keys.
	 */
	private void descargarRuta(final String codigo) {
		pDialog = new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage(mContext.getString(R.string.downloading));
		pDialog.show();
		// Each call builds a new request queue, and a 401 retry calls this method again, which
		// builds another queue.
		RequestQueue queue = Volley.newRequestQueue(this);
		String url = DatosExploraGC.rutaBaseURL + "download/" + codigo
				+ "?access_token=" + DatosExploraGC.token;

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					// error_code "0" marks success; any other value only logs error_desc.
					public void onResponse(JSONObject response) {
						try {
							String code = response.getString("error_code");
							if (code.equals("0")) {
								JSONObject ruta = response.getJSONObject("ruta");
								// If the system language is English but the route has no English
								// texts, the global idiomaSistema switches to Spanish. This stays
								// in effect for every later read in the app, not just this route.
								if (DatosExploraGC.idiomaSistema.equals("en")
										&& !ruta.getJSONObject("textos").has(
												"en")) {
									DatosExploraGC.idiomaSistema = "es";
								}
								// Arguments go in the positional order of guardarRuta. Each
								// localized text is read from textos[idiomaSistema], so a missing
								// key there throws JSONException before anything is stored.
								DatosExploraGC.db.guardarRuta(ruta.getInt("id"),
										ruta.getString("ruta"),
										ruta.getString("localizacion"), ruta
										.getString("distancia"), ruta
										.getString("perfilruta"),
										ruta.getJSONObject("textos")
										.getJSONObject(
												DatosExploraGC.idiomaSistema)
												.getString("recomendaciones"),
												ruta.getString("tipo"),
												ruta.getJSONObject("dificultad")
												.getInt("id"), ruta.getString("duracion"),
												ruta.getJSONObject("textos")
												.getJSONObject(
														DatosExploraGC.idiomaSistema)
														.getString("descripcion"),
														ruta.getString("codigo"),
														ruta.getString("nombre"),
														ruta.getJSONArray(
																"puntos_interes").toString(),
																ruta.getString("camera"),
																ruta.getJSONArray(
																		"punto_inicio")
																		.toString(), ruta
																		.getString("imagenRuta"),
																		ruta.getString("imagenRutaBlur"),
																		ruta.getJSONObject("textos")
																		.getJSONObject(
																				DatosExploraGC.idiomaSistema)
																				.getString("caracteristico"),
																				ruta.getJSONObject("textos")
																				.getJSONObject(
																						DatosExploraGC.idiomaSistema)
																						.getString("hombrenaturaleza"),
																						ruta.getJSONObject("textos")
																						.getJSONObject(
																								DatosExploraGC.idiomaSistema)
																								.getString("paisajecorto"),
																								ruta.getJSONObject("textos")
																								.getJSONObject(
																										DatosExploraGC.idiomaSistema)
																										.getString("faunafloracorto"),
																										ruta.getJSONObject("textos")
																										.getJSONObject(
																												DatosExploraGC.idiomaSistema)
																												.getString("etnografiacorto"),
																												"", ruta.getString("pendiente"),
																												ruta.getJSONObject("rates").toString(),
																												ruta.getString("url_bil"),
																												ruta.getInt("veces_recorrida"),
																												ruta.getJSONObject("textos")
																												.getJSONObject(
																														DatosExploraGC.idiomaSistema)
																														.getString("comollegar"),
																														ruta.getString("databil"), ruta.getString("layer"),
																														ruta.getString("subtitulo"));

								// Keeps the in-memory route in step with what was stored, so the
								// globe view can read the cameras and points of interest without
								// reloading.
								DatosExploraGC.rutaDetalle.setCameras(ruta.getString("camera"));
								DatosExploraGC.rutaDetalle.setPinteres(ruta.getJSONArray("puntos_interes"));

								// All files go into a folder named by the route code, which
								// montarRuta later reads from. The profile becomes
								// perfil_<code>.png, the photo foto_<code>.png and the blurred
								// photo fotoblur_<code>.png.
								saveFile(ruta.getString("codigo"),
										ruta.getString("perfilruta"), "perfil_"+ruta.getString("codigo")+".png", false);
								saveFile(ruta.getString("codigo"),
										ruta.getString("imagenRuta"),
										"foto_"+ruta.getString("codigo")+".png", false);
								saveFile(ruta.getString("codigo"),
										ruta.getString("imagenRutaBlur"),
										"fotoblur_"+ruta.getString("codigo")+".png", false);

								// The file name is the part after the last slash; for example
								// "img/pis/a1.png" gives "a1.png". With no slash, lastIndexOf
								// returns -1, so the whole string is used.
								for (int i = 0; i < ruta.getJSONArray(
										"puntos_interes").length(); i++) {
									String name = ruta
											.getJSONArray("puntos_interes")
											.getJSONObject(i).getString("img");
									saveFile(ruta.getString("codigo"), name,
											name.substring(
													name.lastIndexOf("/") + 1, name.length()), false);
								}

								// The tile list URL is uploadUrl + id + "/" + code + ".txt"; for
								// example, id 12 and code R5 give uploadUrl + "12/R5.txt".
								saveFile(ruta.getString("codigo"),
										DatosExploraGC.uploadUrl + ruta.getInt("id") + "/" +
												ruta.getString("codigo")+".txt",
												ruta.getString("codigo")+".txt", false);

								// Only this .bil call passes true, so only its task's
								// onPostExecute starts the cache copy and fill.
								saveFile(ruta.getString("codigo"),
										ruta.getString("url_bil"),
										ruta.getString("codigo")+".bil", true);

							} else {
								Log.e("ERROR", response.getString("error_desc"));
							}
						} catch (JSONException e) {
							pDialog.dismiss();
							e.printStackTrace();
						} finally {
							// This finally block runs on every call of onResponse: after success,
							// after a nonzero error_code and after a JSON failure. In each case
							// the button switches to explore and the delete button appears.
							flag = 1;
							descargarExplorar.setText(mContext
									.getString(R.string.explorar));
							eliminar.setVisibility(View.VISIBLE);
						}

					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {

						pDialog.dismiss();
						// A timeout shows its message in a dialog. A 401 with a successful token
						// refresh reissues the download. Every other failure shows the error text.
						if (error instanceof TimeoutError) {
							lanzarDialogo(2, error.getLocalizedMessage());
						} else if(error.networkResponse != null && error.networkResponse.statusCode == OLD_TOKEN){
							if (DatosExploraGC.util.getRefreshTokenToken()) {
								descargarRuta(codigo);
							}
						} else {
							lanzarDialogo(2, error.toString());
						}
					}
				}) {
		};

		// A 15000 ms timeout with one retry. The backoff multiplier of 1 doubles the timeout for
		// that retry (15000 + 15000 × 1 = 30000 ms).
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1));
		queue.add(jsObjRequest);
	}
	
	/**
	 * Asks for confirmation in a dialog that cannot be dismissed by touching outside; only the two
	 * buttons close it.
	 */
	private void eliminarRuta(final String codigo) {
		Dialog dialogo = new Dialog(mContext);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo_eliminar_ruta);
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);

		TextView text = (TextView) dialogo.findViewById(R.id.mensajeEliminarRuta);
		text.setText(getString(R.string.deleteRoute));
		
		Button aceptar = (Button) dialogo.findViewById(R.id.botonAceptarEliminarRuta);
		Button cancelar = (Button) dialogo.findViewById(R.id.botonCancelarEliminarRuta);
		
		aceptar.setText(getString(R.string.yes));
		cancelar.setText(getString(R.string.no));
		
		aceptar.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				// Files are removed only if the database delete returned true. Otherwise the
				// dialog stays open and the screen is unchanged.
				if (DatosExploraGC.db.deleteRuta(codigo)) {
					deleteFolder(codigo);
					descargarExplorar.setText(mContext.getString(R.string.descargarRuta)+" + "+mContext.getString(R.string.explorar));
					flag = 0;
					eliminar.setVisibility(View.INVISIBLE);
					dialogo.dismiss();
				}
			}
		});
		
		cancelar.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				dialogo.dismiss();
			}
		});
		
		dialogo.show();		
	}
	
	/**
	 * Uses a local progress dialog that shadows the pDialog field, so each request closes its own
	 * dialog.
	 */
	private void getDetalleRuta(final String codigo) {

		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage(mContext.getString(R.string.loading));
		pDialog.show();

		RequestQueue queue = Volley.newRequestQueue(this);
		String url = DatosExploraGC.rutaBaseURL + "getDetalle/" + codigo
				+ "?access_token=" + DatosExploraGC.token;
		Log.e("URL", url);
		// Clears the shared route list before the request is sent, regardless of its outcome.
		DatosExploraGC.listadoRutas = new ArrayList<DatosRutas>();

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						try {
							if (response.getString("error_code").equals("0")) {
								JSONObject ruta = response
										.getJSONObject("detalle_ruta");
								Log.e("DETALLE RUTA", " " + ruta);

								// Replaces the global route object. Delete, download, globe and
								// share all read this new instance from here on.
								DatosExploraGC.rutaDetalle = new DatosRutas();
								DatosExploraGC.rutaDetalle.setId(ruta
										.getInt("id"));
								DatosExploraGC.rutaDetalle.setCodigo(ruta
										.getString("codigo"));
								DatosExploraGC.rutaDetalle.setNombre(ruta
										.getString("nombre"));
								DatosExploraGC.rutaDetalle.setPendiente(ruta
										.getString("pendiente"));
								DatosExploraGC.rutaDetalle.setDuracion(ruta
										.getString("duracion"));
								DatosExploraGC.rutaDetalle
										.setDificultad(ruta.getJSONObject(
												"dificultad").getInt("id"));
								DatosExploraGC.rutaDetalle
										.setDistancia(ruta
												.getString("distancia"));

								// Same language fallback as in the download paths; it has to run
								// before the textos reads below, which use idiomaSistema.
								if (DatosExploraGC.idiomaSistema
										.equals("en")
										&& !ruta.getJSONObject("textos").has(
												"en")) {
									DatosExploraGC.idiomaSistema = "es";
								}

								DatosExploraGC.rutaDetalle
										.setDescripcion(ruta.getJSONObject(
												"textos").getJSONObject(
														DatosExploraGC.idiomaSistema).getString("descripcion"));
								DatosExploraGC.rutaDetalle
										.setComollegar(ruta.getJSONObject(
												"textos").getJSONObject(
														DatosExploraGC.idiomaSistema).getString("comollegar"));

								DatosExploraGC.rutaDetalle
										.setCaracteristico(ruta.getJSONObject("textos").getJSONObject(
												DatosExploraGC.idiomaSistema).getString("caracteristico"));

								DatosExploraGC.rutaDetalle
										.setHombrenaturaleza(ruta.getJSONObject("textos").getJSONObject(
												DatosExploraGC.idiomaSistema).getString("hombrenaturaleza"));

								DatosExploraGC.rutaDetalle
										.setPaisaje(ruta.getJSONObject("textos").getJSONObject(
												DatosExploraGC.idiomaSistema).getString("paisajecorto"));

								DatosExploraGC.rutaDetalle
										.setFaunaflora(ruta.getJSONObject("textos").getJSONObject(
												DatosExploraGC.idiomaSistema).getString("faunafloracorto"));

								DatosExploraGC.rutaDetalle
										.setEtnografia(ruta.getJSONObject("textos").getJSONObject(
												DatosExploraGC.idiomaSistema).getString("etnografiacorto"));

								DatosExploraGC.rutaDetalle
										.setRecomendaciones(ruta.getJSONObject("textos").getJSONObject(
												DatosExploraGC.idiomaSistema).getString("recomendaciones"));
								
								
								// Here localizacion and tipo are nested objects read through their
								// "nombre" field, while the download paths store the whole value
								// as a string.
								DatosExploraGC.rutaDetalle.setLocalizacion(ruta.getJSONObject("localizacion").getString(
										"nombre"));
								DatosExploraGC.rutaDetalle.setTipo(ruta
										.getJSONObject("tipo").getString(
												"nombre"));
								DatosExploraGC.rutaDetalle.setPinteres(ruta
										.getJSONArray("puntos_interes"));

								DatosExploraGC.rutaDetalle.setImagen(ruta
										.getString("imagenRuta"));
								DatosExploraGC.rutaDetalle.setImagen_blur(ruta
										.getString("imagenRutaBlur"));

								DatosExploraGC.rutaDetalle
										.setPerfil(ruta.getString("perfilruta"));
								DatosExploraGC.rutaDetalle
										.setPunto_inicio(ruta
												.getJSONArray("punto_inicio"));
								
								DatosExploraGC.rutaDetalle.setValoraciones(ruta
										.getJSONObject("rates"));

								// Reached only when error_code is "0"; montarRuta then fills the
								// view from the object just built.
								montarRuta();
							} else {
								Log.e("ERROR", response.getString("error_desc"));
							}
							// The dialog is closed on both the success and error_code branches,
							// and the catch closes it when parsing fails.
							pDialog.dismiss();
						} catch (JSONException e) {
							pDialog.dismiss();
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					// Same error handling as in descargarRuta; a 401 with a successful refresh
					// calls this method again with the same code.
					public void onErrorResponse(VolleyError error) {

						pDialog.dismiss();
						if (error instanceof TimeoutError) {
							lanzarDialogo(2, error.getLocalizedMessage());
						} else if(error.networkResponse != null && error.networkResponse.statusCode == OLD_TOKEN){
							if (DatosExploraGC.util.getRefreshTokenToken()) {
								getDetalleRuta(codigo);
							}
						} else {
							lanzarDialogo(2, error.toString());
						}
					}
				}) {
		};
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1));
		queue.add(jsObjRequest);

	}

	/**
	 * The active tab gets the regular font and the other the light one. Clicks and the pager's
	 * finishUpdate both call this, so swipes and taps stay in step.
	 */
	public void cambioPerfil() {
		perfil.setActivated(true);
		perfil.setTypeface(DatosExploraGC.helvetica);
		if (multimedia.isActivated()) {
			multimedia.setActivated(false);
			multimedia.setTypeface(DatosExploraGC.helvetica_light);
		}
	}

	public void cambioMultimedia() {
		multimedia.setActivated(true);
		multimedia.setTypeface(DatosExploraGC.helvetica);
		if (perfil.isActivated()) {
			perfil.setActivated(false);
			perfil.setTypeface(DatosExploraGC.helvetica_light);
		}
	}

	/**
	 * Offline path. montarRuta reads DatosExploraGC.rutaDetalle, so it relies on the database load
	 * leaving that object set for this route.
	 */
	public void cargarDetallesRuta(String codigo) throws JSONException {
		ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage(mContext.getString(R.string.loading));
		pDialog.show();

		DatosExploraGC.db.cargarRutaGuardada(codigo);
		montarRuta();
		pDialog.dismiss();
	}

	/**
	 * Picks the image sources. A route that is not stored is shown from its remote URLs while
	 * online. Otherwise the images come from the route's local folder, which is also used for a
	 * route that is not stored while offline.
	 */
	public void montarRuta() {

		if (!DatosExploraGC.db.existeRuta(DatosExploraGC.rutaDetalle.getCodigo())
				&& DatosExploraGC.util.hasInternet(mContext)) {

			if (DatosExploraGC.util.hasInternet(mContext)) {
				DatosExploraGC.imageLoader.displayImage(DatosExploraGC.rutaDetalle.getImagen_blur(), fondo, DatosExploraGC.options);
				img.add(DatosExploraGC.rutaDetalle.getPerfil());
				img.add(DatosExploraGC.rutaDetalle.getImagen());
			}

		} else {

			// Local layout: <external files dir>/<code>/. For code R5 the profile is
			// .../R5/perfil_R5.png, matching the names saveFile writes.
			String rutaBase = getApplicationContext().getExternalFilesDir("")+"/"+DatosExploraGC.rutaDetalle.getCodigo()+"/";

			String rutablur = rutaBase+"fotoblur_"+DatosExploraGC.rutaDetalle.getCodigo()+".png";
			File imgFile = new  File(rutablur);
			if(imgFile.exists()){
				Log.e("FOTOBLUR", "EXISTE");
				Log.e("RUTA", " "+imgFile);
				Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				fondo.setImageBitmap(myBitmap);
			} else {
				Log.e("FOTOBLUR", "NO EXISTE");
				Log.e("RUTA", " "+imgFile);
			}

			String rutaPerfil = rutaBase+"perfil_"+DatosExploraGC.rutaDetalle.getCodigo()+".png";
			String rutaFoto = rutaBase+"foto_"+DatosExploraGC.rutaDetalle.getCodigo()+".png";
			// The file scheme prefix lets the same image loader display local paths as well as
			// remote URLs. The order profile, then photo, is what the pager and its tabs expect.
			img.add("file:///" + rutaPerfil);
			img.add("file:///" + rutaFoto);
		}

		nombre.setText(DatosExploraGC.rutaDetalle.getNombre());
		duracion.setText(DatosExploraGC.rutaDetalle.getDuracion());
		// The distance string gets "Km" appended with no space; "12.5" shows as "12.5Km".
		distancia.setText(DatosExploraGC.rutaDetalle.getDistancia() + "Km");
		pendiente.setText(DatosExploraGC.rutaDetalle.getPendiente());
		int nivel = DatosExploraGC.rutaDetalle.getDificultad();

		// Difficulty ids 1 to 3 map to a label and a drawable. Any other id leaves the text and
		// image as they were in the layout.
		switch (nivel) {
		case 1:
			dificultad.setText("Baja");
			nivelDificultad.setBackgroundResource(R.drawable.dificultad_baja);
			break;

		case 2:
			dificultad.setText("Media");
			nivelDificultad.setBackgroundResource(R.drawable.dificultad_media);
			break;

		case 3:
			dificultad.setText("Alta");
			nivelDificultad.setBackgroundResource(R.drawable.dificultad_alta);
			break;
		}

		// Setting the adapter again makes the pager read the new size of img.
		myPager.setAdapter(adapter);

		// Opens the information section, matching the informacion button that onCreate starts as
		// activated.
		changeFragment(0);
	}

	/**
	 * id 0 asks the user to log in, 1 reports no connection, and 2 shows the given message. Any
	 * other id leaves the layout's text. Both buttons are present whatever the id.
	 */
	void lanzarDialogo(int id, String mensaje) {
		Dialog dialogo = new Dialog(this);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo2boton);
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);
		TextView text = (TextView) dialogo.findViewById(R.id.mensajeDialogo);

		switch (id) {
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
		Button login = (Button) dialogo.findViewById(R.id.botonLoginDialogo);

		aceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogo.dismiss();
			}
		});

		// The login button finishes this screen before starting Login, so returning from Login
		// does not come back here.
		login.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialogo.dismiss();
				Intent i = new Intent(DetalleRuta.this, Login.class);
				finish();
				startActivity(i);
			}
		});

		dialogo.show();
	}

	/**
	 * Multimedia gets the light font because the profile tab starts activated.
	 */
	private void fuentesLabel() {
		perfil.setTypeface(DatosExploraGC.helvetica);
		multimedia.setTypeface(DatosExploraGC.helvetica_light);
		duracion.setTypeface(DatosExploraGC.helvetica);
		distancia.setTypeface(DatosExploraGC.helvetica);
		pendiente.setTypeface(DatosExploraGC.helvetica);
		dificultad.setTypeface(DatosExploraGC.helvetica);
		informacion.setTypeface(DatosExploraGC.helvetica);
		pInteres.setTypeface(DatosExploraGC.helvetica);
		valoraciones.setTypeface(DatosExploraGC.helvetica);
		localizacion.setTypeface(DatosExploraGC.helvetica);
		descargarExplorar.setTypeface(DatosExploraGC.helvetica);
		compartir.setTypeface(DatosExploraGC.helvetica);
	}

	/**
	 * One page per entry of img. Each page is inflated, filled by the image loader and added to
	 * the pager. isViewFromObject compares by identity because instantiateItem returns the page
	 * view itself.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		public int getCount() {
			return img.size();
		}

		public Object instantiateItem(View collection, int position) {

			LayoutInflater inflater = (LayoutInflater) collection.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A null entry leaves the page's image view empty; otherwise the image is stretched to
			// fill it with FIT_XY.
			View view = inflater.inflate(R.layout.vista_pager_ruta, null);
			ImageView imagen = (ImageView) view.findViewById(R.id.imagen);

			String foto = img.get(position);

			if (foto != null) {
				imagen.setScaleType(ImageView.ScaleType.FIT_XY);
				DatosExploraGC.imageLoader.displayImage(foto, imagen, DatosExploraGC.options);
			}

			((ViewPager) collection).addView(view, 0);

			return view;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);

		}

		/**
		 * The page object is the view itself, so identity is enough to match them.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Returning null means no pager state is saved, and restoreState ignores what it gets.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		/**
		 * Runs after every page change, including swipes, so the tab highlight follows the visible
		 * page: 0 profile, 1 multimedia. Any other index changes nothing.
		 */
		@Override
		public void finishUpdate(View container) {
			if (myPager.getCurrentItem() == 0) {
				cambioPerfil();
			} else if (myPager.getCurrentItem() == 1) {
				cambioMultimedia();
			}
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public void startUpdate(View container) {
			Log.e("VIEWPAGER", "startUpdate");
		}
	}

	/**
	 * Downloads resourceUrl into <external files dir>/<folder>/<name> on a background thread. If
	 * last is true, the cache copy and map cache fill start once the task finishes.
	 */
	public void saveFile(final String folder, final String resourceUrl, final String name, final Boolean last) {
		AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {

			// The worker is a no-argument overload; the varargs override below calls it and
			// catches its IOException.
			protected void doInBackground() throws IOException {

				// Creates the base directory and then the route folder. mkdirs returns false when
				// they already exist, which is ignored.
				getApplicationContext().getExternalFilesDir("").mkdirs();
				File f = new File(getApplicationContext().getExternalFilesDir(""), folder); 
				f.mkdirs();
				try {
					File fOutput = new File(f, name);
					// An existing file is kept as it is and nothing is downloaded, so a second run
					// only fetches what is missing.
					if (!fOutput.exists()) {
						Log.i("__SENDEROS-GC__", "NO EXISTE: " + fOutput.getPath());
						URL url = new URL(resourceUrl);
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestMethod("GET");
						// No body is sent; output on would turn the GET into a POST.
						urlConnection.setDoOutput(false);
						urlConnection.connect();

						FileOutputStream fileOutput = new FileOutputStream(fOutput);
						InputStream inputStream = urlConnection.getInputStream();
						urlConnection.getContentLength();
						int downloadedSize = 0;
						byte[] buffer = new byte[1024];
						// The response is copied in 1 KB chunks until read returns -1 at the end
						// of the stream.
						int bufferLength = 0; // used to store a temporary size of
						// the buffer
						while ((bufferLength = inputStream.read(buffer)) > 0) {
							fileOutput.write(buffer, 0, bufferLength);
							downloadedSize += bufferLength;
						}
						fileOutput.close();
					} else {
						Log.i("__SENDEROS-GC__", "EXISTE: " + fOutput.getPath());
					}
				} catch (final Exception e) {
					e.printStackTrace();
					// A partial or empty file would be kept for good: an existing file is never fetched again.
					new File(f, name).delete();
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					Log.i("__SENDEROS-GC__", "Enter doInBackground1");
					doInBackground();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onPreExecute() {
			}

			protected void onPostExecute(Void result) {
				// After the last file, fill the map cache from the route's tile list
				if(last) {
					// The asset cache file is put in place before CacheFiller runs.
					createCacheFileCopy();
					CacheFiller cache = new CacheFiller(mContext, new CacheFiller.CacheFillerListener() {

						@Override
						public void done(int nRequested, int nDownloaded) {
							System.out.println("IMAGES REQUESTED " + nRequested + " " + nDownloaded);
						}
					});

					// The folder is the name up to its first dot; "R5.txt" gives folder "R5" and
					// file "R5.txt", so run gets "R5/R5.txt". A code that contains a dot would be
					// cut at that dot.
					String folder = name.substring(0, name.indexOf("."));
					String file = folder.concat(".txt");

					cache.run(folder+"/"+file, "g3m.cache");
				}
			}
		};
		// The three null arguments reach doInBackground(Void...), which ignores them.
		t.execute((Void) null, (Void) null, (Void) null);
	}

	/**
	 * Copies an asset into a "g3m.cache" file in the external cache directory, or in the internal
	 * one when there is none. The copy is made only if the file is missing, and any failure is
	 * just printed.
	 */
	void createCacheFileCopy() {
		try {
			//Get the destination directory of the cache (where the asset cache will be copied)
			File f = mContext.getExternalCacheDir();
			if (f == null || !f.exists()) {
				f = getCacheDir();
			}
			final String documentsDirectory = f.getAbsolutePath();
			f = new File(new File(documentsDirectory), "g3m.cache");

			if (!f.exists()) {
				//Read cache data
				final String outputCacheFilePath = f.getAbsolutePath();

				final InputStream in = mContext.getAssets().open("cacheLIDAR11");
				final OutputStream out = new FileOutputStream(outputCacheFilePath);
				// Transfer bytes from in to out
				final byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the direct children of the route folder and then the folder itself. File.delete on
	 * the directory succeeds only when it is empty, so a nested subfolder would keep it in place.
	 */
	private void deleteFolder(String folder) {
		File dir = new File(getApplicationContext().getExternalFilesDir("")+"/"+folder);
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				new File(dir, children[i]).delete();
			}
			dir.delete();
			Log.e("DIRECTORIO ELIMINADO:", " "+dir);
		}
	}

	/**
	 * Saves the route code so onCreate and onRestoreInstanceState can reload the same route after
	 * a recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("codigo", codigo);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		codigo = savedInstanceState.getString("codigo");
	}

	private void downloadRuta() {
		new DownloadRuta().execute();
	}

	/**
	 * Download flow: onPreExecute shows a progress dialog, doInBackground runs bajarRuta and
	 * queues the file tasks, and onPostExecute closes the dialog and opens the globe.
	 */
	class DownloadRuta extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage(mContext.getString(R.string.downloadingfile));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setProgress(0);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			mProgressDialog.setProgress(100);
			mProgressDialog.dismiss();
			// Back from the globe the stored route reads as such: Explorar and Eliminar.
			if (DatosExploraGC.db.existeRuta(codigo)) {
				// The database check decides the label. If bajarRuta did not store the route, the
				// button stays on download.
				flag = 1;
				descargarExplorar.setText(mContext.getString(R.string.explorar));
				eliminar.setVisibility(View.VISIBLE);
			}
			// The globe opens in every case, even if nothing was stored.
			explorarRuta();
		}

		@Override
		protected String doInBackground(String... urls)  {
			// Only the first string, the percentage, is used by onProgressUpdate; the second is
			// ignored.
			publishProgress("0", "Bajando ruta...");

			try {
				// Blocking request that stores the route and sets the bil and file URLs on
				// rutaDetalle that the calls below read.
				bajarRuta();
				Log.e("DESCARGANDO", "URLS");
				// Here the .txt tile list is the task marked last, unlike descargarRuta, where the
				// .bil is. For code R5 the post-execute step uses "R5/R5.txt".
				saveFile(DatosExploraGC.rutaDetalle.getCodigo(), DatosExploraGC.uploadUrl + DatosExploraGC.rutaDetalle.getId() + "/" +
						DatosExploraGC.rutaDetalle.getCodigo()+".txt", DatosExploraGC.rutaDetalle.getCodigo()+".txt", true);

				// These saveFile calls only queue tasks, so the percentages follow the queuing,
				// not the finished downloads.
				mProgressDialog.setProgress(30);

				Log.e("DESCARGANDO", "BIL");
				saveFile(DatosExploraGC.rutaDetalle.getCodigo(), DatosExploraGC.rutaDetalle.getFichero_bil(),
						DatosExploraGC.rutaDetalle.getCodigo()+".bil" , false);

				mProgressDialog.setProgress(40);
				Log.e("DESCARGANDO", "PERFIL");

				saveFile(DatosExploraGC.rutaDetalle.getCodigo(), DatosExploraGC.rutaDetalle.getPerfil(),
						"perfil_" + DatosExploraGC.rutaDetalle.getCodigo()+".png", false);


				mProgressDialog.setProgress(55);
				Log.e("DESCARGANDO", "FOTO");
				saveFile(DatosExploraGC.rutaDetalle.getCodigo(), DatosExploraGC.rutaDetalle.getImagen(),
						"foto_" + DatosExploraGC.rutaDetalle.getCodigo()+".png", false);

				mProgressDialog.setProgress(70);

				Log.e("DESCARGANDO", "BLUR");
				saveFile(DatosExploraGC.rutaDetalle.getCodigo(), DatosExploraGC.rutaDetalle.getImagen_blur(),
						"fotoblur_" + DatosExploraGC.rutaDetalle.getCodigo()+".png", false);

				mProgressDialog.setProgress(85);
				Log.e("DESCARGANDO", "PIS");

				// Point-of-interest images are named by their last path segment, the same rule
				// descargarRuta uses.
				for (int i = 0; i < DatosExploraGC.rutaDetalle.getPinteres().length(); i++) {
					String name = DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(i).getString("img");
					saveFile(DatosExploraGC.rutaDetalle.getCodigo(), name,
							name.substring(
									name.lastIndexOf("/") + 1, name.length()), false);
				}

				mProgressDialog.setProgress(99);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			publishProgress("100", "Descarga terminada");
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			Log.d("ANDRO_ASYNC", progress[0]);
			// The percentage string is parsed as an int, so a non-numeric value would throw here.
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}	
	}

	/**
	 * Sends a synchronous GET through Post and reads the wrapped result: a top-level "code" and,
	 * when it equals 200, a "respuesta" object. It must run off the main thread, as DownloadRuta
	 * does.
	 */
	public void bajarRuta() throws JSONException {
		Log.e("PROYECTOS", "PROYECTOS 1");
		JSONObject parametro = new JSONObject();
		mProgressDialog.setProgress(5);

		DatosExploraGC.post = new Post();
		DatosExploraGC.post.getServerData(
				DatosExploraGC.rutaBaseURL +
				"download/" + codigo +
				"?access_token=" + DatosExploraGC.token,
				"get", parametro);

		Log.e("PROYECTOS", "PROYECTO 2");

		// A missing "code", a different value, or a "ruta" that is not a JSON object all return
		// without storing anything, leaving rutaDetalle as getDetalleRuta set it.
		if (DatosExploraGC.post.getJSONObject().has("code")) {
			int code = DatosExploraGC.post.getJSONObject().getInt("code");
			Log.e("CODIGO", " "+code);
			if(code == STATUS_OK) {
				JSONObject json_data = DatosExploraGC.post.getJSONObject().getJSONObject("respuesta");

				if (json_data.has("ruta")) {
					Object valorRuta = json_data.get("ruta");
					if (valorRuta instanceof JSONObject) {
						mProgressDialog.setProgress(10);
						JSONObject ruta = json_data.getJSONObject("ruta");
						// Same language fallback as in the other paths, applied before the textos
						// reads below.
						if (DatosExploraGC.idiomaSistema.equals("en")
								&& !ruta.getJSONObject("textos").has("en")) {
							DatosExploraGC.idiomaSistema = "es";
						}
						// Same positional layout as in descargarRuta, but these texts come from
						// the keys without the "corto" suffix.
						DatosExploraGC.db.guardarRuta(ruta.getInt("id"),
								ruta.getString("ruta"),
								ruta.getString("localizacion"),
								ruta.getString("distancia"),
								ruta.getString("perfilruta"),
								ruta.getJSONObject("textos")
								.getJSONObject(DatosExploraGC.idiomaSistema)
								.getString("recomendaciones"),
								ruta.getString("tipo"),
								ruta.getJSONObject("dificultad").getInt("id"),
								ruta.getString("duracion"),
								ruta.getJSONObject("textos")
								.getJSONObject(DatosExploraGC.idiomaSistema)
								.getString("descripcion"),
								ruta.getString("codigo"),
								ruta.getString("nombre"),
								ruta.getJSONArray("puntos_interes").toString(),
								ruta.getString("camera"),
								ruta.getJSONArray("punto_inicio").toString(),
								ruta.getString("imagenRuta"),
								ruta.getString("imagenRutaBlur"),
								ruta.getJSONObject("textos")
								.getJSONObject(DatosExploraGC.idiomaSistema)
								.getString("caracteristico"),
								ruta.getJSONObject("textos")
								.getJSONObject(DatosExploraGC.idiomaSistema)
								.getString("hombrenaturaleza"),
								ruta.getJSONObject("textos")
								.getJSONObject(DatosExploraGC.idiomaSistema)
								.getString("paisaje"),
								ruta.getJSONObject("textos")
								.getJSONObject(DatosExploraGC.idiomaSistema)
								.getString("faunaflora"),
								ruta.getJSONObject("textos")
								.getJSONObject(DatosExploraGC.idiomaSistema)
								.getString("etnografia"), "",
								ruta.getString("pendiente"),
								ruta.getJSONObject("rates").toString(),
								ruta.getString("url_bil"),
								ruta.getInt("veces_recorrida"),
								ruta.getJSONObject("textos")
								.getJSONObject(DatosExploraGC.idiomaSistema)
								.getString("comollegar"),
								ruta.getString("databil"),
								ruta.getString("layer"),
								ruta.getString("subtitulo"));
						
						DatosExploraGC.rutaDetalle.setCameras(ruta.getString("camera"));
						DatosExploraGC.rutaDetalle.setPinteres(ruta.getJSONArray("puntos_interes"));

						DatosExploraGC.rutaDetalle.setPerfil(ruta.getString("perfilruta"));
						DatosExploraGC.rutaDetalle.setImagen(ruta.getString("imagenRuta"));
						DatosExploraGC.rutaDetalle.setImagen_blur(ruta.getString("imagenRutaBlur"));
						DatosExploraGC.rutaDetalle.setPinteres(ruta.getJSONArray("puntos_interes"));
						DatosExploraGC.rutaDetalle.setImagen_blur(ruta.getString("imagenRutaBlur"));
						// Sets the sources DownloadRuta reads next: the bil URL and the tile list
						// URL, uploadUrl + id + "/" + code + ".txt".
						DatosExploraGC.rutaDetalle.setFichero_bil(ruta.getString("url_bil"));
						DatosExploraGC.rutaDetalle.setFichero_url(DatosExploraGC.uploadUrl + ruta.getInt("id") + "/" +
								ruta.getString("codigo")+".txt");

						mProgressDialog.setProgress(40);
					}

				}
			}
		}
	}

	/**
	 * Builds textToShare and shows a cancelable, transparent dialog with four options: one
	 * app-targeted share, Facebook, copy text and cancel.
	 */
	void share() {
		Dialog dialogo = new Dialog(mContext);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo_share);
		dialogo.setCancelable(true);
		dialogo.setCanceledOnTouchOutside(true);
		dialogo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		textToShare = mContext.getString(R.string.hedescubiertoruta)+" "+
				DatosExploraGC.rutaDetalle.getNombre()+" "+mContext.getString(R.string.con)+" "+
				mContext.getString(R.string.hashtag)+" >> http://www.routes-portal.example/rutas/"+
				DatosExploraGC.rutaDetalle.getId();

		Button tw = (Button)dialogo.findViewById(R.id.shareTwitter);
		Button fb  = (Button)dialogo.findViewById(R.id.shareFB);
		Button copylink  = (Button)dialogo.findViewById(R.id.copyURL);
		Button cancelar = (Button)dialogo.findViewById(R.id.cancelShare);

		tw.setTypeface(DatosExploraGC.helvetica);
		tw.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				dialogo.dismiss();
				shareTw(textToShare);
			}
		});

		fb.setTypeface(DatosExploraGC.helvetica);
		fb.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				dialogo.dismiss();
				// If the Facebook app is installed, its native share dialog is used. Otherwise the
				// web requests dialog is shown on an open session, or a session is opened first
				// and CallBackHandler shows the dialog.
				if (isFacebookAvailable()) {
					shareFB();
				} else {
					Session session = Session.getActiveSession();
					if (session != null && session.isOpened()) {
						sendRequestDialog(session);
					} else {
						Session.StatusCallback callback = new CallBackHandler();
						Session.openActiveSession((Activity) mContext, true,
								callback);
					}
				}
			}
		});

		copylink.setTypeface(DatosExploraGC.helvetica);
		copylink.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				dialogo.dismiss();
				copyLink();
			}
		});

		cancelar.setTypeface(DatosExploraGC.helvetica);
		cancelar.setText(getString(R.string.cancelar));

		cancelar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialogo.dismiss();
			}
		});
		dialogo.show();
	}

	/**
	 * Forwarding to uiHelper lets the Facebook SDK finish dialog calls it tracked; the result is
	 * only logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data,
				new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall,
					Exception error, Bundle data) {
				Log.e("Activity",
						String.format("Error: %s",
								error.toString()));
			}

			public void onComplete(FacebookDialog.PendingCall pendingCall,
					Bundle data) {
				Log.i("Activity", "Success!");
			}
		});
	}

	/**
	 * Shows the requests dialog each time the session reports an open state; a closed state is
	 * only logged.
	 */
	public class CallBackHandler implements Session.StatusCallback {

		public void call(Session session, SessionState state,
				Exception exception) {
			Log.d("facebook", "changing");
			Log.d("facebook state", state.toString());
			if (state.isOpened()) {
				sendRequestDialog(session);
			}
			if (state.isClosed()) {
				Log.d("facebook", "facebook disconnected");
			}

		}
	}

	/**
	 * Checks whether the Facebook app's package is installed; NameNotFoundException means it is
	 * not.
	 */
	public Boolean isFacebookAvailable() {
		PackageManager pm = mContext.getPackageManager();
		boolean instalada;
		try {
			pm.getPackageInfo("com.facebook.katana",
							PackageManager.GET_ACTIVITIES);
			instalada = true;
		} catch (PackageManager.NameNotFoundException e) {
			instalada = false;
		}
		return instalada;
	}

	/**
	 * The shared text serves as both link and description, and the route photo URL as the picture.
	 * present() returns a pending call that uiHelper tracks for onActivityResult.
	 */
	public void shareFB() {

		FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
		.setCaption("ExploraGC")
		.setName("Exploraciones")
		.setApplicationName("Explora Gran Canaria")
		.setLink(textToShare)
		.setPicture(DatosExploraGC.rutaDetalle.getImagen())
		.setDescription(textToShare).build();

		uiHelper.trackPendingDialogCall(shareDialog.present());
	}

	/**
	 * Lists the activities that accept ACTION_SEND with image/jpeg and keeps those whose package
	 * or activity name contains "twitter", ignoring case, each with the message as EXTRA_TEXT.
	 */
	private void shareTw(String mensaje) {

		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("image/jpeg");
		List<ResolveInfo> resInfo = getPackageManager()
				.queryIntentActivities(share, 0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				Intent targetedShare = new Intent(
						android.content.Intent.ACTION_SEND);
				targetedShare.setType("image/jpeg");

				if (info.activityInfo.packageName.toLowerCase().contains(
						"twitter")
						|| info.activityInfo.name.toLowerCase().contains(
								"twitter")) {
					targetedShare.putExtra(Intent.EXTRA_TEXT, mensaje);
					targetedShare.setPackage(info.activityInfo.packageName);
					targetedShareIntents.add(targetedShare);
				}

			}
			// No Twitter app installed: nothing to share with
			if (targetedShareIntents.isEmpty()) {
				return;
			}
			// The first match becomes the chooser's target and the rest go in as extra initial
			// intents; with two matches, one of each.
			Intent chooserIntent = Intent.createChooser(
					targetedShareIntents.remove(0), "Select app to share");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					targetedShareIntents.toArray(new Parcelable[] {}));
			startActivity(chooserIntent);
		}
	}

	/**
	 * Puts textToShare on the clipboard as plain text under the label "text".
	 */
	private void copyLink() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		ClipData clip = ClipData.newPlainText("text", textToShare);

		clipboard.setPrimaryClip(clip);
	}

	/**
	 * Sends the shared text through a Facebook requests dialog and reports the outcome in a toast.
	 */
	private void sendRequestDialog(Session session) {
		Bundle params = new Bundle();
		params.putString("caption", "ExploraGC");
		params.putString("description", textToShare);

		WebDialog requestsDialog = new WebDialog.RequestsDialogBuilder(mContext,
				session, params)
		.setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {
				// A cancellation error or a result without a request id counts as cancelled; any
				// other error shows a network error.
				if (error != null) {
					if (error instanceof FacebookOperationCanceledException) {
						Toast.makeText(mContext, "Request cancelled", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, "Network Error", Toast.LENGTH_SHORT).show();
					}
				} else {
					final String requestId = values.getString("request");
					if (requestId != null) {
						Toast.makeText(mContext, "Request sent",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, "Request cancelled",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		})
		.build();
		requestsDialog.show();
	}}
