/*
 * Robolectric tests for the point-of-interest detail screen, run against the local test API that
 * ApiDePrueba starts once for the class. Each test first passes through the real Login activity
 * via entrar, which resets the static session in DatosExploraGC and signs in with the class
 * account or as a guest. Most tests then open DetallePInteres through abrir, which puts the route
 * code in rutaDetalle and waits for the header text. Asynchronous loads are awaited by polling
 * conditions with ApiDePrueba.esperar. Taps that launch other screens are followed by taking the
 * next started intent from the shadow and building that activity, such as GaleriaImagenes or
 * FotoPanoramica.
 */
package com.garsano.exploragc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsano.exploragc.dataModels.DatosExploraGC;
import com.garsano.exploragc.dataModels.DatosRutas;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** POI detail (DetallePInteres) and its media: favourite, share, photos, videos, 360° photos, 3D models. */
@RunWith(RobolectricTestRunner.class)
public class DetallePInteresTest {

	/** This class's own account, registered on first use, so no other test changes its favourites. */
	private static final String CORREO = "puntos.detalle@example.com";
	/**
	 * Used both for the registration request and for the login form, so the two steps always agree
	 * on the password.
	 */
	private static final String CLAVE = "miradores6";

	@BeforeClass
	public static void api() {
		// Runs once before any test; every pedir call and every request the app makes goes to this
		// server.
		ApiDePrueba.iniciar();
	}

	@Test
	public void elDetalleMuestraElPuntoSusMediosYAbreElPrimeroConContenido() {
		// Signs in with an account because, as sinSesionOSinConexion shows, a guest never sees the
		// star, and the final icon assertion needs it.
		entrar(true);
		DetallePInteres d = abrir("GC02", 3);
		Context c = d;
		assertEquals("Cuevas de los Aborígenes", texto(d, R.id.cabeceraPuntoInteres));
		assertTrue(texto(d, R.id.textoDescripcionPInteres).startsWith("Conjunto de cuevas"));
		ImageView imagen = (ImageView) d.findViewById(R.id.imagenDetallePInteres);
		// The image arrives asynchronously, so the test waits for the drawable rather than
		// asserting it right after setup.
		ApiDePrueba.esperar(() -> imagen.getDrawable() != null);
		// Categories with no items are hidden; this point has photos and a 3D model but no videos
		// or 360° photos.
		assertEquals(View.GONE, d.findViewById(R.id.videosDPI).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.fotos360DPI).getVisibility());
		assertEquals("2 " + c.getString(R.string.fotografias), texto(d, R.id.fotosDPI));
		assertEquals("1 " + c.getString(R.string.modelo3D), texto(d, R.id.modelos3D));
		// The first category that has content is activated, and its fragment is placed in
		// simple_fragment_pi without any tap.
		assertTrue(d.findViewById(R.id.fotosDPI).isActivated());
		assertTrue(d.getSupportFragmentManager().findFragmentById(R.id.simple_fragment_pi) instanceof FragmentFotosPI);
		assertEquals(R.drawable.rutafavoritaoff, icono(d));
	}

	@Test
	public void sinConexionElPuntoSaleDeLaRutaGuardadaConSuImagen() throws Exception {
		entrar(true);
		// Writes the route to SQLite and the disk first; cargarRutaGuardada then loads it as the
		// offline source for the detail.
		guardarRutaComoLaDescarga("GC01");
		DatosExploraGC.db.cargarRutaGuardada("GC01");
		// Called only after the download, because the download needs the API and the images by
		// URL.
		sinConexion();
		// Built without abrir, and the header is asserted straight after setup, because the saved
		// route supplies the point without a network wait.
		DetallePInteres d = Robolectric.buildActivity(DetallePInteres.class, intentPunto(2)).setup().get();
		assertEquals("Mirador de La Goleta", texto(d, R.id.cabeceraPuntoInteres));
		assertNotNull(((ImageView) d.findViewById(R.id.imagenDetallePInteres)).getDrawable());
		assertEquals("1 " + d.getString(R.string.foto360), texto(d, R.id.fotos360DPI));
		assertTrue(d.getSupportFragmentManager().findFragmentById(R.id.simple_fragment_pi) instanceof FragmentFotos360PI);
		// The star needs a connection even for a signed-in user whose route is saved.
		d.findViewById(R.id.MarcarPInteresFavorito).performClick();
		assertEquals(d.getString(R.string.noConnection), mensajeDialogo());
	}

	@Test
	public void laEstrellaCambiaElFavoritoDelUsuarioYSuIcono() throws Exception {
		entrar(true);
		DetallePInteres d = abrir("GC03", 5);
		// Stores the background's resource id, which is either rutafavoritaon or rutafavoritaoff.
		int antes = icono(d);
		d.findViewById(R.id.MarcarPInteresFavorito).performClick();
		// The icon changes only after the toggle request is answered, so this wait marks the end
		// of the server round trip.
		ApiDePrueba.esperar(() -> icono(d) != antes);
		// The server's favourite flag is read back, and the icon must match it. Both taps flip the
		// flag, so the test passes whatever state the persistent account starts in.
		boolean favorito = ApiDePrueba.pedir("api/pi/getDetalle/5?access_token=" + DatosExploraGC.token, null).getJSONObject("detalle_pi").getBoolean("favorito");
		assertEquals(favorito ? R.drawable.rutafavoritaon : R.drawable.rutafavoritaoff, icono(d));
		d.findViewById(R.id.MarcarPInteresFavorito).performClick();
		// A second tap restores the original icon, and the server flag must now be the opposite of
		// the value read above.
		ApiDePrueba.esperar(() -> icono(d) == antes);
		assertEquals(!favorito, ApiDePrueba.pedir("api/pi/getDetalle/5?access_token=" + DatosExploraGC.token, null).getJSONObject("detalle_pi").getBoolean("favorito"));
	}

	@Test
	public void compartirAbreElSelectorConElTextoYElEnlaceDelPunto() {
		// A guest is enough, since sharing is not tied to an account.
		entrar(false);
		DetallePInteres d = abrir("GC04", 8);
		d.findViewById(R.id.botonCompartirPInteres).performClick();
		// Pops the chooser intent that the share button started.
		Intent selector = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", envio.getType());
		String texto = envio.getStringExtra(Intent.EXTRA_TEXT);
		// The text goes in as the failure message so that a mismatch shows the whole shared
		// string.
		assertTrue(texto, texto.contains("Faro de Maspalomas") && texto.endsWith(" >> http://www.trails.example/pi/8"));
	}

	@Test
	public void laRejillaMuestraLasFotosYUnToqueAbreLaGaleriaEnEsaFoto() {
		entrar(false);
		DetallePInteres d = abrir("GC02", 3);
		GridView rejilla = (GridView) d.findViewById(R.id.gridViewFotos);
		// Waits for both grid cells and for the second thumbnail to load, so the clicked child
		// view exists.
		ApiDePrueba.esperar(() -> rejilla.getChildCount() == 2
				&& ((ImageView) rejilla.getChildAt(1).findViewById(R.id.item_image)).getDrawable() != null);
		// Position 1 is the second photo, and the gallery must open on it.
		rejilla.performItemClick(rejilla.getChildAt(1), 1, 1);
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(GaleriaImagenes.class.getName(), i.getComponent().getClassName());
		// The gallery is built from the same intent, so with index 1 of 2 it shows "Foto 2 de 2
		// Fotos".
		Activity galeria = Robolectric.buildActivity(GaleriaImagenes.class, i).setup().get();
		assertEquals("Granero", texto(galeria, R.id.tituloFotoGaleria));
		assertEquals("Foto 2 de 2 Fotos", texto(galeria, R.id.textoNumFotoGaleria));
		((ViewPager) galeria.findViewById(R.id.pager_imagenes)).setCurrentItem(0);
		// Moving the pager to page 0 updates the title asynchronously, so the test waits for it.
		ApiDePrueba.esperar(() -> texto(galeria, R.id.tituloFotoGaleria).equals("Entrada de la cueva"));
		assertEquals("Foto 1 de 2 Fotos", texto(galeria, R.id.textoNumFotoGaleria));
	}

	@Test
	public void losVideosSeListanYUnToqueReproduceElElegido() {
		entrar(false);
		// Point 1 of GC01 has videos, so the videos fragment is the first with content and opens
		// by itself.
		DetallePInteres d = abrir("GC01", 1);
		assertTrue(d.getSupportFragmentManager().findFragmentById(R.id.simple_fragment_pi) instanceof FragmentVideosPI);
		ListView lista = (ListView) d.findViewById(R.id.listadoVideosPI);
		assertEquals("Subida al Roque", lista.getAdapter().getItem(0));
		// A null view is accepted; only the position and id reach the list's click listener.
		lista.performItemClick(null, 0, 0);
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("video/*", i.getType());
		// The video URL is baseUrl joined to the uploads path of the file.
		assertEquals(DatosExploraGC.baseUrl + "uploads/videos/roque_nublo.mp4", i.getDataString());
	}

	@Test
	public void lasFotos360YLosModelos3DAbrenSuPaginaDescargadaYDescomprimida() {
		entrar(false);
		DetallePInteres d = abrir("GC01", 1);
		// Tapping a category swaps the fragment; the 360° list and the 3D model list share the
		// view id listadoFotos360PI.
		d.findViewById(R.id.fotos360DPI).performClick();
		verPagina(d, R.id.listadoFotos360PI, "Cima del Roque Nublo", "360_roquenublo/roquenublo.html");
		d.findViewById(R.id.modelos3D).performClick();
		verPagina(d, R.id.listadoFotos360PI, "Roque Nublo en 3D", "3d_roquenublo/roquenublo.html");
	}

	@Test
	public void sinSesionOSinConexionLaEstrellaYCompartirAvisan() {
		entrar(false);
		// Built directly instead of through abrir so the star can be tapped before the detail
		// loads; entrar has already cleared rutaDetalle.
		DetallePInteres d = Robolectric.buildActivity(DetallePInteres.class, intentPunto(1)).setup().get();
		// a tap before the detail arrives: the star is still on screen
		d.findViewById(R.id.MarcarPInteresFavorito).performClick();
		assertEquals(d.getString(R.string.noLogin), mensajeDialogo());
		ApiDePrueba.esperar(() -> texto(d, R.id.cabeceraPuntoInteres).length() > 0);
		// Once the detail arrives, a guest's star is hidden.
		assertEquals(View.GONE, d.findViewById(R.id.MarcarPInteresFavorito).getVisibility());
		// Sharing with no connection shows the noConnection dialog instead of the chooser.
		sinConexion();
		d.findViewById(R.id.botonCompartirPInteres).performClick();
		assertEquals(d.getString(R.string.noConnection), mensajeDialogo());
	}

	@Test
	public void conElTokenCaducadoSeRenuevaYElDetalleLlega() {
		entrar(true);
		// An invalid token forces the app to refresh it before the detail request succeeds.
		DatosExploraGC.token = "caducado";
		DetallePInteres d = abrir("GC03", 6);
		assertEquals("Pinzón azul", texto(d, R.id.cabeceraPuntoInteres));
		// The token must have been replaced by a refreshed one.
		assertTrue(!DatosExploraGC.token.equals("caducado"));
	}

	// ---- helpers ----

	/** The app from its start (Login): the class's own account (registered if new) or a guest. */
	private static void entrar(boolean conCuenta) {
		// Clears the static session so nothing from an earlier test carries over.
		DatosExploraGC.token = null;
		DatosExploraGC.refreshtoken = null;
		DatosExploraGC.logueado = false;
		DatosExploraGC.rutaDetalle = null;
		Context contexto = RuntimeEnvironment.getApplication();
		// The launcher intent starts Login as a real app start would.
		Intent lanzador = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
		Activity login = Robolectric.buildActivity(Login.class, lanzador).setup().get();
		SharedPreferences prefs = login.getSharedPreferences("loginUser", 0);
		// Login stores the client credentials in preferences asynchronously; registration cannot
		// be sent until they exist.
		ApiDePrueba.esperar(() -> prefs.getString("client_id", null) != null);
		if (conCuenta) {
			try {
				// a second registration in the same run is refused; the account is there either way
				ApiDePrueba.pedir("api/user/registerUser", new JSONObject().put("client_id", prefs.getString("client_id", null))
						.put("client_secret", prefs.getString("client_secret", null))
						.put("data", new JSONObject().put("name", "Marta").put("email", CORREO).put("pass", CLAVE)));
			} catch (Exception e) {
				// Any failure while building or sending the request fails the test with its cause
				// attached.
				throw new AssertionError(e);
			}
			((EditText) login.findViewById(R.id.correoLogin)).setText(CORREO);
			((EditText) login.findViewById(R.id.passLogin)).setText(CLAVE);
			login.findViewById(R.id.botonLogin).performClick();
		} else {
			login.findViewById(R.id.entrarSinCuenta).performClick();
		}
		// Login finishes once sign-in or guest entry is complete.
		ApiDePrueba.esperar(login::isFinishing);
		assertEquals(conCuenta, DatosExploraGC.logueado);
	}

	/** A POI row of the route's detail: the route stays in rutaDetalle, the row opens the POI by id. */
	private static DetallePInteres abrir(String codigo, int id) {
		// The detail takes the route from rutaDetalle; only the code is set, so other route fields
		// stay unset.
		DatosExploraGC.rutaDetalle = new DatosRutas();
		DatosExploraGC.rutaDetalle.setCodigo(codigo);
		DetallePInteres d = Robolectric.buildActivity(DetallePInteres.class, intentPunto(id)).setup().get();
		// A non-empty header shows that the detail answer has arrived and been shown.
		ApiDePrueba.esperar(() -> texto(d, R.id.cabeceraPuntoInteres).length() > 0);
		return d;
	}

	private static Intent intentPunto(int id) {
		// The "id" extra carries the point's id to DetallePInteres.
		return new Intent(RuntimeEnvironment.getApplication(), DetallePInteres.class).putExtra("id", id);
	}

	/** Taps the list's first item and follows FotoPanoramica until its WebView shows the unzipped page. */
	private static void verPagina(DetallePInteres d, int idLista, String titulo, String pagina) {
		// The list's fragment is added asynchronously, so the test waits until the view exists.
		ApiDePrueba.esperar(() -> d.findViewById(idLista) != null);
		ListView lista = (ListView) d.findViewById(idLista);
		assertEquals(titulo, lista.getAdapter().getItem(0));
		lista.performItemClick(null, 0, 0);
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(FotoPanoramica.class.getName(), i.getComponent().getClassName());
		Activity panoramica = Robolectric.buildActivity(FotoPanoramica.class, i).setup().get();
		assertEquals(titulo, texto(panoramica, R.id.cabeceraWebView));
		WebView web = (WebView) panoramica.findViewById(R.id.webView);
		ApiDePrueba.esperar(() -> shadowOf(web).getLastLoadedUrl() != null);
		File html = new File(DatosExploraGC.path, pagina);
		// The WebView must load the unzipped HTML from DatosExploraGC.path as a file URL.
		assertEquals("file://" + html.getPath(), shadowOf(web).getLastLoadedUrl());
		// The page really exists on disk after unzipping.
		assertTrue(html.isFile());
	}

	/**
	 * Stores the route as DetalleRuta's download does: the download answer into SQLite through
	 * BDHelper.guardarRuta, and each POI image under getExternalFilesDir("")/<codigo>/.
	 */
	private static void guardarRutaComoLaDescarga(String codigo) throws Exception {
		// Fetches the same download answer the app uses; only the "ruta" object is stored.
		JSONObject ruta = ApiDePrueba.pedir("api/rutas/download/" + codigo + "?access_token=" + DatosExploraGC.token, null).getJSONObject("ruta");
		// Only the Spanish texts are passed to guardarRuta.
		JSONObject t = ruta.getJSONObject("textos").getJSONObject("es");
		// Arguments are positional and must follow guardarRuta's parameter order exactly.
		DatosExploraGC.db.guardarRuta(ruta.getInt("id"), ruta.getString("ruta"), ruta.getString("localizacion"),
				ruta.getString("distancia"), ruta.getString("perfilruta"), t.getString("recomendaciones"),
				ruta.getString("tipo"), ruta.getJSONObject("dificultad").getInt("id"), ruta.getString("duracion"),
				t.getString("descripcion"), ruta.getString("codigo"), ruta.getString("nombre"),
				ruta.getJSONArray("puntos_interes").toString(), ruta.getString("camera"),
				ruta.getJSONArray("punto_inicio").toString(), ruta.getString("imagenRuta"), ruta.getString("imagenRutaBlur"),
				t.getString("caracteristico"), t.getString("hombrenaturaleza"), t.getString("paisaje"),
				t.getString("faunaflora"), t.getString("etnografia"), "", ruta.getString("pendiente"),
				ruta.getJSONObject("rates").toString(), ruta.getString("url_bil"), ruta.getInt("veces_recorrida"),
				t.getString("comollegar"), ruta.getString("databil"), ruta.getString("layer"), ruta.getString("subtitulo"));
		// Images go to <external files dir>/<codigo>/, which is where the offline detail looks for
		// them.
		File carpeta = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(""), codigo);
		carpeta.mkdirs();
		for (int i = 0; i < ruta.getJSONArray("puntos_interes").length(); i++) {
			String img = ruta.getJSONArray("puntos_interes").getJSONObject(i).getString("img");
			try (InputStream entrada = new URL(img).openStream()) {
				// The file name is the URL's last path segment, for example ".../pi/goleta.jpg"
				// gives "goleta.jpg". REPLACE_EXISTING lets a rerun overwrite earlier copies.
				Files.copy(entrada, new File(carpeta, img.substring(img.lastIndexOf("/") + 1)).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}


	private static void sinConexion() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network, the app's connectivity checks see no connection for the rest
		// of this test.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	private static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int icono(Activity a) {
		// Identifies the icon by the resource id its background drawable was created from, so
		// tests can compare it with rutafavoritaon or rutafavoritaoff.
		return shadowOf(((Button) a.findViewById(R.id.MarcarPInteresFavorito)).getBackground()).getCreatedFromResId();
	}

	private static String mensajeDialogo() {
		// Reads the app's own dialog layout, whose message is in mensajeDialogo.
		Dialog dialogo = ShadowDialog.getLatestDialog();
		return ((TextView) dialogo.findViewById(R.id.mensajeDialogo)).getText().toString();
	}

	/** FotoPanoramica with a zip that doesn't arrive, then with half a zip as a broken download leaves it. */
	@Test
	public void unZipQueNoLlegaOLlegaRotoNoMuestraPaginaYSeVuelveABajar() throws Exception {
		entrar(false);
		// A zip name the server does not have: the activity must finish, load nothing and show the
		// noConnection toast.
		Activity sinZip = panoramica("360_no_existe.zip");
		ApiDePrueba.esperar(sinZip::isFinishing);
		assertEquals(null, shadowOf((WebView) sinZip.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals(sinZip.getString(R.string.noConnection), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		// Fakes a broken download at the place the zip is saved.
		File zip = new File(DatosExploraGC.path, "360_goleta.zip");
		try (InputStream entrada = new URL(DatosExploraGC.uploadUrl + "zip/360_goleta.zip").openStream()) {
			byte[] datos = entrada.readAllBytes();
			// Keeps the first half of the real bytes; for example, 1000 bytes become 500, so the
			// archive is truncated.
			Files.write(zip.toPath(), java.util.Arrays.copyOf(datos, datos.length / 2));
		}
		// Opens the same zip while the truncated file sits at the save path.
		Activity roto = panoramica("360_goleta.zip");
		ApiDePrueba.esperar(roto::isFinishing);
		assertEquals(null, shadowOf((WebView) roto.findViewById(R.id.webView)).getLastLoadedUrl());
		// Neither the zip nor its partial folder stays to block the next tap.
		assertTrue(!zip.exists() && !new File(DatosExploraGC.path, "360_goleta").exists());
	}

	private static Activity panoramica(String zip) {
		// The "path" extra is the full zip URL, and "titulo" becomes the WebView header.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FotoPanoramica.class)
				.putExtra("path", DatosExploraGC.uploadUrl + "zip/" + zip).putExtra("titulo", zip);
		return Robolectric.buildActivity(FotoPanoramica.class, i).setup().get();
	}
}
