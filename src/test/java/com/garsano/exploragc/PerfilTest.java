/*
 * Exercises Main's Perfil section for freshly registered accounts. It covers shown data, saving
 * edits, the profile picture from camera and gallery, location settings, password change, account
 * deletion, legal texts and the low-battery warning. Each test registers its own account through
 * the API, logs in through the real Login form, and reads the shared static state in
 * DatosExploraGC. Camera and gallery results are served by the nested Galeria provider, registered
 * under the media authority. Tests share no account, because each e-mail is built from a static
 * counter plus System.nanoTime.
 */
package com.garsano.exploragc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsano.exploragc.dataModels.DatosExploraGC;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** The drawer's Perfil section of a fresh account against the API stand-in, and the battery warning. */
@RunWith(RobolectricTestRunner.class)
public class PerfilTest {

	/**
	 * The path is relative, so it resolves against the working directory the tests run from.
	 */
	private static final String FOTO = "stubs/api/data/media/usuarios/1.png";
	/**
	 * A static counter that, together with nanoTime, keeps every registered e-mail distinct within
	 * one run.
	 */
	private static int cuentas;

	@BeforeClass
	public static void api() {
		ApiDePrueba.iniciar();
	}

	@Test
	public void perfilMuestraNombreCorreoExperienciaIntereses() throws Exception {
		// Experience 2 should show as progress 20 and the alta label; topics 1, 5 and 12 should
		// light button indexes 0, 4 and 11, since topic n is button n-1.
		String correo = nuevaCuenta("clave123", 2, "[1,5,12]", true);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With GPS enabled, the location button reads desactivarGeo.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Main main = entrar(correo, "clave123");
		View v = abrirPerfil(main);

		assertEquals("Marta Perfil", texto(v, R.id.nombreUsuarioPerfil));
		assertEquals(correo, texto(v, R.id.correoUsuarioPerfil));
		assertEquals(20, ((SeekBar) v.findViewById(R.id.seekBarExperienciaSenderista)).getProgress());
		assertEquals(main.getString(R.string.alta), texto(v, R.id.textoExperiencia));
		int[] botones = { R.id.botonArqueologia, R.id.botonNatural, R.id.botonGeologico, R.id.botonEtnografico, R.id.botonVista,
				R.id.botonOido, R.id.botonOlfato, R.id.botonSaborear, R.id.botonTacto, R.id.botonAprender, R.id.botonSport, R.id.botonRelax };
		for (int i = 0; i < botones.length; i++) {
			assertEquals("temática " + (i + 1), i == 0 || i == 4 || i == 11, v.findViewById(botones[i]).isActivated());
		}
		ImageView foto = v.findViewById(R.id.fotoPerfil);
		ImageView fondo = v.findViewById(R.id.blurPerfil);
		// Both the photo and its blurred background load from the picture sent at registration, so
		// the test waits for both drawables.
		ApiDePrueba.esperar(() -> foto.getDrawable() != null && fondo.getDrawable() != null);
		assertEquals(main.getString(R.string.desactivarGeo), texto(v, R.id.permitirGeoNuevo));
		// Reopening the section must keep the same location label.
		assertEquals(main.getString(R.string.desactivarGeo), texto(abrirPerfil(main), R.id.permitirGeoNuevo));
	}

	@Test
	public void guardarEnviaModifyUserYElCajonMuestraElUsuarioNuevo() throws Exception {
		// This account has no photo, yet both image views must still hold a drawable.
		String correo = nuevaCuenta("clave123", 0, "[]", false);
		Main main = entrar(correo, "clave123");
		View v = abrirPerfil(main);
		String otroCorreo = "editado_" + System.nanoTime() + "@example.com";
		assertNotNull(((ImageView) v.findViewById(R.id.fotoPerfil)).getDrawable());
		assertNotNull(((ImageView) v.findViewById(R.id.blurPerfil)).getDrawable());

		// The current NetworkInfo is kept so it can be put back after the no-connection check.
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo red = cm.getActiveNetworkInfo();
		// A null active network makes the save show the noConnection dialog instead of sending.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(main).clickMenuItem(R.id.action_guardar);
		assertEquals(main.getString(R.string.noConnection), texto(ShadowDialog.getLatestDialog(), R.id.mensajeDialogo));
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(cm).setActiveNetworkInfo(red);

		((EditText) v.findViewById(R.id.nombreUsuarioPerfil)).setText("Marta Editada");
		((EditText) v.findViewById(R.id.correoUsuarioPerfil)).setText(otroCorreo);
		((SeekBar) v.findViewById(R.id.seekBarExperienciaSenderista)).setProgress(10);
		assertEquals(main.getString(R.string.media), texto(v, R.id.textoExperiencia));
		// Each click toggles a topic on, since this account started with none.
		v.findViewById(R.id.botonGeologico).performClick();
		v.findViewById(R.id.botonTacto).performClick();
		// The number of Volley dispatcher threads is taken before the save. Every started
		// RequestQueue runs its own dispatchers, so an equal count afterwards means the save made
		// no new queue.
		long hilos = hilosDeVolley();
		shadowOf(main).clickMenuItem(R.id.action_guardar);
		// The save is done once the static datoUser carries the new name.
		ApiDePrueba.esperar(() -> "Marta Editada".equals(DatosExploraGC.datoUser.getNombre()));
		assertEquals("the save reuses Main's request queue", hilos, hilosDeVolley());

		v = abrirPerfil(main);
		assertEquals("Marta Editada", texto(v, R.id.nombreUsuarioPerfil));
		assertEquals(otroCorreo, texto(v, R.id.correoUsuarioPerfil));
		assertEquals(10, ((SeekBar) v.findViewById(R.id.seekBarExperienciaSenderista)).getProgress());
		assertTrue(v.findViewById(R.id.botonGeologico).isActivated());
		assertTrue(v.findViewById(R.id.botonTacto).isActivated());
		// Arqueologia stays off because the account was registered with an empty topic list.
		assertFalse(v.findViewById(R.id.botonArqueologia).isActivated());
		// Reads the user back from the server to prove the new e-mail was stored there, not only
		// in memory.
		assertEquals(otroCorreo, ApiDePrueba.pedir("api/user/getUser?access_token=" + DatosExploraGC.token, null).getJSONObject("datos").getString("email"));
	}

	@Test
	public void laFotoDeCamaraYDeGaleriaSeGuardaConElPerfil() throws Exception {
		Robolectric.setupContentProvider(Galeria.class, "media");
		String correo = nuevaCuenta("clave123", 1, "[2]", false);
		Main main = entrar(correo, "clave123");
		View v = abrirPerfil(main);
		ContentResolver cr = main.getContentResolver();
		byte[] imagen = Files.readAllBytes(Paths.get(FOTO));

		// Camera: the camera app writes its picture to the EXTRA_OUTPUT the screen passes.
		v.findViewById(R.id.fotoPerfil).performClick();
		// Item 0 of the picture chooser is the camera, item 1 the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camara = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.getAction());
		// Writes the picture into the Uri the screen passed as EXTRA_OUTPUT, as a camera app
		// would, so the screen must read it from there.
		try (OutputStream salida = cr.openOutputStream((Uri) camara.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			salida.write(imagen);
		}
		// The result intent carries no data, so only the EXTRA_OUTPUT Uri holds the picture.
		shadowOf(main).receiveResult(camara.intent, Activity.RESULT_OK, new Intent());
		// The progress dialog closing marks that the picture has been processed.
		ApiDePrueba.esperar(() -> !DatosExploraGC.pDialog.isShowing());
		shadowOf(main).clickMenuItem(R.id.action_guardar);
		// After the save, the user's photo field holds a non-empty value, kept to compare with the
		// gallery upload.
		ApiDePrueba.esperar(() -> DatosExploraGC.datoUser.getFotoPerfil().length() > 0);
		String primera = DatosExploraGC.datoUser.getFotoPerfil();

		// Gallery: the picked picture's Uri comes back as the result's data.
		v = abrirPerfil(main);
		// Inserting gives a new row with its own id, and its stream is then filled with the same
		// picture.
		Uri elegida = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		try (OutputStream salida = cr.openOutputStream(elegida)) {
			salida.write(imagen);
		}
		v.findViewById(R.id.fotoPerfil).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult galeria = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, galeria.intent.getAction());
		// For the gallery, the picked Uri comes back as the result's data.
		shadowOf(main).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(elegida));
		ApiDePrueba.esperar(() -> !DatosExploraGC.pDialog.isShowing());
		shadowOf(main).clickMenuItem(R.id.action_guardar);
		// A different photo value than the first proves the second upload replaced it.
		ApiDePrueba.esperar(() -> !primera.equals(DatosExploraGC.datoUser.getFotoPerfil()));

		// The stored photo value must be a reachable URL that serves a non-empty body.
		HttpURLConnection c = (HttpURLConnection) new URL(DatosExploraGC.datoUser.getFotoPerfil()).openConnection();
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getInputStream().readAllBytes().length > 0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a phone does: a file that is not a picture gives null
	public void unaFotoQueNoSePuedeLeerCierraLaEspera() throws Exception {
		Robolectric.setupContentProvider(Galeria.class, "media");
		Main main = entrar(nuevaCuenta("clave123", 0, "[]", false), "clave123");
		View v = abrirPerfil(main);
		ContentResolver cr = main.getContentResolver();

		// Camera: nothing was saved at EXTRA_OUTPUT.
		v.findViewById(R.id.fotoPerfil).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Nothing was written at EXTRA_OUTPUT, so decoding gives nothing; the test only needs the
		// wait dialog to close.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		ApiDePrueba.esperar(() -> !DatosExploraGC.pDialog.isShowing());

		// Gallery: a file that is not a picture, and a pick the provider has no row for.
		Uri[] elegidas = { cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()),
				ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 99) };
		try (OutputStream salida = cr.openOutputStream(elegidas[0])) {
			salida.write("no es una imagen".getBytes("UTF-8"));
		}
		for (Uri elegida : elegidas) {
			v.findViewById(R.id.fotoPerfil).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(elegida));
			ApiDePrueba.esperar(() -> !DatosExploraGC.pDialog.isShowing());
		}

		// A camera that takes no output Uri and returns no data, with no new picture in the store.
		String fabricante = Build.MANUFACTURER;
		// Build.MANUFACTURER and Perfil's static cameraPicUri are changed through reflection; the
		// finally block puts the manufacturer back even if a step fails.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
		ReflectionHelpers.setStaticField(Perfil.class, "cameraPicUri", null);
		try {
			v.findViewById(R.id.fotoPerfil).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			// Both the data intent and the stored output Uri are null here.
			shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
			ApiDePrueba.esperar(() -> !DatosExploraGC.pDialog.isShowing());
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", fabricante);
		}
	}

	@Test
	public void elDialogoDeLocalizacionYLosAjustesDanLaPosicion() throws Exception {
		Main main = entrar(nuevaCuenta("clave123", 0, "[]", false), "clave123");
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// GPS off and a zero latitude, so a later non-zero latitude can only come from the fix set
		// below.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		DatosExploraGC.latUsuario = 0;
		View v = abrirPerfil(main);

		v.findViewById(R.id.permitirGeoNuevo).performClick();
		Dialog dialogo = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.permitirGeo), texto(dialogo, R.id.textoPermitirGeo));
		// The allow button of the location dialog opens the system location settings for a result.
		dialogo.findViewById(R.id.botonPermitirGeo).performClick();
		ShadowActivity.IntentForResult ajustes = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ajustes.intent.getAction());

		// In the settings the user turns the GPS on; it has a fix; back returns RESULT_CANCELED.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(27.96);
		fix.setLongitude(-15.58);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// The screen reads the position on return even though the result is RESULT_CANCELED.
		shadowOf(main).receiveResult(ajustes.intent, Activity.RESULT_CANCELED, null);
		ApiDePrueba.esperar(() -> DatosExploraGC.latUsuario != 0);
		assertEquals(27.96, DatosExploraGC.latUsuario, 1e-9);
		assertEquals(-15.58, DatosExploraGC.lonUsuario, 1e-9);
		assertEquals(main.getString(R.string.desactivarGeo), texto(v, R.id.permitirGeoNuevo));

		// Leaving for drawer row 0 must remove every GPS update request Perfil made; the looper is
		// idled so the fragment change completes first.
		main.NavList.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void cambiarLaClaveYEntrarConLaNueva() throws Exception {
		String correo = nuevaCuenta("clave123", 0, "[]", false);
		View v = abrirPerfil(entrar(correo, "clave123"));
		// Success is shown as changePassOk, and the next login works only with the new password.
		assertEquals(v.getContext().getString(R.string.changePassOk), cambiarClave(v, "clave123", "nueva456", "nueva456"));
		Main main = entrar(correo, "nueva456");
		assertEquals(correo, DatosExploraGC.datoUser.getCorreo());
	}

	@Test
	public void elDialogoDeClaveCompruebaYElServidorTambien() throws Exception {
		String correo = nuevaCuenta("clave123", 0, "[]", false);
		View v = abrirPerfil(entrar(correo, "clave123"));
		Context c = v.getContext();
		// Four failures, each answered with its own message: an empty current password, new
		// passwords that differ, a wrong current password and a new one shorter than six
		// characters.
		assertEquals(c.getString(R.string.emptyActualPass), cambiarClave(v, "", "nueva456", "nueva456"));
		assertEquals(c.getString(R.string.newPassWrong), cambiarClave(v, "clave123", "nueva456", "otra789"));
		assertEquals(c.getString(R.string.changePassWrong), cambiarClave(v, "mala000", "nueva456", "nueva456"));
		assertEquals(c.getString(R.string.passMin6), cambiarClave(v, "clave123", "abc", "abc"));
	}

	@Test
	public void eliminarLaCuentaVuelveALoginYYaNoEntra() throws Exception {
		String correo = nuevaCuenta("clave123", 0, "[]", false);
		Main main = entrar(correo, "clave123");
		View v = abrirPerfil(main);
		v.findViewById(R.id.botonEliminarCuenta).performClick();
		Dialog confirmar = ShadowDialog.getLatestDialog();
		// The confirmation reuses the route-deletion dialog layout with the account message.
		assertEquals(main.getString(R.string.deleteCuenta), texto(confirmar, R.id.mensajeEliminarRuta));
		confirmar.findViewById(R.id.botonAceptarEliminarRuta).performClick();
		ApiDePrueba.esperar(main::isFinishing);

		// The token is cleared both in memory and in the loginUser preferences.
		assertNull(DatosExploraGC.token);
		assertNull(main.getSharedPreferences("loginUser", 0).getString("token", null));
		Intent siguiente = shadowOf(main).getNextStartedActivity();
		assertEquals(Login.class.getName(), siguiente.getComponent().getClassName());
		// Login is built from the intent Main started, as the app would show it.
		Robolectric.buildActivity(Login.class, siguiente).setup();

		// A new dialog after the login attempt, with Login still open, shows the deleted account
		// is refused.
		Dialog antes = ShadowDialog.getLatestDialog();
		Activity login = login(correo, "clave123");
		ApiDePrueba.esperar(() -> ShadowDialog.getLatestDialog() != antes);
		assertFalse(login.isFinishing());
	}

	@Test
	public void losTextosLegalesYCreditosSeMuestranYSeAbren() throws Exception {
		View v = abrirPerfil(entrar(nuevaCuenta("clave123", 0, "[]", false), "clave123"));
		// Every credit and legal paragraph must hold some text.
		int[] ids = { R.id.arqueologiaCreditos, R.id.faunaCreditos, R.id.paisajeCreditos, R.id.senderismoCreditos,
				R.id.creditosFotosCreditos, R.id.leyendaCreditosFotos, R.id.parrafoAvisoLegal1, R.id.parrafoAvisoLegal2, R.id.parrafoPrivacidad };
		for (int id : ids) {
			assertTrue(texto(v, id).length() > 0);
		}
		String completo = v.getContext().getString(R.string.parrafoAvisoLegal1);
		TextView aviso = v.findViewById(R.id.parrafoAvisoLegal1);
		assertTrue(aviso.isShown());
		// The notice starts collapsed, ending in verMas; one click shows the full text and a
		// second click shortens it again.
		assertTrue(texto(v, R.id.parrafoAvisoLegal1).endsWith(v.getContext().getString(R.string.verMas)));
		aviso.performClick();
		assertTrue(texto(v, R.id.parrafoAvisoLegal1).startsWith(completo));
		aviso.performClick();
		assertTrue(texto(v, R.id.parrafoAvisoLegal1).length() < completo.length());
	}

	@Test
	public void laBateriaBajaDel80MuestraSuAviso() throws Exception {
		Activity login = login(nuevaCuenta("clave123", 0, "[]", false), "clave123");
		ApiDePrueba.esperar(login::isFinishing);
		// The controller is kept so Main can be destroyed at the end.
		ActivityController<Main> control = Robolectric.buildActivity(Main.class, shadowOf(login).getNextStartedActivity()).setup();
		Main main = control.get();
		Dialog antes = ShadowDialog.getLatestDialog();
		// At 85 percent no new dialog appears; at 45 percent the warning shows the level.
		main.sendBroadcast(bateria(85));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(antes, ShadowDialog.getLatestDialog());

		main.sendBroadcast(bateria(45));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog aviso = ShadowDialog.getLatestDialog();
		assertTrue(aviso.isShowing());
		assertTrue(texto(aviso, R.id.textoDialogoBateria).contains("45%"));
		aviso.findViewById(R.id.botonAceptarDialogoBateria).performClick();
		assertFalse(aviso.isShowing());

		// After Main is destroyed, no BatteryReceiver may stay registered with the application.
		control.destroy();
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			assertFalse(w.broadcastReceiver instanceof BatteryReceiver);
		}
	}

	// ---- helpers ----

	private static long hilosDeVolley() {
		// Counts live threads that are Volley NetworkDispatchers, one set per started
		// RequestQueue.
		return Thread.getAllStackTraces().keySet().stream().filter(h -> h instanceof com.android.volley.NetworkDispatcher).count();
	}

	private static Intent bateria(int nivel) {
		// Scale 100 makes the level a plain percentage: level 45 over scale 100 is 45%.
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, nivel).putExtra(BatteryManager.EXTRA_SCALE, 100);
	}

	/** Fills the change-password dialog and returns the message of the dialog that answers. */
	private static String cambiarClave(View v, String vieja, String nueva, String nueva2) {
		// Opens the change-password dialog from the profile and submits the three fields.
		v.findViewById(R.id.editarPassUsuario).performClick();
		Dialog dialogo = ShadowDialog.getLatestDialog();
		((EditText) dialogo.findViewById(R.id.oldPass)).setText(vieja);
		((EditText) dialogo.findViewById(R.id.passNueva)).setText(nueva);
		((EditText) dialogo.findViewById(R.id.passNueva2)).setText(nueva2);
		dialogo.findViewById(R.id.botonCambiarPass).performClick();
		// The answer is the first newer dialog that has a mensajeDialogo view; the form dialog has
		// none.
		ApiDePrueba.esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.mensajeDialogo) != null);
		Dialog respuesta = ShadowDialog.getLatestDialog();
		String texto = texto(respuesta, R.id.mensajeDialogo);
		// Both the answer and the form are dismissed, so the next call opens a fresh form.
		respuesta.findViewById(R.id.botonOkDialogo).performClick();
		dialogo.dismiss();
		return texto;
	}

	private static String texto(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}


	/** Registers an account through user/registerUser and returns its e-mail. */
	private static String nuevaCuenta(String clave, int experiencia, String tematicas, boolean conFoto) throws Exception {
		// For example, the third call gives perfil3 followed by the current nanoTime.
		String correo = "perfil" + (++cuentas) + "_" + System.nanoTime() + "@example.com";
		// registerUser needs the client_id and client_secret that createClient returns.
		JSONObject cliente = ApiDePrueba.pedir("api/user/createClient", null);
		// The picture is sent as Base64 text, or as an empty string when the account has no photo.
		String foto = conFoto ? Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(FOTO))) : "";
		JSONObject datos = new JSONObject().put("name", "Marta Perfil").put("pass", clave).put("email", correo)
				.put("experiencia", experiencia).put("tematica", new JSONArray(tematicas)).put("photo", foto);
		JSONObject r = ApiDePrueba.pedir("api/user/registerUser", new JSONObject().put("client_id", cliente.getString("client_id"))
				.put("client_secret", cliente.getString("client_secret")).put("data", datos).put("facebook_id", ""));
		// An error_code of 0 is taken as a successful registration.
		assertEquals(0, r.getInt("error_code"));
		return correo;
	}

	/** Login from the launcher with the form; returns the Login activity once its answer is in. */
	private static Activity login(String correo, String clave) {
		Context contexto = RuntimeEnvironment.getApplication();
		Intent lanzador = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
		Activity login = Robolectric.buildActivity(Login.class, lanzador).setup().get();
		ApiDePrueba.esperar(() -> login.getSharedPreferences("loginUser", 0).getString("client_id", null) != null);
		((EditText) login.findViewById(R.id.correoLogin)).setText(correo);
		((EditText) login.findViewById(R.id.passLogin)).setText(clave);
		login.findViewById(R.id.botonLogin).performClick();
		return login;
	}

	/** Logs in as the app does and waits for Main's user. */
	private static Main entrar(String correo, String clave) {
		// Main is built by hand from the intent Login started once it finishes.
		Activity login = login(correo, clave);
		ApiDePrueba.esperar(login::isFinishing);
		Main main = Robolectric.buildActivity(Main.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// datoUser is static and may still hold an earlier test's user, so the wait is on this
		// account's e-mail.
		ApiDePrueba.esperar(() -> correo.equals(DatosExploraGC.datoUser.getCorreo()));
		return main;
	}

	/** Taps the drawer's Perfil row and returns the section's view. */
	private static View abrirPerfil(Main main) {
		// Row 5 of the drawer list opens Perfil.
		main.NavList.performItemClick(null, 5, 5);
		// Waits for both the fragment and its view, since the view exists only after the fragment
		// is created.
		ApiDePrueba.esperar(() -> perfil(main) != null && perfil(main).getView() != null);
		return perfil(main).getView();
	}

	private static Perfil perfil(Main main) {
		Object f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Returns null while another section fills content_frame.
		return f instanceof Perfil ? (Perfil) f : null;
	}

	/** The phone's picture store (content://media) for the camera and gallery results. */
	public static class Galeria extends ContentProvider {
		/**
		 * Each row holds _id, _data path, orientation and datetaken, in the column order query
		 * uses.
		 */
		private final List<Object[]> filas = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues valores) {
			// Ids start at 1 and rise with each insert; nothing is ever removed, so ids stay
			// unique.
			long id = filas.size() + 1;
			// Each row has its own cache file, named after its id.
			File fichero = new File(getContext().getCacheDir(), "galeria" + id + ".jpg");
			filas.add(new Object[] { id, fichero.getAbsolutePath(), 0, System.currentTimeMillis() });
			Uri nueva = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			// Its picture is read and written as a stream (the host gives no file descriptors here).
			shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(nueva, () -> {
				try {
					return new FileInputStream(fichero);
				} catch (FileNotFoundException e) {
					// The supplier cannot throw a checked exception, so a missing file is wrapped
					// as unchecked.
					throw new UncheckedIOException(e);
				}
			});
			shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(nueva, () -> {
				try {
					return new FileOutputStream(fichero);
				} catch (FileNotFoundException e) {
					throw new UncheckedIOException(e);
				}
			});
			return nueva;
		}

		@Override
		public Cursor query(Uri uri, String[] columnas, String seleccion, String[] args, String orden) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_data", "orientation", "datetaken" });
			for (int i = filas.size() - 1; i >= 0; i--) {
				if (!uri.getLastPathSegment().matches("\\d+") || filas.get(i)[0].equals(ContentUris.parseId(uri))) {
					cursor.addRow(filas.get(i));
				}
			}
			return cursor;
		}

		@Override
		public int update(Uri uri, ContentValues valores, String seleccion, String[] args) {
			// Reports one updated row without storing anything.
			return 1;
		}

		@Override
		public int delete(Uri uri, String seleccion, String[] args) {
			// Deletes nothing and reports zero rows.
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri is reported as a JPEG image.
			return "image/jpeg";
		}
	}
}
