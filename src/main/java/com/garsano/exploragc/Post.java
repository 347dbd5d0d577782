package com.garsano.exploragc;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.garsano.exploragc.helpers.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Synchronous HTTP call for background threads. After getServerData, getJSONObject holds
 * {"code": HTTP status, "respuesta": the parsed JSON body}. When the call fails before a status
 * arrives the object is empty, and "respuesta" is missing when the body is not JSON.
 */
public class Post {
	
	private JSONObject resultado = new JSONObject();
	
	public Post() {
	}
	
	/**
	 * method "get" sends a GET with no body; any other value sends params as a JSON POST body.
	 * Must not run on the main thread.
	 */
	public void getServerData(String url, String method, JSONObject params) {
		resultado = new JSONObject();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestProperty("Accept", "application/json");
			if ("get".equalsIgnoreCase(method)) {
				conn.setRequestMethod("GET");
			} else {
				byte[] cuerpo = (params != null ? params : new JSONObject()).toString().getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				conn.setFixedLengthStreamingMode(cuerpo.length);
				OutputStream salida = conn.getOutputStream();
				salida.write(cuerpo);
				salida.close();
			}
			int code = conn.getResponseCode();
			resultado.put("code", code);
			InputStream entrada = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (entrada != null) {
				String texto = leer(entrada);
				try {
					Object respuesta = new JSONTokener(texto).nextValue();
					if (respuesta instanceof JSONObject || respuesta instanceof JSONArray) {
						resultado.put("respuesta", respuesta);
					}
				} catch (JSONException e) {
					Log.e("POST", "Respuesta no JSON: " + code);
				}
			}
		} catch (IOException e) {
			// The query string carries the access token, so only the path is logged.
			Log.e("POST", "Error en " + url.split("\\?")[0] + ": " + e.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
	
	public JSONObject getJSONObject() {
		return resultado;
	}
	
	private static String leer(InputStream entrada) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			Utility.copiar(entrada, bytes);
		} finally {
			entrada.close();
		}
		return bytes.toString("UTF-8");
	}
}
