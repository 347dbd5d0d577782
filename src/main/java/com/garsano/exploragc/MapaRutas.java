/*
 * Shows hiking routes as markers on a Google map and lets the user filter them through a
 * slide-down panel. Route lists come from the server with a GET (no filter) or a POST whose JSON
 * body is built from the panel's buttons and seek bar. Both responses refill the shared
 * DatosExploraGC.listadoRutas and DatosExploraGC.rutas, and rellenarMapa then draws one marker per
 * route in list order. That order is the link between the map and the data: a marker's index in
 * markers is its route's index in listadoRutas. Clicking a marker stores that index in pos, the
 * info-window adapter reads pos to fill the popup, and clicking the popup opens the route's detail
 * screen.
 */
package com.garsano.exploragc;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Switch;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.garsano.exploragc.dataModels.DatosExploraGC;
import com.garsano.exploragc.dataModels.DatosRutas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapaRutas extends Fragment {

	/**
	 * Filter codes read only when the OK button builds a filtered request. distanciaF is -1 for no
	 * distance, else 0, 1 or 2 for check5km, check510km or check10km. localizacionF and tipoF use
	 * 0 for none, with 1–3 for north, centre and south and 1–2 for circular and IV. dificul is
	 * only recomputed from the seek bar when dificultadOn is true.
	 */
	private int dificul = -1, distanciaF = -1, localizacionF = 0, tipoF = 0;

	private LocationManager locationManager;

	private CustomInfoWindowAdapter adapter;

	private Context mContext;
	private View view;
	private Bundle mBundle;
	/**
	 * Filled only by rellenarMapa, in the same order as DatosExploraGC.listadoRutas, so
	 * buscarMarker's index can be used directly on that list.
	 */
	private List<Marker> markers;

	private RelativeLayout layoutMapa;
	private MapView mapaView;
	private GoogleMap mapa;
	private Marker marker;

	private LinearLayout filtrar;
	private TextView distancia, duracion, dificultad, gradoDificultad,
			labelDificultad, labelDistancia, labelLocalizacion, labelTipologia,
			labelTematica, labelSensorial, labelFiltro;
	private Switch filtroOn;

	private SeekBar difi;
	private Button Aprender, Relax, Sport, vista, oido, olfato, saborear,
			tacto, check5km, check510km, check10km, checkNorte, checkCentro,
			checkSur, checkCircular, checkIV, reset, ok, dificultadOnOff, arque, etno, geolo,
			natu;

	private String provider;
	private Location location;

	/**
	 * Index of the last clicked marker's route. The marker click listener sets it before the map
	 * draws the info window, and CustomInfoWindowAdapter.getInfoWindow reads it to choose the
	 * route. It starts at -1.
	 */
	public int pos = -1;

	private Animation animar_filtro_down, animar_filtro_up;

	/**
	 * dificultadOn decides whether getListadoRutasF sends a "dificultad" key at all. The seek bar
	 * position alone has no effect while it is false.
	 */
	private boolean centrado = false, dificultadOn = false;

	/**
	 * Last known position from the chosen provider. It is only tested for null, to warn the user;
	 * the camera never moves to it.
	 */
	private Location ubicacion;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.mapa_ruta, container, false);
		// Without this the map-type items of menu_filtrar2 never reach onOptionsItemSelected.
		setHasOptionsMenu(true);
		getActivity().getApplicationContext();
		mContext = getActivity();
		markers = new ArrayList<Marker>();

		mapaView = (MapView) view.findViewById(R.id.map);
		// A MapView needs the host's lifecycle forwarded by hand. It is created with the saved
		// state and resumed at once so the map starts drawing in this view.
		mapaView.onCreate(savedInstanceState);
		mapaView.onResume();

		// Initialises the Maps library so factory classes such as CameraUpdateFactory can be used.
		// A failure is only printed and setup carries on.
		try {
			MapsInitializer.initialize(getActivity().getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}

		mapa = mapaView.getMap();

		// Everything from here on calls mapa directly, so getMap must have returned a map by this
		// point.
		centrarMapa();

		// One adapter serves every marker. It shares the app-wide image loader and display options
		// held in DatosExploraGC.
		adapter = new CustomInfoWindowAdapter(getActivity(),
				DatosExploraGC.imageLoader, DatosExploraGC.options);
		mapa.setInfoWindowAdapter(adapter);

		mapa.setOnMarkerClickListener(new OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				// Returning false keeps the map's default click behaviour: the camera moves to the
				// marker and its info window opens. pos is already set by then for the adapter to
				// use.
				pos = buscarMarker(marker.getId());
				return false;
			}
		});

		mapa.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				Log.e("id", " " + marker.getId());
				// Looks the route up again by marker id rather than trusting the field pos. -1,
				// for a marker no longer in markers, does nothing. The detail screen gets the
				// route's codigo, and the host activity is finished, so going back does not return
				// to this map.
				int pos = buscarMarker(marker.getId());
				if (pos > -1) {
					Intent i = new Intent(getActivity(), DetalleRuta.class);
					i.putExtra("codigo",
							DatosExploraGC.listadoRutas.get(pos).getCodigo());
					getActivity().startActivity(i);
					getActivity().finish();
				}
			}
		});

		layoutMapa = (RelativeLayout) view.findViewById(R.id.layoutMapa);
		filtrar = (LinearLayout) view.findViewById(R.id.layoutFiltroMapa);

		animar_filtro_down = AnimationUtils.loadAnimation(getActivity(),
				R.anim.anim_filtrar_down);
		animar_filtro_up = AnimationUtils.loadAnimation(getActivity(),
				R.anim.anim_filtrar_up);

		distancia = (TextView) view.findViewById(R.id.distanciaRuta);
		duracion = (TextView) view.findViewById(R.id.duracionRuta);
		dificultad = (TextView) view.findViewById(R.id.dificultadRuta);
		gradoDificultad = (TextView) view.findViewById(R.id.filtroDificultad);

		filtroOn = (Switch) view.findViewById(R.id.switchFiltroOn);
		
		reset = (Button) view.findViewById(R.id.botonResetFiltro);
		ok = (Button) view.findViewById(R.id.botonOkFiltro);

		// Only relabels the difficulty text as the thumb moves. getListadoRutasF reads the
		// position again with the same bands when the filter is applied.
		difi = (SeekBar) view.findViewById(R.id.seekBarDificultad);
		difi.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The same bands as the filter: 0–6 baja, 7–13 media, 14 and up alta.
				if ((progress >= 0) && (progress < 6.6)) {
					gradoDificultad.setText(getActivity().getString(
							R.string.baja));
				} else if ((progress >= 6.6) && (progress < 13.3)) {
					gradoDificultad.setText(getActivity().getString(
							R.string.media));
				} else {
					gradoDificultad.setText(getActivity().getString(
							R.string.alta));
				}
			}
		});
		
		// Starts in the "off" look (red text, geo_desactivado), matching dificultadOn = false.
		// Each click flips the flag and swaps text, colour and background together. resetFiltro
		// restores the same off look.
		dificultadOnOff = (Button) view.findViewById(R.id.dificultadOnOff);
		dificultadOnOff.setText(mContext
				.getString(R.string.onDificultad));
		dificultadOnOff.setTextColor(getResources().getColor(
				R.color.rojoGPS));
		dificultadOnOff.setBackgroundResource(R.drawable.geo_desactivado);
		dificultadOnOff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dificultadOn = !dificultadOn;

				if (dificultadOn) {
					dificultadOnOff.setText(mContext
							.getString(R.string.offDificultad));
					dificultadOnOff.setTextColor(getResources().getColor(
							R.color.verdeActionBar));
					dificultadOnOff.setBackgroundResource(R.drawable.geo_activado);
				} else {
					dificultadOnOff.setText(mContext
							.getString(R.string.onDificultad));
					dificultadOnOff.setTextColor(getResources().getColor(
							R.color.rojoGPS));
					dificultadOnOff
							.setBackgroundResource(R.drawable.geo_desactivado);
				}

			}
		});

		// The three distance buttons behave as one radio group with a "none" option, all sharing
		// distanciaF. A click toggles its own button and deactivates the other two. For example,
		// check5km then check10km gives distanciaF 0 and then 2, with check5km switched off. A
		// second click on check10km sets distanciaF back to -1.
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

		// Clears every filter control and then unchecks the switch, which fires its toast if it
		// was on. It then closes the panel and reloads the full, unfiltered list.
		reset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				resetFiltro();
				filtroOn.setChecked(false);
				cerrarFiltro();
				getListadoRutas();

			}
		});

		// Chooses among four paths from the switch and the connection. Filter on and online sends
		// the POST. Filter on and offline shows the no-connection dialog. Filter off and online
		// sends the plain GET. Filter off and offline only redraws whatever listadoRutas already
		// holds.
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				cerrarFiltro();
				
				if(filtroOn.isChecked()) {
					if (DatosExploraGC.util.hasInternet(mContext)) {
						try {
							getListadoRutasF();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						lanzarDialogo(1, "");
					}									
				} else {
					if (DatosExploraGC.util.hasInternet(mContext)) {
						getListadoRutas();
					} else {
						try {
							rellenarMapa();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}				

			}
		});
		
		// The switch stores no state of its own here. Its checked value is read only when OK is
		// pressed.
		filtroOn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					Toast.makeText(getActivity(), "FILTRO ON", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), "FILTRO OFF", Toast.LENGTH_SHORT).show();
				}				
			}
		});

		check5km.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (check5km.isActivated()) {
					check5km.setActivated(false);
					distanciaF = -1;
				} else {
					check5km.setActivated(true);
					distanciaF = 0;
				}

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

		check510km.setOnClickListener(new View.OnClickListener() {

			@Override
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

		check10km.setOnClickListener(new View.OnClickListener() {

			@Override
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

		// Location buttons follow the same exclusive-toggle pattern as the distance buttons, using
		// localizacionF codes 1 (north), 2 (centre) and 3 (south), and 0 when none is active.
		// Unlike the distance buttons, they leave typefaces unchanged.
		checkNorte.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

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

		checkCentro.setOnClickListener(new View.OnClickListener() {

			@Override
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

		checkSur.setOnClickListener(new View.OnClickListener() {

			@Override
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

		// Route type buttons form a two-way exclusive toggle. tipoF is 1 for circular, 2 for IV,
		// and 0 when neither is active.
		checkCircular.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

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

		checkIV.setOnClickListener(new View.OnClickListener() {

			@Override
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

		// The four thematic buttons only flip their activated state. Several can be on at once,
		// and rellenarTematicasF turns them into ids when the filter is applied.
		arque.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (arque.isActivated()) {
					arque.setActivated(false);
				} else {
					arque.setActivated(true);
				}

			}
		});

		etno.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (etno.isActivated()) {
					etno.setActivated(false);
				} else {
					etno.setActivated(true);
				}

			}
		});

		geolo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (geolo.isActivated()) {
					geolo.setActivated(false);
				} else {
					geolo.setActivated(true);
				}

			}
		});

		natu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (natu.isActivated()) {
					natu.setActivated(false);
				} else {
					natu.setActivated(true);
				}
			}

		});

		// The sensory and purpose buttons start with the light typeface. On each toggle they swap
		// between their _on and _off backgrounds, and their activated state is read later by
		// rellenarTematicasF.
		vista = (Button) view.findViewById(R.id.botonVista);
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

		vista.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (vista.isActivated()) {
					vista.setActivated(false);
					vista.setBackgroundResource(R.drawable.ver_off);
				} else {
					vista.setActivated(true);
					vista.setBackgroundResource(R.drawable.ver_on);
				}
			}

		});

		oido.setOnClickListener(new View.OnClickListener() {

			@Override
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

		saborear.setOnClickListener(new View.OnClickListener() {

			@Override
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

		olfato.setOnClickListener(new View.OnClickListener() {

			@Override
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

		tacto.setOnClickListener(new View.OnClickListener() {

			@Override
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

		Aprender.setOnClickListener(new View.OnClickListener() {

			@Override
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

		Relax.setOnClickListener(new View.OnClickListener() {

			@Override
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

		Sport.setOnClickListener(new View.OnClickListener() {

			@Override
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

		fuentesLabel();

		// The first load happens only with a connection. Without one, no request is made and no
		// markers are drawn here.
		if (DatosExploraGC.util.hasInternet(mContext)) {
			getListadoRutas();
		} 	


		return view;
	}

	/**
	 * Not registered as a location listener in this class. It is only called from centrarMapa, and
	 * it only warns with a toast when no position is available.
	 */
	public void onLocationChanged(Location location) {

		if (location == null) {
			Toast.makeText(mContext,
					"IMPOSIBLE OBTENER POSICI\u00d3N GPS. POR FAVOR, INT\u00c9NTELO EN UNA ZONA CON MAYOR COBERTURA",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Turns on the my-location layer and asks for the best provider. Passing false means disabled
	 * providers count too. The last known fix is read only for the null warning. The camera then
	 * always animates to the same fixed point at zoom 10, whatever the device's position.
	 */
	public void centrarMapa() {

		locationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);

		mapa.setMyLocationEnabled(true);

		Criteria criteria = new Criteria();

		provider = locationManager.getBestProvider(criteria, false);

		ubicacion = locationManager.getLastKnownLocation(provider);
		onLocationChanged(ubicacion);

		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(27.995044, -15.506671)).zoom(10).build();
		mapa.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

	}

	/**
	 * Returns a full custom window from getInfoWindow, so the map never asks getInfoContents for
	 * content. That method is only called here, from the image load callback. A single inflated
	 * view is reused for every marker and keeps whatever the previous route left in it.
	 */
	public class CustomInfoWindowAdapter implements InfoWindowAdapter {

		private View view;
		private ImageLoader imageLoader;
		private DisplayImageOptions options;
		// True while getInfoContents re-shows the window, which then keeps the picture it has.
		private boolean reabriendo = false;

		public CustomInfoWindowAdapter(Activity activity,
				ImageLoader imageLoader, DisplayImageOptions options) {
			view = activity.getLayoutInflater().inflate(
					R.layout.info_windows, null);
			this.imageLoader = imageLoader;
			this.options = options;
		}

		@Override
		public View getInfoContents(final Marker marker) {
			// Re-show the window so it picks up freshly loaded content
			if (marker != null && marker.isInfoWindowShown()) {
				reabriendo = true;
				marker.hideInfoWindow();
				marker.showInfoWindow();
				reabriendo = false;
			}
			// Returning null is harmless because getInfoWindow never returns null, so the map does
			// not use this result.
			return null;
		}

		@Override
		public View getInfoWindow(final Marker marker) {

			// With an empty list the reused view is returned as it is. Otherwise pos must be a
			// valid index, which holds as long as markers and listadoRutas were filled together by
			// rellenarMapa.
			if (DatosExploraGC.listadoRutas.size() > 0) {
				TextView nombre = (TextView) view
						.findViewById(R.id.nombreRuta);
				nombre.setTypeface(DatosExploraGC.helvetica_medium);
				nombre.setText(DatosExploraGC.listadoRutas.get(pos).getNombre());

				TextView datos = (TextView) view.findViewById(R.id.datosRuta);
				datos.setTypeface(DatosExploraGC.helvetica_light);
				int idDificultad = DatosExploraGC.listadoRutas.get(pos)
						.getDificultad();

				// Maps difficulty ids 1–3 to a label; any other id leaves the label empty. For
				// example, distancia "7.5", duracion "3" and id 2 produce "7.5 km · 3h · Media".
				String dif = "";
				switch (idDificultad) {
				case 1:
					dif = "Baja";
					break;
				case 2:
					dif = "Media";
					break;
				case 3:
					dif = "Alta";
					break;
				}

				datos.setText(""
						+ DatosExploraGC.listadoRutas.get(pos).getDistancia()
						+ " km" + " \u00b7 "
						+ DatosExploraGC.listadoRutas.get(pos).getDuracion()
						+ "h" + " \u00b7 " + dif);

				ImageView fotoRuta = (ImageView) view
						.findViewById(R.id.imagenRutaMapa);
				ImageView favorita = (ImageView) view
						.findViewById(R.id.rutaFavoritaMapa);

				String foto = DatosExploraGC.listadoRutas.get(pos).getImagen();

				if (foto.equals(null) == true || foto.equals("") == true
						|| foto.equals("null") == true
						|| foto.equals("(null)") == true || foto == null) {
					fotoRuta.setVisibility(View.GONE);
				} else if (!reabriendo) {
					// Loading again on the re-show would re-show once more, without end.
					fotoRuta.setVisibility(View.VISIBLE);
					// The image loads asynchronously. When it finishes, getInfoContents sets
					// reabriendo and re-shows the window, which calls getInfoWindow again. That
					// nested call skips the load, so the ImageView keeps the loaded bitmap and the
					// redrawn window includes it.
					imageLoader.displayImage(foto, fotoRuta, options,
							new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageURL,
										View view, Bitmap loadedImage) {
									super.onLoadingComplete(imageURL, view,
											loadedImage);
									CustomInfoWindowAdapter.this
											.getInfoContents(marker);
								}
							});
				}

				// The favourite marker is only meaningful for a logged-in user, since favorito is
				// only parsed then. For other users the icon is hidden.
				if (DatosExploraGC.logueado) {
					if (DatosExploraGC.listadoRutas.get(pos).isFavorita()) {
						favorita.setBackgroundResource(R.drawable.punto_favorito_1);
					} else {
						favorita.setBackgroundResource(R.drawable.punto_favorito_0);
					}
				} else {
					favorita.setVisibility(View.GONE);
				}

			}
			return view;
		}
	}

	/**
	 * Index 0–3 selects normal, hybrid, satellite or terrain. Any other value leaves the map type
	 * unchanged.
	 */
	private void alternarVista(final int vista) {

		switch (vista) {
		case 0:
			mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			break;
		case 1:
			mapa.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			break;
		case 2:
			mapa.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			break;
		case 3:
			mapa.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.vista_normal:
			alternarVista(0);
			break;
		case R.id.vista_hibrida:
			alternarVista(1);
			break;
		case R.id.vista_satelite:
			alternarVista(2);
			break;
		case R.id.vista_terreno:
			alternarVista(3);
			break;
		}

		// The menu item is handled above but not consumed here, because the super result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a non-cancellable, title-less, single-button dialog. Only id 1 sets a message, and
	 * the button dismisses the dialog only for ids 1, 4 or 5.
	 */
	void lanzarDialogo(int id) {

		final Dialog dialogo = new Dialog(mContext);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo1boton);
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);
		TextView text = (TextView) dialogo.findViewById(R.id.mensajeDialogo);

		final int codigo = id;

		switch (codigo) {

		case 1:
			text.setText("El dispositivo no tiene GPS o est\u00e1 desactivado");
			break;
		}

		Button aceptar = (Button) dialogo.findViewById(R.id.botonOkDialogo);
		aceptar.setText(getString(R.string.aceptar));

		aceptar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (codigo == 1 || codigo == 4 || codigo == 5) {

					dialogo.dismiss();

				}

			}
		});

		dialogo.show();

	}

	/**
	 * Applies the regular Helvetica typeface to the panel's section labels. It must run after the
	 * view is inflated, because it looks them up in view.
	 */
	private void fuentesLabel() {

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

	/**
	 * Slides the panel in and hides the action bar. It also locks the navigation drawer closed so
	 * the drawer cannot be opened over the panel. cerrarFiltro undoes all three.
	 */
	public void mostrarFiltro() {
		filtrar.setVisibility(View.VISIBLE);
		filtrar.startAnimation(animar_filtro_down);
		animar_filtro_down.reset();
		getActivity().getActionBar().hide();
		DatosExploraGC.NavDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	/**
	 * Returns every filter control to the same values the fields start with: distanciaF -1,
	 * localizacionF 0, tipoF 0, dificultadOn false. It also deactivates every toggle button.
	 */
	private void resetFiltro(){
		
		
		check5km.setActivated(false);
		check510km.setActivated(false);
		check10km.setActivated(false);
		checkNorte.setActivated(false);
		checkCentro.setActivated(false);
		checkSur.setActivated(false);
		checkCircular.setActivated(false);
		checkIV.setActivated(false);
		distanciaF = -1;
		localizacionF = 0;
		tipoF = 0;
		// setProgress fires onProgressChanged when the value changes, so the difficulty label also
		// goes back to the "baja" text.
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

	/**
	 * Collects the active thematic and sensory buttons as fixed ids in a fixed order. For example,
	 * arque, vista and Relax active gives [1,5,12]. With none active, the array is empty, and it
	 * is still sent.
	 */
	private JSONArray rellenarTematicasF() {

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

	/**
	 * Hides the panel with the up animation, shows the action bar again and unlocks the navigation
	 * drawer.
	 */
	private void cerrarFiltro() {
		filtrar.setVisibility(View.GONE);
		filtrar.startAnimation(animar_filtro_up);
		animar_filtro_up.reset();
		getActivity().getActionBar().show();
		DatosExploraGC.NavDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	
	
	/**
	 * Fetches the full route list with a GET, showing a modal progress dialog until a response or
	 * an error arrives. A new request queue is created on every call.
	 */
	private void getListadoRutas() {

		final ProgressDialog pDialog = new ProgressDialog(getActivity());
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage("Loading...");
		pDialog.show();

		RequestQueue queue = Volley.newRequestQueue(getActivity());
		String url = DatosExploraGC.rutaBaseURL + "getListado?access_token="
				+ DatosExploraGC.token;

		// Emptied before the request, so a failed request leaves no routes in memory, nor markers.
		DatosExploraGC.listadoRutas = new ArrayList<DatosRutas>();
		removeMarkers();

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						try {
							// Replaced before error_code is checked, so a server error leaves
							// rutas empty as well as listadoRutas.
							DatosExploraGC.rutas = new HashMap<String, DatosRutas>();

							// The markers are redrawn only on error_code "0" with every route
							// parsed. A JSON error part-way through leaves listadoRutas holding
							// the routes read so far, with no markers.
							if (response.getString("error_code").equals("0")) {

								JSONArray rutas = response.getJSONArray("rutas");

								for (int i = 0; i < rutas.length(); i++) {
									DatosRutas ruta = new DatosRutas();

									ruta.setId(rutas.getJSONObject(i).getInt(
											"id"));
									ruta.setCodigo(rutas.getJSONObject(i)
											.getString("codigo"));
									ruta.setNombre(rutas.getJSONObject(i)
											.getString("nombre"));
									ruta.setPendiente(rutas.getJSONObject(i)
											.getString("pendiente"));
									ruta.setDuracion(rutas.getJSONObject(i)
											.getString("duracion"));
									ruta.setDificultad(rutas.getJSONObject(i)
											.getJSONObject("dificultad")
											.getInt("id"));
									ruta.setDistancia(rutas.getJSONObject(i)
											.getString("distancia"));

									ruta.setImagen(rutas.getJSONObject(i)
											.getString("imagenRuta"));

									// favorito is only read for a logged-in user. For anyone else,
									// the route keeps DatosRutas' default for that field.
									if (DatosExploraGC.logueado)
										ruta.setFavorita(rutas
												.getJSONObject(i).getBoolean(
														"favorito"));

									ruta.setPunto_inicio(rutas.getJSONObject(i)
											.getJSONArray("punto_inicio"));
									DatosExploraGC.listadoRutas.add(ruta);

									DatosExploraGC.rutas.put(ruta.getCodigo(), ruta);
								}

								// Copying into a TreeMap makes rutas iterate in codigo order,
								// while listadoRutas keeps the server's order that the markers
								// follow.
								DatosExploraGC.rutas = new TreeMap<String, DatosRutas>(DatosExploraGC.rutas);
								rellenarMapa();
								Log.e("RUTAS", " " + DatosExploraGC.listadoRutas);
							} else {
								Log.e("ERROR",
										response.getString("error_desc"));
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
						// A 401 asks the util to refresh the token. Only when that returns true is
						// the same request issued again, and each further 401 repeats the cycle.
						// Timeouts and other errors show dialog id 2 with the error text.
						if (error instanceof TimeoutError) {
							lanzarDialogo(2, error.getLocalizedMessage());
						} else if (error.networkResponse != null
								&& error.networkResponse.statusCode == 401) {
							if (DatosExploraGC.util.getRefreshTokenToken()) {
								getListadoRutas();
							}
						} else {
							lanzarDialogo(2, error.toString());
						}
					}
				}) {

		};

		// 15 s initial timeout with one retry. Volley grows the timeout by timeout × multiplier,
		// so with 1.0 the retry may wait 30 s before a TimeoutError is delivered.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
		queue.add(jsObjRequest);

	}

	
	
	/**
	 * Same endpoint as getListadoRutas, but sent as a POST whose JSON body carries the filter.
	 * Keys are added only for criteria that are set, except "tematica", which is always present.
	 */
	private void getListadoRutasF() throws JSONException {

		final ProgressDialog pDialog = new ProgressDialog(getActivity());
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setCancelable(false);
		pDialog.setMessage("Loading...");
		pDialog.show();

		RequestQueue queue = Volley.newRequestQueue(getActivity());
		String url = DatosExploraGC.rutaBaseURL + "getListado?access_token="	+ DatosExploraGC.token;


		JSONArray tematicas = rellenarTematicasF();		
		JSONObject filtro = new JSONObject();
		
				
			// Uses the same seek bar bands as the label. For example, progress 10 falls in
			// 6.6–13.3 and sends dificultad 2.
			if(dificultadOn){
				
				if(difi.getProgress() >= 0 && difi.getProgress() < 6.6){
					dificul = 1;
				} else if(difi.getProgress() >= 6.6 && difi.getProgress() < 13.3){
					dificul = 2;
				} else {
					dificul = 3;
				}
				
				filtro.put("dificultad", dificul);
			}
					
			filtro.put("tematica", tematicas);
			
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
		
		// The route list is emptied before the request is sent, so until the response fills it the
		// list, and any redraw from it, is empty. Its markers go with it.
		DatosExploraGC.listadoRutas = new ArrayList<DatosRutas>();
		removeMarkers();

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url,
				filtro, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				// rellenarMapa runs in finally, so the map is redrawn after every parsed response.
				// After a server error or an early JSON failure, the list is empty or partial. An
				// empty list just removes the markers and leaves the camera where it was.
				try {
					DatosExploraGC.rutas = new HashMap<String, DatosRutas>();
					
					if (response.getString("error_code").equals("0")) {

						JSONArray rutas = response.getJSONArray("rutas");
						Log.e("RUTAS", "CON FILTRO"+rutas);

						for (int i = 0; i < rutas.length(); i++) {
							DatosRutas ruta = new DatosRutas();

							ruta.setId(rutas.getJSONObject(i).getInt("id"));
							ruta.setCodigo(rutas.getJSONObject(i).getString("codigo"));
							ruta.setNombre(rutas.getJSONObject(i).getString("nombre"));
							ruta.setPendiente(rutas.getJSONObject(i).getString("pendiente"));
							ruta.setDuracion(rutas.getJSONObject(i).getString("duracion"));
							ruta.setDificultad(rutas.getJSONObject(i).getJSONObject("dificultad").getInt("id"));
							ruta.setDistancia(rutas.getJSONObject(i).getString("distancia"));
							ruta.setImagen(rutas.getJSONObject(i).getString("imagenRuta"));

							if (DatosExploraGC.logueado)
								ruta.setFavorita(rutas.getJSONObject(i).getBoolean("favorito"));

							ruta.setPunto_inicio(rutas.getJSONObject(i).getJSONArray("punto_inicio"));
							DatosExploraGC.listadoRutas.add(ruta);

							DatosExploraGC.rutas.put(ruta.getCodigo(), ruta);
						}					
						DatosExploraGC.rutas = new TreeMap<String, DatosRutas>(DatosExploraGC.rutas);
						Log.e("RUTAS", " " + DatosExploraGC.listadoRutas);						
					} else {
						Log.e("ERROR",
								response.getString("error_desc"));
					}
					pDialog.dismiss();
				} catch (JSONException e) {	
					pDialog.dismiss();
					e.printStackTrace();
				} finally {				
					try {
						rellenarMapa();
					} catch (JSONException e) {
						e.printStackTrace();
					}					
				}	
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				pDialog.dismiss();
				if (error instanceof TimeoutError) {
					lanzarDialogo(2, error.getLocalizedMessage());
				} else if (error.networkResponse != null
						&& error.networkResponse.statusCode == 401) {
					// Same 401 handling as the unfiltered request. The retry rebuilds the filter
					// body from the panel's current state.
					if (DatosExploraGC.util.getRefreshTokenToken()) {
						try {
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

		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
		queue.add(jsObjRequest);

	}

	/**
	 * Removes each marker from the map and then empties the list, so the next buscarMarker call
	 * finds nothing until rellenarMapa runs again.
	 */
	private void removeMarkers() {
		for (Marker marker : markers) {
			marker.remove();
		}
		markers.clear();
	}

	/**
	 * Redraws from listadoRutas and then centres on its first route at zoom 10. A punto_inicio
	 * without a numeric element at index 0 or 1 throws JSONException, which stops the loop. The
	 * markers added before that point stay on the map.
	 */
	private void rellenarMapa() throws JSONException {


		if (markers.size() > 0)
			removeMarkers();

		// punto_inicio holds [longitude, latitude]
		for (int i = 0; i < DatosExploraGC.listadoRutas.size(); i++) {

			Double lat = DatosExploraGC.listadoRutas.get(i).getPunto_inicio()
					.getDouble(1);
			Double lon = DatosExploraGC.listadoRutas.get(i).getPunto_inicio()
					.getDouble(0);
			DatosExploraGC.listadoRutas.get(i).getCodigo();

			// For example, punto_inicio [-15.43, 28.1] becomes LatLng(28.1, -15.43).
			Marker marker = mapa.addMarker(new MarkerOptions().position(new LatLng(lat, lon)));
			markers.add(marker);
		}

		if (DatosExploraGC.listadoRutas.isEmpty())
			return;

		Double lat = DatosExploraGC.listadoRutas.get(0).getPunto_inicio().getDouble(1);
		Double lon = DatosExploraGC.listadoRutas.get(0).getPunto_inicio().getDouble(0);
		DatosExploraGC.listadoRutas.get(0).getCodigo();

		mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 10.0f));

	}

	/**
	 * Renders a view into a bitmap. The context must be an Activity, because it is cast to one to
	 * read the display size. The view is measured with the display's width and height and laid out
	 * over the whole display. It is then drawn onto an ARGB_8888 bitmap of its measured size.
	 */
	public static Bitmap createDrawableFromView(Context context, View view) {

		DisplayMetrics displayMetrics = new DisplayMetrics();

		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);

		view.layout(0, 0, displayMetrics.widthPixels,
				displayMetrics.heightPixels);

		view.buildDrawingCache();

		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
				view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);

		view.draw(canvas);

		return bitmap;

	}

	/**
	 * Linear search by the map's marker id. The index it returns is also the route's index in
	 * listadoRutas. It returns -1 when the id is not in markers, for example a marker removed
	 * after the list was reloaded.
	 */
	private int buscarMarker(String id) {

		for (int i = 0; i < markers.size(); i++) {
			if (markers.get(i).getId().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Opens the detail screen for the route at pos, passing its codigo, and finishes the host
	 * activity. It matches the info window click handling.
	 */
	private void goDetalleRuta(int pos) {

		Intent i = new Intent(getActivity(), DetalleRuta.class);
		i.putExtra("codigo", DatosExploraGC.listadoRutas.get(pos).getCodigo());
		getActivity().startActivity(i);
		getActivity().finish();

	}



	/**
	 * The dialog used by the network paths. id 0 shows the no-login text, 1 the no-connection
	 * text, and 2 the given message. Any other id leaves the layout's own text, and the button
	 * always dismisses.
	 */
	void lanzarDialogo(int id, String mensaje) {

		final Dialog dialogo = new Dialog(mContext);
		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogo.setContentView(R.layout.dialogo1boton);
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
		aceptar.setText(getString(R.string.ok));

		aceptar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialogo.dismiss();

			}
		});

		dialogo.show();

	}

}
