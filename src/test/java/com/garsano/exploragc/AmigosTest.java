/*
 * Robolectric tests of the friends screens, driven as a user would drive them: through Login,
 * Main's drawer, DetalleAmigo, SolicitudesPendientes and AddAmigos. They run against the
 * ApiDePrueba HTTP server, which is started once for the class. Each test makes its own accounts
 * with cuenta and links them directly through the api helper. It then logs in with entrar and uses
 * ApiDePrueba.esperar to wait for the screens' asynchronous answers. The Contactos provider
 * supplies the phone's e-mail contacts. Session state and the Facebook account property are
 * cleared around every test so that nothing leaks between them.
 */
package com.garsano.exploragc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.NetworkDispatcher;
import com.facebook.Session;
import com.garsano.exploragc.dataModels.DatosExploraGC;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.LongSupplier;

/** Friends, friend detail, pending requests, adding friends by e-mail and Facebook, own history. */
@RunWith(RobolectricTestRunner.class)
public class AmigosTest {

	/**
	 * The password of every account cuenta makes; entrar(Cuenta) logs in with it.
	 */
	private static final String CLAVE = "clave123";
	/**
	 * Grows with each cuenta call across the class; together with the nanoTime suffix it keeps
	 * every name distinct.
	 */
	private static int contador;

	/** A user made on the API stand-in for one test. */
	static class Cuenta {
		/**
		 * The id comes from getUser and the token from the token endpoint, so the helpers can call
		 * the API directly without going through the app.
		 */
		int id;
		String nombre, email, token;
	}

	/** The phone's contacts: answers the e-mail query with correos. */
	public static class Contactos extends ContentProvider {
		/**
		 * Static so that the provider instance Robolectric creates reads the list a test filled;
		 * preparar replaces it with an empty list before each test.
		 */
		static List<String> correos = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] proyeccion, String seleccion, String[] args, String orden) {
			// Only the e-mail query that Utility.getContactsMobile makes gets rows; any other URI
			// gets null.
			if (!uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
				return null;
			}
			// A single column named Email.DATA, matching the projection and the column index that
			// getContactsMobile reads; entries are added as they are, with spaces and case, so the
			// app's own trimming and deduplication are exercised.
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Email.DATA });
			for (String correo : correos) {
				cursor.addRow(new Object[] { correo });
			}
			return cursor;
		}

		/**
		 * The remaining operations do nothing, since the tests only read contacts.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues valores) {
			return null;
		}

		@Override
		public int delete(Uri uri, String seleccion, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues valores, String seleccion, String[] args) {
			return 0;
		}
	}

	@BeforeClass
	public static void api() {
		// Started once, so accounts persist from test to test; this is why each test creates fresh
		// ones.
		ApiDePrueba.iniciar();
	}

	@Before
	public void preparar() {
		// Clearing the session and the account property means a Facebook login in one test cannot
		// give the next test an open session; facebookSinSesionAbiertaMuestraAmbasListasVacias
		// depends on this.
		Session.setActiveSession(null);
		System.clearProperty(Session.PROPIEDAD_CUENTA);
		Contactos.correos = new ArrayList<>();
		// Registering under ContactsContract.AUTHORITY routes the app's query for
		// Email.CONTENT_URI to Contactos.
		Robolectric.setupContentProvider(Contactos.class, ContactsContract.AUTHORITY);
	}

	@After
	public void limpiar() {
		Session.setActiveSession(null);
		System.clearProperty(Session.PROPIEDAD_CUENTA);
	}

	// ---- jobs ----

	@Test
	public void amigosListaConFotoYSinFotoYElAvisoAbreSolicitudesYUnaFilaElDetalle() throws Exception {
		// Two friends, one with a photo and one without, plus one request received from a third
		// account, which produces the single-request notice.
		Cuenta yo = cuenta("Yo", false, "");
		Cuenta conFoto = cuenta("Conf", true, "");
		Cuenta sinFoto = cuenta("Sinf", false, "");
		hacerAmigos(yo, conFoto);
		hacerAmigos(yo, sinFoto);
		pedirAmistad(cuenta("Pide", false, ""), yo);

		Main main = entrar(yo);
		// Drawer position 4 is the friends section.
		View vista = seccion(main, 4).getView();
		ListView lista = (ListView) vista.findViewById(R.id.listadoAmigos);
		// The adapter is set only after the server answers, so the assertions wait for it.
		ApiDePrueba.esperar(() -> lista.getAdapter() != null);
		assertEquals(2, lista.getAdapter().getCount());
		assertEquals(View.GONE, vista.findViewById(R.id.layoutNoAmigos).getVisibility());
		TextView aviso = (TextView) vista.findViewById(R.id.textoNSolicitudesPendientes);
		assertTrue(vista.findViewById(R.id.layoutSolicitudesPendientesAmigos).isShown());
		assertEquals("Tienes 1 solicitud de amistad pendiente", aviso.getText().toString());

		// Row 1 belongs to the friend without a photo; its photo and blurred background still hold
		// a drawable.
		View fila = lista.getAdapter().getView(1, null, lista);
		assertEquals(sinFoto.nombre, ((TextView) fila.findViewById(R.id.nombreAmigo)).getText().toString());
		assertNotNull(((ImageView) fila.findViewById(R.id.fotoAmigo)).getDrawable());
		assertNotNull(((ImageView) fila.findViewById(R.id.fondoBlur)).getDrawable());

		vista.findViewById(R.id.layoutSolicitudesPendientesAmigos).performClick();
		assertEquals(SolicitudesPendientes.class.getName(), iniciada(main).getComponent().getClassName());

		// Row 0 is the friend with a photo, so the detail intent carries a photo URL ending in the
		// registered file's .png extension.
		lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
		Intent detalle = iniciada(main);
		assertEquals(DetalleAmigo.class.getName(), detalle.getComponent().getClassName());
		assertEquals(conFoto.id, detalle.getIntExtra("id", -1));
		assertEquals(conFoto.nombre, detalle.getStringExtra("nombre"));
		assertTrue(detalle.getStringExtra("foto").endsWith(".png"));
	}

	@Test
	public void detalleAmigoMuestraSuHistorialYEliminarQuitaLaAmistad() throws Exception {
		Cuenta yo = cuenta("Yo", false, "");
		// This account is not made by cuenta. It must already exist on the server with id 3, the
		// given password and the history asserted below.
		Cuenta lucia = new Cuenta();
		lucia.email = "lucia@example.com";
		lucia.token = token(lucia.email, "tamadaba7");
		lucia.id = 3;
		hacerAmigos(yo, lucia);

		Main main = entrar(yo);
		ListView lista = (ListView) seccion(main, 4).getView().findViewById(R.id.listadoAmigos);
		ApiDePrueba.esperar(() -> lista.getAdapter() != null);
		lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
		DetalleAmigo detalle = Robolectric.buildActivity(DetalleAmigo.class, iniciada(main)).setup().get();
		ViewGroup historial = (ViewGroup) detalle.findViewById(R.id.layoutHistorialAmigo);
		// The history arrives asynchronously, so the test waits until it has rows.
		ApiDePrueba.esperar(() -> historial.getChildCount() > 0);
		assertEquals("2", texto(detalle, R.id.rutasDetalleAmigo));
		assertEquals("3", texto(detalle, R.id.piDetalleAmigo));
		assertEquals("06:45", texto(detalle, R.id.tiempoDetalleAmigo));
		assertEquals(2, historial.getChildCount());
		String textos = textos(historial);
		assertTrue(textos, textos.contains("Pinar de Tamadaba") && textos.contains("Pinzón azul") && textos.contains("Roque Nublo"));
		assertFalse(detalle.findViewById(R.id.amigoNoHistorial).isShown());

		detalle.findViewById(R.id.eliminarAmigoPerfil).performClick();
		// A successful deletion closes the detail screen, and afterwards the server lists no
		// friends for yo.
		ApiDePrueba.esperar(detalle::isFinishing);
		assertEquals(0, api("getFriends", yo.token, null).getJSONArray("amigos").length());
	}

	@Test
	public void solicitudesPendientesAceptarYRechazarConConfirmacion() throws Exception {
		Cuenta yo = cuenta("Yo", false, "");
		Cuenta primero = cuenta("Uno", false, "");
		Cuenta segundo = cuenta("Dos", false, "");
		pedirAmistad(primero, yo);
		pedirAmistad(segundo, yo);

		Main main = entrar(yo);
		View vista = seccion(main, 4).getView();
		TextView aviso = (TextView) vista.findViewById(R.id.textoNSolicitudesPendientes);
		ApiDePrueba.esperar(() -> aviso.isShown());
		assertEquals("Tienes 2 solicitudes de amistad pendientes", aviso.getText().toString());
		// The token expires before the list and before the first answer: each is sent again after a refresh.
		DatosExploraGC.token = "caducado";
		// The stale token is set again right before the tap, so the list request goes through the
		// refresh and then a repeat.
		vista.findViewById(R.id.layoutSolicitudesPendientesAmigos).performClick();
		SolicitudesPendientes pantalla = Robolectric.buildActivity(SolicitudesPendientes.class, iniciada(main)).setup().get();
		ListView lista = (ListView) pantalla.findViewById(R.id.listadoSolicitudesPendientes);
		// The test waits for two drawn rows rather than for the adapter, because the test reads
		// rows through getChildAt.
		ApiDePrueba.esperar(() -> lista.getChildCount() == 2);
		assertEquals(primero.nombre, texto(lista.getChildAt(0), R.id.nombreUsuarioSolicitudPendienteGeneral));

		DatosExploraGC.token = "caducado";
		// The token is stale again, so the accept call itself needs a refresh before it is sent
		// again.
		lista.getChildAt(0).findViewById(R.id.aceptarSolicitud).performClick();
		TextView resultado = (TextView) lista.getChildAt(0).findViewById(R.id.textoAmigoAceptado);
		ApiDePrueba.esperar(resultado::isShown);
		assertEquals(primero.nombre + " ahora es tu amigo", resultado.getText().toString());
		// After the list reloads, the accepted request is gone and the second requester moves to
		// row 0.
		ApiDePrueba.esperar(() -> lista.getAdapter().getCount() == 1);
		assertEquals(segundo.nombre, texto(lista.getChildAt(0), R.id.nombreUsuarioSolicitudPendienteGeneral));

		lista.getChildAt(0).findViewById(R.id.rechazarSolicitud).performClick();
		// Rejecting first asks for confirmation in a dialog; botonEliminar confirms it.
		Dialog confirmar = ShadowDialog.getLatestDialog();
		assertEquals("¿Quieres rechazar la solicitud de amistad de " + segundo.nombre + "?", texto(confirmar, R.id.mensajeDialogo));
		confirmar.findViewById(R.id.botonEliminar).performClick();
		TextView rechazada = (TextView) lista.getChildAt(0).findViewById(R.id.textoAmigoAceptado);
		ApiDePrueba.esperar(rechazada::isShown);
		assertEquals(segundo.nombre + " no se ha añadido a tus amigos", rechazada.getText().toString());
		ApiDePrueba.esperar(() -> lista.getAdapter().getCount() == 0);
		// Once both actions have finished, no progress dialog is left on screen.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));

		JSONArray amigos = api("getFriends", yo.token, null).getJSONArray("amigos");
		assertEquals(1, amigos.length());
		assertEquals(primero.id, amigos.getJSONObject(0).getInt("id"));
		// The rejection leaves no request pending for the rejected user either.
		assertEquals(0, api("friendsRequest", segundo.token, null).getJSONArray("solicitudes").length());
	}

	@Test
	public void addAmigosPorCorreoDeLosContactosAnadeYRetira() throws Exception {
		Cuenta yo = cuenta("Yo", false, "");
		Cuenta contacto = cuenta("Contacto", true, "");
		Cuenta pedido = cuenta("Pedido", false, "");
		Cuenta amigo = cuenta("Amigo", false, "");
		hacerAmigos(yo, amigo);
		pedirAmistad(yo, pedido);
		// Own e-mail, a friend and an unknown address are no one to add; spaces and case don't count.
		Contactos.correos.add(" " + contacto.email.toUpperCase() + " ");
		// yo has already sent this account a request, so it belongs in the pending list and not in
		// the list of people to add.
		Contactos.correos.add(pedido.email);
		Contactos.correos.add(amigo.email);
		Contactos.correos.add(yo.email);
		Contactos.correos.add("nadie@example.com");

		AddAmigos add = abrirAddAmigos(entrar(yo));
		ListView amigos = (ListView) add.findViewById(R.id.listadoAmigosContactos);
		ListView pendientes = (ListView) add.findViewById(R.id.listadoSolicitudesPendientesContactos);
		ApiDePrueba.esperar(() -> amigos.getAdapter() != null);
		// Of the five contacts, only the one with a spaced, upper-case copy of a registered e-mail
		// can be added.
		assertEquals(List.of(contacto.nombre), nombres(amigos));
		assertEquals(List.of(pedido.nombre), nombres(pendientes));
		// A user without a photo shows the placeholder.
		assertNotNull(((ImageView) fila(pendientes, pedido.nombre).findViewById(R.id.fotoUsuarioSolicitudPendiente)).getDrawable());

		// Adding moves the contact from the list of people to add to the pending list; the empty
		// addable list then shows its panel.
		fila(amigos, contacto.nombre).findViewById(R.id.botonAddUsuarioFB).performClick();
		ApiDePrueba.esperar(() -> nombres(pendientes).size() == 2);
		assertTrue(nombres(pendientes).contains(contacto.nombre));
		assertTrue(add.findViewById(R.id.noAmigosPendientesEmail).isShown());

		// Withdrawing the request moves that user back to the list of people to add, while the
		// other request stays on the server.
		fila(pendientes, pedido.nombre).findViewById(R.id.botonEliminarSolicitud).performClick();
		ApiDePrueba.esperar(() -> nombres(pendientes).size() == 1);
		assertEquals(List.of(contacto.nombre), nombres(pendientes));
		assertEquals(List.of(pedido.nombre), nombres(amigos));
		assertEquals(1, api("friendsRequest", contacto.token, null).getJSONArray("solicitudes").length());
	}

	@Test
	public void addAmigosPorFacebookCargaLosAmigosDeLaCuentaAnadeYRetira() throws Exception {
		// The nanoTime suffix keeps this Facebook id unused by accounts from earlier runs or
		// tests.
		String idFacebook = "5550" + System.nanoTime();
		Cuenta yo = cuenta("Yo", false, "");
		Cuenta deFacebook = cuenta("Face", false, idFacebook);
		// The JSON the Facebook session reads as the signed-in account. Its friends include one id
		// that must already belong to a server account, one that belongs to deFacebook, and one
		// that belongs to no account, which the app never lists.
		System.setProperty(Session.PROPIEDAD_CUENTA, new JSONObject().put("id", "5551").put("name", "Yo").put("email", yo.email)
				.put("friends", new JSONArray().put(new JSONObject().put("id", "100000000000002").put("name", "Pedro"))
						.put(new JSONObject().put("id", idFacebook).put("name", "Face"))
						.put(new JSONObject().put("id", "5559").put("name", "Sin cuenta"))).toString());
		// Signs in to Facebook with Login's button, then logs in with e-mail.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.loginFacebook).performClick();
		// The test waits until Login's Facebook sign-in has opened the session before it logs in
		// with e-mail.
		ApiDePrueba.esperar(() -> Session.getActiveSession() != null && Session.getActiveSession().isOpened());

		View add = pestanaFacebook(abrirAddAmigos(entrar(yo)));
		ListView amigos = (ListView) add.findViewById(R.id.listadoAmigosFB);
		ListView pendientes = (ListView) add.findViewById(R.id.listadoSolicitudesPendientesFB);
		ApiDePrueba.esperar(() -> amigos.getAdapter() != null);
		// The names come from the server's accounts, not from the Facebook names in the property.
		assertEquals(List.of("Pedro Santana", deFacebook.nombre), nombres(amigos));
		// Nothing has been sent yet, so the pending list shows its empty panel.
		assertTrue(add.findViewById(R.id.noSolicitudesPendientes).isShown());

		fila(amigos, deFacebook.nombre).findViewById(R.id.botonAddUsuarioFB).performClick();
		ApiDePrueba.esperar(() -> nombres(pendientes).size() == 1);
		assertEquals(List.of(deFacebook.nombre), nombres(pendientes));
		assertEquals(List.of("Pedro Santana"), nombres(amigos));
		assertEquals(1, api("friendsRequest", deFacebook.token, null).getJSONArray("solicitudes").length());

		fila(pendientes, deFacebook.nombre).findViewById(R.id.botonEliminarSolicitud).performClick();
		// Withdrawing brings the user back, leaving two users to add and none pending.
		ApiDePrueba.esperar(() -> nombres(amigos).size() == 2);
		assertEquals(0, nombres(pendientes).size());
		assertEquals(0, api("friendsRequest", deFacebook.token, null).getJSONArray("solicitudes").length());
	}

	@Test
	public void historialPropioMuestraContadoresYRutasDelUsuario() throws Exception {
		// This account is not created here; it must already exist with the password senderos1 and
		// the history asserted below.
		Cuenta ana = new Cuenta();
		ana.email = "ana@example.com";
		Main main = entrar(ana, "senderos1");
		View vista = seccion(main, 3).getView();
		assertEquals("2", texto(vista, R.id.numRutasExploHistorial));
		assertEquals("3", texto(vista, R.id.numPuntosExploHistorial));
		// The total time is shown as hours and minutes.
		assertEquals("03:35", texto(vista, R.id.tiempoExploHistorial));
		ViewGroup historial = (ViewGroup) vista.findViewById(R.id.layoutHistorial);
		assertEquals(2, historial.getChildCount());
		String textos = textos(historial);
		assertTrue(textos, textos.contains("Roque Nublo") && textos.contains("Mirador de La Goleta")
				&& textos.contains("Dunas de Maspalomas") && textos.contains("Charca de Maspalomas"));
		assertFalse(vista.findViewById(R.id.layoutNoHistorial).isShown());
	}

	@Test
	public void historialVacioMuestraElPanelYVerRutasLlevaARutas() throws Exception {
		Main main = entrar(cuenta("Nuevo", false, ""));
		// The drawer is opened, and its slide is run to the end before and after the section is
		// picked, so that its animation completes as it would on screen.
		DatosExploraGC.NavDrawerLayout.openDrawer(main.findViewById(R.id.menuizq));
		deslizar();
		View vista = seccion(main, 3).getView();
		deslizar();
		assertEquals("Historial", texto(main, R.id.cabeceraActionBar));
		assertTrue(vista.findViewById(R.id.layoutNoHistorial).isShown());
		assertFalse(vista.findViewById(R.id.scrollViewHistorial).isShown());

		// The button replaces the content frame with Rutas and updates the header.
		vista.findViewById(R.id.botonVerRutasHistorial).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Rutas);
		assertEquals("Rutas", texto(main, R.id.cabeceraActionBar));
	}

	// ---- rules and branches ----

	@Test
	public void sinAmigosNiSolicitudesMuestraElPanelVacioSinAviso() throws Exception {
		Main main = entrar(cuenta("Solo", false, ""));
		View vista = seccion(main, 4).getView();
		ApiDePrueba.esperar(() -> vista.findViewById(R.id.layoutNoAmigos).isShown());
		assertFalse(vista.findViewById(R.id.listadoAmigos).isShown());
		assertFalse(vista.findViewById(R.id.layoutSolicitudesPendientesAmigos).isShown());

		// A resume reloads the list through the same request queue: no new Volley threads.
		LongSupplier hilos = () -> Thread.getAllStackTraces().keySet().stream().filter(h -> h instanceof NetworkDispatcher).count();
		long antes = hilos.getAsLong();
		// Pausing and resuming reloads the friends list.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(antes, hilos.getAsLong());
	}

	@Test
	public void amigoSinHistorialMuestraElPanelYEliminarUnaAmistadYaRotaAvisaSinCerrar() throws Exception {
		Cuenta yo = cuenta("Yo", false, "");
		Cuenta otro = cuenta("Otro", false, "");
		hacerAmigos(yo, otro);
		Main main = entrar(yo);
		ListView lista = (ListView) seccion(main, 4).getView().findViewById(R.id.listadoAmigos);
		ApiDePrueba.esperar(() -> lista.getAdapter() != null);
		lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
		DetalleAmigo detalle = Robolectric.buildActivity(DetalleAmigo.class, iniciada(main)).setup().get();
		ApiDePrueba.esperar(() -> detalle.findViewById(R.id.amigoNoHistorial).isShown());
		assertEquals("0", texto(detalle, R.id.rutasDetalleAmigo));

		// The other side ends the friendship first, so the app's own delete call finds no
		// friendship.
		api("deleteFriend", otro.token, new JSONObject().put("id_amigo", yo.id));
		Dialog antes = ShadowDialog.getLatestDialog();
		detalle.findViewById(R.id.eliminarAmigoPerfil).performClick();
		// The test waits for a new dialog that has an OK button: the error dialog, not the
		// progress one.
		ApiDePrueba.esperar(() -> ShadowDialog.getLatestDialog() != antes && ShadowDialog.getLatestDialog().findViewById(R.id.botonOkDialogo) != null);
		assertEquals("No sois amigos", texto(ShadowDialog.getLatestDialog(), R.id.mensajeDialogo));
		assertFalse(detalle.isFinishing());

		// Opened again, the history of someone no longer a friend shows the server's reason.
		Robolectric.buildActivity(DetalleAmigo.class, detalle.getIntent()).setup();
		ApiDePrueba.esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.botonOkDialogo) != null);
		assertEquals("No es tu amigo", texto(ShadowDialog.getLatestDialog(), R.id.mensajeDialogo));
	}

	@Test
	public void facebookSinSesionAbiertaMuestraAmbasListasVacias() throws Exception {
		// preparar left no Facebook session, so both Facebook lists stay hidden behind their empty
		// panels.
		View add = pestanaFacebook(abrirAddAmigos(entrar(cuenta("Yo", false, ""))));
		ApiDePrueba.esperar(() -> add.findViewById(R.id.noAmigosPendientesEmail).isShown()
				&& add.findViewById(R.id.noSolicitudesPendientes).isShown());
		assertFalse(add.findViewById(R.id.listadoAmigosFB).isShown());
		assertFalse(add.findViewById(R.id.listadoSolicitudesPendientesFB).isShown());
	}

	@Test
	public void solicitudesPendientesAceptarTrasDesplazarLaListaYSalirAntesDeRecargar() throws Exception {
		Cuenta yo = cuenta("Yo", false, "");
		List<Cuenta> piden = new ArrayList<>();
		// Twelve requests are enough to make the list scroll to reach the last one.
		for (int i = 0; i < 12; i++) {
			piden.add(cuenta("Pide", false, ""));
			pedirAmistad(piden.get(i), yo);
		}
		Main main = entrar(yo);
		seccion(main, 4).getView().findViewById(R.id.layoutSolicitudesPendientesAmigos).performClick();
		SolicitudesPendientes pantalla = Robolectric.buildActivity(SolicitudesPendientes.class, iniciada(main)).setup().get();
		ListView lista = (ListView) pantalla.findViewById(R.id.listadoSolicitudesPendientes);
		ApiDePrueba.esperar(() -> lista.getChildCount() > 0);
		// Scrolling to position 11 makes the last drawn child that row.
		lista.setSelection(11);
		ApiDePrueba.esperar(() -> lista.getLastVisiblePosition() == 11);
		View ultima = lista.getChildAt(lista.getChildCount() - 1);
		ultima.findViewById(R.id.aceptarSolicitud).performClick();
		ApiDePrueba.esperar(ultima.findViewById(R.id.textoAmigoAceptado)::isShown);
		assertEquals(piden.get(11).nombre + " ahora es tu amigo", texto(ultima, R.id.textoAmigoAceptado));

		// Leaving before the reload 4 s later: the closed screen loads nothing more.
		pantalla.findViewById(R.id.botonVolverSolicitudesPendientes).performClick();
		// The test keeps the latest dialog, waits past the four-second reload and runs the looper;
		// if the same dialog is still the latest, the closed screen showed nothing new.
		Dialog ultimo = ShadowDialog.getLatestDialog();
		Thread.sleep(4500);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(ultimo, ShadowDialog.getLatestDialog());
	}

	// ---- helpers ----

	/** Logs in through Login as the app does and waits for Main to have the user loaded. */
	private static Main entrar(Cuenta cuenta) {
		return entrar(cuenta, CLAVE);
	}

	private static Main entrar(Cuenta cuenta, String clave) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Login fetches the app's client credentials on start; logging in before they are stored
		// would fail.
		ApiDePrueba.esperar(() -> login.getSharedPreferences("loginUser", 0).getString("client_id", null) != null);
		((EditText) login.findViewById(R.id.correoLogin)).setText(cuenta.email);
		((EditText) login.findViewById(R.id.passLogin)).setText(clave);
		login.findViewById(R.id.botonLogin).performClick();
		// A successful login finishes Login and starts Main, whose intent iniciada returns.
		ApiDePrueba.esperar(login::isFinishing);
		Main main = Robolectric.buildActivity(Main.class, iniciada(login)).setup().get();
		// The user's data loads asynchronously, and the wait ends when it matches this account.
		ApiDePrueba.esperar(() -> cuenta.email.equals(DatosExploraGC.datoUser.getCorreo()));
		return main;
	}

	/** Picks a drawer item and answers the section's fragment. */
	private static Fragment seccion(Main main, int posicion) {
		ListView menu = (ListView) main.findViewById(R.id.menuizq);
		// Clicking with the drawer's own row view starts the section change, and idle runs the
		// fragment transaction it posts.
		menu.performItemClick(menu.getAdapter().getView(posicion, null, menu), posicion, posicion);
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Runs the drawer's slide to its end, as its frames would (computeScroll is called while drawing). */
	private static void deslizar() {
		// Twenty steps of 50 ms, about a second of frames.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			DatosExploraGC.NavDrawerLayout.computeScroll();
		}
	}

	/** From the friends section, the action bar's add-friend item opens AddAmigos. */
	private static AddAmigos abrirAddAmigos(Main main) {
		// The friends section is opened first, whose action bar holds the add-friend item.
		seccion(main, 4);
		shadowOf(main).clickMenuItem(R.id.action_addFriend);
		return Robolectric.buildActivity(AddAmigos.class, iniciada(main)).setup().get();
	}

	/** Taps the Facebook tab and answers the view of the fragment it shows. */
	private static View pestanaFacebook(AddAmigos add) {
		add.findViewById(R.id.facebookAddAmigo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment pestana = add.getSupportFragmentManager().findFragmentById(R.id.fragment_addAmigo);
		assertTrue(pestana instanceof FragmentFacebook);
		return pestana.getView();
	}

	private static Intent iniciada(Activity actividad) {
		// Each call takes the next started intent off the queue; an empty queue fails the test.
		Intent intent = shadowOf(actividad).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	private static String texto(View donde, int id) {
		return ((TextView) donde.findViewById(id)).getText().toString();
	}

	private static String texto(Activity donde, int id) {
		return texto(donde.getWindow().getDecorView(), id);
	}

	private static String texto(Dialog donde, int id) {
		return texto(donde.getWindow().getDecorView(), id);
	}

	/**
	 * Gathers the text of every TextView in the tree, one per line, so the assertions can search
	 * all the rows at once.
	 */
	private static String textos(View vista) {
		if (vista instanceof TextView) {
			return ((TextView) vista).getText() + "\n";
		}
		StringBuilder todo = new StringBuilder();
		for (int i = 0; vista instanceof ViewGroup && i < ((ViewGroup) vista).getChildCount(); i++) {
			todo.append(textos(((ViewGroup) vista).getChildAt(i)));
		}
		return todo.toString();
	}

	/** Names of the rows of a contacts/requests list, through its adapter. */
	private static List<String> nombres(ListView lista) {
		List<String> nombres = new ArrayList<>();
		// A list whose adapter is not set yet gives an empty list instead of failing, which the
		// esperar conditions rely on.
		for (int i = 0; lista.getAdapter() != null && i < lista.getAdapter().getCount(); i++) {
			nombres.add(texto(lista.getAdapter().getView(i, null, lista), R.id.nombreUsuarioSolicitudPendiente));
		}
		return nombres;
	}

	private static View fila(ListView lista, String nombre) {
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			View fila = lista.getAdapter().getView(i, null, lista);
			if (texto(fila, R.id.nombreUsuarioSolicitudPendiente).equals(nombre)) {
				return fila;
			}
		}
		// A missing row fails the test with its name.
		throw new AssertionError("no row " + nombre);
	}

	// ---- the API stand-in over HTTP ----

	private static Cuenta cuenta(String nombre, boolean conFoto, String facebook) throws Exception {
		Cuenta cuenta = new Cuenta();
		// Yields names such as "Yo 3_41234": the counter plus the nanoTime modulo 100000.
		cuenta.nombre = nombre + " " + (++contador) + "_" + (System.nanoTime() % 100000);
		cuenta.email = "amigos" + System.nanoTime() + "@example.com";
		JSONObject data = new JSONObject().put("name", cuenta.nombre).put("email", cuenta.email).put("pass", CLAVE);
		if (conFoto) {
			// The photo is sent as the Base64 of a PNG from the stubs folder.
			data.put("photo", Base64.getEncoder().encodeToString(Files.readAllBytes(new File("stubs/api/data/media/usuarios/1.png").toPath())));
		}
		JSONObject respuesta = ApiDePrueba.pedir("api/user/registerUser", new JSONObject().put("client_id", "1_semilla")
				.put("client_secret", "secreto_semilla").put("facebook_id", facebook).put("data", data));
		// Registration must answer error_code 0; on failure the whole response is the assertion
		// message.
		assertEquals(respuesta.toString(), 0, respuesta.getInt("error_code"));
		cuenta.token = token(cuenta.email, CLAVE);
		cuenta.id = api("getUser", cuenta.token, null).getJSONObject("datos").getInt("id");
		return cuenta;
	}

	private static String token(String email, String clave) throws Exception {
		return ApiDePrueba.pedir("oauth/v2/token", new JSONObject().put("grant_type", "password").put("client_id", "1_semilla")
				.put("client_secret", "secreto_semilla").put("username", email).put("password", clave)).getString("access_token");
	}

	private static void pedirAmistad(Cuenta de, Cuenta para) throws Exception {
		assertEquals(0, api("addFriend", de.token, new JSONObject().put("id_amigo", para.id)).getInt("error_code"));
	}

	/** Two requests, one each way: the stand-in makes them friends. */
	private static void hacerAmigos(Cuenta uno, Cuenta otro) throws Exception {
		// The order does not matter: a request each way is what makes the two users friends.
		pedirAmistad(uno, otro);
		pedirAmistad(otro, uno);
	}

	private static JSONObject api(String accion, String token, JSONObject cuerpo) throws Exception {
		// The token goes in the query string, the same way the app sends it.
		return ApiDePrueba.pedir("api/user/" + accion + "?access_token=" + token, cuerpo);
	}

}
