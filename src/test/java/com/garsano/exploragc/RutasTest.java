/*
 * Robolectric tests that drive the app through its screens, logging in via Login, opening Main and
 * checking the routes list online and offline, the filter panel, the favourite hearts and both
 * Favoritas lists (routes and points of interest). Every test starts with entrar, which returns a
 * Main whose routes list has already loaded. Tests then use seccion, menu or filtrar to move
 * around and esperarCarga to wait for a request's progress dialog to close. Static state in
 * DatosExploraGC (token, refreshtoken, db, NavDrawerLayout) carries across these calls. Most tests
 * register a fresh user with nuevoUsuario so that favourites start empty.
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
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.garsano.exploragc.dataModels.DatosExploraGC;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Routes list (online, offline), filter, favourite heart, favourite routes and POIs (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class RutasTest {

	@BeforeClass
	public static void api() {
		// Runs once for the class, before any entrar or ApiDePrueba.pedir call in the tests below.
		ApiDePrueba.iniciar();
	}

	@Test
	public void elListadoMuestraLasRutasYUnaFilaAbreSuDetalle() throws Exception {
		// When entrar returns, the list already has rows, so the asserts below need no wait.
		Main main = entrar(nuevoUsuario());
		ListView lista = main.findViewById(R.id.listadoRutas);
		// nombres reads nombreRuta from each row in adapter order, so this also checks the order
		// the list shows.
		assertEquals(Arrays.asList("Roque Nublo", "Barranco de Guayadeque", "Pinar de Tamadaba", "Dunas de Maspalomas"), nombres(lista));
		View fila = fila(lista, 0);
		assertEquals("Desde La Goleta hasta el Roque", texto(fila, R.id.subtituloRuta));
		assertEquals("3.4 Km", texto(fila, R.id.distanciaRuta));
		assertEquals("1h 30min", texto(fila, R.id.duracionRuta));
		// The count comes from the same getListado answer the app reads, not a fixed number, so
		// the assertion holds whatever the stored histories add up to.
		int veces = ApiDePrueba.pedir("api/rutas/getListado", null).getJSONArray("rutas").getJSONObject(0).getInt("veces_recorrida");
		assertEquals(String.valueOf(veces), texto(fila, R.id.vecesExplorada));
		assertEquals(main.getString(R.string.baja), texto(fila, R.id.dificultadRuta));
		assertEquals(R.drawable.dificultad_baja, fondo(fila, R.id.imagenDificultad));
		assertEquals(R.drawable.rutafavoritaoff, fondo(fila, R.id.rutaFavoritaListado));
		assertEquals(R.drawable.ruta_sin_descargar, fondo(fila, R.id.rutaDescargadaListado));
		ImageView foto = fila.findViewById(R.id.fondoRutaEnDetalle);
		// The photo arrives after the row is built, so the test waits for the drawable to be set
		// rather than asserting it at once.
		ApiDePrueba.esperar(() -> foto.getDrawable() != null);

		// The route's code travels in the Intent that assertDetalleRuta inspects.
		lista.performItemClick(fila, 0, 0);
		assertDetalleRuta(main, "GC01");

		// A reload that fails (401, refresh refused) empties the shared list and the rows shown.
		DatosExploraGC.token = DatosExploraGC.refreshtoken = "caducado";
		// The OK press makes Main request the list again with the expired tokens set above.
		menu(main, R.id.action_filtrar);
		main.findViewById(R.id.botonOkFiltro).performClick();
		esperarCarga();
		// The same ListView object is checked, showing the adapter was emptied in place.
		assertEquals(0, lista.getCount());
	}

	@Test
	public void sinConexionSeListanLasRutasGuardadas() throws Exception {
		Main main = entrar(nuevoUsuario());
		// Main keeps the user in SQLite for offline starts.
		ApiDePrueba.esperar(() -> {
			try {
				// An exception becomes an AssertionError so it fails the test instead of counting
				// as "not stored yet".
				return DatosExploraGC.db.obtenerUsuario() != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Stored as DetalleRuta does when the route is downloaded, with its photo file.
		assertTrue(DatosExploraGC.db.guardarRuta(2, "", "Sur", "7.8", "", "", "Circular", 2, "3h", "", "GC02",
				"Barranco de Guayadeque", "", "", "[-15.4732, 27.9285]", "", "", "", "", "", "", "", "", "250 m", "", "", 1, "",
				"", "", "Cuevas y palmerales"));
		// The row looks for its photo under the app's external files dir, in a folder named after
		// the route code, as foto_<code>.png. The source path is relative to the test's working
		// directory.
		File carpeta = new File(main.getExternalFilesDir(""), "GC02");
		carpeta.mkdirs();
		Files.copy(new File("stubs/api/data/media/rutas/GC02.png").toPath(), new File(carpeta, "foto_GC02.png").toPath());

		// With no active network the new Main below has to load from SQLite; the first Main was
		// built online.
		sinConexion();
		// The new Main reuses the first Main's Intent, so it starts as the same logged-in user.
		Main offline = Robolectric.buildActivity(Main.class, main.getIntent()).setup().get();
		ListView lista = offline.findViewById(R.id.listadoRutas);
		// Only the route saved above appears, not the four the API lists.
		assertEquals(Arrays.asList("Barranco de Guayadeque"), nombres(lista));
		View fila = fila(lista, 0);
		assertEquals("Cuevas y palmerales", texto(fila, R.id.subtituloRuta));
		assertEquals(R.drawable.ruta_descargada, fondo(fila, R.id.rutaDescargadaListado));
		// Here the drawable is set without waiting, since it is read from the copied file.
		assertNotNull(((ImageView) fila.findViewById(R.id.fondoRutaEnDetalle)).getDrawable());
		lista.performItemClick(fila, 0, 0);
		assertDetalleRuta(offline, "GC02");
	}

	@Test
	public void elFiltroEnviaLoElegidoYSoloListaLasRutasQueCumplen() {
		Main main = entrar(null);
		// A guest's rows hide the favourite heart.
		assertEquals(View.GONE, fila(main.findViewById(R.id.listadoRutas), 0).findViewById(R.id.rutaFavoritaListado).getVisibility());
		((SeekBar) main.findViewById(R.id.seekBarDificultad)).setProgress(10);
		// A progress of 10 shows media. The panel keeps its choices between filtrar calls, so each
		// call below first clicks the previous call's buttons again to clear them and then adds
		// new ones. The seek bar stays at 10 throughout.
		assertEquals(main.getString(R.string.media), texto(main.getWindow().getDecorView(), R.id.filtroDificultad));
		// Difficulty media only.
		assertEquals(Arrays.asList("Barranco de Guayadeque"), filtrar(main, "action_filtrar", R.id.dificultadOnOff));
		// Difficulty off; Sur and IV.
		assertEquals(Arrays.asList("Dunas de Maspalomas"),
				filtrar(main, "action_filtrar", R.id.dificultadOnOff, R.id.checkLocaSur, R.id.checkTipoIV));
		// Sur and IV off; over 10 km.
		assertEquals(Arrays.asList("Pinar de Tamadaba"),
				filtrar(main, "action_filtrar", R.id.checkLocaSur, R.id.checkTipoIV, R.id.checkDistancia10));
		// Distance off; archaeology or touch.
		assertEquals(Arrays.asList("Barranco de Guayadeque", "Dunas de Maspalomas"),
				filtrar(main, "action_filtrar", R.id.checkDistancia10, R.id.botonArqueologia, R.id.botonTacto));
	}

	@Test
	public void resetNoDejaNingunToggleYSinConexionElFiltroAvisa() {
		Main main = entrar(null);
		// Low difficulty, under 5 km, with hearing (6) or taste (8): no route has taste.
		assertEquals(Arrays.asList("Dunas de Maspalomas"),
				filtrar(main, "action_filtrar", R.id.dificultadOnOff, R.id.botonSaborear, R.id.botonOido, R.id.checkDistancia5));
		menu(main, R.id.action_filtrar);
		// Reset closes the panel and reloads the full list, as the next two asserts check.
		main.findViewById(R.id.botonResetFiltro).performClick();
		esperarCarga();
		assertEquals(View.GONE, main.findViewById(R.id.layoutFiltro).getVisibility());
		assertEquals(4, nombres(main.findViewById(R.id.listadoRutas)).size());
		// Filtering again sends nothing chosen before Reset, difficulty included.
		assertEquals(4, filtrar(main, "action_filtrar").size());

		// Offline, OK shows the error dialog instead of loading, and the dialog's text is read
		// from its decor view.
		sinConexion();
		menu(main, R.id.action_filtrar);
		main.findViewById(R.id.botonOkFiltro).performClick();
		assertEquals(main.getString(R.string.noConnection), texto(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.mensajeDialogo));
	}

	@Test
	public void elCorazonCambiaLaFavoritaEnElListadoYEnFavoritas() throws Exception {
		Main main = entrar(nuevoUsuario());
		ListView lista = main.findViewById(R.id.listadoRutas);
		// Row 1 is Barranco de Guayadeque, the only name the Favoritas list should then show.
		fila(lista, 1).findViewById(R.id.rutaFavoritaListado).performClick();
		// The icon is already on before esperarCarga, so the row changes at the click, not after
		// the answer.
		assertEquals(R.drawable.rutafavoritaon, fondo(fila(lista, 1), R.id.rutaFavoritaListado));
		esperarCarga();

		seccion(main, 2, Favoritas.class);
		ListView favoritas = main.findViewById(R.id.listadoFavoritasRutas);
		ApiDePrueba.esperar(() -> favoritas.getAdapter() != null);
		assertEquals(Arrays.asList("Barranco de Guayadeque"), nombres(favoritas));

		// Going back recreates the fragment, so a new ListView is looked up and waited on until
		// all 4 rows are there.
		seccion(main, 0, Rutas.class);
		ListView otra = main.findViewById(R.id.listadoRutas);
		ApiDePrueba.esperar(() -> otra.getAdapter() != null && otra.getAdapter().getCount() == 4);
		assertEquals(R.drawable.rutafavoritaon, fondo(fila(otra, 1), R.id.rutaFavoritaListado));
		// Clicking again turns the favourite off, which leaves Favoritas with its empty notice.
		fila(otra, 1).findViewById(R.id.rutaFavoritaListado).performClick();
		esperarCarga();
		seccion(main, 2, Favoritas.class);
		ApiDePrueba.esperar(() -> main.findViewById(R.id.layoutNoFavorita).getVisibility() == View.VISIBLE);
	}

	@Test
	public void favoritasListaLasRutasElCorazonQuitaUnaYLaFilaAbreElDetalle() throws Exception {
		Main main = entrar(nuevoUsuario());
		// Favourites are set through the API directly, so the list must come from the server. GC01
		// and GC03 show as Roque Nublo and Pinar de Tamadaba.
		ApiDePrueba.pedir("api/rutas/putFavorita/GC01?access_token=" + DatosExploraGC.token, null);
		ApiDePrueba.pedir("api/rutas/putFavorita/GC03?access_token=" + DatosExploraGC.token, null);
		seccion(main, 2, Favoritas.class);
		ListView lista = main.findViewById(R.id.listadoFavoritasRutas);
		ApiDePrueba.esperar(() -> lista.getAdapter() != null);
		assertEquals(Arrays.asList("Roque Nublo", "Pinar de Tamadaba"), nombres(lista));
		View fila = fila(lista, 0);
		assertEquals("3.4 Km", texto(fila, R.id.distanciaRuta));
		assertEquals(R.drawable.rutafavoritaon, fondo(fila, R.id.rutaFavoritaListado));

		// Removing Roque Nublo updates the already shown list, and the line after checks that the
		// server kept only one.
		fila.findViewById(R.id.rutaFavoritaListado).performClick();
		esperarCarga();
		assertEquals(Arrays.asList("Pinar de Tamadaba"), nombres(lista));
		assertEquals(1, ApiDePrueba.pedir("api/rutas/getFavoritas?access_token=" + DatosExploraGC.token, null).getJSONArray("rutas").length());

		// After the removal, row 0 is Pinar de Tamadaba, hence GC03.
		lista.performItemClick(fila(lista, 0), 0, 0);
		assertDetalleRuta(main, "GC03");
	}

	@Test
	public void favoritosListaLosPuntosElCorazonQuitaUnoYLaFilaAbreElPunto() throws Exception {
		Main main = entrar(nuevoUsuario());
		ApiDePrueba.pedir("api/pi/putFavorito/1?access_token=" + DatosExploraGC.token, null);
		ApiDePrueba.pedir("api/pi/putFavorito/6?access_token=" + DatosExploraGC.token, null);
		ListView lista = favoritosPI(main);
		ApiDePrueba.esperar(() -> lista.getAdapter() != null);
		assertEquals(2, lista.getAdapter().getCount());
		// getView with no recycled view builds a fresh row from the adapter's current data.
		View fila = lista.getAdapter().getView(0, null, lista);
		assertEquals("Roque Nublo", texto(fila, R.id.nombrePI));
		assertEquals(main.getString(R.string.type) + " " + main.getString(R.string.geologia), texto(fila, R.id.tipologiaPI));
		assertEquals(R.drawable.punto_favorito_1, fondo(fila, R.id.PIfavorito));
		ImageView foto = fila.findViewById(R.id.imagenPI);
		ApiDePrueba.esperar(() -> foto.getDrawable() != null);

		// The heart on the first point (Roque Nublo) removes it, leaving point 6.
		fila.findViewById(R.id.PIfavorito).performClick();
		esperarCarga();
		assertEquals(1, lista.getAdapter().getCount());
		View queda = lista.getAdapter().getView(0, null, lista);
		assertEquals("Pinzón azul", texto(queda, R.id.nombrePI));
		assertEquals(main.getString(R.string.type) + " " + main.getString(R.string.fauna), texto(queda, R.id.tipologiaPI));
		assertEquals(1, ApiDePrueba.pedir("api/pi/getFavoritos?access_token=" + DatosExploraGC.token, null).getJSONArray("puntos_interes").length());

		lista.performItemClick(queda, 0, 0);
		// A point opens DetallePInteres with its numeric id, and unlike a route's detail, Main
		// keeps running.
		Intent punto = shadowOf(main).getNextStartedActivity();
		assertEquals(DetallePInteres.class.getName(), punto.getComponent().getClassName());
		assertEquals(6, punto.getIntExtra("id", -1));
		assertFalse(main.isFinishing());

		// with the token expired the list is asked again after the refresh, and no loading dialog stays
		DatosExploraGC.token = "caducado";
		// Asks for the list again while the access token is unknown to the server, so the app has
		// to refresh it first.
		main.findViewById(R.id.botonPIFavoritos).performClick();
		// Done once the refresh has replaced the token and the list adapter is set.
		ApiDePrueba.esperar(() -> !DatosExploraGC.token.equals("caducado") && ((ListView) main.findViewById(R.id.listadoFavoritasPInteres)).getAdapter() != null);
		// Checks every dialog shown during the test, so a loading dialog left open by the retry is
		// caught.
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
	}

	@Test
	public void sinFavoritosSeVeElAvisoYSinConexionElDialogo() throws Exception {
		Main main = entrar(nuevoUsuario());
		seccion(main, 2, Favoritas.class);
		// With no favourites the notice is shown and the routes list is hidden.
		ApiDePrueba.esperar(() -> main.findViewById(R.id.layoutNoFavorita).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.listadoFavoritasRutas).getVisibility());
		favoritosPI(main);
		// The points tab uses the same notice, checked once the points list is hidden.
		ApiDePrueba.esperar(() -> main.findViewById(R.id.listadoFavoritasPInteres).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutNoFavorita).getVisibility());

		sinConexion();
		// Offline, the tab still switches to the routes fragment, and the dialog explains why no
		// list loaded.
		main.findViewById(R.id.botonRutasFavoritas).performClick();
		ApiDePrueba.esperar(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_favoritas) instanceof FragmentFavoritasRutas);
		assertEquals(main.getString(R.string.noConnection), texto(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.mensajeDialogo));
	}

	// ---- helpers (MapaRutasTest uses them too) ----

	/** Logs in through Login as a user would (null: as a guest) and opens Main at Rutas, loaded. */
	static Main entrar(String email) {
		Context contexto = RuntimeEnvironment.getApplication();
		// Starting from the launcher intent runs the app as it opens normally.
		Intent lanzador = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
		Activity login = Robolectric.buildActivity(Login.class, lanzador).setup().get();
		// Login stores client_id in the loginUser preferences; the test waits for it before
		// touching the form.
		ApiDePrueba.esperar(() -> login.getSharedPreferences("loginUser", 0).getString("client_id", null) != null);
		if (email == null) {
			// A new process has no token; the static one may be left by an earlier test.
			DatosExploraGC.token = "";
			login.findViewById(R.id.entrarSinCuenta).performClick();
		} else {
			((EditText) login.findViewById(R.id.correoLogin)).setText(email);
			((EditText) login.findViewById(R.id.passLogin)).setText("senderos1");
			login.findViewById(R.id.botonLogin).performClick();
		}
		// Login finishes once its request succeeds, and the Intent it started becomes Main's
		// start.
		ApiDePrueba.esperar(login::isFinishing);
		Main main = Robolectric.buildActivity(Main.class, shadowOf(login).getNextStartedActivity()).setup().get();
		ListView lista = main.findViewById(R.id.listadoRutas);
		// Waits for at least one row, so callers can read rows right away.
		ApiDePrueba.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 0);
		return main;
	}

	/** A new user on the API stand-in (password senderos1), so no other test shares its favourites. */
	static String nuevoUsuario() throws Exception {
		// nanoTime makes the address unique for each call within the run.
		String email = "rutas" + System.nanoTime() + "@example.com";
		JSONObject datos = new JSONObject().put("name", "Prueba Rutas").put("email", email).put("pass", "senderos1");
		JSONObject cuerpo = new JSONObject().put("client_id", "1_semilla").put("client_secret", "secreto_semilla").put("data", datos);
		// Fails here if registration does not answer error_code 0.
		assertEquals(0, ApiDePrueba.pedir("api/user/registerUser", cuerpo).getInt("error_code"));
		return email;
	}


	/** Picks a drawer row as a tap would and waits for its fragment. */
	static void seccion(Main main, int fila, Class<? extends Fragment> tipo) {
		ListView drawer = main.findViewById(R.id.menuizq);
		// The row view, position and id are all the drawer index, as a tap on that row would pass.
		drawer.performItemClick(drawer.getAdapter().getView(fila, null, drawer), fila, fila);
		// Waits until content_frame holds a fragment of the given class, since the switch may not
		// happen at once.
		ApiDePrueba.esperar(() -> tipo.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
	}

	/** Selects an item of the action-bar menu Main builds for the section shown. */
	static void menu(Main main, int id) {
		Menu menu = new RoboMenu(main);
		// Main fills the menu for the section on screen, so an item absent there makes the
		// assertNotNull below fail.
		main.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertNotNull(item);
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	/**
	 * Opens the filter panel from the menu item, clicks the buttons, turns the switch on, presses
	 * OK and waits for the answer; gives the names Rutas lists (null on the map).
	 */
	static List<String> filtrar(Main main, String accion, int... botones) {
		// The id is looked up by name; the same name chooses the routes panel or the map panel
		// below.
		menu(main, main.getResources().getIdentifier(accion, "id", main.getPackageName()));
		View panel = main.findViewById(accion.equals("action_filtrar") ? R.id.layoutFiltro : R.id.layoutFiltroMapa);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// While the panel is open the action bar is hidden and the drawer is locked closed; the
		// asserts after OK check both come back.
		assertFalse(main.getActionBar().isShowing());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, DatosExploraGC.NavDrawerLayout.getDrawerLockMode(Gravity.LEFT));
		for (int boton : botones) {
			main.findViewById(boton).performClick();
		}
		((Switch) main.findViewById(R.id.switchFiltroOn)).setChecked(true);
		main.findViewById(R.id.botonOkFiltro).performClick();
		// OK starts a request, and the list is read only after its progress dialog closes.
		esperarCarga();
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(main.getActionBar().isShowing());
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, DatosExploraGC.NavDrawerLayout.getDrawerLockMode(Gravity.LEFT));
		ListView lista = main.findViewById(R.id.listadoRutas);
		// Returns null when the screen has no listadoRutas.
		return lista != null ? nombres(lista) : null;
	}

	/** Waits until the progress dialog the last request showed is gone. */
	static void esperarCarga() {
		// The dialog is taken at call time, so callers call this right after the action that shows
		// it. An older dialog taken instead would end the wait early.
		Dialog progreso = ShadowDialog.getLatestDialog();
		ApiDePrueba.esperar(() -> !progreso.isShowing());
	}

	static void sinConexion() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what the app sees as no connection, and it stays so for the
		// rest of the test.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	static View fila(ListView lista, int posicion) {
		// The row is built new on each call, so a view obtained before a click does not show what
		// the click changed; callers fetch the row again.
		return lista.getAdapter().getView(posicion, null, lista);
	}

	static List<String> nombres(ListView lista) {
		List<String> nombres = new ArrayList<>();
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			nombres.add(texto(fila(lista, i), R.id.nombreRuta));
		}
		return nombres;
	}

	static String texto(View padre, int id) {
		return ((TextView) padre.findViewById(id)).getText().toString();
	}

	static int fondo(View padre, int id) {
		// Gives the drawable resource the background was inflated from, for comparison with
		// R.drawable ids.
		return shadowOf(padre.findViewById(id).getBackground()).getCreatedFromResId();
	}

	static void assertDetalleRuta(Activity host, String codigo) {
		// Opening a route's detail finishes the host activity and starts DetalleRuta with the
		// route code as the codigo extra.
		assertTrue(host.isFinishing());
		Intent detalle = shadowOf(host).getNextStartedActivity();
		assertEquals(DetalleRuta.class.getName(), detalle.getComponent().getClassName());
		assertEquals(codigo, detalle.getStringExtra("codigo"));
	}

	private static ListView favoritosPI(Main main) {
		seccion(main, 2, Favoritas.class);
		main.findViewById(R.id.botonPIFavoritos).performClick();
		// The points fragment goes into fragment_favoritas inside Favoritas, not into
		// content_frame.
		ApiDePrueba.esperar(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_favoritas) instanceof FragmentFavoritasPInteres);
		return main.findViewById(R.id.listadoFavoritasPInteres);
	}
}
