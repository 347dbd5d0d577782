/*
 * Robolectric tests that drive the route detail screen end to end: each test logs in through Login
 * (entrar), taps the route's row in Main's list (abrirRuta), builds DetalleRuta from the intent
 * Main started, then taps buttons and checks views, dialogs, started intents, logs and stored
 * files. The screens share static state in DatosExploraGC (token, logueado, rutaDetalle,
 * listadoRutas, listadoPI, db), so entrar clears the session before every login and the assertions
 * read that state directly. Work that finishes later is awaited with ApiDePrueba.esperar instead
 * of being asserted at once. descargar and filasEnCache check what a download leaves on disk and
 * in the g3m.cache SQLite file, and desconectar removes the active network for the offline paths.
 */
package com.garsano.exploragc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garsano.exploragc.dataModels.DatosExploraGC;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** Route detail (DetalleRuta and its tabs), from a route row of the list, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DetalleRutaTest {

	/**
	 * Runs once for the class, before any test; later the tests reach ApiDePrueba through Login,
	 * DetalleRuta and ApiDePrueba.pedir.
	 */
	@BeforeClass
	public static void api() {
		ApiDePrueba.iniciar();
	}

	@Test
	public void elDetalleMuestraLaRutaYLosBotonesCambianDePagina() {
		// A known account, so GC01's header fields can be compared with fixed values.
		DetalleRuta dr = abrirRuta(entrar("ana@example.com", "senderos1"), "GC01");
		assertEquals("Roque Nublo", texto(dr, R.id.cabeceraDetalleRuta));
		assertEquals("1h 30min", texto(dr, R.id.duracionDetalleRuta));
		assertEquals("3.4Km", texto(dr, R.id.kmDetalleRuta));
		assertEquals("180 m", texto(dr, R.id.pendienteDetalleRuta));
		assertEquals("Baja", texto(dr, R.id.dificultadDetalleRuta));
		ViewPager pager = (ViewPager) dr.findViewById(R.id.pager);
		// The pager holds two pages, and the two buttons below switch between page 0 and page 1.
		assertEquals(2, pager.getAdapter().getCount());
		// The background image loads after setup, so the test waits for its drawable before it
		// taps anything.
		ApiDePrueba.esperar(() -> ((ImageView) dr.findViewById(R.id.fondoDetalleRuta2)).getDrawable() != null);

		// Only one of the two buttons is activated at a time: the button for the current page.
		dr.findViewById(R.id.botonMultiemdiaDR).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(dr.findViewById(R.id.botonMultiemdiaDR).isActivated());
		assertFalse(dr.findViewById(R.id.botonPerfilDR).isActivated());
		dr.findViewById(R.id.botonPerfilDR).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertTrue(dr.findViewById(R.id.botonPerfilDR).isActivated());
	}

	/**
	 * With the "es" qualifier, getString resolves the same Spanish resources the screen uses, so
	 * the expected strings match.
	 */
	@Test
	@Config(qualifiers = "es")
	public void laInformacionAcortaLosTextosLargosYOcultaLosVacios() {
		DetalleRuta dr = abrirRuta(entrar(null, null), "GC01");
		TextView descripcion = (TextView) dr.findViewById(R.id.descripcionRutaInformacion);
		String completa = DatosExploraGC.rutaDetalle.getDescripcion();
		assertTrue(completa.length() > 150);
		// Collapsed form: the first 150 characters, trimmed, then "... " and verMas; for a
		// 200-character description, characters 0 to 149 are shown.
		assertEquals(completa.substring(0, 150).trim() + "... " + dr.getString(R.string.verMas), descripcion.getText().toString());
		// Each tap toggles between the full text with verMenos and the collapsed form.
		descripcion.performClick();
		assertEquals(completa + " " + dr.getString(R.string.verMenos), descripcion.getText().toString());
		descripcion.performClick();
		assertTrue(descripcion.getText().toString().endsWith("... " + dr.getString(R.string.verMas)));
		assertEquals("Por la GC-600 desde Ayacata hasta el aparcamiento de La Goleta.", texto(dr, R.id.comollegarRutaInformacion));
		assertEquals("Caminos de pastores.", texto(dr, R.id.etnografiaRutaInformacion));

		// A "-" value must hide both the label and the text of that section once the information
		// tab is rebuilt; the landscape section stays visible.
		DatosExploraGC.rutaDetalle.setEtnografia("-");
		// Tapping the tab button again re-renders the tab from the changed rutaDetalle.
		dr.findViewById(R.id.botonInformacionDetalleRuta).performClick();
		ApiDePrueba.esperar(() -> dr.findViewById(R.id.labelEtnografia).getVisibility() == View.GONE);
		assertEquals(View.GONE, dr.findViewById(R.id.etnografiaRutaInformacion).getVisibility());
		assertEquals(View.VISIBLE, dr.findViewById(R.id.labelPaisaje).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text wraps as on a phone
	public void losPuntosDeInteresMuestranTipoYFotoLaEstrellaLosMarcaYUnaFilaAbreSuDetalle() throws Exception {
		// A fresh account starts with no favourites, so after one star exactly one favourite is
		// expected.
		String[] cuenta = registrar();
		DetalleRuta dr = abrirRuta(entrar(cuenta[0], cuenta[1]), "GC02");
		// a name that wraps in its row: the list is tall enough for every row
		DatosExploraGC.rutaDetalle.getPinteres().getJSONObject(1).put("nombre", "Graneros colgados sobre el barranco, con cuevas de habitación, silos y pinturas de almagre");
		dr.findViewById(R.id.botonPInteresDetalleRuta).performClick();
		// The ListView with id ls only exists after the POI tab has been built.
		ApiDePrueba.esperar(() -> dr.findViewById(R.id.ls) != null);
		ListView lista = (ListView) dr.findViewById(R.id.ls);
		assertEquals(2, lista.getAdapter().getCount());
		ApiDePrueba.esperar(() -> lista.getChildCount() == 2);
		// The second row ends inside the list, so no row is cut off.
		assertTrue(lista.getChildAt(1).getBottom() <= lista.getHeight());
		View fila = lista.getChildAt(0);
		assertEquals("Cuevas de los Aborígenes", ((TextView) fila.findViewById(R.id.nombrePI)).getText().toString());
		// The type line joins the type label and the category name with one space.
		assertEquals(dr.getString(R.string.type) + " " + dr.getString(R.string.arqueologia),
				((TextView) fila.findViewById(R.id.tipologiaPI)).getText().toString());
		ApiDePrueba.esperar(() -> ((ImageView) lista.getChildAt(0).findViewById(R.id.imagenPI)).getDrawable() != null);

		assertFalse(DatosExploraGC.listadoPI.get(0).isFavorito());
		lista.getChildAt(0).findViewById(R.id.PIfavorito).performClick();
		assertTrue(DatosExploraGC.listadoPI.get(0).isFavorito());
		// Waits for the latest dialog to be shown and then closed again, which ends the favourite
		// request before the API is queried.
		ApiDePrueba.esperar(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		// With the session token, the favourites list holds only the first POI, whose id is 3.
		JSONArray favoritos = ApiDePrueba.pedir("api/pi/getFavoritos?access_token=" + DatosExploraGC.token, null).getJSONArray("puntos_interes");
		assertEquals(1, favoritos.length());
		assertEquals(3, favoritos.getJSONObject(0).getInt("id"));

		// Row 1 opens DetallePInteres with the second POI's id, 4, as the "id" extra.
		lista.performItemClick(lista.getChildAt(1), 1, 1);
		Intent detalle = shadowOf(dr).getNextStartedActivity();
		assertEquals(DetallePInteres.class.getName(), detalle.getComponent().getClassName());
		assertEquals(4, detalle.getIntExtra("id", -1));
	}

	@Test
	public void lasValoracionesPidenSesionMuestranMediasYUnaNuevaValoracionLasActualiza() throws Exception {
		// A guest (no account) gets the noLogin dialog instead of the ratings tab.
		DetalleRuta invitado = abrirRuta(entrar(null, null), "GC02");
		invitado.findViewById(R.id.botonValoracionesDetalleRuta).performClick();
		assertEquals(invitado.getString(R.string.noLogin), textoDialogo());

		String[] cuenta = registrar();
		DetalleRuta dr = abrirRuta(entrar(cuenta[0], cuenta[1]), "GC02");
		dr.findViewById(R.id.botonValoracionesDetalleRuta).performClick();
		ApiDePrueba.esperar(() -> dr.findViewById(R.id.botonAddValoracion) != null);
		// Voter count before the new rating; numPersonas shows it with a space on each side.
		int antes = DatosExploraGC.rutaDetalle.getValoraciones().getInt("usuarios");
		assertTrue(texto(dr, R.id.numPersonas).contains(" " + antes + " "));

		dr.findViewById(R.id.botonAddValoracion).performClick();
		Dialog dialogo = ShadowDialog.getLatestDialog();
		// One star value for each of the four RatingBars, matched by index with ids.
		int[] estrellas = {5, 1, 3, 2};
		int[] ids = {R.id.RatingBar01, R.id.RatingBar02, R.id.RatingBar03, R.id.RatingBar04};
		for (int i = 0; i < 4; i++) {
			((RatingBar) dialogo.findViewById(ids[i])).setRating(estrellas[i]);
		}
		dialogo.findViewById(R.id.botonEnviarValoracion).performClick();
		// The tab's count must rise by one, e.g. 4 to 5, once the send completes.
		ApiDePrueba.esperar(() -> texto(dr, R.id.numPersonas).contains(" " + (antes + 1) + " "));

		// Reads the route again from the API to compare the stored averages with what the tab now
		// shows.
		JSONObject rates = ApiDePrueba.pedir("api/rutas/getDetalle/GC02", null).getJSONObject("detalle_ruta").getJSONObject("rates");
		assertEquals(antes + 1, rates.getInt("usuarios"));
		for (int i = 0; i < 4; i++) {
			// Each bar must show the API's average for its criterion, within 0.25.
			assertEquals((float) rates.getJSONArray("medias").getJSONObject(i).getDouble("rate"),
					((RatingBar) dr.findViewById(ids[i])).getRating(), 0.25f);
		}
	}

	@Test
	public void unaIncidenciaConSuLugarEnElMapaSeEnvia() throws Exception {
		// A logged-in account, so the ratings tab and its incident button are available.
		DetalleRuta dr = abrirRuta(entrar("ana@example.com", "senderos1"), "GC01");
		dr.findViewById(R.id.botonValoracionesDetalleRuta).performClick();
		ApiDePrueba.esperar(() -> dr.findViewById(R.id.botonReportarIncidencia) != null);
		dr.findViewById(R.id.botonReportarIncidencia).performClick();
		Dialog dialogo = ShadowDialog.getLatestDialog();
		View enviar = dialogo.findViewById(R.id.botonEnviarIncidencia);
		// The send button stays hidden until the incident text has content.
		assertEquals(View.GONE, enviar.getVisibility());
		((EditText) dialogo.findViewById(R.id.textoReportarIncidencia)).setText("Señal caída en el cruce");
		assertEquals(View.VISIBLE, enviar.getVisibility());

		// Geolocating starts MapaIncidencia for a result; the test builds that activity from the
		// same intent.
		dialogo.findViewById(R.id.botonGeolocalizarIncidencia).performClick();
		Intent pedido = shadowOf(dr).getNextStartedActivity();
		assertEquals(MapaIncidencia.class.getName(), pedido.getComponent().getClassName());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before setup, so MapaIncidencia can register for location updates.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MapaIncidencia mi = Robolectric.buildActivity(MapaIncidencia.class, pedido).setup().get();
		ViewGroup mapa = mapa(mi);
		// The map's first child is the marker view labelled "INICIO".
		assertEquals("INICIO", ((TextView) mapa.getChildAt(0)).getText().toString());
		// After a tap at (20, 30), the marker's bottom edge moves to y = 30, the tapped point.
		tocar(mapa, 20, 30);
		ApiDePrueba.esperar(() -> mapa.getChildAt(0).getBottom() == 30);
		// a GPS fix after the tap leaves the tapped point
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(28.1);
		fix.setLongitude(-15.4);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		shadowOf(mi.getMainLooper()).idle();
		// After the fix, the marker's label is empty, and the tapped point is what comes back.
		assertEquals("", ((TextView) mapa.getChildAt(0)).getText().toString());
		mi.findViewById(R.id.botonVolverMapaIncidencia).performClick();
		// Going back finishes the map with RESULT_OK and the chosen lat/lon as extras.
		assertTrue(mi.isFinishing());
		Intent lugar = shadowOf(mi).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(mi).getResultCode());
		assertTrue(lugar.getDoubleExtra("lat", 0) > 0 && lugar.getDoubleExtra("lon", 0) < 0);
		// The returned latitude is neither 27.9612 nor the GPS fix's 28.1, so it comes from the
		// tap.
		assertFalse(lugar.getDoubleExtra("lat", 0) == 27.9612 || lugar.getDoubleExtra("lat", 0) == 28.1);
		// Hands the result to DetalleRuta, which logs it under the tag "POSICION INCIDENCIA".
		shadowOf(dr).receiveResult(pedido, Activity.RESULT_OK, lugar);
		assertEquals("LAT: " + lugar.getDoubleExtra("lat", 0) + " LON: " + lugar.getDoubleExtra("lon", 0),
				ShadowLog.getLogsForTag("POSICION INCIDENCIA").get(0).msg);

		// Logs are cleared, so the first "INCIDENCIA" entry below belongs to this send.
		ShadowLog.clear();
		enviar.performClick();
		ApiDePrueba.esperar(() -> dr.getString(R.string.issueSent).equals(textoDialogo()));
		assertEquals("ENVIADA CORRECTAMENTE", ShadowLog.getLogsForTag("INCIDENCIA").get(0).msg);

		// left with the back key, the map stops its location updates
		ActivityController<MapaIncidencia> otro = Robolectric.buildActivity(MapaIncidencia.class, pedido).setup();
		// The back key and then a full teardown must leave no location listener registered.
		otro.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		otro.pause().stop().destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

		// a route the API no longer has: the failure is shown
		DatosExploraGC.rutaDetalle.setCodigo("GC99");
		Dialog carga = enviarIncidencia(dr);
		ApiDePrueba.esperar(() -> !carga.isShowing());
		assertEquals("Error al enviar incidencia", textoDialogo());
		// the screen is recreated (the phone turned) before the answer arrives
		DatosExploraGC.rutaDetalle.setCodigo("GC01");
		// The screen is recreated while the request is running, and the success dialog must still
		// appear afterwards.
		Dialog otraCarga = enviarIncidencia(dr);
		dr.recreate();
		ApiDePrueba.esperar(() -> !otraCarga.isShowing());
		assertEquals(dr.getString(R.string.issueSent), textoDialogo());
	}

	@Test
	public void laLocalizacionMuestraElInicioLaPosicionDelUsuarioYCambiaElTipoDeMapa() {
		// Without an account, so the location map works for guests.
		DetalleRuta dr = abrirRuta(entrar(null, null), "GC04");
		dr.findViewById(R.id.BotonLocalizacionDetalleRuta).performClick();
		Intent intent = shadowOf(dr).getNextStartedActivity();
		// The location button starts MapaLocalizacion; the test builds it from that intent.
		assertEquals(MapaLocalizacion.class.getName(), intent.getComponent().getClassName());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<MapaLocalizacion> pantalla = Robolectric.buildActivity(MapaLocalizacion.class, intent).setup();
		MapaLocalizacion ml = pantalla.get();
		ViewGroup mapa = mapa(ml);
		GoogleMap gm = ((SupportMapFragment) ml.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals("Inicio Ruta", ((TextView) mapa.getChildAt(0)).getText().toString());
		// The camera starts on GC04's start point.
		assertEquals(27.742, gm.getCameraPosition().target.latitude, 1e-9);
		assertEquals(-15.579, gm.getCameraPosition().target.longitude, 1e-9);

		Location aqui = new Location(LocationManager.GPS_PROVIDER);
		aqui.setLatitude(27.76);
		aqui.setLongitude(-15.59);
		aqui.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(aqui);
		// A GPS fix relabels the first marker "Usted", and the camera moves to the fix at zoom 10.
		ApiDePrueba.esperar(() -> "Usted".equals(((TextView) mapa.getChildAt(0)).getText().toString()));
		assertEquals(27.76, gm.getCameraPosition().target.latitude, 1e-9);
		assertEquals(10f, gm.getCameraPosition().zoom, 0f);

		// Satellite is the initial type, and the menu items switch it to terrain and hybrid.
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, gm.getMapType());
		shadowOf(ml).clickMenuItem(R.id.vista_terreno);
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, gm.getMapType());
		shadowOf(ml).clickMenuItem(R.id.vista_hibrida);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, gm.getMapType());
		ml.findViewById(R.id.botonVolverMapaLocalizacion).performClick();
		// After the back button and teardown, no location listener is left.
		pantalla.pause().stop().destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void compartirAbreElSelectorConElTextoYElEnlaceDeLaRuta() {
		DetalleRuta dr = abrirRuta(entrar("ana@example.com", "senderos1"), "GC01");
		dr.findViewById(R.id.BotonCompartirDetalleRuta).performClick();
		Intent selector = shadowOf(dr).getNextStartedActivity();
		// Sharing wraps an ACTION_SEND text/plain intent in a chooser.
		assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
		Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		assertEquals("text/plain", envio.getType());
		// The text is the discovery phrase, the route name, "con", the hashtag, then " >> " and
		// the route's page address.
		assertEquals(dr.getString(R.string.hedescubiertoruta) + " Roque Nublo " + dr.getString(R.string.con) + " "
				+ dr.getString(R.string.hashtag) + " >> http://www.routes-portal.example/rutas/1", envio.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void descargarGuardaLaRutaSusFicherosYLaCacheAbreElGloboYLuegoSeExplora() {
		DetalleRuta dr = abrirRuta(entrar("ana@example.com", "senderos1"), "GC01");
		// Before a download, the button reads descargarExplorar; afterwards it reads explorar and
		// the delete button appears.
		assertEquals(dr.getString(R.string.descargarExplorar), texto(dr, R.id.botonDescargarExplorarRuta));
		descargar(dr, "GC01");
		assertTrue(DatosExploraGC.db.existeRuta("GC01"));
		// Seven entries: the five fixed route files that descargar waits for, plus the POI images.
		assertEquals(7, new File(dr.getExternalFilesDir(""), "GC01").list().length);

		assertEquals(dr.getString(R.string.explorar), texto(dr, R.id.botonDescargarExplorarRuta));
		assertEquals(View.VISIBLE, dr.findViewById(R.id.botonEliminarRuta).getVisibility());
		// Once the route is stored, the button goes straight to GlobeActivity with the route code.
		dr.findViewById(R.id.botonDescargarExplorarRuta).performClick();
		Intent globo = shadowOf(dr).getNextStartedActivity();
		assertEquals(GlobeActivity.class.getName(), globo.getComponent().getClassName());
		assertEquals("GC01", globo.getStringExtra("codigo"));

		// A file the server does not have leaves none behind, so a later download fetches it.
		File carpeta = new File(dr.getExternalFilesDir(""), "GC01");
		// A request for a file that fails leaves no file behind; the second, valid request gives
		// something to wait on.
		dr.saveFile("GC01", DatosExploraGC.rutaDetalle.getImagen() + ".falta", "falta.png", false);
		dr.saveFile("GC01", DatosExploraGC.rutaDetalle.getImagen(), "copia.png", false);
		ApiDePrueba.esperar(() -> new File(carpeta, "copia.png").length() > 0);
		assertFalse(new File(carpeta, "falta.png").exists());
	}

	@Test
	public void eliminarQuitaLaRutaYSusFicherosYOfreceDescargarlaDeNuevo() {
		// GC04 is downloaded first, so delete has something to remove.
		DetalleRuta dr = abrirRuta(entrar("ana@example.com", "senderos1"), "GC04");
		descargar(dr, "GC04");
		dr.findViewById(R.id.botonEliminarRuta).performClick();
		// The confirm button of the delete dialog removes both the database row and the folder.
		ShadowDialog.getLatestDialog().findViewById(R.id.botonAceptarEliminarRuta).performClick();
		assertFalse(DatosExploraGC.db.existeRuta("GC04"));
		assertFalse(new File(dr.getExternalFilesDir(""), "GC04").exists());
		assertEquals(dr.getString(R.string.descargarExplorar), texto(dr, R.id.botonDescargarExplorarRuta));
		// The delete button goes back to INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, dr.findViewById(R.id.botonEliminarRuta).getVisibility());
	}

	@Test
	public void sinConexionElDetalleDeUnaRutaDescargadaSaleDeSQLiteConSusImagenes() {
		// Downloads GC03 while online; the offline part below reads only what this stored.
		descargar(abrirRuta(entrar("ana@example.com", "senderos1"), "GC03"), "GC03");
		desconectar();
		// A new Main without login; with no network, the detail must come from SQLite and the
		// saved images.
		DetalleRuta dr = abrirRuta(Robolectric.buildActivity(Main.class).setup().get(), "GC03");
		assertEquals("Pinar de Tamadaba", texto(dr, R.id.cabeceraDetalleRuta));
		assertEquals("12.5Km", texto(dr, R.id.kmDetalleRuta));
		assertEquals("Alta", texto(dr, R.id.dificultadDetalleRuta));
		assertNotNull(((ImageView) dr.findViewById(R.id.fondoDetalleRuta2)).getDrawable());
		ViewPager pager = (ViewPager) dr.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		// The first pager page's image also loads from the stored files.
		ApiDePrueba.esperar(() -> pager.getChildCount() > 0
				&& ((ImageView) pager.getChildAt(0).findViewById(R.id.imagen)).getDrawable() != null);
		assertEquals("Pino canario, jaras y escobones; pinzón azul y pico picapinos.", texto(dr, R.id.faunaRutaInformacion));
	}

	@Test
	public void sinSesionOSinConexionDescargarCompartirYValorarAvisan() {
		// A guest gets noLogin for both download and share.
		DetalleRuta invitado = abrirRuta(entrar(null, null), "GC02");
		invitado.findViewById(R.id.botonDescargarExplorarRuta).performClick();
		assertEquals(invitado.getString(R.string.noLogin), textoDialogo());
		// Dismissed so that textoDialogo reads the next dialog and not this one.
		ShadowDialog.getLatestDialog().dismiss();
		invitado.findViewById(R.id.BotonCompartirDetalleRuta).performClick();
		assertEquals(invitado.getString(R.string.noLogin), textoDialogo());

		DetalleRuta dr = abrirRuta(entrar("ana@example.com", "senderos1"), "GC02");
		dr.findViewById(R.id.botonValoracionesDetalleRuta).performClick();
		ApiDePrueba.esperar(() -> dr.findViewById(R.id.botonAddValoracion) != null);
		// The ratings tab is already loaded before going offline, so its add button exists.
		desconectar();
		dr.findViewById(R.id.botonDescargarExplorarRuta).performClick();
		assertEquals(dr.getString(R.string.noConnection), textoDialogo());
		ShadowDialog.getLatestDialog().dismiss();
		dr.findViewById(R.id.botonAddValoracion).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.botonEnviarValoracion).performClick();
		assertEquals(dr.getString(R.string.noConnection), textoDialogo());
		// Nothing was stored and no activity was started while offline.
		assertFalse(DatosExploraGC.db.existeRuta("GC02"));
		assertTrue(shadowOf(dr).getNextStartedActivity() == null);
	}

	/**
	 * Taps "Descargar + Explorar" and waits for the globe to be started and for every file of the
	 * route and the tile cache rows of its list.
	 */
	private static void descargar(DetalleRuta dr, String codigo) {
		// Starting the download eventually starts GlobeActivity; the files are checked only after
		// that.
		dr.findViewById(R.id.botonDescargarExplorarRuta).performClick();
		ApiDePrueba.esperar(() -> shadowOf(dr).peekNextStartedActivity() != null);
		Intent globo = shadowOf(dr).getNextStartedActivity();
		assertEquals(GlobeActivity.class.getName(), globo.getComponent().getClassName());
		assertEquals(codigo, globo.getStringExtra("codigo"));
		File carpeta = new File(dr.getExternalFilesDir(""), codigo);
		// The five fixed file names, each built from the route code.
		java.util.List<String> nombres = new java.util.ArrayList<>(java.util.Arrays.asList(codigo + ".txt", codigo + ".bil",
				"perfil_" + codigo + ".png", "foto_" + codigo + ".png", "fotoblur_" + codigo + ".png"));
		JSONArray puntos = DatosExploraGC.rutaDetalle.getPinteres();
		for (int i = 0; i < puntos.length(); i++) {
			// Each POI image is saved under the last path segment of its URL, e.g.
			// ".../img/pino.png" becomes "pino.png".
			String img = puntos.optJSONObject(i).optString("img");
			nombres.add(img.substring(img.lastIndexOf('/') + 1));
		}
		ApiDePrueba.esperar(() -> {
			for (String nombre : nombres) {
				// File.length is 0 both for a missing file and for one not yet written, so both
				// keep the wait going.
				if (new File(carpeta, nombre).length() == 0) {
					return false;
				}
			}
			// The download is complete only when the route's tiles have three rows in the cache.
			return filasEnCache(dr, codigo) == 3;
		});
	}

	/** Rows of the route's tiles in the glob3 cache (g3m.cache in the external cache dir). */
	private static int filasEnCache(Context contexto, String codigo) {
		// Uses the external cache directory, or the internal one when there is none.
		File cache = new File(contexto.getExternalCacheDir() != null ? contexto.getExternalCacheDir() : contexto.getCacheDir(), "g3m.cache");
		// With no cache file yet, the count is zero, so esperar keeps polling instead of failing
		// on open.
		if (!cache.exists()) {
			return 0;
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(cache.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Counts the URLs that contain "/tiles/<codigo>/"; the cursor closes through
		// try-with-resources, and the database in finally.
		try (Cursor c = db.rawQuery("SELECT count(*) FROM cache WHERE url LIKE ?", new String[] {"%/tiles/" + codigo + "/%"})) {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			db.close();
		}
	}

	private static void desconectar() {
		// With a null active network, the app's connectivity checks see no connection until the
		// test ends.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** The MapView of the screen's SupportMapFragment (support-v4 may wrap a fragment's view). */
	private static ViewGroup mapa(FragmentActivity actividad) {
		View vista = actividad.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		// The fragment's view is either the MapView itself or a wrapper whose first child is the
		// MapView.
		ViewGroup mapa = (ViewGroup) (vista instanceof MapView ? vista : ((ViewGroup) vista).getChildAt(0));
		// Waits for layout, so that touch coordinates and child positions mean something.
		ApiDePrueba.esperar(() -> mapa.getWidth() > 0);
		return mapa;
	}

	private static String texto(Activity actividad, int id) {
		return ((TextView) actividad.findViewById(id)).getText().toString();
	}

	private static String textoDialogo() {
		Dialog dialogo = ShadowDialog.getLatestDialog();
		// Returns null when no dialog exists or the latest one is closed, so the equals checks
		// inside esperar keep waiting.
		if (dialogo == null || !dialogo.isShowing()) {
			return null;
		}
		return ((TextView) dialogo.findViewById(R.id.mensajeDialogo)).getText().toString();
	}

	/** A tap (DOWN + UP) at (x, y) of the view. */
	private static void tocar(View vista, float x, float y) {
		// Both events share the down time t, and the UP comes 50 ms after the DOWN.
		long t = android.os.SystemClock.uptimeMillis();
		vista.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		vista.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Login as a fresh start does: the account's form, or "enter without account" when correo is null. */
	private static Main entrar(String correo, String clave) {
		// Clears the previous test's session, since DatosExploraGC is static and shared.
		DatosExploraGC.token = "";
		DatosExploraGC.logueado = false;
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Login first stores a client_id in the "loginUser" preferences; acting before that would
		// log in without it.
		ApiDePrueba.esperar(() -> login.getSharedPreferences("loginUser", 0).getString("client_id", null) != null);
		if (correo == null) {
			login.findViewById(R.id.entrarSinCuenta).performClick();
		} else {
			((EditText) login.findViewById(R.id.correoLogin)).setText(correo);
			((EditText) login.findViewById(R.id.passLogin)).setText(clave);
			login.findViewById(R.id.botonLogin).performClick();
		}
		// Login finishes after a successful login, and the activity it started next is Main, built
		// here from that intent.
		ApiDePrueba.esperar(login::isFinishing);
		return Robolectric.buildActivity(Main.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	/** Taps the route's row in the list and opens the detail it starts, with its detail loaded. */
	private static DetalleRuta abrirRuta(Main main, String codigo) {
		ListView lista = (ListView) main.findViewById(R.id.listadoRutas);
		// Waits until the route list has loaded rows.
		ApiDePrueba.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 0);
		int fila = 0;
		// Finds the row index in DatosExploraGC.listadoRutas, which must be in the same order as
		// the adapter; an unknown code runs past the end and throws.
		while (!DatosExploraGC.listadoRutas.get(fila).getCodigo().equals(codigo)) {
			fila++;
		}
		// The list's click handler is passed a null view, so it works from the position alone.
		lista.performItemClick(null, fila, fila);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(codigo, intent.getStringExtra("codigo"));
		DetalleRuta dr = Robolectric.buildActivity(DetalleRuta.class, intent).setup().get();
		// Waits until rutaDetalle holds this route and the information tab has been built.
		ApiDePrueba.esperar(() -> DatosExploraGC.rutaDetalle != null && codigo.equals(DatosExploraGC.rutaDetalle.getCodigo())
				&& dr.findViewById(R.id.descripcionRutaInformacion) != null);
		return dr;
	}

	/** A new account registered at the API stand-in: {email, password}. */
	private static String[] registrar() throws Exception {
		// nanoTime makes the address unique on each call, so registering never collides with an
		// existing account.
		String correo = "ruta" + System.nanoTime() + "@example.com";
		JSONObject datos = new JSONObject().put("name", "Senderista").put("email", correo).put("pass", "clave123");
		JSONObject cuerpo = new JSONObject().put("client_id", "1_semilla").put("client_secret", "secreto_semilla").put("data", datos);
		// The assertion treats error_code 0 as a successful registration.
		assertEquals(0, ApiDePrueba.pedir("api/user/registerUser", cuerpo).getInt("error_code"));
		return new String[] {correo, "clave123"};
	}

	/** Writes an incident in the ratings tab's dialog and sends it; gives the progress dialog shown. */
	private static Dialog enviarIncidencia(DetalleRuta dr) {
		// Needs the ratings tab to be open already, because the report button belongs to it.
		dr.findViewById(R.id.botonReportarIncidencia).performClick();
		Dialog dialogo = ShadowDialog.getLatestDialog();
		((EditText) dialogo.findViewById(R.id.textoReportarIncidencia)).setText("Sendero cortado por un desprendimiento");
		dialogo.findViewById(R.id.botonEnviarIncidencia).performClick();
		// After the send, the latest dialog is the progress dialog; callers wait for it to close.
		return ShadowDialog.getLatestDialog();
	}
}
