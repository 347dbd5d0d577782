/*
 * Shows the list of walking routes and a slide-down panel for filtering them. On start the list
 * comes from the server through Volley when there is a connection, otherwise from the local
 * database. Filter buttons only record a choice in their activated state or in the fields
 * distanciaF, localizacionF, tipoF and dificultadOn; the panel's OK button builds a JSON filter
 * from that state and posts it to the same listing endpoint. Each load writes into the shared
 * static DatosExploraGC.listadoRutas and DatosExploraGC.rutas, and RutasAdapter reads that list by
 * position to draw each row. When a request returns HTTP 401, the error listener refreshes the
 * token and sends the same request again.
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
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.garsano.exploragc.dataModels.DatosExploraGC;
import com.garsano.exploragc.dataModels.DatosRutas;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every widget field is bound in onCreateView, and every other method, including the public
 * mostrarFiltro, reads those fields directly, so none of them may run before the view has been
 * created.
 */
public class Rutas extends Fragment {

	// View vista de ruta

	private View view;

	/**
	 * Rows come from rutasAdapter, which reads DatosExploraGC.listadoRutas directly, so the list
	 * shows whatever that shared list holds at the time.
	 */
	private ListView listadoRutas;
	private static String codigo;

	static int STATUS_OK = 200;
	/**
	 * The error listeners of all three requests compare the response status with this value. A
	 * match triggers a token refresh and a resend of the same request.
	 */
	static int OLD_TOKEN = 401;

	// View filtro

	private TextView distancia;
	private TextView duracion;
	private TextView dificultad;

	private LinearLayout filtrar;
	
	/**
	 * Created once in onCreateView and reattached to listadoRutas after each successful load.
	 * Replacing the shared list is enough to change what it shows.
	 */
	private RutasAdapter rutasAdapter;

	private Animation animar_filtro_down;
	private Animation animar_filtro_up;

	private TextView gradoDificultad;

	private Button reset;
	private Button ok;

	private SeekBar difi;

	/**
	 * Difficulty code sent in the filter, set only inside getListadoRutasF from the seek bar: 1, 2
	 * or 3. It stays -1 until a filtered request is built with difficulty enabled.
	 */
	private int dificul = -1;

	/**
	 * -1 means no distance filter, and 0, 1 and 2 come from the three distance buttons. The next
	 * two fields use 0 for no filter instead: location 1 to 3, type 1 or 2.
	 */
	private int distanciaF = -1;
	private int localizacionF = 0;
	private int tipoF = 0;

	/**
	 * Flipped by dificultadOnOff. The difficulty key goes into the filter JSON only while this is
	 * true, whatever the seek bar shows.
	 */
	private boolean dificultadOn = false;

	private Button dificultadOnOff;
	// Distancia
	private Button check5km;
	private Button check510km;
	private Button check10km;
	// Localizacion
	private Button checkNorte;
	private Button checkCentro;
	private Button checkSur;
	// Tipo
	private Button checkCircular;
	private Button checkIV;
	// Tematica
	private Button arque;
	private Button etno;
	private Button geolo;
	private Button natu;

	private Button vista;
	private Button oido;
	private Button olfato;
	private Button saborear;
	private Button tacto;

	private Button Aprender;
	private Button Relax;
	private Button Sport;

	/**
	 * The OK handler reads only its checked state to choose between the filtered and unfiltered
	 * request; its own listener does nothing but show a toast.
	 */
	private Switch filtroOn;

	private ImageView favorita;

	// LABEL FILTRO

	private TextView labelFiltro;
	private TextView labelDificultad;
	private TextView labelDistancia;
	private TextView labelLocalizacion;
	private TextView labelTipologia;
	private TextView labelTematica;
	private TextView labelSensorial;

	private Context mContext;

	/**
	 * Shared by the three request methods. Each call replaces it with a new dialog, and the
	 * callbacks dismiss whatever dialog the field holds when they run.
	 */
	private ProgressDialog pDialog;

	private Button botonDescargar;
	
	
	private ProgressDialog mProgressDialog;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Builds the fragment in a fixed order: inflate, bind and wire every filter control, set
		// the label fonts, then start the first load. That load comes from the server when online,
		// or from saved routes when offline.
		view = inflater.inflate(R.layout.rutas, container, false);

		// The host activity serves as the context for connectivity checks, dialogs, string lookups
		// and the adapter.
		mContext = getActivity();

		File cacheDir = StorageUtils.getCacheDirectory(mContext);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				mContext).diskCache(new UnlimitedDiscCache(cacheDir)).build();

		// Puts the localized show-more and show-less texts into shared static fields, where code
		// outside this fragment can read them.
		DatosExploraGC.verMas = mContext.getString(R.string.verMas);
		DatosExploraGC.verMenos = mContext.getString(R.string.verMenos);
		filtrar = (LinearLayout) view.findViewById(R.id.layoutFiltro);

		animar_filtro_down = AnimationUtils.loadAnimation(getActivity(),
				R.anim.anim_filtrar_down);
		animar_filtro_up = AnimationUtils.loadAnimation(getActivity(),
				R.anim.anim_filtrar_up);

		// OPCIONES FILTROS

		listadoRutas = (ListView) view.findViewById(R.id.listadoRutas);
		
		rutasAdapter = new RutasAdapter(mContext);
		
		distancia = (TextView) view.findViewById(R.id.distanciaRuta);
		duracion = (TextView) view.findViewById(R.id.duracionRuta);
		dificultad = (TextView) view.findViewById(R.id.dificultadRuta);

		// The position is used directly as an index into DatosExploraGC.listadoRutas. This relies
		// on the adapter drawing rows in the same order as the list.
		listadoRutas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.e("Pico", "Listado Ruta");
				goDetalleRuta(position);

			}

		});

		gradoDificultad = (TextView) view.findViewById(R.id.filtroDificultad);

		reset = (Button) view.findViewById(R.id.botonResetFiltro);

		ok = (Button) view.findViewById(R.id.botonOkFiltro);

		filtroOn = (Switch) view.findViewById(R.id.switchFiltroOn);

		difi = (SeekBar) view.findViewById(R.id.seekBarDificultad);

		difi.setProgress(0);

		difi.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Integer progress splits at 6.6 and 13.3. For example, 0 to 6 shows the low
				// label, 7 to 13 the medium one, and 14 or more the high one. getListadoRutasF
				// maps the same ranges to difficulty codes 1, 2 and 3.
				if ((progress >= 0) && (progress < 6.6)) {
					gradoDificultad.setText(getString(R.string.baja));
				} else if ((progress >= 6.6) && (progress < 13.3)) {
					gradoDificultad.setText(getString(R.string.media));
				} else {
					gradoDificultad.setText(getString(R.string.alta));
				}
			}
		});

		dificultadOnOff = (Button) view.findViewById(R.id.dificultadOnOff);

		// The toggle starts in its off look, matching dificultadOn = false. resetFiltro restores
		// exactly this text, colour and background.
		dificultadOnOff.setText(mContext.getString(R.string.onDificultad));
		dificultadOnOff.setTextColor(getResources().getColor(R.color.rojoGPS));
		dificultadOnOff.setBackgroundResource(R.drawable.geo_desactivado);

		dificultadOnOff.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the flag first and then redraws, so the button always shows the state just
				// entered. When the flag is on, the text switches to the offDificultad string.
				dificultadOn = !dificultadOn;

				if (dificultadOn) {
					dificultadOnOff.setText(mContext
							.getString(R.string.offDificultad));
					dificultadOnOff.setTextColor(getResources().getColor(
							R.color.verdeActionBar));
					dificultadOnOff.setBackgroundResource(R.drawable.geo_activado);
				} else {
					dificultadOnOff
					.setText(mContext.getString(R.string.onDificultad));
					dificultadOnOff.setTextColor(getResources().getColor(
							R.color.rojoGPS));
					dificultadOnOff.setBackgroundResource(R.drawable.geo_desactivado);
				}

			}
		});

		check5km = (Button) view.findViewById(R.id.checkDistancia5);
		check5km.setTypeface(DatosExploraGC.helvetica);

		check510km = (Button) view.findViewById(R.id.checkDistancia510);
		check510km.setTypeface(DatosExploraGC.helvetica);

		check10km = (Button) view.findViewById(R.id.checkDistancia10);
		check10km.setTypeface(DatosExploraGC.helvetica);

		checkNorte = (Button) view.findViewById(R.id.checkLocaNorte);
		checkCentro = (Button) view.findViewById(R.id.checkLocaCentro);
		checkSur = (Button) view.findViewById(R.id.checkLocaSur);

		checkCircular = (Button) view.findViewById(R.id.checkTipoCircu);
		checkCircular.setTypeface(DatosExploraGC.helvetica);

		checkIV = (Button) view.findViewById(R.id.checkTipoIV);
		checkIV.setTypeface(DatosExploraGC.helvetica);

		arque = (Button) view.findViewById(R.id.botonArqueologia);
		etno = (Button) view.findViewById(R.id.botonEtnografico);
		geolo = (Button) view.findViewById(R.id.botonGeologico);
		natu = (Button) view.findViewById(R.id.botonNatural);

		reset.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Clears every choice and turns the filter switch off before closing the panel.
				// Then it reloads the unfiltered list; this call is made without checking
				// connectivity.
				resetFiltro();
				filtroOn.setChecked(false);
				cerrarFiltro();
				getListadoRutas();
			}

		});

		ok.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The panel always closes first. The request that follows depends on the filter
				// switch and on connectivity.
				cerrarFiltro();
				if (filtroOn.isChecked()) {

					if (DatosExploraGC.util.hasInternet(mContext)) {
						try {
							getListadoRutasF();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// Filtered search needs the server, so offline it only shows the
						// no-connection dialog and the current list is left as it is.
						lanzarDialogo(1, "");
					}
				} else {

					if (DatosExploraGC.util.hasInternet(mContext)) {
						getListadoRutas();
					} else {
						// Offline with the filter off, the adapter is reattached to whatever the
						// shared list already holds, and nothing is fetched.
						listadoRutas.setAdapter(rutasAdapter);
					}
				}
			}
		});

		filtroOn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					Toast.makeText(getActivity(), "FILTRO ON",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), "FILTRO OFF",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		check5km.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The three distance buttons act as one radio group that can also be empty. A
				// second click on the active button clears it and sets distanciaF back to -1,
				// while clicking another button takes over and sets 0, 1 or 2.
				if (check5km.isActivated()) {
					check5km.setActivated(false);
					distanciaF = -1;
				} else {

					check5km.setActivated(true);
					distanciaF = 0;

				}
				// Deactivates the other two buttons so that at most one distance is active at a
				// time. Only the buttons that were deactivated get the light typeface.
				if (check510km.isActivated()) {
					check510km.setActivated(false);
					check510km.setTypeface(DatosExploraGC.helvetica_light);
				}
				if (check10km.isActivated()) {
					check10km.setActivated(false);
					check10km.setTypeface(DatosExploraGC.helvetica_light);
				}

			}
		});
		check510km.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (check510km.isActivated()) {
					check510km.setActivated(false);
					distanciaF = -1;
				} else {

					check510km.setActivated(true);
					distanciaF = 1;
				}

				if (check5km.isActivated()) {
					check5km.setActivated(false);
					check5km.setTypeface(DatosExploraGC.helvetica_light);
				}
				if (check10km.isActivated()) {
					check10km.setActivated(false);
					check10km.setTypeface(DatosExploraGC.helvetica_light);
				}
			}
		});
		check10km.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (check10km.isActivated()) {
					check10km.setActivated(false);
					distanciaF = -1;
				} else {

					check10km.setActivated(true);
					distanciaF = 2;

				}
				if (check510km.isActivated()) {
					check510km.setActivated(false);
					check510km.setTypeface(DatosExploraGC.helvetica_light);
				}
				if (check5km.isActivated()) {
					check5km.setActivated(false);
					check5km.setTypeface(DatosExploraGC.helvetica_light);
				}

			}
		});

		checkNorte.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Location buttons form the same kind of optional radio group: North, Centre and
				// South set localizacionF to 1, 2 and 3, and clearing the active one sets 0.
				if (checkNorte.isActivated()) {
					checkNorte.setActivated(false);
					localizacionF = 0;
				} else {
					checkNorte.setActivated(true);
					localizacionF = 1;
				}
				if (checkCentro.isActivated()) {
					checkCentro.setActivated(false);

				}
				if (checkSur.isActivated()) {
					checkSur.setActivated(false);
				}

			}
		});

		checkCentro.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (checkCentro.isActivated()) {
					checkCentro.setActivated(false);
					localizacionF = 0;
				} else {
					checkCentro.setActivated(true);
					localizacionF = 2;
				}
				if (checkSur.isActivated()) {
					checkSur.setActivated(false);

				}
				if (checkNorte.isActivated()) {
					checkNorte.setActivated(false);
				}
			}
		});

		checkSur.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (checkSur.isActivated()) {
					checkSur.setActivated(false);
					localizacionF = 0;
				} else {
					checkSur.setActivated(true);
					localizacionF = 3;
				}
				if (checkCentro.isActivated()) {
					checkCentro.setActivated(false);

				}
				if (checkNorte.isActivated()) {
					checkNorte.setActivated(false);
				}

			}
		});

		checkCircular.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The two type buttons exclude each other: circular sets tipoF to 1, the other
				// sets 2, and deactivating the active one goes back to 0.
				if (checkCircular.isActivated()) {
					checkCircular.setActivated(false);
					tipoF = 0;
				} else {
					checkCircular.setActivated(true);
					tipoF = 1;
				}
				if (checkIV.isActivated()) {
					checkIV.setActivated(false);
					checkIV.setTypeface(DatosExploraGC.helvetica_light);
				}

			}
		});

		checkIV.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (checkIV.isActivated()) {
					checkIV.setActivated(false);
					tipoF = 0;
				} else {
					checkIV.setActivated(true);
					tipoF = 2;
				}
				if (checkCircular.isActivated()) {
					checkCircular.setActivated(false);
					checkCircular.setTypeface(DatosExploraGC.helvetica_light);
				}

			}
		});

		arque.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The theme buttons toggle independently, so any number can be active. Their state
				// is read only by rellenarTematicasF, which turns them into codes 1 to 4.
				if (arque.isActivated()) {
					arque.setActivated(false);
				} else {
					arque.setActivated(true);
				}
			}
		});

		etno.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (etno.isActivated()) {
					etno.setActivated(false);
				} else {
					etno.setActivated(true);
				}

			}
		});

		geolo.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (geolo.isActivated()) {
					geolo.setActivated(false);
				} else {
					geolo.setActivated(true);
				}

			}
		});

		natu.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (natu.isActivated()) {
					natu.setActivated(false);
				} else {
					natu.setActivated(true);
				}

			}
		});

		vista = (Button) view.findViewById(R.id.botonVista);
		// The sensory and purpose buttons start in the light typeface, and their activated flags
		// are read later by rellenarTematicasF for codes 5 to 12.
		vista.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);

		oido = (Button) view.findViewById(R.id.botonOido);
		oido.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);

		olfato = (Button) view.findViewById(R.id.botonOlfato);
		olfato.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);

		saborear = (Button) view.findViewById(R.id.botonSaborear);
		saborear.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);

		tacto = (Button) view.findViewById(R.id.botonTacto);
		tacto.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);

		Aprender = (Button) view.findViewById(R.id.botonAprender);
		Aprender.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);

		Relax = (Button) view.findViewById(R.id.botonRelax);
		Relax.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);

		Sport = (Button) view.findViewById(R.id.botonSport);
		Sport.setTypeface(DatosExploraGC.helvetica_light);
		vista.setActivated(false);

		vista.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Each of these toggles changes both the activated flag and an on or off
				// background drawable, so the icon shows whether it counts in the filter.
				if (vista.isActivated()) {
					vista.setActivated(false);
					vista.setBackgroundResource(R.drawable.ver_off);
				} else {
					vista.setActivated(true);
					vista.setBackgroundResource(R.drawable.ver_on);
				}
			}
		});

		oido.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (oido.isActivated()) {
					oido.setActivated(false);
					oido.setBackgroundResource(R.drawable.oir_off);
				} else {
					oido.setActivated(true);
					oido.setBackgroundResource(R.drawable.oir_on);
				}
			}
		});

		saborear.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (saborear.isActivated()) {
					saborear.setActivated(false);
					saborear.setBackgroundResource(R.drawable.saborear_off);
				} else {
					saborear.setActivated(true);
					saborear.setBackgroundResource(R.drawable.saborear_on);
				}
			}
		});

		olfato.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (olfato.isActivated()) {
					olfato.setActivated(false);
					olfato.setBackgroundResource(R.drawable.oler_off);
				} else {
					olfato.setActivated(true);
					olfato.setBackgroundResource(R.drawable.oler_on);
				}
			}
		});

		tacto.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (tacto.isActivated()) {
					tacto.setActivated(false);
					tacto.setBackgroundResource(R.drawable.tocar_off);
				} else {
					tacto.setActivated(true);
					tacto.setBackgroundResource(R.drawable.tocar_on);
				}
			}
		});

		Aprender.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (Aprender.isActivated()) {
					Aprender.setActivated(false);
					Aprender.setBackgroundResource(R.drawable.aprender_off);
				} else {
					Aprender.setActivated(true);
					Aprender.setBackgroundResource(R.drawable.aprender_on);
				}
			}
		});
		
		

		Relax.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (Relax.isActivated()) {
					Relax.setActivated(false);
					Relax.setBackgroundResource(R.drawable.relax_off);
				} else {
					Relax.setActivated(true);
					Relax.setBackgroundResource(R.drawable.relax_on);
				}
			}
		});

		Sport.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (Sport.isActivated()) {
					Sport.setActivated(false);
					Sport.setBackgroundResource(R.drawable.sport_off);
				} else {
					Sport.setActivated(true);
					Sport.setBackgroundResource(R.drawable.sport_on);
				}
			}
		});

		// Must run after inflation, because it looks the label views up in the fragment's view.
		fuentesLabel();
		
		
		
		if (DatosExploraGC.util.hasInternet(mContext)) {
			getListadoRutas();
		} else {
			try {
				// Offline, the saved routes are listed from the database before the adapter is
				// attached, so the adapter shows whatever DatosExploraGC.listadoRutas holds after
				// that call. A JSONException is only printed, and the adapter is then not
				// attached.
				DatosExploraGC.db.listarRutasGuardadas();
				listadoRutas.setAdapter(rutasAdapter);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return view;
	}
	
	

	/** Abre el detalle de la ruta seleccionada y cierra la actividad actual */
	private void goDetalleRuta(int pos) {

		// Passes only the route's code, under the extra key "codigo", taken from the shared list
		// at the clicked position.
		Intent i = new Intent(getActivity(), DetalleRuta.class);

		i.putExtra("codigo", DatosExploraGC.listadoRutas.get(pos).getCodigo());
		getActivity().startActivity(i);
		getActivity().finish();
	}

	public void mostrarFiltro() {
		// Shows the panel and plays the slide-down animation. It also hides the action bar and
		// locks the navigation drawer closed; cerrarFiltro undoes all of this.
		filtrar.setVisibility(View.VISIBLE);
		filtrar.startAnimation(animar_filtro_down);
		animar_filtro_down.reset();
		getActivity().getActionBar().hide();

		// Locking the drawer while the panel is open stops the drawer from being swiped in over
		// the filter.
		DatosExploraGC.NavDrawerLayout

		.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

	}

	private void resetFiltro() {

		// Clears the activated flags of every filter button, so the next filtered request contains
		// no distance, location, type or theme choices.
		check5km.setActivated(false);
		check510km.setActivated(false);
		check10km.setActivated(false);

		checkNorte.setActivated(false);
		checkCentro.setActivated(false);
		checkSur.setActivated(false);

		checkCircular.setActivated(false);
		checkIV.setActivated(false);
		// Sets the fields back to their no-filter sentinels: -1 for distance, 0 for location and
		// type.
		distanciaF = -1;
		localizacionF = 0;
		tipoF = 0;

		// The seek bar back at 0 shows the low label, and difficulty is switched off, so no
		// difficulty key is sent.
		difi.setProgress(0);
		dificultadOn = false;
		dificultadOnOff.setText(mContext.getString(R.string.onDificultad));
		dificultadOnOff.setTextColor(getResources().getColor(R.color.rojoGPS));
		dificultadOnOff.setBackgroundResource(R.drawable.geo_desactivado);

		arque.setActivated(false);
		natu.setActivated(false);
		geolo.setActivated(false);
		etno.setActivated(false);

		vista.setActivated(false);
		oido.setActivated(false);
		tacto.setActivated(false);
		olfato.setActivated(false);
		saborear.setActivated(false);

		Relax.setActivated(false);
		Sport.setActivated(false);
		Aprender.setActivated(false);
	}

	private JSONArray rellenarTematicasF() {
		// Collects theme codes in a fixed order: archaeology 1, nature 2, geology 3, ethnography
		// 4, then sight 5, hearing 6, smell 7, taste 8, touch 9, learn 10, sport 11, relax 12. For
		// example, archaeology and hearing active gives [1,6]. With nothing active the array is
		// empty, and an empty array is still sent.
		JSONArray tem = new JSONArray();

		if (arque.isActivated()) {
			tem.put(1);
		}

		if (natu.isActivated()) {
			tem.put(2);
		}

		if (geolo.isActivated()) {
			tem.put(3);
		}

		if (etno.isActivated()) {
			tem.put(4);
		}

		if (vista.isActivated()) {
			tem.put(5);
		}
		if (oido.isActivated()) {
			tem.put(6);
		}
		if (olfato.isActivated()) {
			tem.put(7);
		}
		if (saborear.isActivated()) {
			tem.put(8);
		}
		if (tacto.isActivated()) {
			tem.put(9);
		}
		if (Aprender.isActivated()) {
			tem.put(10);
		}
		if (Sport.isActivated()) {
			tem.put(11);
		}
		if (Relax.isActivated()) {
			tem.put(12);
		}

		return tem;
	}

	private void cerrarFiltro() {

		// Mirror of mostrarFiltro: it hides the panel, plays the slide-up animation, shows the
		// action bar and unlocks the drawer.
		filtrar.setVisibility(View.GONE);
		filtrar.startAnimation(animar_filtro_up);
		animar_filtro_up.reset();
		getActivity().getActionBar().show();
		DatosExploraGC.NavDrawerLayout

		.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	private void fuentesLabel() {

		// Gives every filter section heading the regular typeface from the shared font fields.
		labelFiltro = (TextView) view.findViewById(R.id.textoFiltro);
		labelFiltro.setTypeface(DatosExploraGC.helvetica);

		labelDificultad = (TextView) view.findViewById(R.id.textoDificultad);
		labelDificultad.setTypeface(DatosExploraGC.helvetica);

		labelDistancia = (TextView) view.findViewById(R.id.textoDistancia);
		labelDistancia.setTypeface(DatosExploraGC.helvetica);

		labelLocalizacion = (TextView) view
				.findViewById(R.id.textoLocalizacion);
		labelLocalizacion.setTypeface(DatosExploraGC.helvetica);

		labelTipologia = (TextView) view.findViewById(R.id.textoTipologia);
		labelTipologia.setTypeface(DatosExploraGC.helvetica);

		labelTematica = (TextView) view.findViewById(R.id.textoTematica);
		labelTematica.setTypeface(DatosExploraGC.helvetica);

		labelSensorial = (TextView) view.findViewById(R.id.textoSensorial);
		labelSensorial.setTypeface(DatosExploraGC.helvetica);
	}

	/** Diferentes tipos de dialogo para mostrar errores */
	void lanzarDialogo(int id, String mensaje) {
		// Builds a one-button dialog that neither back nor an outside touch can cancel, so only
		// the OK button closes it.
		final Dialog dialogo = new Dialog(mContext);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo1boton);
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);

		TextView text = (TextView) dialogo.findViewById(R.id.mensajeDialogo);

		// id 0 shows the not-logged-in text and id 1 the no-connection text, and both ignore
		// mensaje. Only id 2 shows mensaje. Any other id leaves the layout's default text.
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

		default:
			break;
		}

		Button aceptar = (Button) dialogo.findViewById(R.id.botonOkDialogo);
		aceptar.setText(getString(R.string.ok));
		aceptar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialogo.dismiss();
			}
		});
		dialogo.show();
	}

	/** Metodo para listar las rutas */
	private void getListadoRutas() {
		// The dialog cannot be cancelled, so it stays until one of the response callbacks
		// dismisses it.
		pDialog = new ProgressDialog(getActivity());
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage("Loading...");
		pDialog.show();
		// A new Volley queue is created for every call, and this request is the only one added to
		// it.
		RequestQueue queue = Volley.newRequestQueue(getActivity());
		// The access token travels as a query parameter, and the log line below prints the URL
		// without it.
		String url = DatosExploraGC.rutaBaseURL + "getListado?access_token="
				+ DatosExploraGC.token;
		Log.e("URL", DatosExploraGC.rutaBaseURL + "getListado");
		// The shared list is replaced before the request goes out. It stays empty while loading
		// and after any failure, and the rows shown are cleared with it.
		DatosExploraGC.listadoRutas = new ArrayList<DatosRutas>();
		rutasAdapter.notifyDataSetChanged();

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Method.GET,
				url,
				null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// The map is rebuilt from scratch on every response, before error_code
							// is checked. A non-zero code therefore leaves it empty, along with
							// the already-cleared list.
							DatosExploraGC.rutas = new HashMap<String, DatosRutas>();
							// error_code is compared as a string, and only "0" counts as success.
							// Any other value just logs error_desc, with the list left empty.
							if (response.getString("error_code").equals("0")) {
								JSONArray rutas = response.getJSONArray("rutas");

								for (int i = 0; i < rutas.length(); i++) {

									DatosRutas ruta = new DatosRutas();
									ruta.setId(rutas.getJSONObject(i).getInt("id"));
									ruta.setCodigo(rutas.getJSONObject(i).getString("codigo"));
									ruta.setNombre(rutas.getJSONObject(i).getString("nombre"));
									ruta.setSubtitulo(rutas.getJSONObject(i).getString("subtitulo"));
									ruta.setDuracion(rutas.getJSONObject(i).getString("duracion"));
									ruta.setDificultad(rutas.getJSONObject(i).getJSONObject("dificultad").getInt("id"));
									ruta.setDistancia(rutas.getJSONObject(i).getString("distancia"));
									ruta.setImagen(rutas.getJSONObject(i).getString("imagenRuta"));
									// The favorito field is read only for logged-in users. If it
									// is missing, getBoolean throws into the catch, which
									// dismisses the dialog without reattaching the adapter.
									if (DatosExploraGC.logueado) {
										ruta.setFavorita(rutas.getJSONObject(i).getBoolean("favorito"));
									}
									ruta.setPunto_inicio(rutas.getJSONObject(i).getJSONArray("punto_inicio"));
									ruta.setnExplorada(rutas.getJSONObject(i).getInt("veces_recorrida"));
									DatosExploraGC.listadoRutas.add(ruta);

									// The map is keyed by route code, so a repeated code keeps the
									// last route in the map, while the list keeps both entries.
									DatosExploraGC.rutas.put(ruta.getCodigo(),ruta);

								}
								// Copies the map into a TreeMap, so iterating DatosExploraGC.rutas
								// yields routes sorted by code. Only this unfiltered path does
								// this.
								DatosExploraGC.rutas = new TreeMap<String, DatosRutas>(DatosExploraGC.rutas);
								listadoRutas.setAdapter(rutasAdapter);
								Log.e("RUTAS", " " + DatosExploraGC.listadoRutas);
							} else {
								Log.e("ERROR", response.getString("error_desc"));
							}
							pDialog.dismiss();
						} catch (JSONException e) {
							// On a parse failure the routes added before the bad entry stay in the
							// shared list, but the adapter is not reattached here.
							pDialog.dismiss();
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss();
						// Timeouts show the localized message. A 401 refreshes the token and, only
						// if that returns true, runs the whole method again, including the new
						// dialog and the cleared list. Every other error shows its toString text.
						if (error instanceof TimeoutError) {
							lanzarDialogo(2, error.getLocalizedMessage());
						} else if (error.networkResponse != null
								&& error.networkResponse.statusCode == OLD_TOKEN) {
							if (DatosExploraGC.util.getRefreshTokenToken()) {
								getListadoRutas();
							}
						} else {
							lanzarDialogo(2, error.toString());
						}
					}
				}) {

		};

		// Add the request to the RequestQueue.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				15000, 1, 1.0F));
		// With the retry policy set above, the first attempt waits 15 seconds and a single retry
		// is allowed. Volley's DefaultRetryPolicy grows the timeout by the multiplier, so the
		// retry waits 30 seconds.
		queue.add(jsObjRequest);

	}

	/** Metodo para listar las rutas con filtro */
	private void getListadoRutasF() throws JSONException {
		// Same flow as getListadoRutas, except that the request is a POST whose body is built from
		// the current filter state.
		pDialog = new ProgressDialog(getActivity());
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage("Loading...");
		pDialog.show();
		RequestQueue queue = Volley.newRequestQueue(getActivity());
		String url = DatosExploraGC.rutaBaseURL + "getListado?access_token="
				+ DatosExploraGC.token;
		// The theme array is always included, even when empty. The other keys appear only when
		// their choice is set.
		JSONArray tematicas = rellenarTematicasF();
		JSONObject filtro = new JSONObject();

		if (dificultadOn) {
			// Maps the seek bar onto codes with the same thresholds as its label. For example,
			// progress 10 gives dificul 2. Together with the 5-10 km button and South, the body
			// becomes {"dificultad":2,"tematica":[],"distancia":1,"localizacion":3}.
			if ((difi.getProgress() >= 0) && (difi.getProgress() < 6.6)) {
				dificul = 1;
			} else if ((difi.getProgress() >= 6.6)
					&& (difi.getProgress() < 13.3)) {
				dificul = 2;
			} else {
				dificul = 3;
			}
			filtro.put("dificultad", dificul);

		}

		filtro.put("tematica", tematicas);

		// The sentinels decide which keys are left out: distance is sent only when above -1, and
		// location and type only when above 0.
		if (distanciaF > -1) {
			filtro.put("distancia", distanciaF);
		}

		if (localizacionF > 0) {
			filtro.put("localizacion", localizacionF);
		}
		if (tipoF > 0) {
			filtro.put("tipo", tipoF);
		}

		filtro.put("tematica", tematicas);
		Log.e("JSON PARA FILTRAR", " " + filtro);
		// The shared list is cleared before sending, just as in the unfiltered load, so the rows
		// disappear while the request runs.
		DatosExploraGC.listadoRutas = new ArrayList<DatosRutas>();
		rutasAdapter.notifyDataSetChanged();
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Method.POST,
				url,
				filtro,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// Here the map stays a HashMap and is not copied into a TreeMap, so
							// after a filtered load DatosExploraGC.rutas has no sorted order.
							DatosExploraGC.rutas = new HashMap<String, DatosRutas>();
							if (response.getString("error_code").equals("0")) {
								JSONArray rutas = response.getJSONArray("rutas");
								Log.e("RUTAS", "CON FILTRO" + rutas);
								for (int i = 0; i < rutas.length(); i++) {

									DatosRutas ruta = new DatosRutas();
									ruta.setId(rutas.getJSONObject(i).getInt("id"));
									ruta.setCodigo(rutas.getJSONObject(i).getString("codigo"));
									ruta.setNombre(rutas.getJSONObject(i).getString("nombre"));
									// Fewer fields are read than in the unfiltered load: subtitulo
									// and punto_inicio are not set. Rows built from this response
									// show whatever DatosRutas holds for them by default.
									ruta.setnExplorada(rutas.getJSONObject(i).getInt("veces_recorrida"));
									ruta.setDuracion(rutas.getJSONObject(i).getString("duracion"));
									ruta.setDificultad(rutas.getJSONObject(i).getJSONObject("dificultad").getInt("id"));
									ruta.setDistancia(rutas.getJSONObject(i).getString("distancia"));
									ruta.setImagen(rutas.getJSONObject(i).getString("imagenRuta"));
									if (DatosExploraGC.logueado) {
										ruta.setFavorita(rutas.getJSONObject(i).getBoolean("favorito"));
									}
									DatosExploraGC.listadoRutas.add(ruta);
									DatosExploraGC.rutas.put(ruta.getCodigo(),ruta);
								}
								listadoRutas.setAdapter(rutasAdapter);
								Log.e("RUTAS", " " + DatosExploraGC.listadoRutas);
							} else {
								Log.e("ERROR", response.getString("error_desc"));
							}
							pDialog.dismiss();
						} catch (JSONException e) {
							pDialog.dismiss();
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss();
						if (error instanceof TimeoutError) {
							lanzarDialogo(2, error.getLocalizedMessage());
						} else if (error.networkResponse != null
								&& error.networkResponse.statusCode == OLD_TOKEN) {
							if (DatosExploraGC.util.getRefreshTokenToken()) {
								try {
									// The resend rebuilds the filter from the widgets as they are
									// at that moment, not from the body of the failed request.
									getListadoRutasF();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						} else {
							lanzarDialogo(2, error.toString());
						}
					}
				}) {

		};

		// Add the request to the RequestQueue.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				15000, 1, 1.0F));
		queue.add(jsObjRequest);

	}



	/** Metodo para poner como favorita una ruta */
	private void putRutaFavorita(final String codigo) {
		// Called by the adapter's favourite button after it has already flipped the route's flag
		// locally. The request carries only the route code, not the new value.
		pDialog = new ProgressDialog(mContext);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage("Loading...");
		pDialog.show();
		RequestQueue queue = Volley.newRequestQueue(mContext);
		// The route code is placed in the path as it is, and the token goes in the query string.
		String url = DatosExploraGC.rutaBaseURL + "putFavorita/" + codigo
				+ "?access_token=" + DatosExploraGC.token;
		Log.e("URL", DatosExploraGC.rutaBaseURL + "putFavorita/" + codigo);

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Method.GET,
				url,
				null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.e("RESPONSE", " " + response);
							// Success only logs. The list was updated optimistically before the
							// call, and nothing here reverts that flag when the server reports an
							// error.
							if (response.getString("error_code").equals("0")) {
								Log.e("RUTA", "PUESTA FAVORITA");
							} else {
								Log.e("ERROR", response.getString("error_desc"));
							}
							pDialog.dismiss();
						} catch (JSONException e) {
							pDialog.dismiss();
							Log.e("ERROR PUT RUTA FAVORITA", " " + e);
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss();
						if (error instanceof TimeoutError) {
							// These errors use dialog id 1, which always shows the no-connection
							// text; the message passed in is not displayed.
							lanzarDialogo(1, error.getLocalizedMessage());
						} else if (error.networkResponse != null
								&& error.networkResponse.statusCode == OLD_TOKEN) {
							if (DatosExploraGC.util.getRefreshTokenToken()) {
								// After a successful token refresh the same code is sent again
								// through a new call with a new dialog.
								putRutaFavorita(codigo);
							}
						} else {
							lanzarDialogo(1, error.toString());
						}
					}
				}) {

		};

		// Add the request to the RequestQueue.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
				15000, 1, 1.0F));
		queue.add(jsObjRequest);

	}

	/**
	 * Has no data of its own: the count and every row come from DatosExploraGC.listadoRutas, read
	 * by position each time a row is drawn.
	 */
	public class RutasAdapter extends BaseAdapter {
		private Context mContext;

		public RutasAdapter(Context c) {

			mContext = c;
		}

		public int getCount() {
			// Reads the size live, so replacing the shared list and calling notifyDataSetChanged
			// is enough to empty or refill the view.
			return DatosExploraGC.listadoRutas.size();
		}

		public Object getItem(int position) {
			// The list never asks the adapter for items or stable ids. The row click handler
			// indexes the shared list by position instead.
			return null;
		}

		public long getItemId(int position) {
			return 1;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			LayoutInflater mInflater = LayoutInflater.from(mContext);
			HolderRutas holder;

			// Inflates a row and looks up its child views only when there is no view to recycle. A
			// recycled row reuses the holder stored in its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.vista_ruta, null);
				holder = new HolderRutas();

				holder.fondo = (ImageView) convertView.findViewById(R.id.fondoRutaEnDetalle);
				holder.nombreRuta = (TextView) convertView.findViewById(R.id.nombreRuta);
				holder.nombreRuta.setTypeface(DatosExploraGC.helvetica_light);
				
				holder.subtituloRuta = (TextView) convertView.findViewById(R.id.subtituloRuta);
				holder.subtituloRuta.setTypeface(DatosExploraGC.helvetica_light_italic);
				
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
			} else {
				holder = (HolderRutas) convertView.getTag();
			}

			// The favourite icon reflects the route's flag only for logged-in users; otherwise the
			// button is set to GONE.
			if (DatosExploraGC.logueado) {

				if (DatosExploraGC.listadoRutas.get(position).isFavorita()) {
					holder.favorita.setBackgroundResource(R.drawable.rutafavoritaon);

				} else {
					holder.favorita.setBackgroundResource(R.drawable.rutafavoritaoff);
				}
			} else {
				holder.favorita.setVisibility(View.GONE);
			}
			
			// The downloaded marker comes from the local database, keyed by the route code.
			if (DatosExploraGC.db.existeRuta(DatosExploraGC.listadoRutas.get(position).getCodigo())) {
				holder.descargada.setBackgroundResource(R.drawable.ruta_descargada);
			}else {
				holder.descargada.setBackgroundResource(R.drawable.ruta_sin_descargar);
			}
			

			holder.nombreRuta.setText(DatosExploraGC.listadoRutas.get(position).getNombre());
			holder.subtituloRuta.setText(DatosExploraGC.listadoRutas.get(position).getSubtitulo());
			holder.distancia.setText(DatosExploraGC.listadoRutas.get(position).getDistancia() + " Km");
			holder.duracion.setText(DatosExploraGC.listadoRutas.get(position).getDuracion());
			holder.vecesExplorada.setText(String.valueOf(DatosExploraGC.listadoRutas.get(position).getnExplorada()));

			String foto = DatosExploraGC.listadoRutas.get(position).getImagen();

			// Routes not downloaded load their image remotely, and only when online. Every other
			// case, including offline routes that were never downloaded, tries a local file
			// instead.
			if (!DatosExploraGC.db.existeRuta(DatosExploraGC.listadoRutas.get(position).getCodigo())&& DatosExploraGC.util.hasInternet(mContext)) {
				if (DatosExploraGC.util.hasInternet(mContext)) {

					DatosExploraGC.imageLoader.displayImage(foto, holder.fondo, DatosExploraGC.options);
				}
			}else {
				
				// The local image path is built from the app's external files directory and the
				// route code. For code R1 that is <externalFilesDir>/R1/foto_R1.png.
				String rutaBase =  mContext.getApplicationContext().getExternalFilesDir("")+ "/" + DatosExploraGC.listadoRutas.get(position).getCodigo() + "/";
				String rutablur = rutaBase+ "foto_" + DatosExploraGC.listadoRutas.get(position).getCodigo() + ".png";
				File imgFile = new  File(rutablur);
				if(imgFile.exists()){
					
				    Log.e("FOTOBLUR", "EXISTE");
				    Log.e("RUTA", " "+imgFile);
				   Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				    holder.fondo.setImageBitmap(myBitmap);

				}else{
					// If the file is missing, only a log line is written. A recycled row then
					// keeps the image it showed before.
					Log.e("FOTOBLUR", "NO EXISTE");
					Log.e("RUTA", " "+imgFile);

				}

			}
			// Difficulty 1, 2 and 3 set both the label and the icon. Any other value leaves the
			// label empty and the icon unchanged.
			int dif = DatosExploraGC.listadoRutas.get(position).getDificultad();
			String dificultad = "";
			switch (dif) {
			case 1:

				dificultad = mContext.getString(R.string.baja);
				holder.imgDificultad.setBackgroundResource(R.drawable.dificultad_baja);

				break;

			case 2:

				dificultad = mContext.getString(R.string.media);
				holder.imgDificultad.setBackgroundResource(R.drawable.dificultad_media);
				break;

			case 3:

				dificultad = mContext.getString(R.string.alta);
				holder.imgDificultad.setBackgroundResource(R.drawable.dificultad_alta);
				break;

			default:
				break;
			}

			holder.dificultad.setText(dificultad);

			// The position is captured as final, so the click acts on whatever route is at that
			// index of the shared list when the user taps.
			holder.favorita.setOnClickListener(new OnClickListener() {


				public void onClick(View v) {
					if (DatosExploraGC.logueado) {
						// For a logged-in user without a connection the click does nothing. A
						// logged-out user gets the not-logged-in dialog instead.
						if (DatosExploraGC.util.hasInternet(mContext)) {
							// Flips the flag and redraws before the server call, so the icon
							// changes at once and does not wait for the response.
							DatosExploraGC.listadoRutas.get(position).setFavorita(!DatosExploraGC.listadoRutas.get(position).isFavorita());
							rutasAdapter.notifyDataSetChanged();
							putRutaFavorita(DatosExploraGC.listadoRutas.get(position).getCodigo());
							
							
						}

					} else {
						lanzarDialogo(0, "");
					}

				}

			});


			return convertView;
		}

		/**
		 * Caches one row's child views so that recycled rows skip the findViewById lookups. The
		 * adapter stores it as the row view's tag.
		 */
		public class HolderRutas {
			public ImageView fondo;
			public TextView nombreRuta;
			public TextView subtituloRuta;
			public TextView vecesExplorada;
			public TextView distancia;
			public TextView duracion;
			public TextView dificultad;
			public ImageView imgDificultad;
			public Button favorita;
			public Button descargada;
		}
	}
	
}
