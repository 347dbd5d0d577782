package com.garsano.exploragc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garsano.exploragc.stubs.api.ServidorApi;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Starts the API stand-in once per JVM, points the app's baseUrl setting at it, waits for
 * answers that Volley and the image loader deliver through the main looper, and calls the
 * stand-in directly.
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

	/** A GET to the API stand-in when cuerpo is null, else a POST of the JSON body; its JSON answer. */
	public static JSONObject pedir(String ruta, JSONObject cuerpo) throws IOException, JSONException {
		HttpURLConnection conexion = (HttpURLConnection) new URL(iniciar() + ruta).openConnection();
		if (cuerpo != null) {
			conexion.setDoOutput(true);
			conexion.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream salida = conexion.getOutputStream()) {
				salida.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream entrada = conexion.getResponseCode() < 400 ? conexion.getInputStream() : conexion.getErrorStream()) {
			return new JSONObject(new String(entrada.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
