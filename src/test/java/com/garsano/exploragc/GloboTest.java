/*
 * Robolectric tests for the 3D globe of downloaded route GC03 and for CacheFiller's tile-cache
 * fill. abrirGlobo builds the state a download leaves: it starts Login for its setup, fetches the
 * route JSON through Post, stores it with db.guardarRuta, saves the .bil grid and POI images with
 * bajar, reloads rutaDetalle from the database, then starts GlobeActivity. pulsarOk dismisses the
 * start notice and returns the G3MWidget_Android child; marcasPI, vistaUsted and capas read the
 * marks and layers from that widget. This file's own esperar polls in real time and also advances
 * the main looper, because frames and downloads depend on both. rellenar runs CacheFiller and
 * returns its callback's counts, and filasEnCache counts rows in g3m.cache.
 */
package com.garsano.exploragc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.garsano.exploragc.dataModels.DatosExploraGC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.glob3.mobile.generated.Camera;
import org.glob3.mobile.generated.GEOVectorLayer;
import org.glob3.mobile.generated.LayerSet;
import org.glob3.mobile.generated.Mark;
import org.glob3.mobile.generated.URL;
import org.glob3.mobile.generated.WMSLayer;
import org.glob3.mobile.specific.G3MWidget_Android;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The 3D globe of a downloaded route (GlobeActivity over the glob3 stand-in), its legend and the
 * tile-cache fill (CacheFiller), with the route stored the way DetalleRuta's download stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class GloboTest {

	/** Route GC03: POIs "Pinar de Tamadaba" (Flora) and "Pinzón azul" (Fauna). */
	private static final String CODIGO = "GC03";

	/**
	 * Runs once for the class, before any test.
	 */
	@BeforeClass
	public static void api() {
		ApiDePrueba.iniciar();
	}

	@Test
	public void abrirMuestraLaRutaYElAvisoYOkPoneElGlobo() throws Exception {
		// Before OK, the route's name, distance, time and the "visited/total" POI count ("0/2")
		// show, with the notice up and the action bar hidden.
		GlobeActivity globo = abrirGlobo();
		assertEquals("Pinar de Tamadaba", texto(globo, R.id.cabeceraActionBar));
		assertEquals("12.5km", texto(globo, R.id.textoDistanciaGlobo));
		assertEquals("5h", texto(globo, R.id.textoTiempoGlobo));
		assertEquals("0/2", texto(globo, R.id.textoPIGlobo));
		assertTrue(globo.findViewById(R.id.avisoInicioGlobo).isShown());
		assertFalse(globo.getActionBar().isShowing());

		pulsarOk(globo);
		assertEquals(View.GONE, globo.findViewById(R.id.avisoInicioGlobo).getVisibility());
		assertTrue(globo.getActionBar().isShowing());
		assertTrue(globo.findViewById(R.id.layoutDatosGlobo).isShown());
		ViewGroup sitio = globo.findViewById(R.id.g3mWidgetHolderShort);
		// The widget is in the holder once OK has been pressed.
		assertTrue(sitio.getChildAt(0) instanceof G3MWidget_Android);
	}

	@Test
	public void conLasDosRejillasAparecenLasMarcasLaLineaYLaVista3D() throws Exception {
		GlobeActivity globo = abrirGlobo();
		G3MWidget_Android widget = pulsarOk(globo);
		// The two image marks appear only after both elevation grids are loaded.
		esperar(() -> marcasPI(widget).size() == 2);

		for (View v : marcasPI(widget)) {
			Mark marca = (Mark) v.getTag();
			// Heights come from the grids: the route's .bil lies between 1499 and 1779 m.
			assertTrue(marca.getPosition()._height > 1000);
			assertNotNull(((TextView) v).getCompoundDrawables()[1]);
		}
		LayerSet capas = widget.getPlanetRenderer().getLayerSet();
		assertEquals("LIDAR_MTL", ((WMSLayer) capas.getLayer(0)).getName());
		GEOVectorLayer linea = (GEOVectorLayer) capas.getLayer(capas.size() - 1);
		// The route line is the last layer and holds two symbols.
		assertEquals(2, linea.getSymbolsCount());
		Camera camara = widget.getG3MWidget().getCurrentCamera();
		// The initial 3D view: latitude 28.03, height 4500 m, pitch -30 degrees.
		assertEquals(28.03, camara.getGeodeticPosition()._latitude._degrees, 1e-9);
		assertEquals(4500, camara.getGeodeticPosition()._height, 1e-9);
		assertEquals(-30, camara.getPitch()._degrees, 1e-9);
	}

	@Test
	public void tocarUnaMarcaMuestraSuPuntoDeInteres() throws Exception {
		GlobeActivity globo = abrirGlobo();
		G3MWidget_Android widget = pulsarOk(globo);
		esperar(() -> marcasPI(widget).size() == 2);

		// The second POI, so the name is not the first POI's by chance.
		for (View v : marcasPI(widget)) {
			// Clicks the mark at latitude 28.057, the Fauna POI.
			if (((Mark) v.getTag()).getPosition()._latitude._degrees == 28.057) {
				v.performClick();
			}
		}
		esperar(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialogo = ShadowDialog.getLatestDialog();
		assertTrue(dialogo.isShowing());
		assertEquals("Pinzón azul", ((TextView) dialogo.findViewById(R.id.nombrePiGlobo)).getText().toString());
		// The type line is "TIPOLOGIA: " followed by the POI's type.
		assertEquals("TIPOLOGIA: Fauna", ((TextView) dialogo.findViewById(R.id.tipoPiRuta)).getText().toString());
		assertNotNull(((ImageView) dialogo.findViewById(R.id.imagenPi)).getDrawable());
	}

	@Test
	public void elCajonCambiaVistaYCapasYAbreLaLeyenda() throws Exception {
		GlobeActivity globo = abrirGlobo();
		G3MWidget_Android widget = pulsarOk(globo);
		esperar(() -> marcasPI(widget).size() == 2);
		ListView lista = globo.findViewById(R.id.menu_globo);
		Camera camara = widget.getG3MWidget().getCurrentCamera();

		// Row 0's switch toggles 2D: pitch -90, latitude 28.051, height 7000 m; toggling again
		// returns to -30 and 4500 m.
		interruptor(lista, 0).performClick();
		esperar(() -> camara.getPitch()._degrees == -90);
		assertEquals(28.051, camara.getGeodeticPosition()._latitude._degrees, 1e-9);
		assertEquals(7000, camara.getGeodeticPosition()._height, 1e-9);
		interruptor(lista, 0).performClick();
		esperar(() -> camara.getPitch()._degrees == -30);
		assertEquals(4500, camara.getGeodeticPosition()._height, 1e-9);

		// Row 1's switch swaps the base layer between LIDAR_MTL and WMS_OrtoExpress.
		interruptor(lista, 1).performClick();
		assertEquals("[WMS_OrtoExpress, linea]", capas(widget).toString());
		interruptor(lista, 1).performClick();
		assertEquals("[LIDAR_MTL, linea]", capas(widget).toString());

		// The drawer is opened before rows are tapped.
		DatosExploraGC.NavDrawerLayout.openDrawer(lista);
		// Rows 3 and 4 add the route's geology or mapping layer, each replacing the other; row 2
		// removes both.
		tocarFila(lista, 3);
		assertEquals("[LIDAR_MTL, GEOLOGIA_GC03, linea]", capas(widget).toString());
		tocarFila(lista, 4);
		assertEquals("[LIDAR_MTL, CARTO_GC03, linea]", capas(widget).toString());
		tocarFila(lista, 2);
		assertEquals("[LIDAR_MTL, linea]", capas(widget).toString());
		tocarFila(lista, 4);
		tocarFila(lista, 3);
		assertEquals("[LIDAR_MTL, GEOLOGIA_GC03, linea]", capas(widget).toString());
		// Row 5 adds TOPO above the chosen overlay, and a second tap removes it.
		tocarFila(lista, 5);
		assertEquals("[LIDAR_MTL, GEOLOGIA_GC03, TOPO, linea]", capas(widget).toString());
		tocarFila(lista, 5);
		assertEquals("[LIDAR_MTL, GEOLOGIA_GC03, linea]", capas(widget).toString());

		// Row 6 opens the legend, and back closes only the legend, not the globe.
		tocarFila(lista, 6);
		Intent intent = shadowOf(globo).getNextStartedActivity();
		assertEquals(LeyendaCartografia.class.getName(), intent.getComponent().getClassName());
		LeyendaCartografia leyenda = Robolectric.buildActivity(LeyendaCartografia.class, intent).setup().get();
		assertNotNull(((ImageView) leyenda.findViewById(R.id.imagenLeyenda)).getDrawable());
		leyenda.onBackPressed();
		assertTrue(leyenda.isFinishing());
		assertFalse(globo.isFinishing());
	}

	@Test
	public void laPosicionGpsSeAvisaYSeMarca() throws Exception {
		// The fix is set before the globe opens, so the activity reads it at start and shows it in
		// a toast.
		LocationManager lm = (LocationManager) contexto().getSystemService(Context.LOCATION_SERVICE);
		Location fijo = new Location(LocationManager.GPS_PROVIDER);
		fijo.setLatitude(28.05);
		fijo.setLongitude(-15.78);
		fijo.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(fijo);

		GlobeActivity globo = abrirGlobo();
		esperar(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("LAT: 28.05 LON: -15.78", ShadowToast.getTextOfLatestToast());
		G3MWidget_Android widget = pulsarOk(globo);
		// The "Usted" mark is placed at the fix.
		esperar(() -> vistaUsted(widget) != null);
		Mark usted = (Mark) vistaUsted(widget).getTag();
		assertEquals(28.05, usted.getPosition()._latitude._degrees, 1e-9);
		assertEquals(-15.78, usted.getPosition()._longitude._degrees, 1e-9);
	}

	@Test
	public void salirYAtrasCierranElGlobo() throws Exception {
		GlobeActivity globo = abrirGlobo();
		pulsarOk(globo);
		// The menu's exit item finishes the globe.
		shadowOf(globo).clickMenuItem(R.id.action_salir);
		assertTrue(globo.isFinishing());

		GlobeActivity otro = abrirGuardada();
		pulsarOk(otro);
		otro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(otro.isFinishing());

		// Once destroyed, the globe's position timer (a "Timer-" thread) ends with it.
		long hilos = hilosTimer();
		ActivityController<GlobeActivity> tercero = Robolectric.buildActivity(GlobeActivity.class, otro.getIntent()).setup();
		// Setup starts exactly one new "Timer-" thread, and teardown must end it.
		assertEquals(hilos + 1, hilosTimer());
		tercero.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tercero.pause().stop().destroy();
		esperar(() -> hilosTimer() == hilos);
	}

	@Test
	public void elRellenoDeCacheBajaLaListaYAvisaAlAcabar() throws Exception {
		// The route's URL list has three tile URLs; all three succeed, and each leaves a cache
		// row.
		bajar(DatosExploraGC.uploadUrl + "3/" + CODIGO + ".txt", CODIGO + ".txt");
		int[] hecho = rellenar();
		assertEquals(3, hecho[0]);
		assertEquals(3, hecho[1]);
		assertEquals(3, filasEnCache("tiles/" + CODIGO + "/"));
	}

	@Test
	public void elRellenoCuentaLosFallosYSinListaAvisaCero() throws Exception {
		File lista = bajar(DatosExploraGC.uploadUrl + "3/" + CODIGO + ".txt", CODIGO + ".txt");
		// One extra URL that the server lacks adds to the total but not to the successes: (4, 3).
		try (FileOutputStream out = new FileOutputStream(lista, true)) {
			out.write((DatosExploraGC.uploadUrl + "tiles/" + CODIGO + "/no_existe.png\n").getBytes("UTF-8"));
		}
		int[] hecho = rellenar();
		assertEquals(4, hecho[0]);
		assertEquals(3, hecho[1]);

		// With no list file, the callback still fires, with (0, 0).
		lista.delete();
		hecho = rellenar();
		assertEquals(0, hecho[0]);
		assertEquals(0, hecho[1]);

		// An empty list ends at once with zero too.
		lista.createNewFile();
		assertEquals(0, rellenar()[0]);
		// A list written by createURLFile is the one run reads.
		lista.delete();
		LinkedList<URL> urls = new LinkedList<URL>();
		urls.add(new URL(DatosExploraGC.uploadUrl + "tiles/" + CODIGO + "/0.png", false));
		CacheFiller.createURLFile(contexto(), CODIGO + "/" + CODIGO + ".txt", urls);
		hecho = rellenar();
		assertEquals(1, hecho[0]);
		assertEquals(1, hecho[1]);
	}

	@Test
	public void sinPosicionGpsAvisaYEn2DNoSeInclina() throws Exception {
		// With no GPS fix, the start toast reports the failure.
		GlobeActivity globo = abrirGlobo();
		esperar(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("IMPOSIBLE OBTENER POSICIÓN GPS"));
		G3MWidget_Android widget = pulsarOk(globo);
		esperar(() -> marcasPI(widget).size() == 2);
		Camera camara = widget.getG3MWidget().getCurrentCamera();
		// In 3D a pitch above -15 is undone; in 2D any pitch off straight down is.
		widget.setCameraPitch(org.glob3.mobile.generated.Angle.fromDegrees(-10));
		// A pitch of -10 is above -15, so it is set back to -30.
		assertEquals(-30, camara.getPitch()._degrees, 1e-9);
		ListView lista = globo.findViewById(R.id.menu_globo);
		interruptor(lista, 0).performClick();
		esperar(() -> camara.getPitch()._degrees == -90);
		// In 2D, -60 is set back to -90.
		widget.setCameraPitch(org.glob3.mobile.generated.Angle.fromDegrees(-60));
		assertEquals(-90, camara.getPitch()._degrees, 1e-9);
	}

	// ---- helpers ----

	/** Login's start (db, util, image loader), the route stored and its files saved as the download does, then the globe. */
	private GlobeActivity abrirGlobo() throws Exception {
		// Login is built only for its app setup (database, util, image loader).
		Robolectric.buildActivity(Login.class).setup();
		// Selects the "es" texts that guardarRuta stores below.
		DatosExploraGC.idiomaSistema = "es";
		Post post = new Post();
		// Downloads the route with an empty access token.
		post.getServerData(DatosExploraGC.rutaBaseURL + "download/" + CODIGO + "?access_token=", "get", new JSONObject());
		JSONObject ruta = post.getJSONObject().getJSONObject("respuesta").getJSONObject("ruta");
		JSONObject t = ruta.getJSONObject("textos").getJSONObject("es");
		assertTrue(DatosExploraGC.db.guardarRuta(ruta.getInt("id"), ruta.getString("ruta"), ruta.getString("localizacion"),
				ruta.getString("distancia"), ruta.getString("perfilruta"), t.getString("recomendaciones"),
				ruta.getString("tipo"), ruta.getJSONObject("dificultad").getInt("id"), ruta.getString("duracion"),
				t.getString("descripcion"), ruta.getString("codigo"), ruta.getString("nombre"),
				ruta.getJSONArray("puntos_interes").toString(), ruta.getString("camera"),
				ruta.getJSONArray("punto_inicio").toString(), ruta.getString("imagenRuta"),
				ruta.getString("imagenRutaBlur"), t.getString("caracteristico"), t.getString("hombrenaturaleza"),
				t.getString("paisaje"), t.getString("faunaflora"), t.getString("etnografia"), "",
				ruta.getString("pendiente"), ruta.getJSONObject("rates").toString(), ruta.getString("url_bil"),
				ruta.getInt("veces_recorrida"), t.getString("comollegar"), ruta.getString("databil"),
				ruta.getString("layer"), ruta.getString("subtitulo")));
		// The .bil grid is saved as <codigo>.bil next to the POI images, in the route folder.
		bajar(ruta.getString("url_bil"), CODIGO + ".bil");
		for (int i = 0; i < ruta.getJSONArray("puntos_interes").length(); i++) {
			String img = ruta.getJSONArray("puntos_interes").getJSONObject(i).getString("img");
			bajar(img, img.substring(img.lastIndexOf('/') + 1));
		}
		// Reloads the route from the database, so the globe reads what the stored row gives.
		DatosExploraGC.rutaDetalle = DatosExploraGC.db.obtenerRuta(CODIGO);
		return abrirGuardada();
	}

	/** "Explorar" on the stored route: GlobeActivity with its codigo. */
	private static GlobeActivity abrirGuardada() {
		// GlobeActivity needs only the "codigo" extra; the route data comes from the database and
		// the route folder.
		Intent intent = new Intent(contexto(), GlobeActivity.class).putExtra("codigo", CODIGO);
		return Robolectric.buildActivity(GlobeActivity.class, intent).setup().get();
	}

	/** The OK of the start notice, shown once the widget exists. */
	private static G3MWidget_Android pulsarOk(GlobeActivity globo) {
		View ok = globo.findViewById(R.id.botonOkAviso);
		// The OK button must be visible, i.e. the start notice must still be up.
		assertTrue(ok.isShown());
		ok.performClick();
		esperar(() -> true);
		// The widget is the holder's first child.
		return (G3MWidget_Android) ((ViewGroup) globo.findViewById(R.id.g3mWidgetHolderShort)).getChildAt(0);
	}

	/** The views of the POI marks (image marks, no label). */
	private static List<View> marcasPI(G3MWidget_Android widget) {
		List<View> vistas = new ArrayList<View>();
		for (int i = 0; i < widget.getChildCount(); i++) {
			View v = widget.getChildAt(i);
			// Only marks with an image count as POI marks; the "Usted" mark is found by its text
			// instead.
			if (v.getTag() instanceof Mark && ((Mark) v.getTag()).getImage() != null) {
				vistas.add(v);
			}
		}
		return vistas;
	}

	/** The drawer row's switch (its id is replaced by the row position). */
	private static Switch interruptor(ListView lista, int fila) {
		// The switch is found by type, because its id is replaced by the row position.
		ViewGroup vista = (ViewGroup) lista.getChildAt(fila);
		for (int i = 0; i < vista.getChildCount(); i++) {
			if (vista.getChildAt(i) instanceof Switch) {
				return (Switch) vista.getChildAt(i);
			}
		}
		throw new AssertionError("no switch in row " + fila);
	}

	private static void tocarFila(ListView lista, int fila) {
		lista.performItemClick(lista.getChildAt(fila), fila, fila);
		esperar(() -> true);
	}

	/** The layer set's layers: WMS layer names, "linea" for the route line. */
	private static List<String> capas(G3MWidget_Android widget) {
		LayerSet set = widget.getPlanetRenderer().getLayerSet();
		List<String> nombres = new ArrayList<String>();
		for (int i = 0; i < set.size(); i++) {
			// Every layer that is not a WMSLayer is reported as "linea".
			nombres.add(set.getLayer(i) instanceof WMSLayer ? ((WMSLayer) set.getLayer(i)).getName() : "linea");
		}
		return nombres;
	}

	private static long hilosTimer() {
		// Counts the live threads whose names start with "Timer-", across the whole JVM.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	private static View vistaUsted(G3MWidget_Android widget) {
		for (int i = 0; i < widget.getChildCount(); i++) {
			View v = widget.getChildAt(i);
			// Mark views are TextViews; the user's mark is the one whose text is "Usted".
			if (v.getTag() instanceof Mark && "Usted".equals(((TextView) v).getText().toString())) {
				return v;
			}
		}
		return null;
	}

	/** CacheFiller as DetalleRuta runs it after the route's files; returns done's (total, succeeded). */
	private static int[] rellenar() {
		// A one-cell holder, so the lambda can store the callback's result.
		int[][] hecho = new int[1][];
		// The callback gets (total, bien); the list path is relative to the files directory, and
		// the cache file name is g3m.cache.
		new CacheFiller(contexto(), (total, bien) -> hecho[0] = new int[] { total, bien })
				.run(CODIGO + "/" + CODIGO + ".txt", "g3m.cache");
		// Waits for the callback, since the fill runs asynchronously.
		esperar(() -> hecho[0] != null);
		return hecho[0];
	}

	private static int filasEnCache(String trozo) {
		// The same directory choice as the cache: external if present, otherwise internal.
		File dir = contexto().getExternalCacheDir() != null ? contexto().getExternalCacheDir() : contexto().getCacheDir();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, "g3m.cache").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Counts cache rows whose URL contains the given fragment, e.g. "tiles/GC03/".
		try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM cache WHERE url LIKE ?", new String[] { "%" + trozo + "%" })) {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			db.close();
		}
	}

	/** Saves a URL into <external files>/<codigo>/<nombre>, as DetalleRuta.saveFile does. */
	private static File bajar(String url, String nombre) throws Exception {
		// Creates <external files>/GC03 if needed; every file here goes under CODIGO.
		File carpeta = new File(contexto().getExternalFilesDir(""), CODIGO);
		carpeta.mkdirs();
		File fichero = new File(carpeta, nombre);
		try (InputStream in = new java.net.URL(url).openStream(); OutputStream out = new FileOutputStream(fichero)) {
			// Copies the whole response, replacing any existing file.
			in.transferTo(out);
		}
		return fichero;
	}

	private static Context contexto() {
		return RuntimeEnvironment.getApplication();
	}

	private static String texto(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Frames run every 50 ms on the main looper and downloads on threads: idle in small steps. */
	private static void esperar(BooleanSupplier condicion) {
		// Gives up after 20 s; a condition that is already true returns without idling.
		long fin = System.currentTimeMillis() + 20000;
		while (!condicion.getAsBoolean()) {
			if (System.currentTimeMillis() > fin) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// A real sleep lets background download threads progress.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Advances the main looper by 50 ms each round, so that frame callbacks and posted
			// results run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
