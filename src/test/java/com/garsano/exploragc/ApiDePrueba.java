package com.garsano.exploragc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garsano.exploragc.stubs.api.ServidorApi;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Starts the API stand-in once per JVM, points the app's baseUrl setting at it, and waits for
 * answers that Volley and the image loader deliver through the main looper.
 */
public final class ApiDePrueba {

	private ApiDePrueba() {
	}

	public static String iniciar() {
		String url = System.getProperty("exploragc.baseUrl");
		if (url == null) {
			try {
				url = ServidorApi.iniciar(0).getBaseUrl();
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			System.setProperty("exploragc.baseUrl", url);
		}
		return url;
	}

	/** Idles the main looper until the condition holds; fails after 20 s. */
	public static void esperar(BooleanSupplier condicion) {
		long fin = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condicion.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > fin) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
