/*
 * Drives the account screens end to end under Robolectric, against the local API server that
 * ApiDePrueba starts once for the class. Each test launches Login from the launcher intent,
 * follows each started intent with siguiente, and calls ApiDePrueba.esperar to idle the main
 * looper until network answers land. State shared between activities lives in static
 * DatosExploraGC fields, in the loginUser preferences and in system properties, so limpiar resets
 * the static fields and the Facebook session before each test. The helpers at the end register
 * users and fetch tokens straight through the API, switch connectivity on and off, and read the
 * one-button dialog, drawables and menu rows.
 */
package com.garsano.exploragc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.Session;
import com.garsano.exploragc.dataModels.DatosExploraGC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Account jobs from the start (Login): login, Facebook, registration, guest, token refresh, Main and log out. */
@RunWith(RobolectricTestRunner.class)
public class CuentaTest {

	/**
	 * Password for every account the tests register, whether through the API or through the form;
	 * entrar and token log in with it.
	 */
	private static final String CLAVE = "caminos1";

	@BeforeClass
	public static void api() {
		ApiDePrueba.iniciar();
	}

	@Before
	public void limpiar() {
		// Without the account property the Facebook session has no account to report, which the
		// Facebook failure test depends on; tests that need an account set it themselves.
		System.clearProperty(Session.PROPIEDAD_CUENTA);
		Session.setActiveSession(null);
		// These statics outlive each activity, so values left by an earlier test would otherwise
		// carry into the next one.
		DatosExploraGC.token = "";
		DatosExploraGC.refreshtoken = "";
		DatosExploraGC.logueado = false;
		DatosExploraGC.solicitudesPendientes = 0;
		// Gives the device a fixed ANDROID_ID before each test.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	@Test
	public void primerArranquePideElClienteLuegoLoReusaYConTokenVaAMain() {
		// The test makes three launches. The first waits for the client id to be saved. The second
		// clears the in-memory id and expects it to be reloaded from preferences with no new
		// dialog. The third finds saved tokens and goes straight to Main.
		Login primero = arrancar();
		String cliente = prefs().getString("client_id", null);
		assertEquals(cliente, DatosExploraGC.client_id);
		assertFalse(primero.isFinishing());

		// The dialog count is taken before the second launch; if it grew, the client would have
		// been requested again.
		int dialogos = ShadowDialog.getShownDialogs().size();
		DatosExploraGC.client_id = null;
		assertFalse(lanzar().isFinishing());
		assertEquals(cliente, DatosExploraGC.client_id);
		assertEquals("no spinner: no createClient", dialogos, ShadowDialog.getShownDialogs().size());

		// With both tokens stored, Login is expected to finish at once, mark the user logged in
		// and copy refresh_token into DatosExploraGC.
		prefs().edit().putString("token", "t1").putString("refresh_token", "r1").commit();
		Login conToken = lanzar();
		assertTrue(conToken.isFinishing() && DatosExploraGC.logueado);
		assertEquals("r1", DatosExploraGC.refreshtoken);
		siguiente(conToken, Main.class);
	}

	@Test
	public void correoYClaveCorrectosGuardanLosTokensYAbrenMain() throws Exception {
		// nuevoUsuario registers the account through the API first, so only the login form path is
		// exercised here. Afterwards the in-memory tokens must equal the saved ones, and Main must
		// show Rutas in its content frame.
		Main main = entrar(nuevoUsuario("Rita"));
		assertTrue(DatosExploraGC.logueado);
		assertEquals(DatosExploraGC.token, prefs().getString("token", null));
		assertEquals(DatosExploraGC.refreshtoken, prefs().getString("refresh_token", null));
		assertNotNull(DatosExploraGC.refreshtoken);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Rutas);
	}

	@Test
	public void loginVacioSinRedOClaveMalaMuestranSuDialogo() {
		// Three failures are checked in turn. An empty password gives emptyUserPass before any
		// network check. With the network off, both the login button and the Facebook button give
		// noConnection. With the network back on, a wrong password for an unknown address gets an
		// answer from the server.
		Login login = arrancar();
		escribir(login, R.id.correoLogin, "nadie@example.com");
		login.findViewById(R.id.botonLogin).performClick();
		assertEquals(login.getString(R.string.emptyUserPass), dialogo());

		escribir(login, R.id.passLogin, "otra-clave");
		red(false);
		login.findViewById(R.id.botonLogin).performClick();
		assertEquals(login.getString(R.string.noConnection), dialogo());
		login.findViewById(R.id.loginFacebook).performClick();
		// The looper is idled before the dialog is read after the Facebook click, while the login
		// button's dialogs are read straight after its click.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(login.getString(R.string.noConnection), dialogo());

		red(true);
		int dialogos = ShadowDialog.getShownDialogs().size();
		login.findViewById(R.id.botonLogin).performClick();
		// Waits for at least two more dialogs and for a showing one. The text is not checked here,
		// only that Login stays open and nothing is saved.
		ApiDePrueba.esperar(() -> ShadowDialog.getShownDialogs().size() >= dialogos + 2 && dialogo() != null);
		assertFalse(login.isFinishing());
		assertTrue(prefs().getString("token", null) == null && !DatosExploraGC.logueado);
	}

	@Test
	public void facebookAbreElRegistroRellenoConSuCuenta() {
		// The JSON in Session.PROPIEDAD_CUENTA is the account the Facebook session reports. The
		// nanoTime suffix keeps the id and the e-mail unique across runs against the same server.
		String id = "1000" + System.nanoTime();
		System.setProperty(Session.PROPIEDAD_CUENTA, "{\"id\":\"" + id + "\",\"name\":\"Marta Ruiz\",\"email\":\"marta" + id + "@example.com\"}");
		Login login = arrancar();
		// Login forwards any activity result to Session.getActiveSession(), signed in or not.
		shadowOf(login).callOnActivityResult(64206, Activity.RESULT_CANCELED, null);
		// After the cancelled result, the click still opens the session and Login finishes into
		// CrearUsuario. That screen's intent carries the Facebook id, and its name and e-mail
		// fields come prefilled.
		login.findViewById(R.id.loginFacebook).performClick();
		ApiDePrueba.esperar(login::isFinishing);
		assertTrue(DatosExploraGC.session.isOpened());

		CrearUsuario alta = siguiente(login, CrearUsuario.class);
		assertEquals(id, alta.getIntent().getStringExtra("id"));
		assertEquals("Marta Ruiz", texto(alta, R.id.nombreUsuarioNuevo));
		assertEquals("marta" + id + "@example.com", texto(alta, R.id.correoUsuarioNuevo));
	}

	@Test
	public void facebookSinCuentaFallaPorSuOnErrorListener() {
		// With no account property set, the Facebook attempt fails. The test waits for a log line
		// under the ERROR FACEBOOK tag and expects Login to stay open with no activity started.
		Login login = arrancar();
		login.findViewById(R.id.loginFacebook).performClick();
		ApiDePrueba.esperar(() -> !ShadowLog.getLogsForTag("ERROR FACEBOOK").isEmpty());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void registroCompletoConFotoEntraEnMainConSusDatos() throws Exception {
		// Writes a real 40 by 30 PNG to the cache dir and registers Galeria under the
		// exploragc.galeria authority, so a gallery pick resolves to a readable file.
		File imagen = new File(RuntimeEnvironment.getApplication().getCacheDir(), "galeria.png");
		try (OutputStream salida = new FileOutputStream(imagen)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, salida);
		}
		Galeria.ruta = imagen.getAbsolutePath();
		Robolectric.setupContentProvider(Galeria.class, "exploragc.galeria");

		CrearUsuario alta = registro();
		String correo = "nuevo" + System.nanoTime() + "@example.com";
		escribir(alta, R.id.nombreUsuarioNuevo, "Nuevo Senderista");
		escribir(alta, R.id.correoUsuarioNuevo, correo);
		escribir(alta, R.id.claveUsuarioNuevo, CLAVE);
		escribir(alta, R.id.claveUsuarioNuevo2, CLAVE);
		((SeekBar) alta.findViewById(R.id.seekBarExperienciaSenderista)).setProgress(10);
		assertEquals(alta.getString(R.string.media), texto(alta, R.id.textoExperiencia));
		// botonSport is pressed twice, so it ends deselected. The three themes that stay selected
		// come back as ids 2, 6 and 12.
		for (int boton : new int[] { R.id.botonNatural, R.id.botonOido, R.id.botonRelax, R.id.botonSport, R.id.botonSport }) {
			alta.findViewById(boton).performClick();
		}

		alta.findViewById(R.id.fotoNuevoPerfil).performClick();
		// Item 1 of the photo chooser is the gallery, which starts ACTION_PICK for a result; item
		// 0 is the camera, used in the next test.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult galeria = shadowOf(alta).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, galeria.intent.getAction());
		// Galeria answers the returned URI, and its DATA column holds the PNG's path.
		shadowOf(alta).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://exploragc.galeria/1")));
		ImageView foto = alta.findViewById(R.id.fotoNuevoPerfil);
		// The photo step is finished once the image view holds a bitmap and the shared progress
		// dialog DatosExploraGC.pDialog has closed.
		ApiDePrueba.esperar(() -> foto.getDrawable() instanceof BitmapDrawable && !DatosExploraGC.pDialog.isShowing());

		alta.findViewById(R.id.CrearNuevoPerfil).performClick();
		ApiDePrueba.esperar(alta::isFinishing);
		siguiente(alta, Main.class);
		// Main fills datoUser from its own request, so the test waits for the e-mail before it
		// checks the name, experience, themes and photo.
		ApiDePrueba.esperar(() -> correo.equals(DatosExploraGC.datoUser.getCorreo()));
		assertEquals("Nuevo Senderista", DatosExploraGC.datoUser.getNombre());
		assertEquals(1, DatosExploraGC.datoUser.getExperiencia());
		JSONArray tematicas = DatosExploraGC.datoUser.getTematicas();
		// Each id is followed by a space, so the three themes give the string "2 6 12 " with a
		// trailing space.
		String ids = "";
		for (int i = 0; i < tematicas.length(); i++) {
			ids += tematicas.getJSONObject(i).getInt("id") + " ";
		}
		assertEquals("2 6 12 ", ids);
		assertTrue(DatosExploraGC.datoUser.getFotoPerfil().length() > 0);
		assertEquals(DatosExploraGC.token, prefs().getString("token", null));
	}

	@Test
	public void fotoDeLaCamaraSeMuestraEnElRegistro() throws Exception {
		// Tests the camera path. The capture intent carries an EXTRA_OUTPUT URI. Registering PNG
		// bytes for that URI on the shadow content resolver lets the activity read a picture from
		// it after a RESULT_OK that comes with no data intent.
		CrearUsuario alta = registro();
		alta.findViewById(R.id.fotoNuevoPerfil).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camara = shadowOf(alta).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.getAction());
		Uri salida = camara.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		java.io.ByteArrayOutputStream foto = new java.io.ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, foto);
		shadowOf(alta.getContentResolver()).registerInputStream(salida, new java.io.ByteArrayInputStream(foto.toByteArray()));
		shadowOf(alta).receiveResult(camara.intent, Activity.RESULT_OK, null);
		ImageView vista = alta.findViewById(R.id.fotoNuevoPerfil);
		ApiDePrueba.esperar(() -> vista.getDrawable() instanceof BitmapDrawable && !DatosExploraGC.pDialog.isShowing());
	}

	@Test
	public void fotoSinRutaOIlegibleCierraSuEsperaSinFoto() {
		// Tests two picks that fail. Galeria returns a null DATA path, and the camera result
		// arrives with nothing registered at its output URI. Each time the progress dialog must
		// close and the image view must stay without a drawable.
		Galeria.ruta = null;
		Robolectric.setupContentProvider(Galeria.class, "exploragc.galeria");
		CrearUsuario alta = registro();
		ImageView vista = alta.findViewById(R.id.fotoNuevoPerfil);
		alta.findViewById(R.id.fotoNuevoPerfil).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(alta).receiveResult(shadowOf(alta).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://exploragc.galeria/1")));
		ApiDePrueba.esperar(() -> !DatosExploraGC.pDialog.isShowing());
		assertNull(vista.getDrawable());

		// The camera app saved nothing at the EXTRA_OUTPUT it was given.
		alta.findViewById(R.id.fotoNuevoPerfil).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(alta).receiveResult(shadowOf(alta).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		ApiDePrueba.esperar(() -> !DatosExploraGC.pDialog.isShowing());
		assertNull(vista.getDrawable());
	}

	@Test
	public void registroCompruebaCadaCampoEnOrdenYCancelarVuelveALogin() throws Exception {
		// Fields are checked in the form's order. An empty name gives emptyUser and a cross icon,
		// and a filled name gives a check. An address with no dot after the @ fails the e-mail
		// check.
		CrearUsuario alta = registro();
		TextView nombre = alta.findViewById(R.id.nombreUsuarioNuevo);
		nombre.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertEquals(alta.getString(R.string.emptyUser), dialogo());
		assertEquals(R.drawable.cross, icono(alta, R.id.checkNombre));
		escribir(alta, R.id.nombreUsuarioNuevo, "Eva");
		nombre.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertEquals(R.drawable.check, icono(alta, R.id.checkNombre));
		escribir(alta, R.id.correoUsuarioNuevo, "eva@example");
		((TextView) alta.findViewById(R.id.correoUsuarioNuevo)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertEquals(alta.getString(R.string.wrongEmail), dialogo());
		assertEquals(R.drawable.cross, icono(alta, R.id.checkEmail));

		// Each row is the password, its repeat, and the name of the expected string resource. Five
		// characters give passMin6, and differing values give wrongPasswords. Matching valid
		// values pass the password checks and reach the e-mail that is still wrong, so wrongEmail
		// shows.
		String[][] casos = { { "abc12", "abc12", "passMin6" }, { "abcdef", "abcdeg", "wrongPasswords" }, { CLAVE, CLAVE, "wrongEmail" } };
		for (String[] caso : casos) {
			escribir(alta, R.id.claveUsuarioNuevo, caso[0]);
			escribir(alta, R.id.claveUsuarioNuevo2, caso[1]);
			alta.findViewById(R.id.CrearNuevoPerfil).performClick();
			assertEquals(alta.getString(alta.getResources().getIdentifier(caso[2], "string", alta.getPackageName())), dialogo());
			// != compares references here. Only the third row holds the CLAVE constant itself, so
			// the repeat field must be cleared after the first two failures and kept after the
			// third.
			assertEquals(caso[0] != CLAVE, texto(alta, R.id.claveUsuarioNuevo2).isEmpty());
		}
		assertEquals(R.drawable.cross, icono(alta, R.id.checkPass2));
		escribir(alta, R.id.correoUsuarioNuevo, "eva@example.com");
		red(false);
		alta.findViewById(R.id.CrearNuevoPerfil).performClick();
		assertEquals(alta.getString(R.string.noConnection), dialogo());
		red(true);
		// An address already registered through the API makes the server send back its
		// duplicate-email message. The form shows that message as it comes and stays open.
		escribir(alta, R.id.correoUsuarioNuevo, nuevoUsuario("Eva"));
		alta.findViewById(R.id.CrearNuevoPerfil).performClick();
		ApiDePrueba.esperar(() -> "El email ya está registrado".equals(dialogo()));
		assertFalse(alta.isFinishing());

		alta.findViewById(R.id.botonCancelarNuevoPerfil).performClick();
		assertTrue(alta.isFinishing());
		siguiente(alta, Login.class);
	}

	@Test
	public void dialogoDeLocalizacionVaAAjustesYVuelveConElGps() {
		LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Login login = arrancar();
		login.findViewById(R.id.crearCuenta).performClick();
		// The activity is built through a controller kept in a variable, so it can be destroyed at
		// the end.
		ActivityController<CrearUsuario> control = Robolectric.buildActivity(CrearUsuario.class, shadowOf(login).getNextStartedActivity()).setup();
		CrearUsuario alta = control.get();
		Button permitir = alta.findViewById(R.id.permitirGeoNuevo);
		assertEquals(alta.getString(R.string.activarGeo), permitir.getText().toString());
		permitir.performClick();
		Dialog dialogo = ShadowDialog.getLatestDialog();
		assertEquals(alta.getString(R.string.permitirGeo), ((TextView) dialogo.findViewById(R.id.textoPermitirGeo)).getText().toString());
		dialogo.findViewById(R.id.botonPermitirGeo).performClick();
		ShadowActivity.IntentForResult ajustes = shadowOf(alta).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ajustes.intent.getAction());

		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location aqui = new Location(LocationManager.GPS_PROVIDER);
		aqui.setLatitude(27.96);
		aqui.setLongitude(-15.59);
		shadowOf(gps).simulateLocation(aqui);
		shadowOf(alta).receiveResult(ajustes.intent, Activity.RESULT_CANCELED, null);
		assertEquals(alta.getString(R.string.desactivarGeo), permitir.getText().toString());
		assertEquals(27.96, DatosExploraGC.latUsuario, 1e-6);
		assertTrue(DatosExploraGC.gps);

		// After destroy, no GPS location request may remain registered.
		control.destroy();
		assertTrue(shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void invitadoSoloAbreRutasYMapaYLoDemasPideLogin() {
		Login login = arrancar();
		login.findViewById(R.id.entrarSinCuenta).performClick();
		Main main = siguiente(login, Main.class);
		assertFalse(DatosExploraGC.logueado);
		assertTrue(seccion(main) instanceof Rutas);
		pulsarFila(main, 1);
		assertTrue(seccion(main) instanceof MapaRutas);
		pulsarFila(main, 3);
		assertEquals(main.getString(R.string.noLogin), dialogo());
		assertTrue(seccion(main) instanceof MapaRutas);
		ShadowDialog.getLatestDialog().findViewById(R.id.botonOkDialogo).performClick();
		assertTrue(main.isFinishing());
		siguiente(main, Login.class);
	}

	@Test
	public void soloAtrasCierraElRegistroYMain() {
		CrearUsuario alta = registro();
		alta.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(alta.isFinishing());
		alta.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Login login = siguiente(alta, Login.class);

		login.findViewById(R.id.entrarSinCuenta).performClick();
		Main main = siguiente(login, Main.class);
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		siguiente(main, Login.class);
	}

	@Test
	public void enlaceDeClaveOlvidadaAbreLaPaginaEnElNavegador() {
		Login login = arrancar();
		TextView enlace = login.findViewById(R.id.textoRecordarPass);
		URLSpan[] spans = ((Spanned) enlace.getText()).getSpans(0, enlace.getText().length(), URLSpan.class);
		spans[0].onClick(enlace);
		Intent navegador = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, navegador.getAction());
		assertEquals("http://www.routes-portal.example/resetting/request", navegador.getDataString());
	}

	@Test
	public void mainMuestraSusSeisSeccionesElUsuarioYElAvisoDeSolicitudes() throws Exception {
		String correo = nuevoUsuario("Dario");
		String amigo = nuevoUsuario("Sara");
		// token logs in with the OAuth password grant. nuevoUsuario must have run before it,
		// because that call fills cliente.
		int id = ApiDePrueba.pedir("api/user/getUser?access_token=" + token(correo), null).getJSONObject("datos").getInt("id");
		ApiDePrueba.pedir("api/user/addFriend?access_token=" + token(amigo), new JSONObject().put("id_amigo", id));

		Main main = entrar(correo);
		ApiDePrueba.esperar(() -> correo.equals(DatosExploraGC.datoUser.getCorreo()));
		assertEquals(id, DatosExploraGC.datoUser.getId());
		// The user is also written to the local database, which is read back through
		// DatosExploraGC.db.
		assertEquals(correo, DatosExploraGC.db.obtenerUsuario().getString("email"));
		String[] nombres = main.getResources().getStringArray(R.array.nav_drawer_items);
		Class<?>[] secciones = { Rutas.class, MapaRutas.class, Favoritas.class, Historial.class, Amigos.class, Perfil.class };
		for (int i = 0; i < 6; i++) {
			pulsarFila(main, i);
			assertEquals(secciones[i], seccion(main).getClass());
			for (int j = 0; j < 6; j++) {
				// getView with a null convertView builds a fresh row, so its icon reflects the
				// selection at that moment.
				View fila = main.NavList.getAdapter().getView(j, null, main.NavList);
				assertEquals(nombres[j], ((TextView) fila.findViewById(R.id.elementoMenu)).getText().toString());
				int esperado = (i == j ? DatosExploraGC.iconosMenuOn : DatosExploraGC.iconosMenuOff).get(j);
				assertEquals(esperado, shadowOf(fila.findViewById(R.id.imagenMenu).getBackground()).getCreatedFromResId());
				TextView aviso = fila.findViewById(R.id.solicitudesPendientes);
				assertEquals(j == 4, aviso.getVisibility() == View.VISIBLE);
				assertEquals(j == 4 ? "1" : "", aviso.getText().toString());
			}
		}
	}

	@Test
	public void sinRedMainCargaElUltimoUsuarioGuardadoOArrancaSinEl() throws Exception {
		Login login = arrancar();
		red(false);
		login.findViewById(R.id.entrarSinCuenta).performClick();
		assertTrue(seccion(siguiente(login, Main.class)) instanceof Rutas);
		red(true);

		Main primera = entrar(nuevoUsuario("Primera"));
		ApiDePrueba.esperar(() -> "Primera".equals(DatosExploraGC.datoUser.getNombre()));
		shadowOf(primera).clickMenuItem(R.id.action_cerrarSesion);
		entrar(nuevoUsuario("Segunda"));
		ApiDePrueba.esperar(() -> "Segunda".equals(DatosExploraGC.datoUser.getNombre()));

		red(false);
		Login otraVez = lanzar();
		siguiente(otraVez, Main.class);
		assertEquals("Segunda", DatosExploraGC.datoUser.getNombre());
	}

	@Test
	public void tokenCaducadoSeRefrescaYLaLlamadaSeRepite() throws Exception {
		String correo = nuevoUsuario("Caduca");
		// The server is asked to issue tokens with a duration of 0, so the saved token is already
		// expired. The property is cleared in finally, so later logins in the run get normal
		// tokens.
		System.setProperty("exploragc.api.duracionToken", "0");
		try {
			Login login = arrancar();
			escribir(login, R.id.correoLogin, correo);
			escribir(login, R.id.passLogin, CLAVE);
			login.findViewById(R.id.botonLogin).performClick();
			ApiDePrueba.esperar(login::isFinishing);
		} finally {
			System.clearProperty("exploragc.api.duracionToken");
		}
		String caducado = prefs().getString("token", null);
		String refresco = prefs().getString("refresh_token", null);
		// The chained assignment nulls both in-memory tokens, so the next launch reads the stale
		// pair from preferences. Main's first call then refreshes it, and both new tokens must
		// differ from the old ones and be saved.
		DatosExploraGC.token = DatosExploraGC.refreshtoken = null;

		siguiente(lanzar(), Main.class);
		ApiDePrueba.esperar(() -> correo.equals(DatosExploraGC.datoUser.getCorreo()));
		assertNotEquals(caducado, DatosExploraGC.token);
		assertNotEquals(refresco, DatosExploraGC.refreshtoken);
		assertEquals(DatosExploraGC.token, prefs().getString("token", null));
		assertEquals(DatosExploraGC.refreshtoken, prefs().getString("refresh_token", null));
	}

	@Test
	public void refrescoFallidoDevuelveFalseYNoRepite() throws Exception {
		arrancar();
		prefs().edit().putString("token", "desconocido").putString("refresh_token", "desconocido").commit();
		siguiente(lanzar(), Main.class);
		ApiDePrueba.esperar(() -> fallos() > 0);
		// Main's getUser and the route list each fail once; then nothing is sent again.
		long fin = System.currentTimeMillis() + 1500;
		// Using esperar with a time condition keeps idling the looper during the wait, so late
		// answers are still delivered and counted.
		ApiDePrueba.esperar(() -> System.currentTimeMillis() > fin);
		long fallos = fallos();
		long otroFin = System.currentTimeMillis() + 1000;
		ApiDePrueba.esperar(() -> System.currentTimeMillis() > otroFin);
		assertEquals("no retry after a failed refresh", fallos, fallos());
		assertNull(DatosExploraGC.datoUser.getCorreo());
		assertEquals("desconocido", prefs().getString("token", null));
		assertNull(dialogo());
	}

	@Test
	public void cerrarSesionBorraTokensCierraFacebookYVuelveAlFormulario() {
		String id = "2000" + System.nanoTime();
		System.setProperty(Session.PROPIEDAD_CUENTA, "{\"id\":\"" + id + "\",\"name\":\"Leo Vega\",\"email\":\"leo" + id + "@example.com\"}");
		Login login = arrancar();
		login.findViewById(R.id.loginFacebook).performClick();
		ApiDePrueba.esperar(login::isFinishing);
		CrearUsuario alta = siguiente(login, CrearUsuario.class);
		escribir(alta, R.id.claveUsuarioNuevo, CLAVE);
		escribir(alta, R.id.claveUsuarioNuevo2, CLAVE);
		alta.findViewById(R.id.CrearNuevoPerfil).performClick();
		ApiDePrueba.esperar(alta::isFinishing);
		Main main = siguiente(alta, Main.class);
		ApiDePrueba.esperar(() -> "Leo Vega".equals(DatosExploraGC.datoUser.getNombre()));
		Session facebook = Session.getActiveSession();
		assertTrue(facebook.isOpened());

		pulsarFila(main, 5);
		shadowOf(main).clickMenuItem(R.id.action_cerrarSesion);
		assertNull(prefs().getString("token", null));
		assertNull(prefs().getString("refresh_token", null));
		assertFalse(facebook.isOpened());
		assertNull(Session.getActiveSession());
		assertTrue(main.isFinishing());
		siguiente(main, Login.class);

		Login despues = lanzar();
		assertFalse(despues.isFinishing());
		assertTrue(despues.findViewById(R.id.botonLogin).isShown());
	}

	// ---- helpers ----

	/** Serves one picture as the phone's gallery would: its DATA path and its bytes. */
	public static class Galeria extends ContentProvider {
		/**
		 * The path returned in the DATA column of every query. Each test sets it before
		 * setupContentProvider; null makes the pick unreadable.
		 */
		static String ruta;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columnas, String s, String[] a, String o) {
			// Returns one row with a single DATA column, whatever URI, projection or selection was
			// asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { ruta });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		/**
		 * Galeria takes no writes: insert returns null, and delete and update report zero rows.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private static long fallos() {
		// Counts the refresh failures logged under the TOKEN tag whose message starts with "No se
		// pudo".
		return ShadowLog.getLogsForTag("TOKEN").stream().filter(l -> l.msg.startsWith("No se pudo")).count();
	}

	private static SharedPreferences prefs() {
		// Mode 0 is private. The tests read client_id, token and refresh_token from this loginUser
		// file.
		return RuntimeEnvironment.getApplication().getSharedPreferences("loginUser", 0);
	}

	/** Starts the launcher activity as the system would. */
	private static Login lanzar() {
		// Uses the manifest's launcher intent rather than a bare Login intent, so Login receives
		// the same action and categories it gets at a real start.
		Context contexto = RuntimeEnvironment.getApplication();
		Intent lanzador = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
		return Robolectric.buildActivity(Login.class, lanzador).setup().get();
	}

	private static Login arrancar() {
		// Unlike lanzar, this waits until a client_id is saved, meaning the client request has
		// been answered before the test touches the form.
		Login login = lanzar();
		ApiDePrueba.esperar(() -> prefs().getString("client_id", null) != null);
		return login;
	}

	private static Main entrar(String correo) {
		// The account must already exist with password CLAVE; otherwise Login never finishes and
		// esperar times out after 20 s.
		Login login = arrancar();
		escribir(login, R.id.correoLogin, correo);
		escribir(login, R.id.passLogin, CLAVE);
		login.findViewById(R.id.botonLogin).performClick();
		ApiDePrueba.esperar(login::isFinishing);
		return siguiente(login, Main.class);
	}

	private static CrearUsuario registro() {
		Login login = arrancar();
		login.findViewById(R.id.crearCuenta).performClick();
		return siguiente(login, CrearUsuario.class);
	}

	private static <T extends Activity> T siguiente(Activity desde, Class<T> clase) {
		// Takes the next intent started from desde and asserts it targets the expected class. It
		// then builds that class from the same intent, so extras carry over. Each call consumes
		// one started intent.
		Intent intent = shadowOf(desde).getNextStartedActivity();
		assertEquals(clase.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(clase, intent).setup().get();
	}

	private static void pulsarFila(Main main, int fila) {
		// Clicks the row with a freshly built view of it, then idles the looper so the fragment
		// change is done before seccion reads the content frame.
		main.NavList.performItemClick(main.NavList.getAdapter().getView(fila, null, main.NavList), fila, fila);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static Object seccion(Main main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static void escribir(Activity actividad, int id, String texto) {
		((TextView) actividad.findViewById(id)).setText(texto);
	}

	private static String texto(Activity actividad, int id) {
		return ((TextView) actividad.findViewById(id)).getText().toString();
	}

	private static int icono(Activity actividad, int id) {
		// Returns the resource id the ImageView's drawable was created from, so tests compare it
		// against R.drawable ids.
		return shadowOf(((ImageView) actividad.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Text of the one-button dialog on screen, or null. */
	private static String dialogo() {
		Dialog dialogo = ShadowDialog.getLatestDialog();
		// Only the latest dialog counts, and only while it is showing. A dialog without a
		// mensajeDialogo view also gives null.
		TextView texto = dialogo == null || !dialogo.isShowing() ? null : dialogo.findViewById(R.id.mensajeDialogo);
		return texto == null ? null : texto.getText().toString();
	}

	private static void red(boolean conectada) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connectivity is set by installing or clearing the active network info; null means no
		// network.
		shadowOf(cm).setActiveNetworkInfo(conectada ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
	}


	/**
	 * Client credentials from createClient, fetched on the first nuevoUsuario call and reused
	 * across the class's tests. They are copied into every registration and token request.
	 */
	private static JSONObject cliente;

	/** Registers a new user through the API (password CLAVE) and returns its e-mail. */
	private static String nuevoUsuario(String nombre) throws Exception {
		if (cliente == null) {
			cliente = ApiDePrueba.pedir("api/user/createClient", null);
		}
		String correo = nombre.toLowerCase() + System.nanoTime() + "@example.com";
		JSONObject datos = new JSONObject().put("name", nombre).put("email", correo).put("pass", CLAVE).put("experiencia", 1)
				.put("tematica", new JSONArray()).put("device_id", "PRUEBA").put("photo", "");
		// Copying through toString leaves the cached cliente untouched by put.
		JSONObject alta = new JSONObject(cliente.toString()).put("data", datos).put("facebook_id", "");
		// An error_code of 0 means the registration succeeded; any other value fails the test at
		// this point.
		assertEquals(0, ApiDePrueba.pedir("api/user/registerUser", alta).getInt("error_code"));
		return correo;
	}

	private static String token(String correo) throws Exception {
		// Sends cliente's fields with the password grant and returns access_token. It needs
		// cliente filled by an earlier nuevoUsuario call.
		return ApiDePrueba.pedir("oauth/v2/token", new JSONObject(cliente.toString()).put("grant_type", "password").put("username", correo)
				.put("password", CLAVE)).getString("access_token");
	}
}
