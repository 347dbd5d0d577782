/*
 * Opens the app the way a launcher tap would, under Robolectric with native graphics. It finds the
 * launcher activity through the package manager, builds it through setup, and then keeps idling
 * the main looper for about three seconds so that queued network answers and image loads can reach
 * the screen. After that it prints the shown texts depth-first. It then draws the decor view at a
 * fixed 720 by 1280 size into a PNG under target/, named after the activity class.
 */
package com.garsano.exploragc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of a start: launches the manifest's launcher activity as the system would,
 * lets its looper run, prints the texts on screen and saves a PNG of the screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArranqueApp {

	@Test
	public void arrancar() throws Exception {
		// The API server is started before the activity is built, so the baseUrl property is
		// already set when the app makes its first request.
		System.out.println("API: " + ApiDePrueba.iniciar());
		Context contexto = RuntimeEnvironment.getApplication();
		Intent lanzador = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(lanzador.getComponent().getClassName());
		Activity actividad = Robolectric.buildActivity(clase, lanzador).setup().get();
		// The wait is a fixed three seconds, not a condition. Each pass calls esperar with an
		// always-true condition, which idles the looper once, and the 100 ms sleep gives
		// background answers time to be posted before the next idle.
		long fin = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < fin) {
			ApiDePrueba.esperar(() -> true);
			Thread.sleep(100);
		}
		View pantalla = actividad.getWindow().getDecorView();
		System.out.println("Pantalla: " + clase.getSimpleName());
		imprimirTextos(pantalla);
		int ancho = 720, alto = 1280;
		// Measuring and laying out at exact sizes gives the view the same 720 by 1280 bounds as
		// the bitmap it draws into.
		pantalla.measure(View.MeasureSpec.makeMeasureSpec(ancho, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(alto, View.MeasureSpec.EXACTLY));
		pantalla.layout(0, 0, ancho, alto);
		Bitmap imagen = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
		pantalla.draw(new Canvas(imagen));
		File png = new File("target/inicio-" + clase.getSimpleName() + ".png");
		// Creates target/ when it is missing, so the output stream can open the file.
		png.getParentFile().mkdirs();
		try (FileOutputStream salida = new FileOutputStream(png)) {
			imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
		}
		System.out.println("PNG: " + png.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth-first. A view that is not shown is skipped along with its whole
	 * subtree, and every shown TextView with non-empty text is printed indented by two spaces.
	 * Buttons and edit fields are TextViews, so their labels print too.
	 */
	private static void imprimirTextos(View vista) {
		if (!vista.isShown()) {
			return;
		}
		if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
			System.out.println("  " + ((TextView) vista).getText());
		}
		if (vista instanceof ViewGroup) {
			ViewGroup grupo = (ViewGroup) vista;
			for (int i = 0; i < grupo.getChildCount(); i++) {
				imprimirTextos(grupo.getChildAt(i));
			}
		}
	}
}
