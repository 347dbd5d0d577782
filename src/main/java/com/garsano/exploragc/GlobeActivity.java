/*
 * Shows one stored hiking route on a flat-earth globe built with the G3M library. onCreate binds
 * the views and the side menu, cargarRuta reads the route record (track lines, points of interest,
 * WMS layer list, elevation grid and camera presets), and initGlobe assembles the widget from
 * renderers, storage, elevation providers, cameras and layers. cargarRuta must run first, because
 * initGlobe reads the grid path, sector, size and camera fields it fills. A camera constrainer
 * draws the route lines and marks once, when tiles, both elevation grids and every marker image
 * are ready. A ten-minute timer polls GPS, redraws the user mark and starts a route clock near the
 * start point, while the menu switches set flags that LoadModels reads to rebuild the layer set.
 */
package com.garsano.exploragc;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.garsano.exploragc.dataModels.DatosExploraGC;
import com.garsano.exploragc.dataModels.DatosRutas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.glob3.mobile.generated.AltitudeMode;
import org.glob3.mobile.generated.Angle;
import org.glob3.mobile.generated.Camera;
import org.glob3.mobile.generated.CameraDoubleTapHandler;
import org.glob3.mobile.generated.CameraRenderer;
import org.glob3.mobile.generated.CameraRotationHandler;
import org.glob3.mobile.generated.CameraSingleDragHandler;
import org.glob3.mobile.generated.CameraZoomAndRotateHandler;
import org.glob3.mobile.generated.Color;
import org.glob3.mobile.generated.CompositeElevationDataProvider;
import org.glob3.mobile.generated.ElevationData;
import org.glob3.mobile.generated.ElevationDataProvider;
import org.glob3.mobile.generated.G3MContext;
import org.glob3.mobile.generated.GEO2DCoordinatesData;
import org.glob3.mobile.generated.GEO2DLineRasterStyle;
import org.glob3.mobile.generated.GEOLineRasterSymbol;
import org.glob3.mobile.generated.GEOVectorLayer;
import org.glob3.mobile.generated.GTask;
import org.glob3.mobile.generated.Geodetic2D;
import org.glob3.mobile.generated.Geodetic3D;
import org.glob3.mobile.generated.ICameraConstrainer;
import org.glob3.mobile.generated.IElevationDataListener;
import org.glob3.mobile.generated.ILogger;
import org.glob3.mobile.generated.LayerSet;
import org.glob3.mobile.generated.LayerTilesRenderParameters;
import org.glob3.mobile.generated.LevelTileCondition;
import org.glob3.mobile.generated.Mark;
import org.glob3.mobile.generated.MarkTouchListener;
import org.glob3.mobile.generated.MarksRenderer;
import org.glob3.mobile.generated.MeshRenderer;
import org.glob3.mobile.generated.Planet;
import org.glob3.mobile.generated.Sector;
import org.glob3.mobile.generated.SectorAndHeightCameraConstrainer;
import org.glob3.mobile.generated.ShapesRenderer;
import org.glob3.mobile.generated.SingleBilElevationDataProvider;
import org.glob3.mobile.generated.StrokeCap;
import org.glob3.mobile.generated.StrokeJoin;
import org.glob3.mobile.generated.TimeInterval;
import org.glob3.mobile.generated.URL;
import org.glob3.mobile.generated.Vector2I;
import org.glob3.mobile.generated.WMSLayer;
import org.glob3.mobile.generated.WMSServerVersion;
import org.glob3.mobile.specific.G3MBuilder_Android;
import org.glob3.mobile.specific.G3MWidget_Android;
import org.glob3.mobile.specific.SQLiteStorage_Android;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are shared between UI-thread callbacks and GTask bodies run on the renderer
 * thread, such as the GPS coordinates written by listeners and read by pintarUsuario.
 */
@SuppressLint("ResourceAsColor")
public class GlobeActivity extends Activity{

	G3MBuilder_Android 						builder 				= null; 
	G3MWidget_Android 						_g3mWidget 				= null;
	Planet 									planet 					= null; 
	MarksRenderer 							marksRenderer 			= null; 
	MeshRenderer 							meshRenderer 			= null;
	ShapesRenderer 							shapesRenderer 			= null;
	/**
	 * Island sector: the camera is kept inside it shrunk by 0.1, the island elevation grid and the
	 * topo layer cover it, and its centre is the first camera target.
	 */
	Sector 									gcSector 				= Sector.fromDegrees(27.7116484957735, -15.90589160041418, 28.225913322423995, -15.32910937385168);
	/**
	 * Wider sector used by both base layers and as the top sector of ltrp.
	 */
	Sector 									canarySector 			= Sector.fromDegrees(27.6281, -18.2147, 29.4334, -13.33);
	/**
	 * Static and built only while null, so the island provider outlives one activity instance; the
	 * route provider below is rebuilt on every setElevationModels call.
	 */
	static SingleBilElevationDataProvider 	elevationDataProviderGC	= null;
	static SingleBilElevationDataProvider 	elevationDataProviderExtra 	= null;
	CompositeElevationDataProvider 			elevationDataProvider;
	/**
	 * Filled asynchronously by MyElevationDataListener: zone 0 writes elevationData (island grid)
	 * and zone 1 writes elevationDataExtra (route grid). Both stay null until their callbacks
	 * arrive, and the route drawing waits for both.
	 */
	ElevationData 							elevationData;
	ElevationData 							elevationDataExtra;
	/**
	 * 3D camera preset read from the cameras text in cargarRuta; applied by addRasterLineShapes
	 * and by threeDOptionItem when switching back to 3D.
	 */
	private double 							CamLat;
	private double 							CamLon;
	private double 							CamHight;
	private Angle 							heading;
	private Angle 							pitch;
	String									routeFolder;
	LayerSet 								layerSet;
	/**
	 * Passed to the planet renderer and to both ElevationCameraConstrainer instances, which
	 * multiply the height limit by it.
	 */
	final float verticalExaggeration = 1.0f;

	/**
	 * One set of tile parameters over canarySector, reused by every WMS layer and by each entry of
	 * the vector layer's parameter list.
	 */
	final LayerTilesRenderParameters ltrp = new LayerTilesRenderParameters(
			canarySector, 2, 4, 0, 19, new Vector2I(256, 256), new Vector2I(
					16, 16), false);

	/**
	 * Parallel lists: entry i of serverLayer, nombreLayer and layerSector describe one geology WMS
	 * layer, and the carto lists describe one cartography layer the same way. cargarRuta fills
	 * them from the same twelve-token record.
	 */
	private ArrayList<String> serverLayer,cartoServerLayer;
	private ArrayList<String> nombreLayer,cartoNombreLayer;
	private ArrayList<Sector> layerSector,cartoLayerSector;
	/**
	 * Set once the user is first found within 1000 m of the route start; from then on each
	 * position tick calls logicaRuta whatever the distance.
	 */
	private boolean doingRoute;

	/**
	 * Chooses the preset threeDOptionItem applies next and switches the pitch rule in the camera
	 * constrainer between the 2D and 3D cases.
	 */
	private boolean is3DActive = true;

	/**
	 * Read by addBaseLayer: true gives the LIDAR base layer, false the orthophoto one.
	 */
	private boolean baseLidar = true;

	/**
	 * 2D camera preset from the same cameras text; when applied, the pitch is forced to -90
	 * degrees so the view looks straight down.
	 */
	private double CamLat2D;
	private double CamLon2D, CamHeight2D;
	private Angle heading2D;
	/**
	 * Flips to true in the camera constrainer the first time the route is drawn, so showRoute runs
	 * only once.
	 */
	private boolean routeLoaded = false;
	/**
	 * The route's own elevation grid: a file under the external files folder named after the route
	 * code, with its sector and its rows and columns read from the bil text.
	 */
	private String bilPath;
	private Sector bilSector;
	private int bilRows;
	private int bilCols;
	/**
	 * The one mark for the user's position; pintarUsuario removes it before adding its
	 * replacement.
	 */
	private Mark userMark;

	/**
	 * Overlay flags read by addModel and addTopoModel. The menu handlers keep geology and
	 * cartography exclusive; topo toggles on its own.
	 */
	private boolean geoActive = false,cartoActive=false,topoActive=false;

	/**
	 * Becomes true once 30 minutes have passed since horaInicio; salir then calls guardarHistorial
	 * before finishing.
	 */
	private boolean toHistorial;

	/**
	 * Points of interest in the order the markers are built; getPosMarker and the mark dialog
	 * index back into this array.
	 */
	private JSONArray PInteres;

	private LocationManager GPSManager = null;
	private GPSLocation GPSPosition = null;
	private ProgressDialog GPSDialog = null;
	private CountDownTimer GPSTimeout = null;
	private boolean GPSActive = false;
	/**
	 * Length of the GPSMode countdown in milliseconds; its ticks come every 5000 ms.
	 */
	private final int WAIT_FOR_GPS = 30000; // 30"
	final int GPSMilsecsPast = 10000; // 10"
	private Geodetic2D GPSPoint;
	private Location last;
	private float DIST = 10;
	private boolean firstTime = true;
	/**
	 * Latest GPS coordinates, written by arrancarGPS, updateWithNewLocation and GPSLocation, and
	 * read by checkPositionUser and pintarUsuario. Both are 0 until a fix arrives.
	 */
	private double latitude,longitude;
	private Timer timer;
	private Handler handler;
	private TimerTask doAsynchronousTask;
	/**
	 * Time the route was first detected as started; checkTime measures the 30 minutes from it and
	 * it is never reset.
	 */
	private Date horaInicio;
	/**
	 * Route start point; punto_inicio stores longitude at index 0 and latitude at index 1.
	 */
	private double latInicioRuta,lonInicioRuta;

	private DatosRutas ruta; 
	private ArrayList<Marker> markers;
	/**
	 * One list of points per line of the route geometry; each becomes two raster line symbols in
	 * addRasterLineShapes.
	 */
	private ArrayList<LinkedList<Geodetic2D>> routes;
	private LinkedList<Geodetic2D> rt;
	/**
	 * Marker images are created once; loadMarkerImages sets this only after it has built images
	 * for a non-empty marker list.
	 */
	private boolean imagesGenerated = false;

	private String codigo;
	/**
	 * Corners of the box around every route point, built at the end of cargarRuta and used by
	 * calculatePriorityDistance.
	 */
	private Geodetic2D lower;
	private Geodetic2D upper;
	private RelativeLayout layoutGlobo;
	private RelativeLayout aviso;
	RelativeLayout.LayoutParams params;
	private RelativeLayout _placeHolder;

	private Context mContext;

	private LinearLayout datosGlobo;

	private Button okGracias;

	private CharSequence mTitle;
	private CharSequence mDrawerTitle;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView NavList;
	private String[] opcionesMenu;
	private MenuGloboAdapter globoAdapter;

	private Menu menu;

	/**
	 * Last tapped drawer row, or -1 before any tap; the adapter highlights it only for rows above
	 * 1.
	 */
	private int pos_elegida_menu = -1;

	private TextView cabecera;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.globo);
		mContext = this;

		// The route code selects the database record in cargarRuta; a saved state, when present,
		// overrides the intent extra.
		codigo = getIntent().getStringExtra("codigo");

		if(savedInstanceState != null) {
			// Restore the route code from the saved state
			codigo = savedInstanceState.getString("codigo",null);
		}

		bienvenido = (TextView)findViewById(R.id.textoBienvenidoRuta);
		bienvenido.setTypeface(DatosExploraGC.helvetica_medium);

		maximizar = (TextView)findViewById(R.id.textoMaximizar);
		maximizar.setTypeface(DatosExploraGC.helvetica);

		encargamos = (TextView)findViewById(R.id.textoNosEncargamos);
		encargamos.setTypeface(DatosExploraGC.helvetica);

		tiempo = (TextView)findViewById(R.id.textoTiempoGlobo);
		tiempo.setTypeface(DatosExploraGC.helvetica_light);

		distancia = (TextView)findViewById(R.id.textoDistanciaGlobo);
		distancia.setTypeface(DatosExploraGC.helvetica_light);

		pi = (TextView)findViewById(R.id.textoPIGlobo);
		pi.setTypeface(DatosExploraGC.helvetica_light);

		// cargarRuta writes into distancia, tiempo and pi at its end, so those three views must be
		// bound before this call.
		cargarRuta();

		gestos = (TextView)findViewById(R.id.textoGestos);
		gestos.setTypeface(DatosExploraGC.helvetica_medium);

		desp = (TextView)findViewById(R.id.textoDesplazamiento);
		desp.setTypeface(DatosExploraGC.helvetica_medium);

		zoom = (TextView)findViewById(R.id.textoZoom);
		zoom.setTypeface(DatosExploraGC.helvetica_medium);

		abatir = (TextView)findViewById(R.id.textoAbatir);
		abatir.setTypeface(DatosExploraGC.helvetica_medium);

		mTitle = mDrawerTitle = getTitle();

		// The drawer layout is kept in a static field of DatosExploraGC rather than in this
		// activity.
		DatosExploraGC.NavDrawerLayout  = (DrawerLayout) findViewById(R.id.drawer_globo);
		NavList = (ListView)findViewById(R.id.menu_globo);

		opcionesMenu = getResources().getStringArray(R.array.menu_lateral_globo);

		globoAdapter = new MenuGloboAdapter(this, opcionesMenu);
		NavList.setAdapter(globoAdapter);

		// The action bar gets its custom view here and is then hidden until the start notice is
		// dismissed with the OK button.
		configureActionBar(getActionBar());

		getActionBar().hide();

		cabecera = (TextView) findViewById(R.id.cabeceraActionBar);
		cabecera.setTypeface(DatosExploraGC.helvetica_medium);
		// The header shows the route name loaded by cargarRuta, and both drawer callbacks below
		// set it again.
		cabecera.setText(ruta.getNombre());

		// Both drawer callbacks invalidate the options menu, which makes onPrepareOptionsMenu
		// inflate it again.
		mDrawerToggle = new ActionBarDrawerToggle(this, DatosExploraGC.NavDrawerLayout, R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {

			@Override
			public void onDrawerClosed(View drawerView) {
				cabecera.setText(ruta.getNombre());
				invalidateOptionsMenu();
			}
			@Override
			public void onDrawerOpened(View drawerView) {
				cabecera.setText(ruta.getNombre());
				invalidateOptionsMenu();}	
		};

		DatosExploraGC.NavDrawerLayout.setDrawerListener(mDrawerToggle);

		// Rows 2 to 5 drive the overlay flags: row 2 clears geology and cartography, rows 3 and 4
		// flip their own flag and clear the other, row 5 flips topo. Every other row, rows 0 and 1
		// included, opens the cartography legend activity.
		NavList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position,long id) {
				pos_elegida_menu = position;
				// Redrawing the rows lets getView recompute each switch and the highlight from the
				// changed flags.
				globoAdapter.notifyDataSetChanged();
				Log.e("POSITION"," "+position);
				if(position==2){
					geoActive =false;
					cartoActive = false;
					LoadModels();
				} else if (position == 3){
					geoActive = geoActive ? false:true;
					cartoActive=false;
					LoadModels();
				} else if(position == 4){
					cartoActive = cartoActive ? false : true;
					geoActive =false;
					LoadModels();
				} else if (position == 5){
					topoActive = topoActive ? false : true;
					LoadModels();
				}else {
					Intent i = new Intent(GlobeActivity.this, LeyendaCartografia.class);
					startActivity(i);
				}
				globoAdapter.notifyDataSetChanged();
			}	
		});

		layoutGlobo = (RelativeLayout)findViewById(R.id.layoutGlobo);
		layoutGlobo.setFocusable(false);

		datosGlobo = (LinearLayout) findViewById(R.id.layoutDatosGlobo);

		aviso = (RelativeLayout) findViewById(R.id.avisoInicioGlobo);

		// The OK button stays hidden until initGlobe has created the widget, since its click
		// attaches _g3mWidget to the placeholder.
		okGracias = (Button) findViewById(R.id.botonOkAviso);
		okGracias.setTypeface(DatosExploraGC.helvetica);
		okGracias.setVisibility(View.GONE);

		okGracias.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				aviso.setVisibility(View.GONE);
				_placeHolder.addView(_g3mWidget);
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.MATCH_PARENT);
				_placeHolder.setLayoutParams(params);
				getActionBar().show();
				datosGlobo.setVisibility(View.VISIBLE);
			}
		});
		
		// Must follow cargarRuta: the elevation providers and constrainers built here read
		// bilPath, bilSector, bilRows and bilCols.
		initGlobe();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		// The position ticks end with the screen.
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * The box starts inverted (north -90, south 90, east -180, west 180) so the first point
	 * replaces every side. For points at latitudes 27.9 and 28.0 the box ends with north 28.0 and
	 * south 27.9. With no points the inverted values remain in upper and lower.
	 */
	void cargarRuta(){

		double _north 	= 	-90;
		double _south 	= 	90;
		double _east 	= 	-180;
		double _west 	= 	180;

		routes = new ArrayList<LinkedList<Geodetic2D>>();
		markers = new ArrayList<Marker>();

		try {

			ruta = DatosExploraGC.db.obtenerRuta(codigo);
			routeFolder = codigo;

			if (ruta != null)
			{

				PInteres = ruta.getPinteres();
				String cameras = ruta.getCameras();
				String bildata = ruta.getDataBil();
				String layer = ruta.getLayer();

				Log.e("CAMERAS", " "+cameras);

				JSONObject route = ruta.getCoordenadas();

				// The geometry is read from the first feature only; its coordinates are an array
				// of lines, each an array of [longitude, latitude] pairs.
				JSONArray rutas = route.getJSONArray("features").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");

				for(int i = 0; i < rutas.length(); i++ )
				{
					rt = new LinkedList<Geodetic2D>();

					JSONArray routeData = rutas.getJSONArray(i);

					for(int j=0;j<routeData.length();j++){

						JSONArray wpData = routeData.getJSONArray(j);

						// GeoJSON order: index 1 is latitude, index 0 longitude.
						double lat = wpData.getDouble(1);
						double lon = wpData.getDouble(0);

						if (lat > _north) {
							_north = lat;
						}
						if (lat < _south) {
							_south = lat;
						}
						if (lon > _east) {
							_east = lon;
						}
						if (lon < _west) {
							_west = lon;
						}
						rt.add(new Geodetic2D(Angle.fromDegrees(lat), Angle.fromDegrees(lon)));
					}
					routes.add(rt);
				}

				for(int i=0; i<PInteres.length();i++){

					JSONObject feat = PInteres.getJSONObject(i);

					String ptName 	= feat.getString("nombre");
					double lat		= feat.getDouble("lat");
					double lon 		= feat.getDouble("lon");
					// The theme id of each point goes into its Marker; the dialog in getMark reads
					// the theme again from PInteres.
					int tipo  		= feat.getJSONObject("tematica").getInt("id");

					Log.e("TIPO"," "+tipo);

					markers.add(new Marker(lat, lon,ptName,tipo));	
				}
				Log.e("MARKERS", " "+markers);

				// Splitting on both CR and LF works for either line ending, and StringTokenizer
				// returns no empty tokens, so blank lines are skipped.
				StringTokenizer  layerTokens = new StringTokenizer(layer,"\r\n");
				Log.e("LAYER", " "+layerTokens);

				serverLayer = new ArrayList<String>();
				nombreLayer = new ArrayList<String>();
				layerSector = new ArrayList<Sector>();
				cartoServerLayer = new ArrayList<String>();
				cartoNombreLayer = new ArrayList<String>();
				cartoLayerSector = new ArrayList<Sector>();

				try{

					// Each pass reads a twelve-token record: geology URL, name and four corners,
					// then cartography URL, name and four corners. The loop has no exit test; it
					// ends only when nextToken or a parse throws.
					while(true){

						serverLayer.add(layerTokens.nextToken());

						nombreLayer.add(layerTokens.nextToken());

						double lat1 = Double.parseDouble(layerTokens.nextToken());
						double lon1 = Double.parseDouble(layerTokens.nextToken());
						double lat2 = Double.parseDouble(layerTokens.nextToken());
						double lon2 = Double.parseDouble(layerTokens.nextToken());

						layerSector.add(Sector.fromDegrees(lat1, lon1,lat2, lon2));

						cartoServerLayer.add(layerTokens.nextToken());

						cartoNombreLayer.add(layerTokens.nextToken());

						lat1 = Double.parseDouble(layerTokens.nextToken());
						lon1 = Double.parseDouble(layerTokens.nextToken());
						lat2 = Double.parseDouble(layerTokens.nextToken());
						lon2 = Double.parseDouble(layerTokens.nextToken());

						cartoLayerSector.add(Sector.fromDegrees(lat1, lon1,lat2, lon2));
					}
				}	catch (Exception e) {

					// The grid file sits under externalFiles/<code>/<code>.bil and is turned into
					// a file URL for SingleBilElevationDataProvider.
					File file = new File(new File(mContext.getExternalFilesDir(""), ruta.getCodigo()),ruta.getCodigo() + ".bil");
					bilPath = "file://"+file.getPath();

					// The bil text holds four corner values, then the row count and the column
					// count.
					StringTokenizer bilTokens = new StringTokenizer(bildata,"\r\n");
					Log.e("BILDATA", " "+bilTokens);

					double lat1 = Double.parseDouble(bilTokens.nextToken());
					double lon1 = Double.parseDouble(bilTokens.nextToken());
					double lat2 = Double.parseDouble(bilTokens.nextToken());
					double lon2 = Double.parseDouble(bilTokens.nextToken());

					bilRows = Integer.valueOf(bilTokens.nextToken());
					bilCols = Integer.valueOf(bilTokens.nextToken());

					// Corners are given as lower latitude and longitude first, then upper.
					bilSector = Sector.fromDegrees(lat1, lon1, lat2, lon2);

					// Camera text order: 3D latitude, longitude, height, heading and pitch, one
					// skipped token, then 2D latitude, longitude, height and heading.
					StringTokenizer cameraTokens = new StringTokenizer(cameras,"\r\n");
					Log.e("CAMERAS", " "+cameraTokens);

					CamLat = Double.parseDouble(cameraTokens.nextToken());
					CamLon = Double.parseDouble(cameraTokens.nextToken());
					CamHight = Double.parseDouble(cameraTokens.nextToken());
					heading = Angle.fromDegrees(Double.parseDouble(cameraTokens.nextToken()));
					// Pitch is capped at -15 degrees to match the 3D camera rule: a stored -10
					// becomes -15, a stored -40 stays -40.
					pitch = Angle.fromDegrees(Math.min(Double.parseDouble(cameraTokens.nextToken()),-15));

					cameraTokens.nextToken();

					CamLat2D = Double.parseDouble(cameraTokens.nextToken());
					CamLon2D = Double.parseDouble(cameraTokens.nextToken());
					CamHeight2D = Double.parseDouble(cameraTokens.nextToken());		
					heading2D = Angle.fromDegrees(Double.parseDouble(cameraTokens.nextToken()));

					latInicioRuta = ruta.getPunto_inicio().getDouble(1);
					lonInicioRuta = ruta.getPunto_inicio().getDouble(0);
				}
			}
		} catch (JSONException je) {
			Log.e("ERROR JSON", " "+je);
		}
		upper = new Geodetic2D(Angle.fromDegrees(_north), Angle.fromDegrees(_east));
		lower = new Geodetic2D(Angle.fromDegrees(_south), Angle.fromDegrees(_west));

		// The points-of-interest label starts at zero visited out of the total count.
		distancia.setText(ruta.getDistancia()+"km");
		tiempo.setText(ruta.getDuracion());
		pi.setText("0/"+ruta.getPinteres().length());
	}

	/**
	 * Every builder setter must run before createWidget; the order here is planet, renderers,
	 * camera constraints, storage, elevation, camera handlers, layers.
	 */
	@SuppressLint("NewApi")
	void initGlobe() {

		//INICIALIZOS BUILDER
		builder = new G3MBuilder_Android(this);

		planet = Planet.createFlatEarth();
		builder.setPlanet(planet);

		setRenderers();

		// Set background color
		builder.setBackgroundColor(Color.fromRGBA255(40, 80, 255, 255));

		// Constrain the camera to the island sector and a maximum height
		final SectorAndHeightCameraConstrainer cc = new SectorAndHeightCameraConstrainer(gcSector.shrinkedByPercent(0.1f), 150000);

		builder.addCameraConstraint(cc);
		// This constrainer does two jobs on each camera change: a one-time trigger that draws the
		// route, and the pitch rules for 2D and 3D.
		builder.addCameraConstraint(new ICameraConstrainer() {

			@Override
			public void dispose() {
			}

			@Override
			public boolean onCameraChange(Planet planet,Camera previousCamera,Camera nextCamera) {

				// The route waits for the widget, both elevation grids and at least one rendered
				// tile, since marks are placed at terrain height read from those grids.
				if (!routeLoaded && _g3mWidget != null 
						&& elevationDataExtra != null && _g3mWidget.getPlanetRenderer().getNumberOfRenderedTiles() > 0 && elevationData != null){

					// Images are sized against the next camera's viewport; loadMarkerImages does
					// nothing while that viewport is still zero, and the check repeats on later
					// camera changes until the images report ready.
					loadMarkerImages(_g3mWidget.getG3MContext(), nextCamera, 10.0, false);
					if (areMarkersReadyToDraw()) {
						routeLoaded = true;
						showRoute();
					} else {
						ILogger.instance().logInfo("Markers aren't ready to use yet");
					}
				} 
				// In 2D a pitch change is undone unless the new pitch is -90 or below. Otherwise,
				// in 3D or with the pitch unchanged, any camera with pitch above -15 is undone: a
				// move to -10 degrees restores the previous camera, -20 passes.
				if(previousCamera.getPitch()._degrees != nextCamera.getPitch()._degrees && is3DActive == false){

					if(nextCamera.getPitch()._degrees > -90){
						nextCamera.copyFrom(previousCamera);
					}
				}else {
					if(nextCamera.getPitch()._degrees > -15){
						nextCamera.copyFrom(previousCamera);
					}
				}
				return false;
			}
		});

		setStorage();
		setElevationModels();
		setCameras();
		setLayers();

		// Builds the widget from everything configured above; later layer changes go through the
		// layerSet field, not the builder.
		_g3mWidget = builder.createWidget();
		_placeHolder = (RelativeLayout)findViewById(R.id.g3mWidgetHolderShort);
		okGracias.setVisibility(View.VISIBLE);
		// Starting view above the island centre at 70000 m; addRasterLineShapes later animates to
		// the route preset.
		_g3mWidget.getG3MWidget().setCameraPosition(new Geodetic3D(gcSector.getCenter(), 70000));
		
		// Started last because each tick posts renderer tasks through _g3mWidget.
		timerCheckPosition();
	}

	/**
	 * The Timer fires on its own thread, first at once and then every 600000 ms (10 x 60 x 1000),
	 * and hands the work to a Handler created here on the UI thread, so the location calls and
	 * toasts run on the main thread.
	 */
	private void timerCheckPosition() {

		handler = new Handler();
		timer = new Timer();
		doAsynchronousTask = new TimerTask() {  

			@Override  
			public void run() {  
				handler.post(new Runnable() {  
					public void run() {   

						try {
							// arrancarGPS must come first: checkPositionUser calls pararGPS, which
							// uses the GPSManager that arrancarGPS sets.
							arrancarGPS();
							checkPositionUser();

						} catch (Exception e) {  
							Log.e("EXCEPCION"," "+e);
						}   
					}  
				});   
			}  
		};   
		timer.schedule(doAsynchronousTask, 0, 10*60*1000); //cada 10 minutos
	}

	//POSICIONAR EL USUARIO Y EMPEZAR LOS TIEMPO SI ESTA EN EL ROJO

	private void checkPositionUser() {

		// Locations with an empty provider name only carry coordinates for distanceTo.
		Location userLocation = new Location("");
		userLocation.setLatitude(latitude);
		userLocation.setLongitude(longitude);

		Location startLocation = new Location("");
		startLocation.setLatitude(latInicioRuta);
		startLocation.setLongitude(lonInicioRuta);	

		Log.e("LAT1", " "+latitude + " LON1 "+longitude);
		Log.e("LAT2", " "+latInicioRuta + " LON2 "+lonInicioRuta);

		// Location updates are stopped again on every tick, so between ticks only the stored
		// coordinates remain.
		pararGPS();

		pintarUsuario();

		if(doingRoute){

			logicaRuta();

		} else {

			// Straight-line distance under 1000 m starts the route: 800 m from the start begins
			// timing, 1200 m does nothing. horaInicio is set only on the first start.
			if(userLocation.distanceTo(startLocation) < 1000){
				if(horaInicio == null)
					horaInicio = new Date();
				doingRoute = true;
				logicaRuta();
			} 
		}
	}

	/**
	 * The mark is rebuilt on the renderer thread, where marksRenderer is used. The first call only
	 * adds a mark; later calls remove the previous userMark before adding the new one. Height
	 * comes from the route grid inside bilSector and from the island grid elsewhere.
	 */
	private void pintarUsuario() {

		if(firstTime == true){

			Log.e("DENTRO", "PINTAR USUARIO 1");

			GTask task = new GTask(){

				@Override
				public void run(G3MContext context) {

					GPSPoint = null;
					GPSPoint = new Geodetic2D(Angle.fromDegrees(latitude), Angle.fromDegrees(longitude));

					double height ;

					if(bilSector.contains(GPSPoint)){
						// The first drawing falls back to height 0 while the needed grid has not
						// arrived.
						if(elevationDataExtra != null)
							height = elevationDataExtra.getElevationAt(GPSPoint);
						else 
							height = 0;
					} else {
						if(elevationData != null)
							height = elevationData.getElevationAt(GPSPoint);
						else 
							height = 0;
					}

					Log.e("POSUSUARIO"," "+latitude+ " "+longitude);
					// firstTime is cleared inside the renderer task, so the remove-and-replace
					// branch applies from the next tick on.
					firstTime = false;
					userMark = new Mark(
							"Usted",
							new URL("file:///mark.png", false),  
							new Geodetic3D(Angle.fromDegrees(latitude), Angle.fromDegrees(longitude), 1*height),
							AltitudeMode.ABSOLUTE,
							4500000,
							true,
							12,
							Color.newFromRGBA(1, 1, 1, 1),
							Color.newFromRGBA(0, 0, 0, 1),
							2,
							null,
							true,
							null,
							true);

					marksRenderer.addMark(userMark);
				}
			}; 
			_g3mWidget.getG3MContext().getThreadUtils().invokeInRendererThread(task, true);

		} else {

			Log.e("DENTRO", "PINTAR USUARIO 2");

			GTask task1 = new GTask(){

				@Override
				public void run(G3MContext context) {

					GPSPoint = null;
					GPSPoint = new Geodetic2D(Angle.fromDegrees(latitude), Angle.fromDegrees(longitude));

					double height ;

					// This branch reads the grids without null checks, so it relies on them having
					// arrived by the second tick.
					if(bilSector.contains(GPSPoint)){
						height = elevationDataExtra.getElevationAt(GPSPoint);
					} else {
						height = elevationData.getElevationAt(GPSPoint);
					}

					Log.e("POSUSUARIO"," "+latitude+ " "+longitude);

					// Removing before adding keeps a single user mark on the globe.
					marksRenderer.removeMark(userMark);
					userMark = null;

					userMark = new Mark(
							"Usted",
							new URL("file:///mark.png", false),  
							new Geodetic3D(Angle.fromDegrees(latitude), Angle.fromDegrees(longitude), 1*height),
							AltitudeMode.ABSOLUTE,
							4500000,
							true,
							12,
							Color.newFromRGBA(1, 1, 1, 1),
							Color.newFromRGBA(0, 0, 0, 1),
							2,
							null,
							true,
							null,
							true);

					marksRenderer.addMark(userMark);
				}
			}; 
			_g3mWidget.getG3MContext().getThreadUtils().invokeInRendererThread(task1, true);

		}


	}

	/**
	 * Route logic is at present only the elapsed-time check.
	 */
	private void logicaRuta() {

		checkTime();
	}


	/**
	 * Requires horaInicio to be set; checkPositionUser sets it before its first logicaRuta call.
	 */
	private void checkTime() {

		if(toHistorial == false){

			Date ahora = new Date();
			// Example: 1,860,000 ms elapsed is 1,860 s, or 31 minutes, which reaches the 30-minute
			// mark. Once toHistorial is true, it stays true.
			long diff = ahora.getTime() - horaInicio.getTime();

			long seconds = diff / 1000;
			long minutes = seconds / 60;

			if(minutes >= 30){
				toHistorial = true;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The drawer toggle consumes the home button first; only the exit item is handled here,
		// and anything else goes to the superclass.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;	
		}

		// Handle your other action bar items...
		switch (item.getItemId()) {

		case R.id.action_salir:
			salir();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * The history entry is saved only when the route ran at least 30 minutes; the activity
	 * finishes either way.
	 */
	private void salir() {

		if(toHistorial){
			//GUARDAR EN HISTORIAL
			guardarHistorial();
		}

		finish();
	}

	private void guardarHistorial() {
	}

	@Override 
	public boolean onPrepareOptionsMenu (Menu menu) {		

		MenuInflater inflater = getMenuInflater();
		// Prepared again on every invalidate: the items are inflated afresh, not added twice.
		menu.clear();
		inflater.inflate(R.menu.menu_globo, menu);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void setTitle(CharSequence title) {
		// mTitle keeps the last title set here.
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}


	/**
	 * Both steps touch renderer state (marks and the vector layer), so they run in one task on the
	 * renderer thread.
	 */
	private void showRoute() {

		GTask task = new GTask() {

			@Override
			public void run(G3MContext context) {
				addMarkers(markers);	
				addRasterLineShapes(routes);

			}
		};
		_g3mWidget.getG3MContext().getThreadUtils().invokeInRendererThread(task, true);	
	}


	/**
	 * Computes the camera distance used as each mark's priority from the route box size and the
	 * mark count. Both tangents start as NaN and x != x is true only for NaN, so the first branch
	 * sets the vertical tangent to 0.30 and derives the horizontal one from the viewport ratio.
	 */
	private double calculatePriorityDistance(int totalMarks){
		Camera c = _g3mWidget.getNextCamera();

		double widthAngleTan = Double.NaN;
		double heightAngleTan = Double.NaN;

		// Example: a viewport 1920 high and 1080 wide gives ratio 1.778, a horizontal tangent of
		// 0.30 / 1.778 = 0.169, and tanAlfa 0.30.
		double ratioScreen = (double) c.getViewPortHeight() / c.getViewPortWidth();
		if((widthAngleTan != widthAngleTan) && (heightAngleTan != heightAngleTan)){

			heightAngleTan = 0.30;
			widthAngleTan = heightAngleTan / ratioScreen;
		}
		else{
			if(widthAngleTan != widthAngleTan){
				widthAngleTan = heightAngleTan / ratioScreen;
			}else if(heightAngleTan != heightAngleTan){
				heightAngleTan = widthAngleTan * ratioScreen;
			}
		}
		ILogger.instance().logInfo("tan horizontal: " + Double.toString(widthAngleTan));
		ILogger.instance().logInfo("tan vertical" + Double.toString(heightAngleTan));

		final double tanAlfa = Math.max(widthAngleTan, heightAngleTan);

		ILogger.instance().logInfo("tan alfa/2: " + Double.toString(tanAlfa));

		// The south-east corner pairs the south latitude with the east longitude, so eastDt is the
		// north-south length along the east edge and southDt the east-west length along the south
		// edge.
		Geodetic2D southEast = new Geodetic2D(lower._latitude, upper._longitude );

		final double eastDt = planet.computePreciseLatLonDistance(upper, southEast);
		final double southDt = planet.computePreciseLatLonDistance(southEast, lower);

		final double bboxLength = Math.max(eastDt, southDt);

		ILogger.instance().logInfo("Longitud del segmento: " + Double.toString(bboxLength));

		// priority distance: five times the bounding box length over twice the mark count times tan alfa
		double priorityDt = (5 * bboxLength) / (totalMarks *2 * tanAlfa);
		ILogger.instance().logInfo("Priority distance: " + Double.toString(priorityDt));

		return priorityDt;
	}

	private void addMarkers(ArrayList<Marker> markerList) {

		// Each mark gets at least this priority: a computed 4167 stays, a computed 900 becomes
		// 1500.
		final double MIN_PRIORITY = 1500;
		double priority = calculatePriorityDistance(markerList.size());


		for(int i=0; i<markerList.size();i++){

			// Set the minimum visibility priority allowed for marks 
			markerList.get(i).setPriority(Math.max(priority, MIN_PRIORITY));
			// addMarkers always asks for icon marks, whose images areMarkersReadyToDraw confirmed
			// before showRoute ran.
			Mark m = getMark(markerList.get(i),true);
			marksRenderer.addMark(m);

		}
	}


	/**
	 * Builds one vector layer holding every route line, then moves the camera and rebuilds the
	 * layer set. The vector layer gets one copy of ltrp per route.
	 */
	private void addRasterLineShapes(ArrayList<LinkedList<Geodetic2D>> rt) {

		// An empty dash array with a dash count of 0 gives solid strokes.
		float[] dashLengths = new float[0];
		final int dashCount = 0;

		Color c = Color.red();

		ArrayList<LayerTilesRenderParameters> vectoParams = new ArrayList<LayerTilesRenderParameters>();

		for (int i=0; i<rt.size();i++){
			vectoParams.add(ltrp);
		}

		vectorialLayer = new GEOVectorLayer(vectoParams);

		for(int i=0;i<rt.size();i++){

			ArrayList<Geodetic2D> lineCoordinates = new ArrayList<Geodetic2D>(rt.get(i));

			// Each route gets two symbols: a black 4-wide outline added first and a red 3-wide
			// line added after it, over the same points.
			GEO2DLineRasterStyle outlineStyle = new GEO2DLineRasterStyle(
					Color.black(), 4, StrokeCap.CAP_ROUND,
					StrokeJoin.JOIN_ROUND, 1, dashLengths, dashCount, 0);

			GEO2DLineRasterStyle lineStyle = new GEO2DLineRasterStyle(
					c, 3, StrokeCap.CAP_ROUND,
					StrokeJoin.JOIN_ROUND, 1, dashLengths, dashCount, 0);

			vectorialLayer.addSymbol(new GEOLineRasterSymbol(new GEO2DCoordinatesData(lineCoordinates), outlineStyle));
			vectorialLayer.addSymbol(new GEOLineRasterSymbol(new GEO2DCoordinatesData(lineCoordinates), lineStyle));

		}

		// Three-second flight to the 3D preset read in cargarRuta.
		_g3mWidget.getG3MWidget().setAnimatedCameraPosition(TimeInterval.fromSeconds(3),
				new Geodetic3D(Angle.fromDegrees(CamLat), Angle.fromDegrees(CamLon), CamHight),
				heading, pitch );	


		// vectorialLayer is assigned above, so this rebuild includes the route lines.
		LoadModels();

	}

	/**
	 * Null until addRasterLineShapes runs; LoadModels adds it only when set.
	 */
	private GEOVectorLayer vectorialLayer;

	/**
	 * Builds the globe mark for one Marker at terrain height, with a touch listener that opens the
	 * point-of-interest dialog. Any exception during building is printed and null is returned.
	 */
	private Mark getMark(Marker marker,boolean withIcon) {

		Mark mark = null;

		try {

			MarkTouchListener listener = new MarkTouchListener(){

				@Override
				public boolean touchedMark(Mark mark) {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {

								// An image mark has no label: the name is that of the Marker it was made for.
								final String name = marker.name;

								// getPosMarker returns -1 when no name matches; getJSONObject(-1)
								// then throws and the catch below only prints the message, so no
								// dialog appears.
								int pos = getPosMarker(name);

								Log.e("POS"," "+pos);

								final Dialog dialog = new Dialog(GlobeActivity.this);
								LayoutInflater inflater = (LayoutInflater)GlobeActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View vi = inflater.inflate(R.layout.info_windows_pi, null);

								TextView nombre = (TextView)vi.findViewById(R.id.nombrePiGlobo);
								nombre.setTypeface(DatosExploraGC.helvetica_medium);
								nombre.setText(name);

								TextView tipo = (TextView)vi.findViewById(R.id.tipoPiRuta);
								tipo.setTypeface(DatosExploraGC.helvetica_light);
								tipo.setText("TIPOLOGIA: "+PInteres.getJSONObject(pos).getJSONObject("tematica").getString("descripcion"));

								ImageView fotoPi = (ImageView)vi.findViewById(R.id.imagenPi);

								String foto = PInteres.getJSONObject(pos).getString("img");

								if(foto != null ){
									// The image is loaded from its URL when the current detail
									// route is not stored locally and a connection exists.
									// Otherwise a local copy is looked for, then the URL, then a
									// greyscale theme picture.
									if(DatosExploraGC.db.existeRuta(DatosExploraGC.rutaDetalle.getCodigo()) == false && DatosExploraGC.util.hasInternet(mContext)){

										if(DatosExploraGC.util.hasInternet(mContext)){
											DatosExploraGC.imageLoader.displayImage(foto, fotoPi, DatosExploraGC.options);
										} 
										else {
											//EN BLANCO Y NEGRO

											int idTematica = PInteres.getJSONObject(pos).getJSONObject("tematica").getInt("id");

											// Theme id to greyscale picture: 15, 17 and 18 share
											// the fauna image, and ids not listed leave the image
											// view empty.
											switch (idTematica) {

											case 1:
												fotoPi.setBackgroundResource(R.drawable.pi_bn_arqueologia_small);
												break;
											case 2:
												fotoPi.setBackgroundResource(R.drawable.pi_bn_etnografia_small);
												break;
											case 3:
												fotoPi.setBackgroundResource(R.drawable.pi_bn_geologia_small);
												break;
											case 14:
												fotoPi.setBackgroundResource(R.drawable.pi_bn_flora_small);
												break;	
											case 15:
												fotoPi.setBackgroundResource(R.drawable.pi_bn_fauna_small);
												break;
											case 17:
												fotoPi.setBackgroundResource(R.drawable.pi_bn_fauna_small);
												break;
											case 18:
												fotoPi.setBackgroundResource(R.drawable.pi_bn_fauna_small);
												break;
											case 19:
												fotoPi.setBackgroundResource(R.drawable.pi_bn_cultura_small);
												break;
											}
										}
									} else

									{
										// The folder comes from DatosExploraGC.rutaDetalle, not
										// from this activity's codigo. A photo URL ending in
										// /p1.jpg is looked up as <files>/<code>/p1.jpg.
										String rutaBase = mContext.getApplicationContext().getExternalFilesDir("") + "/"
												+DatosExploraGC.rutaDetalle.getCodigo()+"/";

										String rutafotopi = rutaBase+foto.substring(foto.lastIndexOf("/")+1, foto.length());

										File imgFile = new File(rutafotopi);

										if(imgFile.exists())
										{
											Log.e("FOTO PI", "EXISTE");

											Log.e("RUTA", " "+imgFile);

											Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());


											fotoPi.setImageBitmap(myBitmap);

										}else {
											if(DatosExploraGC.util.hasInternet(mContext)){
												DatosExploraGC.imageLoader.displayImage(foto, fotoPi, DatosExploraGC.options);
											} 
											else {
												//EN BLANCO Y NEGRO

												int idTematica = PInteres.getJSONObject(pos).getJSONObject("tematica").getInt("id");

												switch (idTematica) {


												case 1:
													fotoPi.setBackgroundResource(R.drawable.pi_bn_arqueologia_small);
													break;
												case 2:
													fotoPi.setBackgroundResource(R.drawable.pi_bn_etnografia_small);
													break;
												case 3:
													fotoPi.setBackgroundResource(R.drawable.pi_bn_geologia_small);
													break;
												case 14:
													fotoPi.setBackgroundResource(R.drawable.pi_bn_flora_small);
													break;	
												case 15:
													fotoPi.setBackgroundResource(R.drawable.pi_bn_fauna_small);
													break;
												case 17:
													fotoPi.setBackgroundResource(R.drawable.pi_bn_fauna_small);
													break;
												case 18:
													fotoPi.setBackgroundResource(R.drawable.pi_bn_fauna_small);
													break;
												case 19:
													fotoPi.setBackgroundResource(R.drawable.pi_bn_cultura_small);
													break;
												}
											}
										}
									}
								} else {

									int idTematica = PInteres.getJSONObject(pos).getJSONObject("tematica").getInt("id");

									switch (idTematica) {


									case 1:
										fotoPi.setBackgroundResource(R.drawable.pi_bn_arqueologia_small);
										break;
									case 2:
										fotoPi.setBackgroundResource(R.drawable.pi_bn_etnografia_small);
										break;
									case 3:
										fotoPi.setBackgroundResource(R.drawable.pi_bn_geologia_small);
										break;
									case 14:
										fotoPi.setBackgroundResource(R.drawable.pi_bn_flora_small);
										break;	
									case 15:
										fotoPi.setBackgroundResource(R.drawable.pi_bn_fauna_small);
										break;
									case 17:
										fotoPi.setBackgroundResource(R.drawable.pi_bn_fauna_small);
										break;
									case 18:
										fotoPi.setBackgroundResource(R.drawable.pi_bn_fauna_small);
										break;
									case 19:
										fotoPi.setBackgroundResource(R.drawable.pi_bn_cultura_small);
										break;
									}
								}
								// Android requires the window feature to be requested before
								// content is set, so this call must precede setContentView.
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.setContentView(vi);
								dialog.setCancelable(true);

								dialog.show();
							} catch (Exception e) {
								System.out.println("Exception while showing PopUp : "+ e.getMessage());
							}
						}
					});


					return true;
				}
			};

			// The mark height comes from the grid chosen by bilSector, or stays 0 while that grid
			// is missing.
			Geodetic2D pos = marker.point.asGeodetic2D();

			double height = 0;
			if(bilSector.contains(pos)){
				if(elevationDataExtra != null)
					height = elevationDataExtra.getElevationAt(pos);
			} else {
				if(elevationData != null)
					height = elevationData.getElevationAt(pos);
			}

			Geodetic3D pos3D = new Geodetic3D(pos._latitude,pos._longitude,height);

			ILogger.instance().logInfo("Marca "+marker.name+" :"+pos3D.toString());

			// Icon marks use the image built earlier by Marker.createImage; the other form is a
			// yellow text label.
			if (withIcon){
				mark = new Mark(
						marker.imageForMark.finalImage, 
						marker.icon+"_",
						pos3D, 
						AltitudeMode.ABSOLUTE,
						marker.markerMaxHeight, 
						null,
						true, 
						listener,true);

			} else {
				mark = new Mark(marker.name,
						pos3D, 
						AltitudeMode.ABSOLUTE,
						marker.markerMaxHeight, 
						10, 
						Color.newFromRGBA(1, 1, 0, 1), 
						Color.newFromRGBA(0, 0, 0, 1),
						null,
						true,
						null);
			}

		}catch (Exception e) {
			e.printStackTrace();
			mark = null;
		}

		return mark;
	}


	/**
	 * Matches with contains, not equality, and returns the first hit: looking up Roque finds an
	 * earlier point named Roque Nublo. Returns -1 when nothing matches.
	 */
	private int getPosMarker(String nombre) throws JSONException {


		for(int i=0; i<PInteres.length();i++){

			if(PInteres.getJSONObject(i).getString("nombre").contains(nombre))
				return i;
		}

		return -1;
	}

	/**
	 * Switches between the 2D and 3D presets on the renderer thread. The flag changes after the 2D
	 * pitch is set and before the 3D pitch is set, so each new pitch is checked under the 3D rule,
	 * which accepts both -90 and the stored pitch of -15 or below. Under the 2D rule the stored 3D
	 * pitch would be undone.
	 */
	public void threeDOptionItem() {

		GTask t = new GTask() {

			@Override
			public void run(G3MContext context) {

				if(is3DActive == true){

					_g3mWidget.setCameraPosition(new Geodetic3D(Angle.fromDegrees(CamLat2D),
							Angle.fromDegrees(CamLon2D),
							CamHeight2D));
					_g3mWidget.setCameraHeading(heading2D);
					_g3mWidget.setCameraPitch(Angle.fromDegrees(-90.0));
					is3DActive = false;
				} else{
					is3DActive = true;
					_g3mWidget.setCameraPosition(new Geodetic3D(Angle.fromDegrees(CamLat),
							Angle.fromDegrees(CamLon),
							CamHight));

					_g3mWidget.setCameraHeading(heading);
					_g3mWidget.setCameraPitch(pitch);
				}
			}
		};
		_g3mWidget.getG3MContext().getThreadUtils().invokeInRendererThread(t, true);


	}

	/**
	 * Flips between the LIDAR and orthophoto base layers and rebuilds the layer set.
	 */
	public void changeBaseLayer() {
		if(baseLidar){
			baseLidar = false;
		} else {
			baseLidar = true;
		}
		LoadModels();
	}

	/**
	 * Rebuilds the whole layer set from the flags every time: base layer, then geology or
	 * cartography overlays, then topo, then route lines. removeAllLayers comes first, so repeated
	 * calls never stack duplicates.
	 */
	public void LoadModels(){

		layerSet.removeAllLayers(true);
		layerSet.addLayer(addBaseLayer());
		addModel();

		WMSLayer topoLayer = addTopoModel();
		if(topoLayer != null){
			layerSet.addLayer(topoLayer);
		}

		if (vectorialLayer != null)
		{
			layerSet.addLayer(vectorialLayer);
		}
	}

	/**
	 * Geology takes precedence: cartography layers are added only while geoActive is false. Layers
	 * go straight into layerSet; the return value is always null and LoadModels does not use it.
	 */
	public WMSLayer addModel(){

		if(geoActive){
			for(int i=0; i<serverLayer.size();i++){

				layerSet.addLayer(new WMSLayer(nombreLayer.get(i), 
						new URL(serverLayer.get(i), false),
						WMSServerVersion.WMS_1_1_0,
						layerSector.get(i),
						"image/png",
						"EPSG:4326",
						"",
						true,
						new LevelTileCondition(0, 17),
						TimeInterval.fromDays(36500),
						true,
						ltrp));
			}
		} else {
			if(cartoActive){

				for(int i=0; i<cartoServerLayer.size();i++){

					layerSet.addLayer(new WMSLayer(cartoNombreLayer.get(i), 
							new URL(cartoServerLayer.get(i), false),
							WMSServerVersion.WMS_1_1_0,
							cartoLayerSector.get(i),
							"image/png",
							"EPSG:4326",
							"",
							true,
							new LevelTileCondition(0, 17),
							TimeInterval.fromDays(36500),
							true,
							ltrp));
				}
			}
		}

		return null;

	}

	/**
	 * Returns null unless topoActive, and LoadModels skips a null result.
	 */
	public WMSLayer addTopoModel(){

		WMSLayer wmsLayer = null;

		if(topoActive){
			wmsLayer =new WMSLayer("TOPO",
					new URL("http://idecan2.grafcan.es/ServicioWMS/Callejero?", false),
					WMSServerVersion.WMS_1_1_0,
					gcSector,
					"image/png",
					"EPSG:4326",
					"",
					true,
					new LevelTileCondition(0, 17),
					TimeInterval.fromDays(36500),
					true,
					ltrp, 1);
		}

		return wmsLayer;
	}

	/**
	 * The marks renderer is kept in a field because pintarUsuario, addMarkers and GPSMode add and
	 * remove marks after the widget exists.
	 */
	void setRenderers() { 
		marksRenderer = new MarksRenderer(true);
		meshRenderer = new MeshRenderer();
		shapesRenderer = new ShapesRenderer();

		builder.addRenderer(marksRenderer); 
		builder.addRenderer(meshRenderer);
		builder.addRenderer(shapesRenderer);
	}

	void setCameras() {
		//Create the camera renderer and ADD 4 HANDLERS
		CameraRenderer cameraRenderer = new CameraRenderer();
		final boolean useInertia = true;
		cameraRenderer.addHandler(new CameraSingleDragHandler(useInertia));
		cameraRenderer.addHandler(new CameraZoomAndRotateHandler());
		cameraRenderer.addHandler(new CameraRotationHandler());
		cameraRenderer.addHandler(new CameraDoubleTapHandler());

		//ADD CAMERA RENDERER TO THE BUILDER!
		builder.setCameraRenderer(cameraRenderer);	

	}

	/**
	 * The same LayerSet instance goes to the planet renderer builder and stays in layerSet, so
	 * LoadModels can change it after the widget is built.
	 */
	void setLayers() {
		layerSet = new LayerSet();
		layerSet.addLayer(addBaseLayer());

		builder.getPlanetRendererBuilder().setLayerSet(layerSet);

	}


	/**
	 * A new layer object on each call; the two choices differ only in name and service, both JPEG
	 * over canarySector.
	 */
	public WMSLayer addBaseLayer(){

		WMSLayer wmsLayer = null;

		if(baseLidar)
			wmsLayer = new WMSLayer("LIDAR_MTL", 
					new URL("http://idecan1.grafcan.es/ServicioWMS/MTL?", false),
					WMSServerVersion.WMS_1_1_0,
					canarySector,
					"image/jpeg",
					"EPSG:4326",
					"",
					false,
					new LevelTileCondition(0, 17),
					TimeInterval.fromDays(30),
					true,
					ltrp);
		else {
			wmsLayer = new WMSLayer("WMS_OrtoExpress", 
					new URL("http://idecan1.grafcan.es/ServicioWMS/OrtoExpress?", false),
					WMSServerVersion.WMS_1_1_0,
					canarySector,
					"image/jpeg",
					"EPSG:4326",
					"",
					false,
					new LevelTileCondition(0, 17),
					TimeInterval.fromDays(30),
					true,
					ltrp);
		}



		return wmsLayer;
	}

	/**
	 * Routes a finished elevation request into the activity: zone 0 fills elevationData, any other
	 * zone elevationDataExtra. Errors and cancels leave the field null.
	 */
	class MyElevationDataListener implements IElevationDataListener { 
		private int _zone;

		MyElevationDataListener(int zone){ 
			_zone = zone; 
		} 

		@Override
		public void onData(Sector sector, Vector2I extent, ElevationData elevationData)  { 
			if (_zone == 0){
				GlobeActivity.this.elevationData = (elevationData); 
			}else { 
				GlobeActivity.this.elevationDataExtra = (elevationData); 
			} 
		} 

		@Override
		public void onError(Sector sector, Vector2I extent)  { } 

		@Override
		public void onCancel(Sector sector, Vector2I extent) { } 

		@Override
		public void dispose() { 

		} 
	} 

	/**
	 * The island provider is built only once per process because its field is static; the route
	 * provider always comes from the values cargarRuta read.
	 */
	void setElevationModels(){

		if (elevationDataProviderGC == null){

			elevationDataProviderGC = new SingleBilElevationDataProvider(new URL("file:///gc.bil", false), 
					gcSector, new Vector2I(1000, 1000));
		}

		elevationDataProviderExtra = new SingleBilElevationDataProvider(new URL(bilPath,false), 
				bilSector,new Vector2I(bilRows, bilCols));

		elevationDataProvider = new CompositeElevationDataProvider();
		// The composite holds the route provider first and the island provider second; the zone
		// indexes of the constrainers below rely on that order.
		elevationDataProvider.addElevationDataProvider(elevationDataProviderExtra);
		elevationDataProvider.addElevationDataProvider(elevationDataProviderGC);

		builder.getPlanetRendererBuilder().setElevationDataProvider(elevationDataProvider);
		builder.getPlanetRendererBuilder().setVerticalExaggeration(verticalExaggeration);

		// The island grid is requested straight from its provider into zone 0, and the composite
		// is asked for the route sector into zone 1.
		elevationDataProviderGC.requestElevationData(gcSector, new Vector2I(1000, 1000), new MyElevationDataListener(0), true); 

		elevationDataProvider.requestElevationData(bilSector, 
				new Vector2I(bilRows, bilCols), new MyElevationDataListener(1), true);

		// Zone 0 is the route grid, paired with bilRows and bilCols, and zone 1 the 1000 by 1000
		// island grid; each constrainer keeps the camera at least 100 m above its own grid.
		builder.addCameraConstraint(new ElevationCameraConstrainer(elevationDataProvider, verticalExaggeration,100, 0, bilRows, bilCols));
		builder.addCameraConstraint(new ElevationCameraConstrainer(elevationDataProvider, verticalExaggeration,100, 1, 1000, 1000));
	}

	/**
	 * Requests one grid from the provider when constructed and, once it arrives, undoes any camera
	 * move below (terrain + offset) x exaggeration. Example: terrain at 1200 m, offset 100,
	 * exaggeration 1 gives a 1300 m limit, so a camera at 1250 m is reset. Before the data arrives
	 * it allows every move.
	 */
	public class ElevationCameraConstrainer implements ICameraConstrainer { 

		ElevationData _ed = null; //data == null til we get the data 
		float _vertEx; 
		double _heightOffset; 

		public ElevationCameraConstrainer( 
				ElevationDataProvider edp, 
				float vertEx, 
				double minHeigth,int zone, int dimA,int dimB) { 
			_vertEx = vertEx; 
			_heightOffset = minHeigth; 

			edp.requestElevationData(edp.getSectors().get(zone), new Vector2I(dimA, dimB), 
					new MyElevationDataListener(this), true);			
		} 

		/**
		 * Built this way the constrainer requests no data, so _ed stays null and it never limits
		 * the camera.
		 */
		ElevationCameraConstrainer() {

		} 


		public boolean onCameraChange( 
				Planet planet, 
				Camera previousCamera, 
				Camera nextCamera) { 

			if (_ed != null){ 
				Geodetic3D geo = nextCamera.getGeodeticPosition();
				double limitHeight = (_ed.getElevationAt(geo.asGeodetic2D()) + _heightOffset ) * _vertEx;

				if (geo._height < limitHeight ){ 
					nextCamera.copyFrom(previousCamera); 
				}				 
			} 

			return true; 
		} 

		public void dispose() { 

		} 

		/**
		 * Stores the requested grid in its constrainer, which enables the height check.
		 */
		class MyElevationDataListener implements IElevationDataListener { 
			ElevationCameraConstrainer _vc; 

			MyElevationDataListener(ElevationCameraConstrainer vc){ 
				_vc = vc; 
			} 

			@Override
			public void onData(Sector sector, Vector2I extent, ElevationData elevationData) { 
				_vc._ed = elevationData; 
			} 

			@Override
			public void onError(Sector sector, Vector2I extent) { } 
			@Override
			public void onCancel(Sector sector, Vector2I extent) { } 
			@Override
			public void dispose() { } 

		} 
	}

	/**
	 * Uses the external cache folder, or the internal one when that is missing. On first use it
	 * copies the cacheLIDAR11 asset into g3m.cache, the same name then passed to
	 * SQLiteStorage_Android. Any failure is printed and the builder gets no storage.
	 */
	private void setStorage() {

		try { 

			File cacheDir = getExternalCacheDir();

			if(cacheDir==null || cacheDir.exists()==false){
				cacheDir = getCacheDir();// fall back to the internal cache
			}

			String documentsDirectory = cacheDir.getAbsolutePath();
			File cacheFile = new File(new File(documentsDirectory), "g3m.cache");
			if (!cacheFile.exists()) {

				String path = cacheFile.getAbsolutePath();

				InputStream in = getAssets().open("cacheLIDAR11");
				OutputStream out = new FileOutputStream(path);

				byte[] buf = new byte[1024];
				int len;

				// read returns -1 at end of stream, which ends the 1 KB copy loop.
				while ( (len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			}

			SQLiteStorage_Android storage = new SQLiteStorage_Android("g3m.cache", getApplicationContext());
			builder.setStorage(storage);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the activity, and the key is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // BACK KEY

			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Ready only when at least one marker exists and each has a finished image. With no points of
	 * interest this stays false, so routeLoaded never flips and showRoute is never called.
	 */
	public boolean areMarkersReadyToDraw() {

		if ((markers != null) && (markers.size() > 0)) {
			for (int i = 0; i < markers.size(); i++) {
				if (markers.get(i).imageForMark == null) {
					return false;
				}
				if (!markers.get(i).imageForMark.isImageReady()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}


	/**
	 * Returns false only while the viewport is zero. Images are built once for the whole list;
	 * with no markers imagesGenerated stays false and the call does nothing.
	 */
	public boolean loadMarkerImages(G3MContext context, Camera c,
			double percent, boolean isSquareMarker) {
		boolean ret = true;

		//check if the camera is initialized
		if ((c.getViewPortHeight() == 0) || (c.getViewPortWidth() == 0)){
			ret = false;
		}
		else if (!imagesGenerated) {
			if ((markers != null) && (markers.size() > 0)) {
				for (int i = 0; i < markers.size(); i++) {
					markers.get(i).createImage(getApplicationContext(), context, c, percent, isSquareMarker);
				}
				imagesGenerated = true;
			}
		}
		return ret;
	}


	/**
	 * Fixed-size variant of the image builder; it always returns true.
	 */
	public boolean loadMarkerImages(G3MContext context, int width, int height,
			boolean isSquareMarker) {
		if (!imagesGenerated) {
			if ((markers != null) && (markers.size() > 0)) {
				for (int i = 0; i < markers.size(); i++) {
					markers.get(i).createImage(getApplicationContext(), context, width, height, isSquareMarker);	
				}
				imagesGenerated = true;
				return true;
			}
			return true;
		}
		return true;
	}

	private TextView bienvenido,maximizar,encargamos,tiempo,distancia,pi;
	private TextView gestos,desp,zoom,abatir;


	/**
	 * Registers updates at most every 1000 ms and 500 m, then reads the last known GPS fix.
	 * checkPositionUser removes the registration again right after, so mostly the last known fix
	 * counts.
	 */
	public void arrancarGPS(){
		GPSManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		GPSManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 500, locationListener);
		Location location = GPSManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location != null) {

			latitude = location.getLatitude();
			longitude = location.getLongitude();
			Toast.makeText(mContext, "LAT: " + latitude + " LON: " + longitude,  Toast.LENGTH_SHORT).show();

		} else {

			Toast.makeText(mContext, "IMPOSIBLE OBTENER POSICIÓN GPS. POR FAVOR, INTÉNTELO EN UNA ZONA CON MAYOR COBERTURA", Toast.LENGTH_SHORT).show();
		}
	}

	private void updateWithNewLocation(Location location) {
		if (location != null) {

			latitude = location.getLatitude();
			longitude = location.getLongitude();

			Toast.makeText(mContext, "LAT: " + latitude + " LON: " + longitude,  Toast.LENGTH_SHORT).show();
		} else {

			Toast.makeText(mContext, "IMPOSIBLE OBTENER POSICIÓN GPS. POR FAVOR, INTÉNTELO EN UNA ZONA CON MAYOR COBERTURA", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A disabled provider is reported through updateWithNewLocation(null), which shows the
	 * no-coverage message.
	 */
	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {

			updateWithNewLocation(location);
		}

		public void onProviderDisabled(String provider){
			updateWithNewLocation(null);
		}

		public void onProviderEnabled(String provider){
		}

		public void onStatusChanged(String provider, int status, Bundle extras){
		}
	};

	/**
	 * Needs GPSManager set by arrancarGPS and clears it afterwards.
	 */
	public void pararGPS(){

		GPSManager.removeUpdates(locationListener); 
		GPSManager = null;
	}


	/**
	 * Separate on/off GPS mode with its own listener, progress dialog and 30-second timeout.
	 * Switching off removes GPSPosition's mark and updates on the renderer thread; switching on
	 * does nothing when the GPS provider is disabled.
	 */
	public void GPSMode() {
		// If it's already active, switch it off !
		if(GPSActive == true) {


			GTask task = new GTask() {

				@Override
				public void run(G3MContext context) {


					Mark m = GPSPosition.m;
					marksRenderer.removeMark(m);
					GPSManager.removeUpdates(GPSPosition);
					GPSManager = null;
					GPSActive = false;
				}
			};
			_g3mWidget.getG3MContext().getThreadUtils().invokeInRendererThread(task, true);

		} else
		{
			GPSManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

			if (GPSManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				GPSDialog = new ProgressDialog(this);
				GPSDialog.setMessage("Esto suele tardar unos segundos: por favor, espere ...");
				GPSDialog.setCancelable(false); 
				GPSDialog.show();
				GPSTimeout = null;
				// Counts down 30000 ms in 5000 ms ticks; a tick that sees GPSActive calls onFinish
				// early, and onFinish unregisters and shows an alert only if no fix arrived.
				GPSTimeout = new CountDownTimer(WAIT_FOR_GPS,5000)
				{
					public void onFinish()
					{		
						if (GPSActive == false)
						{
							GPSManager.removeUpdates(GPSPosition);
							GPSManager = null;
							GPSPosition = null;

							GPSDialog.dismiss();

							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();
						}
					}
					public void onTick(long millisUntilFinished) {
						ILogger.instance().logInfo("WAIT_FOR_GPS - Seconds past:" + Long.toString(millisUntilFinished/1000));
						if (GPSActive == true)
						{
							// Send a simulated onFinished...
							this.onFinish();
						}
					}
				};
				GPSTimeout.start();
				GPSPosition = null;
				GPSPosition = new GPSLocation();
				// Updates every 10000 ms with no minimum distance.
				GPSManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, GPSPosition);
			}
		}
	}

	/**
	 * Its fields mirror the activity's GPS fields, but onLocationChanged writes the activity's
	 * latitude and longitude and sets GPSActive, which ends the GPSMode wait.
	 */
	public class GPSLocation implements LocationListener
	{
		Geodetic2D GPSPoint;
		Location last;
		Mark m;
		final float DIST = 10;
		boolean firstTime = true;

		public GPSLocation(){		

		}

		public void onLocationChanged(Location loc) {

			latitude = loc.getLatitude();
			longitude = loc.getLongitude();

			Toast.makeText(mContext, "LATITUDE: " + latitude + " LONGITUDE: " + longitude,  Toast.LENGTH_SHORT).show();

			GPSActive = true;
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.e("DENTRO", "onProviderDisabled");
			// With GPSActive set, GPSMode switches the mode off; otherwise its provider check
			// fails and nothing happens.
			GPSMode();
		}
		@Override
		public void onProviderEnabled(String provider) { }
		@Override
		public void onStatusChanged(String provider,int status, Bundle extras) { }
	}

	/**
	 * One row per string of the drawer array. Rows 0 to 5 carry a switch (3D/2D, LIDAR/ORTO, no
	 * overlay, geology, cartography, topo); other rows hide it.
	 */
	public class MenuGloboAdapter extends BaseAdapter{

		private Context mContext;
		private String[] opciones;

		public MenuGloboAdapter(Context context, String[] opciones){

			mContext = context;
			this.opciones = opciones;

		}

		@Override
		public int getCount() {
			return opciones.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 1;
		}

		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final HolderConfiguracion holder;	

			LayoutInflater mInflater = LayoutInflater.from(mContext);

			if (convertView == null){

				convertView = mInflater.inflate(R.layout.vista_elemento_menu_globo, null);

				holder = new HolderConfiguracion();

				holder.opcionMenu = (TextView) convertView.findViewById(R.id.nombreElementoMenu);	
				holder.opcionMenu.setTypeface(DatosExploraGC.helvetica_medium);

				holder.onOff = (Switch) convertView.findViewById(R.id.switch2d3d);

				holder.fondo = (LinearLayout) convertView.findViewById(R.id.layoutElementoMenu);

				convertView.setTag(holder);

			}else {
				holder = (HolderConfiguracion) convertView.getTag();
			}

			holder.onOff.setVisibility(View.VISIBLE);
			// Each switch gets its row position as view id, so the handlers below can reach the
			// switches of rows 2, 3 and 4 with findViewById.
			holder.onOff.setId(position);
			// A recycled row's switch keeps the listener from its last getView; it must not fire here.
			holder.onOff.setOnCheckedChangeListener(null);

			// Checked states are set from the flags before the new listener is attached, so these
			// calls trigger no handler.
			if(position==0){

				if(is3DActive)
					holder.onOff.setChecked(true);
				else 
					holder.onOff.setChecked(false);

				holder.onOff.setTextOff("2D");
				holder.onOff.setTextOn("3D");
			} else if (position == 1){
				// Checked means orthophoto, so it mirrors baseLidar inverted.
				if(baseLidar)
					holder.onOff.setChecked(false);
				else 
					holder.onOff.setChecked(true);

				holder.onOff.setTextOff("LIDAR");
				holder.onOff.setTextOn("ORTO");
			} 
			else if (position==2){

				// The no-overlay row is checked only while neither geology nor cartography is on.
				if(cartoActive || geoActive){
					holder.onOff.setChecked(false);
				} else {
					holder.onOff.setChecked(true);
				}

				holder.onOff.setTextOff("OFF");
				holder.onOff.setTextOn("ON");
			}else if(position == 3){
				if(geoActive){
					holder.onOff.setChecked(true);
				} else {
					holder.onOff.setChecked(false);
				}

				holder.onOff.setTextOff("OFF");
				holder.onOff.setTextOn("ON");
			}
			else if(position == 4){
				if(cartoActive){
					holder.onOff.setChecked(true);
				} else {
					holder.onOff.setChecked(false);
				}

				holder.onOff.setTextOff("OFF");
				holder.onOff.setTextOn("ON");
			}
			else if(position == 5){
				if(topoActive){
					holder.onOff.setChecked(true);
				} else {
					holder.onOff.setChecked(false);
				}

				holder.onOff.setTextOff("OFF");
				holder.onOff.setTextOn("ON");
			}

			else {
				holder.onOff.setVisibility(View.GONE);
			}

			holder.opcionMenu.setText(opciones[position]);

			// Row 0 toggles the 3D preset and row 1 the base layer whatever isChecked says. In
			// rows 2 to 4, unchecking the sibling switches fires their own listeners with false,
			// which clear their flags and call LoadModels again.
			holder.onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					if(position == 0)
						threeDOptionItem();
					else if(position == 1)
						changeBaseLayer();
					else {
						if(position==2){
							if(isChecked){
								geoActive =false;
								cartoActive = false;
								
								Switch geoSwitch = (Switch)findViewById(3);
								geoSwitch.setChecked(false);
								
								Switch cartoSwitch = (Switch)findViewById(4);
								cartoSwitch.setChecked(false);
							} 
							LoadModels();
						} else if (position == 3){
							
							if(isChecked){
								geoActive = true;
								cartoActive=false;
								
								Switch noLayerSwitch = (Switch)findViewById(2);
								noLayerSwitch.setChecked(false);
								
								Switch cartoSwitch = (Switch)findViewById(4);
								cartoSwitch.setChecked(false);
							}
							else 
								geoActive = false;
							
							LoadModels();
						} else if(position == 4){
							
							if(isChecked){
								cartoActive = true;
								geoActive =false;
								
								Switch noLayerSwitch = (Switch)findViewById(2);
								noLayerSwitch.setChecked(false);
								
								Switch geoSwitch = (Switch)findViewById(3);
								geoSwitch.setChecked(false);
							}
							else 
								cartoActive = false;
							LoadModels();
						} else if (position == 5){
							// The topo row flips its flag rather than reading isChecked, so it
							// depends on the switch staying in step with topoActive.
							topoActive = topoActive ? false : true;
							LoadModels();
						}
					}
				}
			});

			// Only overlay rows (above 1) show the tapped-row highlight.
			if(position == pos_elegida_menu && position > 1){
				holder.fondo.setBackgroundColor(getResources().getColor(R.color.verdeActionBar));
				holder.opcionMenu.setTextColor(getResources().getColor(R.color.white1));
			} else {
				holder.fondo.setBackgroundColor(getResources().getColor(R.color.white1));
				holder.opcionMenu.setTextColor(getResources().getColor(R.color.textosMenu));
			}

			return convertView;
		}

		public class HolderConfiguracion{

			public Switch onOff;

			public LinearLayout fondo;

			public TextView opcionMenu;
		}

	}


	/**
	 * The custom view fills the bar's width and replaces the standard title area.
	 */
	public void configureActionBar(ActionBar actionBar){

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_HOME_AS_UP);

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView((getLayoutInflater().inflate(R.layout.actionbar, null)), new
				ActionBar.LayoutParams(
						ActionBar.LayoutParams.MATCH_PARENT,
						ActionBar.LayoutParams.WRAP_CONTENT));

		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.barraSuperior)));
	}


	/**
	 * The route code is all that is saved; onCreate and onRestoreInstanceState read it back, and
	 * everything else is reloaded from the database.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save the selected route code
		savedInstanceState.putString("codigo", codigo);
	}


	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore state members from saved instance
		codigo = savedInstanceState.getString("codigo");
	}




}
