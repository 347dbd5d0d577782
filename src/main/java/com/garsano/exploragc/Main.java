/*
 * Hosts the app's main screen: a navigation drawer whose six entries each put a new fragment into
 * content_frame. posFragment records which section is shown and decides which action bar menu
 * onPrepareOptionsMenu inflates. posElegida decides which drawer row MenuAdapter draws as
 * selected. Guests may open only the first two entries. Any other entry shows a dialog whose OK
 * button leads to Login. The user's profile is fetched from the server when online and logged in,
 * or read from the local database when offline, and rellenarUsuario copies it into the shared
 * DatosExploraGC state that the drawer badge and the Perfil save use.
 */
package com.garsano.exploragc;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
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
import com.facebook.Session;
import com.garsano.exploragc.dataModels.DatosExploraGC;
import com.garsano.exploragc.dataModels.DatosUsuario;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends MyActivity {

	/**
	 * The drawer's list view, and also the view passed to closeDrawer.
	 */
	public ListView NavList;

	/**
	 * mTitle is the current section title, shown when the drawer closes. mDrawerTitle is the
	 * activity title, shown while it is open.
	 */
	private CharSequence mTitle;
	private CharSequence mDrawerTitle;
	private MenuAdapter adapter;

	private String[] opcionesMenu;
	private Fragment fragment;
	private ActionBarDrawerToggle mDrawerToggle;
	private BatteryReceiver miReceiver;

	/**
	 * Stays -1 until onCreate picks a section. Its value selects the menu in onPrepareOptionsMenu,
	 * so it must match the index used by MostrarFragment.
	 */
	private int posFragment = -1;
	/**
	 * Drawer row drawn highlighted. Only drawer clicks change it.
	 */
	private int posElegida = 0;
	private TextView cabecera;
	/** One request queue for this screen's calls, stopped when the screen is destroyed. */
	private RequestQueue queue;
	/**
	 * Set in each onCreate, so getAppContext returns the most recently created Main.
	 */
	private static Context mContext;
    private static FragmentManager fragmentManager;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mContext = this;
		queue = Volley.newRequestQueue(mContext);

		// The battery warning: BatteryReceiver shows its dialog when the level is low.
		miReceiver = new BatteryReceiver();
		registerReceiver(miReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// Logs only whether a token is present, not the token itself.
		Log.e("TOKEN", " " + (DatosExploraGC.token != null));

		// Any system language other than Spanish is stored as "en".
		if (DatosExploraGC.util.idioma().equals("es")) {
			DatosExploraGC.idiomaSistema = "es";
		} else {
			DatosExploraGC.idiomaSistema = "en";
		}
		
		mTitle = mDrawerTitle = getTitle();
		DatosExploraGC.NavDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		NavList = (ListView) findViewById(R.id.menuizq);
		// The array order is the section index used by MostrarFragment, onPrepareOptionsMenu and
		// the icon lists in MenuAdapter.
		opcionesMenu = getResources().getStringArray(R.array.nav_drawer_items);
		adapter = new MenuAdapter(this, opcionesMenu);
		NavList.setAdapter(adapter);

		configureActionBar(getActionBar());

		cabecera = (TextView) findViewById(R.id.cabeceraActionBar);
		cabecera.setTypeface(DatosExploraGC.helvetica_medium);
		cabecera.setText(opcionesMenu[0]);
		
		// Each drawer open or close swaps the header text and calls invalidateOptionsMenu, so
		// onPrepareOptionsMenu rebuilds the menu for posFragment.
		mDrawerToggle = new ActionBarDrawerToggle(this,
				DatosExploraGC.NavDrawerLayout,
				R.drawable.ic_drawer, R.string.app_name,
				R.string.app_name) {

			@Override
			public void onDrawerClosed(View view) {
				cabecera.setText(mTitle);
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				cabecera.setText(mDrawerTitle);
				invalidateOptionsMenu();
			}
		};

		DatosExploraGC.NavDrawerLayout.setDrawerListener(mDrawerToggle);

		NavList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, final int position, long id) {

				Log.e("DENTRO", "ONLICK NAVLIST");
				posElegida = position;
				// Redraws the rows so the newly picked row gets its "on" icon and green text.
				adapter.notifyDataSetChanged();

				posFragment = position;

				if (!DatosExploraGC.logueado) {
					if (position > 1) {
						lanzarDialogo(0, "");
					} else {
						MostrarFragment(posFragment);
					}
				} else {
					MostrarFragment(posFragment);
				}
			}
		});

		// The starting section comes from the "pos" extra. No extras, or extras without that key,
		// start at 0.
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if (extras.containsKey("pos")) {
				posFragment = extras.getInt("pos", 0);
				MostrarFragment(posFragment);
			} else {
				posFragment = 0;
				MostrarFragment(posFragment);
			}
		} else {
			posFragment = 0;
			MostrarFragment(posFragment);
		}

		// An online guest loads no profile at all. An offline start, logged in or not, tries the
		// local copy.
		if (DatosExploraGC.util.hasInternet(mContext)) {
			if (DatosExploraGC.logueado)
				infoUser();
		} else {
			try {
				// Nothing is cached before the first online login (e.g. a guest offline).
				JSONObject usuario = DatosExploraGC.db.obtenerUsuario();
				if (usuario != null)
					rellenarUsuario(usuario);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes the receiver registration and the queue creation from onCreate. Stopping the
		// queue keeps pending responses from reaching a destroyed activity.
		unregisterReceiver(miReceiver);
		queue.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean resultado = true;

		// The toggle consumes the home button click to open or close the drawer, and the method
		// then returns true.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			Log.e("mDrawerToggle pushed", "x");
		} else {

			switch (item.getItemId()) {

			// Consumed without action, so the method still returns true.
			case R.id.action_editar:
				break;

			case R.id.action_cerrarSesion:
				cerrarSesion();
				break;

			case R.id.action_addFriend:
				//LLAMAR A AGREGAR AMIGOS.
				Intent i = new Intent(this, AddAmigos.class);
				startActivity(i);

				break;

			case R.id.action_filtrar:
				// The cast expects content_frame to hold Rutas, which is the fragment shown while
				// posFragment is 0.
				Rutas fragment = (Rutas) getSupportFragmentManager().findFragmentById(R.id.content_frame);
				fragment.mostrarFiltro();
				break;

			case R.id.action_filtrar2:
				MapaRutas fragment2 = (MapaRutas) getSupportFragmentManager().findFragmentById(R.id.content_frame);
				fragment2.mostrarFiltro();
				break;

			case R.id.action_guardar:
				// returnData supplies the edited profile. Offline, dialog 3 (noConnection) is
				// shown instead and nothing is sent.
				Perfil per = (Perfil) getSupportFragmentManager().findFragmentById(R.id.content_frame);
				if (DatosExploraGC.util.hasInternet(mContext))
					actualizarUser(per.returnData());
				else
					lanzarDialogo(3, "");
				break;

			default:
				resultado = super.onOptionsItemSelected(item);
			}
		}
		return resultado;
	}

	/**
	 * volver a cargar los botones del action bar
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.e("onPrepareOptionsMenu", "POSFRAGMENT: " + posFragment);

		if (posFragment == 1)
			Log.e("datosSenderos.posFragment", "1");

		// Case values match the switch in MostrarFragment. Sections 2 and 3 get no extra items,
		// and -1 also inflates nothing.
		switch (posFragment) {
		case 0:
			// Rutas
			getMenuInflater().inflate(R.menu.menu_filtrar, menu);
			break;
		case 1:
			// MapaRutas
			getMenuInflater().inflate(R.menu.menu_filtrar2, menu);
			break;
		case 2:
			// Favoritas
			// no se muestra menu
			break;
		case 3:
			// Historial
			// no se muestra menu
			break;
		case 4:
			// Amigos
			getMenuInflater().inflate(R.menu.menu_amigos, menu);
			break;
		case 5:
			// Perfil
			getMenuInflater().inflate(R.menu.menu_perfil, menu);
			break;
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Besides storing mTitle, this also sets the standard action bar title.
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Run after state restore, so the drawer indicator matches whether the drawer is open.
		mDrawerToggle.syncState();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity when logged in, or goes to Login otherwise.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// super.onKeyDown still runs after finish or volver.
			if (DatosExploraGC.logueado)
				finish();
			else
				volver();

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Main is finished and Login started, so Main does not stay in the back stack.
	 */
	private void volver() {

		Intent i = new Intent(this, Login.class);
		finish();
		startActivity(i);

	}

	/**
	 * Metodo que al presionar "Cerrar Sesión" en las opciones anula la session
	 * del usuario con Facebook y la elimina y elimina también el token credencial de EXPLORA
	 * 
	 */
	public void cerrarSesion() {

		// Both keys are written as null to preferences. commit saves them synchronously before the
		// screen changes.
		DatosExploraGC.token = null;
		DatosExploraGC.refreshtoken = null;
		DatosExploraGC.editor.putString("token", DatosExploraGC.token);
		DatosExploraGC.editor.putString("refresh_token", DatosExploraGC.refreshtoken);
		DatosExploraGC.editor.commit();
		// Facebook
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		Session.setActiveSession(null);
		volver();
	}

	/**
	 * Each call builds a new fragment, even for the section already shown. A position outside 0 to
	 * 5 is only logged, and the content, title and drawer stay as they were.
	 */
	private void MostrarFragment(int position) {
		fragment = null;

		switch (position) {
		case 0:
			fragment = new Rutas();
			break;
		case 1:
			fragment = new MapaRutas();
			break;
		case 2:
			fragment = new Favoritas();
			break;
		case 3:
			fragment = new Historial();
			break;
		case 4:
			fragment = new Amigos();
			break;
		case 5:
			fragment = new Perfil();
			break;
		}

		if (fragment != null) {
			fragmentManager = getSupportFragmentManager();
			
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
			// Marks and scrolls to the row of the section now shown.
			NavList.setItemChecked(position, true);
			NavList.setSelection(position);
			// setTitle also stores mTitle, which the drawer shows again when it closes. The header
			// is set here too, since a section can change with the drawer already closed.
			setTitle(opcionesMenu[position]);
			cabecera.setText(mTitle);
			DatosExploraGC.NavDrawerLayout.closeDrawer(NavList);

		} else {
			// Si se diera el caso trataria el error

			Log.e("Error  ", "MostrarFragment" + position);
		}
	}

	/**
	 * Returns null before any Main has been created.
	 */
	public static Context getAppContext() {
		return mContext;
	}

	/**
	 * id 0 shows noLogin, 1 shows the given message, and 3 shows noConnection. Any other id leaves
	 * the layout's default text. Pressing OK always dismisses the dialog and calls volver, so the
	 * user lands on Login.
	 */
	void lanzarDialogo(int id, String mensaje) {

		final Dialog dialogo = new Dialog(this);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo1boton);
		// Back and outside taps do not close it, so OK is the only way out.
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);

		TextView text = (TextView) dialogo.findViewById(R.id.mensajeDialogo);
		switch (id) {
		case 0:
			text.setText(getString(R.string.noLogin));
			break;
		case 1:
			text.setText(mensaje);
			break;
		case 3:
			text.setText(mContext.getString(R.string.noConnection));
			break;

		}

		Button aceptar = (Button) dialogo.findViewById(R.id.botonOkDialogo);
		aceptar.setText(getString(R.string.ok));
		aceptar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogo.dismiss();
				volver();
			}
		});
		dialogo.show();
	}

	/**
	 * Shows home and up together with a custom view inflated from R.layout.actionbar, centred at
	 * its own size on a barraSuperior background.
	 */
	public void configureActionBar(ActionBar actionBar) {
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_HOME);

		actionBar.setDisplayShowCustomEnabled(true);

		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.actionbar, null);

		actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.barraSuperior)));
	}

	/**
	 * Draws one row per drawer option: its text, an icon that depends on posElegida, and a badge
	 * of pending friend requests.
	 */
	public class MenuAdapter extends BaseAdapter {

		private Context mContext;
		private String[] string;

		public MenuAdapter(Context mContext, String[] opciones) {

			this.mContext = mContext;
			string = opciones;
		}

		@Override
		public int getCount() {
			return string.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 1;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			HolderConfiguracion viewHolder;

			final LayoutInflater mInflater = LayoutInflater.from(mContext);

			// A fresh row inflates its views once and keeps them in the tag. A recycled row reads
			// them back from the tag.
			if (convertView == null) {
				v = mInflater.inflate(R.layout.vista_elemento_menu, null);
				viewHolder = new HolderConfiguracion();

				viewHolder.opcionMenu = (TextView) v.findViewById(R.id.elementoMenu);
				viewHolder.opcionMenu.setTypeface(DatosExploraGC.helvetica_medium);
				viewHolder.icono = (ImageView) v.findViewById(R.id.imagenMenu);
				viewHolder.numeroAmigos = (Button) v.findViewById(R.id.solicitudesPendientes);

				v.setTag(viewHolder);
			} else {
				viewHolder = (HolderConfiguracion) convertView.getTag();
			}

			viewHolder.opcionMenu.setText(string[position]);

			if (posElegida == position) {
				// The icon lists are indexed by position, so each needs at least as many entries
				// as opcionesMenu.
				viewHolder.icono.setBackgroundResource(DatosExploraGC.iconosMenuOn.get(position));
				viewHolder.opcionMenu.setTextColor(Color.parseColor("#386b34"));
			} else {
				viewHolder.icono.setBackgroundResource(DatosExploraGC.iconosMenuOff.get(position));
				viewHolder.opcionMenu.setTextColor(Color.parseColor("#808080"));

			}

			// The badge is handled only for row 4, the Amigos section, and shows the count when it
			// is above zero.
			if (position == 4 && DatosExploraGC.solicitudesPendientes > 0) {
				viewHolder.numeroAmigos.setVisibility(View.VISIBLE);
				viewHolder.numeroAmigos.setText(String.valueOf(DatosExploraGC.solicitudesPendientes));
			}

			return v;
		}

		public class HolderConfiguracion {
			public ImageView icono;
			public TextView opcionMenu;
			public Button numeroAmigos;
		}

	}

	// JSON Y VOLLEY PARA PETICIONES AL SERVIDOR

	private void infoUser() {

		// The token travels in the query string. listadoRutas is reset to an empty list before the
		// request is sent.
		String url = DatosExploraGC.userBaseURL + "getUser?access_token=" + DatosExploraGC.token;

		DatosExploraGC.listadoRutas = new ArrayList<>();
		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {

							// Only error_code 0 updates the user. Other codes leave the current
							// data unchanged, and a missing key goes to the catch and shows its
							// dialog.
							int errorCode = response.getInt("error_code");
							if (errorCode == 0) {
								JSONObject user = response.getJSONObject("datos");
								rellenarUsuario(user);
							}

						} catch (JSONException e) {
							lanzarDialogo(1, e.toString());

						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						if (error instanceof TimeoutError) {
							// COMUNICAR QUE NO HAY CONEXIÓN INTERNET
							lanzarDialogo(1, error.getLocalizedMessage());

						} else if (error.networkResponse != null && error.networkResponse.statusCode == 401) {

							if (DatosExploraGC.util.getRefreshTokenToken()) {
								infoUser();
							}

						} else {
							lanzarDialogo(1, error.toString());
							// ERROR AL CARGAR LOS DATOS
						}
					}
				}) {
		};

		// 15000 ms timeout, one retry, backoff multiplier 1.0, so the retry also waits 15000 ms.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
		queue.add(jsObjRequest);

	}

	private void actualizarUser(final DatosUsuario dato) {

		// The blocking progress dialog is dismissed in every response and error branch before any
		// message dialog opens.
		final ProgressDialog pDialog = new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage("Loading...");
		pDialog.show();

		String url = DatosExploraGC.userBaseURL + "modifyUser?access_token=" + DatosExploraGC.token;

		// The request body has the shape {"data": {name, email, experiencia, tematica, photo}}. A
		// JSONException while building it is only printed, and the request is still sent.
		JSONObject data = new JSONObject();
		JSONObject datos = new JSONObject();

		try {

			data.put("name", dato.getNombre());
			data.put("email", dato.getCorreo());
			data.put("experiencia", dato.getExperiencia());
			data.put("tematica", dato.getTematicas());
			data.put("photo", dato.getPhoto());

			datos.put("data", data);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.e("DATOS", " " + data);

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, datos,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {

							int errorCode = response.getInt("error_code");
							if (errorCode == 0) {
								JSONObject user = response.getJSONObject("datos");
								rellenarUsuario(user);
							}
							pDialog.dismiss();

						} catch (JSONException e) {
							pDialog.dismiss();
							lanzarDialogo(1, e.toString());

						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						pDialog.dismiss();

						if (error instanceof TimeoutError) {
							// COMUNICAR QUE NO HAY CONEXIÓN INTERNET
							lanzarDialogo(1, error.getLocalizedMessage());

						} else if (error.networkResponse != null && error.networkResponse.statusCode == 401) {

							if (DatosExploraGC.util.getRefreshTokenToken()) {
								// The retry reuses the same DatosUsuario and shows a new progress
								// dialog, since this one is already dismissed.
								actualizarUser(dato);
							}

						} else
							lanzarDialogo(1, error.toString());
						// ERROR AL CARGAR LOS DATOS

					}
				}) {
		};

		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
		queue.add(jsObjRequest);

	}

	/**
	 * A new DatosUsuario replaces the old one before reading. A missing required key throws
	 * JSONException partway through, leaving a partly filled object. Only fotoPerfil is optional.
	 */
	private void rellenarUsuario(JSONObject user) throws JSONException {

		DatosExploraGC.datoUser = new DatosUsuario();

		DatosExploraGC.datoUser.setCorreo(user.getString("email"));
		DatosExploraGC.datoUser.setExperiencia(user.getInt("experiencia"));
		DatosExploraGC.datoUser.setNombre(user.getString("name"));
		DatosExploraGC.datoUser.setTematicas(user.getJSONArray("tematicas"));
		DatosExploraGC.datoUser.setNumeroPI(user.getInt("pi"));
		DatosExploraGC.datoUser.setNumeroRutas(user.getInt("rutas"));
		DatosExploraGC.datoUser.setId(user.getInt("id"));
		DatosExploraGC.datoUser.setTiempoTotal(user.getString("tiempo_total"));
		DatosExploraGC.datoUser.setHistorial(user.getJSONArray("historial"));

		if (user.has("fotoPerfil")) {
			DatosExploraGC.datoUser.setFotoPerfil(user.getString("fotoPerfil"));
		}
		
		// This count feeds the Amigos badge, and notifyDataSetChanged redraws the rows to show it.
		DatosExploraGC.solicitudesPendientes = user.getInt("solicitudes_pendientes");
		adapter.notifyDataSetChanged();
		
		// The whole user object, not only its historial, goes to the local database.
		DatosExploraGC.db.guardarHistorial(user);
	}

	private void base64ToFile(String base64ImageData) {

        if (base64ImageData != null) {

            byte[] decodedString = Base64.decode(base64ImageData, Base64.DEFAULT);

            BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        }

    }

}
