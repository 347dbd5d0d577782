/*
 * Checks the app's entry path under Robolectric. The launcher intent resolves to Login, and its
 * form shows once a client id is stored. Submitting an account then finishes Login and starts
 * Main, which opens on the Rutas fragment.
 */
package com.garsano.exploragc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.garsano.exploragc.dataModels.DatosExploraGC;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: Login as the launcher, its form, and a stand-in account logging in to Main. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

	/**
	 * Runs once before any test of the class, so ApiDePrueba is started before Login sends its
	 * first request.
	 */
	@BeforeClass
	public static void api() {
		ApiDePrueba.iniciar();
	}

	@Test
	public void elLanzadorMuestraLoginYUnaCuentaEntraEnRutas() {
		Context contexto = RuntimeEnvironment.getApplication();
		Intent lanzador = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
		// The launch intent comes from the package manager, so this fails if the manifest marks
		// another activity as launcher.
		assertEquals(Login.class.getName(), lanzador.getComponent().getClassName());

		Activity login = Robolectric.buildActivity(Login.class, lanzador).setup().get();
		// The form is filled only after Login has stored a client_id in its loginUser preferences.
		ApiDePrueba.esperar(() -> login.getSharedPreferences("loginUser", 0).getString("client_id", null) != null);
		assertTrue(login.findViewById(R.id.correoLogin).isShown());
		assertTrue(login.findViewById(R.id.botonLogin).isShown());

		((EditText) login.findViewById(R.id.correoLogin)).setText("ana@example.com");
		((EditText) login.findViewById(R.id.passLogin)).setText("senderos1");
		login.findViewById(R.id.botonLogin).performClick();
		// Login finishing marks that the login answer has been handled; the static logueado flag
		// is checked after that.
		ApiDePrueba.esperar(login::isFinishing);
		assertTrue(DatosExploraGC.logueado);

		// Robolectric does not start the next activity by itself, so Main is built by hand from
		// the intent Login started.
		Intent siguiente = shadowOf(login).getNextStartedActivity();
		assertEquals(Main.class.getName(), siguiente.getComponent().getClassName());
		Main main = Robolectric.buildActivity(Main.class, siguiente).setup().get();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Rutas);
	}
}
