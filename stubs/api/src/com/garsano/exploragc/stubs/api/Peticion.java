// Stand-in for the app's REST API server: one HTTP request (path, query/form parameters, JSON
// body) and the ways of answering it.
package com.garsano.exploragc.stubs.api;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Peticion {

	final HttpExchange intercambio;
	final String metodo;
	/** Path segments, decoded, without empty ones: "/api/rutas/getDetalle/GC01" gives api, rutas, getDetalle, GC01. */
	final List<String> partes = new ArrayList<>();
	/** Query parameters, then form parameters of the body (a form value wins). */
	final Map<String, String> parametros = new HashMap<>();
	/** Form parameters of the body alone. */
	final Map<String, String> formulario = new HashMap<>();
	final String cuerpo;
	private JSONObject json;

	Peticion(HttpExchange intercambio) throws IOException {
		this.intercambio = intercambio;
		metodo = intercambio.getRequestMethod().toUpperCase();
		for (String parte : intercambio.getRequestURI().getRawPath().split("/")) {
			if (parte.length() > 0) {
				partes.add(decodificar(parte));
			}
		}
		leerParametros(intercambio.getRequestURI().getRawQuery(), parametros);
		cuerpo = leerCuerpo(intercambio.getRequestBody());
		String tipo = intercambio.getRequestHeaders().getFirst("Content-Type");
		if (tipo != null && tipo.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			leerParametros(cuerpo, formulario);
			parametros.putAll(formulario);
		}
	}

	String parametro(String nombre) {
		return parametros.get(nombre);
	}

	/** Segment i of the path, or null. */
	String parte(int i) {
		return i < partes.size() ? partes.get(i) : null;
	}

	/** The body as a JSON object; an empty object when the body is not JSON. */
	JSONObject json() throws JSONException {
		if (json == null) {
			String texto = cuerpo.trim();
			json = texto.startsWith("{") ? new JSONObject(texto) : new JSONObject();
		}
		return json;
	}

	/**
	 * Characters beyond ASCII go as \\uXXXX escapes, so the text survives whatever charset the
	 * client assumes: Volley 1.0.x looks the charset up under "Content-Type" only, and this server
	 * sends the header as "Content-type", so Volley reads the body as ISO-8859-1.
	 */
	void responder(int estado, JSONObject respuesta) throws IOException {
		StringBuilder texto = new StringBuilder();
		for (char c : respuesta.toString().toCharArray()) {
			texto.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		responderBytes(estado, "application/json; charset=utf-8", texto.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** HTTP 401 with an OAuth error, so the app refreshes its token. */
	void responderNoAutorizado() throws IOException {
		intercambio.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"Service\", error=\"invalid_grant\"");
		JSONObject error = new JSONObject();
		try {
			error.put("error", "invalid_grant");
			error.put("error_description", "The access token provided is invalid.");
		} catch (JSONException e) {
			throw new IOException(e);
		}
		responder(401, error);
	}

	void responderBytes(int estado, String tipo, byte[] datos) throws IOException {
		intercambio.getResponseHeaders().set("Content-Type", tipo);
		if (metodo.equals("HEAD")) {
			intercambio.sendResponseHeaders(estado, -1);
		} else {
			intercambio.sendResponseHeaders(estado, datos.length == 0 ? -1 : datos.length);
			OutputStream salida = intercambio.getResponseBody();
			salida.write(datos);
			salida.close();
		}
		intercambio.close();
	}

	private static void leerParametros(String texto, Map<String, String> destino) {
		if (texto == null || texto.length() == 0) {
			return;
		}
		for (String par : texto.split("&")) {
			int igual = par.indexOf('=');
			if (igual < 0) {
				destino.put(decodificar(par), "");
			} else {
				destino.put(decodificar(par.substring(0, igual)), decodificar(par.substring(igual + 1)));
			}
		}
	}

	private static String decodificar(String texto) {
		return URLDecoder.decode(texto, StandardCharsets.UTF_8);
	}

	private static String leerCuerpo(InputStream entrada) throws IOException {
		ByteArrayOutputStream datos = new ByteArrayOutputStream();
		byte[] bloque = new byte[8192];
		int leidos;
		while ((leidos = entrada.read(bloque)) > 0) {
			datos.write(bloque, 0, leidos);
		}
		return new String(datos.toByteArray(), StandardCharsets.UTF_8);
	}
}
