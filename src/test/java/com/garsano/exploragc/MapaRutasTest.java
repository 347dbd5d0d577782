/*
 * Drives the MapaRutas section of Main through the markers and the info window of its MapView,
 * both for a logged-in user and for a guest. It also covers filter reloads and the map-type menu
 * items. The login, section, menu and filter steps come from RutasTest's static helpers. Markers
 * are counted as the map's TextView children, and the open info window is taken as its last child.
 */
package com.garsano.exploragc;

import static com.garsano.exploragc.RutasTest.assertDetalleRuta;
import static com.garsano.exploragc.RutasTest.entrar;
import static com.garsano.exploragc.RutasTest.esperarCarga;
import static com.garsano.exploragc.RutasTest.filtrar;
import static com.garsano.exploragc.RutasTest.fondo;
import static com.garsano.exploragc.RutasTest.menu;
import static com.garsano.exploragc.RutasTest.nuevoUsuario;
import static com.garsano.exploragc.RutasTest.seccion;
import static com.garsano.exploragc.RutasTest.sinConexion;
import static com.garsano.exploragc.RutasTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsano.exploragc.dataModels.DatosExploraGC;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The routes map: markers, info window, filter and map type (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class MapaRutasTest {

	@BeforeClass
	public static void api() {
		ApiDePrueba.iniciar();
	}

	@Test
	public void unMarcadorPorRutaSuVentanaYElDetalle() throws Exception {
		Main main = entrar(nuevoUsuario());
		// Marks GC01 as a favourite through the API with the new user's token before the map
		// opens, so its info window shows the favourite icon checked below.
		ApiDePrueba.pedir("api/rutas/putFavorita/GC01?access_token=" + DatosExploraGC.token, null);
		seccion(main, 1, MapaRutas.class);
		MapView mapa = main.findViewById(R.id.map);
		// Four routes come back from the API, so the map holds four marker children once loading
		// ends.
		ApiDePrueba.esperar(() -> marcadores(mapa) == 4);
		// The camera goes to the first route's start, punto_inicio [lon, lat].
		assertEquals(new LatLng(27.9612, -15.6205), mapa.getMap().getCameraPosition().target);

		// Clicking the first marker adds its info window as the map's last child, a FrameLayout
		// that marcadores does not count.
		mapa.getChildAt(0).performClick();
		View ventana = mapa.getChildAt(mapa.getChildCount() - 1);
		assertTrue(ventana instanceof FrameLayout);
		assertEquals("Roque Nublo", texto(ventana, R.id.nombreRuta));
		assertEquals("3.4 km \u00b7 1h 30minh \u00b7 Baja", texto(ventana, R.id.datosRuta));
		assertEquals(R.drawable.punto_favorito_1, fondo(ventana, R.id.rutaFavoritaMapa));
		ImageView foto = ventana.findViewById(R.id.imagenRutaMapa);
		assertEquals(View.VISIBLE, foto.getVisibility());
		ApiDePrueba.esperar(() -> foto.getDrawable() != null);
		// Re-shown once for the picture, the window then stays.
		View mostrada = mapa.getChildAt(mapa.getChildCount() - 1);
		// A one-second deadline, with esperar used as a plain pause; the assertSame after it
		// proves the window was not replaced during that second.
		long fin = System.currentTimeMillis() + 1000;
		ApiDePrueba.esperar(() -> System.currentTimeMillis() > fin);
		assertSame(mostrada, mapa.getChildAt(mapa.getChildCount() - 1));

		// Clicking the info window opens the route detail for the same route id.
		mapa.getChildAt(mapa.getChildCount() - 1).performClick();
		assertDetalleRuta(main, "GC01");

		// A reload that fails (401, refresh refused) leaves no marker of the emptied list.
		DatosExploraGC.token = DatosExploraGC.refreshtoken = "caducado";
		// Opening the filter and pressing OK forces a reload with the broken tokens.
		menu(main, R.id.action_filtrar2);
		main.findViewById(R.id.botonOkFiltro).performClick();
		esperarCarga();
		assertEquals(0, marcadores(mapa));
	}

	@Test
	public void elFiltroRedibujaLosMarcadoresResetLosDevuelveYElMenuCambiaElTipo() {
		// A null account enters as a guest.
		Main main = entrar(null);
		seccion(main, 1, MapaRutas.class);
		MapView mapa = main.findViewById(R.id.map);
		ApiDePrueba.esperar(() -> marcadores(mapa) == 4);
		// A guest sees no favourite icon.
		mapa.getChildAt(3).performClick();
		View ventana = mapa.getChildAt(mapa.getChildCount() - 1);
		assertEquals("Dunas de Maspalomas", texto(ventana, R.id.nombreRuta));
		assertEquals(View.GONE, ventana.findViewById(R.id.rutaFavoritaMapa).getVisibility());

		// Filtering to the north area keeps one route, so a single marker is left, and child 0 is
		// its marker.
		filtrar(main, "action_filtrar2", R.id.checkLocaNorte);
		assertEquals(1, marcadores(mapa));
		mapa.getChildAt(0).performClick();
		assertEquals("Pinar de Tamadaba", texto(mapa.getChildAt(mapa.getChildCount() - 1), R.id.nombreRuta));
		// No route has the taste topic (8); Reset must clear it and the difficulty with the rest.
		filtrar(main, "action_filtrar2", R.id.botonSaborear, R.id.dificultadOnOff);
		assertEquals(0, marcadores(mapa));
		// Reset followed by a reload brings back all four markers.
		menu(main, R.id.action_filtrar2);
		main.findViewById(R.id.botonResetFiltro).performClick();
		esperarCarga();
		assertEquals(4, marcadores(mapa));
		// Applying the filter again with nothing checked still gives four, which shows Reset
		// cleared the topic and the difficulty switch.
		filtrar(main, "action_filtrar2");
		assertEquals(4, marcadores(mapa));
		// Progress 10 reads and sends media: only Barranco de Guayadeque.
		((SeekBar) main.findViewById(R.id.seekBarDificultad)).setProgress(10);
		assertEquals(main.getString(R.string.media), texto(main.getWindow().getDecorView(), R.id.filtroDificultad));
		filtrar(main, "action_filtrar2", R.id.dificultadOnOff);
		assertEquals(1, marcadores(mapa));

		// Each pair maps a menu item id to the GoogleMap type it must set; the list ends on
		// normal, so the map is left in its default type.
		int[][] tipos = {{R.id.vista_satelite, GoogleMap.MAP_TYPE_SATELLITE}, {R.id.vista_hibrida, GoogleMap.MAP_TYPE_HYBRID},
				{R.id.vista_terreno, GoogleMap.MAP_TYPE_TERRAIN}, {R.id.vista_normal, GoogleMap.MAP_TYPE_NORMAL}};
		for (int[] tipo : tipos) {
			menu(main, tipo[0]);
			assertEquals(tipo[1], mapa.getMap().getMapType());
		}

		// Without a connection, OK in the filter shows the noConnection message dialog instead of
		// reloading.
		sinConexion();
		menu(main, R.id.action_filtrar2);
		main.findViewById(R.id.botonOkFiltro).performClick();
		assertEquals(main.getString(R.string.noConnection), texto(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.mensajeDialogo));
	}

	/** Markers are the map's plain TextView children. */
	private static int marcadores(MapView mapa) {
		int cuenta = 0;
		for (int i = 0; i < mapa.getChildCount(); i++) {
			cuenta += mapa.getChildAt(i) instanceof TextView ? 1 : 0;
		}
		return cuenta;
	}
}
