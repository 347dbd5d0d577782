// Stand-in for the app's REST API server: the OAuth token endpoint (oauth/v2/token) and the
// user calls under api/user/ (clients, registration, profile, password, friends, history).
package com.garsano.exploragc.stubs.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class ManejadorUsuarios {

	/** The user calls that need a logged-in user's token. */
	private static final Set<String> CON_USUARIO = new HashSet<>(Arrays.asList("getUser", "modifyUser", "modifyPass",
			"deleteUser", "getFriends", "getHistorial", "deleteFriend", "friendsRequest", "acceptFriend", "checkEmails",
			"checkIdFB", "addFriend"));

	private final Almacen almacen;

	ManejadorUsuarios(Almacen almacen) {
		this.almacen = almacen;
	}

	// ---- oauth/v2/token ----

	/** Password and refresh_token grants, parameters in a form body or a JSON body (never the query). */
	void token(Peticion p) throws IOException, JSONException {
		String tipo = valor(p, "grant_type");
		String clientId = valor(p, "client_id");
		String secreto = valor(p, "client_secret");
		boolean clienteValido = clientId != null && secreto != null && secreto.equals(almacen.clientes.get(clientId));
		Almacen.Token token;

		if ("password".equals(tipo)) {
			if (!clienteValido) {
				p.responder(400, errorOauth("invalid_client", "The client credentials are invalid"));
				return;
			}
			String email = valor(p, "username");
			Almacen.Usuario usuario = email == null ? null : almacen.usuarioPorEmail(email);
			if (usuario == null || !usuario.password.equals(valor(p, "password"))) {
				p.responder(400, errorOauth("invalid_grant", "Invalid username and password combination"));
				return;
			}
			token = almacen.crearToken(usuario.id);

		} else if ("refresh_token".equals(tipo)) {
			if (clientId != null && !clienteValido) {
				p.responder(400, errorOauth("invalid_client", "The client credentials are invalid"));
				return;
			}
			String refresco = valor(p, "refresh_token");
			Almacen.Token viejo = refresco == null ? null : almacen.refrescos.get(refresco);
			if (viejo == null || !almacen.usuarios.containsKey(viejo.usuario)) {
				p.responder(400, errorOauth("invalid_grant", "Invalid refresh token"));
				return;
			}
			almacen.quitarToken(viejo);
			token = almacen.crearToken(viejo.usuario);

		} else {
			p.responder(400, errorOauth("unsupported_grant_type", "Invalid grant_type parameter or parameter missing"));
			return;
		}

		JSONObject respuesta = new JSONObject();
		respuesta.put("access_token", token.acceso);
		respuesta.put("expires_in", Almacen.duracionToken());
		respuesta.put("token_type", "bearer");
		respuesta.put("refresh_token", token.refresco);
		p.responder(200, respuesta);
	}

	// ---- api/user/<accion>[/<argumento>] ----

	/** false when the call is not one of these. */
	boolean atender(String accion, String argumento, Peticion p) throws IOException, JSONException, Almacen.NoAutorizado {
		if (accion.equals("createClient")) {
			crearCliente(p);
			return true;
		}
		if (accion.equals("registerUser")) {
			registrar(p);
			return true;
		}
		if (!CON_USUARIO.contains(accion)) {
			return false;
		}
		Almacen.Usuario usuario = almacen.usuario(p);
		if (usuario == null) {
			p.responder(200, Almacen.resultado(1, "Requiere un usuario registrado"));
			return true;
		}
		JSONObject cuerpo = p.json();
		switch (accion) {
		case "getUser":
			p.responder(200, Almacen.resultado(0, null).put("datos", datos(usuario)));
			break;
		case "modifyUser":
			modificar(usuario, cuerpo.optJSONObject("data"), p);
			break;
		case "modifyPass":
			cambiarClave(usuario, cuerpo.optString("old"), cuerpo.optString("new"), p);
			break;
		case "deleteUser":
			almacen.borrarUsuario(usuario);
			p.responder(200, Almacen.resultado(0, null));
			break;
		case "getFriends":
			amigos(usuario, p);
			break;
		case "getHistorial":
			historialDe(usuario, argumento, p);
			break;
		case "deleteFriend":
			quitarAmigo(usuario, cuerpo.optInt("id_amigo", -1), p);
			break;
		case "friendsRequest":
			solicitudesRecibidas(usuario, p);
			break;
		case "acceptFriend":
			responderSolicitud(usuario, cuerpo.optInt("id_solicitud", -1), cuerpo.optInt("aceptado", 0), p);
			break;
		case "checkEmails":
			contactos(usuario, cuerpo.optJSONArray("emails"), false, p);
			break;
		case "checkIdFB":
			contactos(usuario, cuerpo.optJSONArray("ids_facebook"), true, p);
			break;
		case "addFriend":
			pedirAmistad(usuario, cuerpo.optInt("id_amigo", -1), p);
			break;
		}
		return true;
	}

	private void crearCliente(Peticion p) throws IOException, JSONException {
		String clientId = (almacen.clientes.size() + 1) + "_" + almacen.aleatorio(12);
		String secreto = almacen.aleatorio(20);
		almacen.clientes.put(clientId, secreto);
		p.responder(200, new JSONObject().put("client_id", clientId).put("client_secret", secreto));
	}

	/**
	 * Error codes match the app's registration dialogs: 2 shows error_desc, 4 a wrong e-mail,
	 * 5 an empty name, 9 a password under 6 characters.
	 */
	private void registrar(Peticion p) throws IOException, JSONException {
		JSONObject cuerpo = p.json();
		String secreto = almacen.clientes.get(cuerpo.optString("client_id"));
		JSONObject data = cuerpo.optJSONObject("data");
		if (secreto == null || !secreto.equals(cuerpo.optString("client_secret"))) {
			p.responder(200, Almacen.resultado(2, "Cliente no válido"));
			return;
		}
		if (data == null) {
			p.responder(200, Almacen.resultado(2, "Faltan los datos del usuario"));
			return;
		}
		String nombre = data.optString("name").trim();
		String email = data.optString("email").trim();
		String clave = data.optString("pass");
		String facebook = cuerpo.optString("facebook_id", "");
		if (nombre.length() == 0) {
			p.responder(200, Almacen.resultado(5, "El nombre es obligatorio"));
		} else if (!emailValido(email)) {
			p.responder(200, Almacen.resultado(4, "El email no es válido"));
		} else if (clave.length() < 6) {
			p.responder(200, Almacen.resultado(9, "La contraseña debe tener al menos 6 caracteres"));
		} else if (almacen.usuarioPorEmail(email) != null) {
			p.responder(200, Almacen.resultado(2, "El email ya está registrado"));
		} else if (facebook.length() > 0 && almacen.usuarioPorFacebook(facebook) != null) {
			p.responder(200, Almacen.resultado(2, "La cuenta de Facebook ya está registrada"));
		} else {
			Almacen.Usuario usuario = new Almacen.Usuario();
			usuario.id = almacen.siguienteUsuario++;
			usuario.name = nombre;
			usuario.email = email;
			usuario.password = clave;
			usuario.experiencia = data.optInt("experiencia", 0);
			if (data.optJSONArray("tematica") != null) {
				usuario.tematicas = Almacen.enteros(data.getJSONArray("tematica"));
			}
			usuario.deviceId = data.optString("device_id", "");
			usuario.facebookId = facebook;
			almacen.usuarios.put(usuario.id, usuario);
			if (data.optString("photo", "").length() > 0) {
				almacen.guardarFoto(usuario, data.getString("photo"));
			}
			p.responder(200, Almacen.resultado(0, null));
		}
	}

	private void modificar(Almacen.Usuario usuario, JSONObject data, Peticion p) throws IOException, JSONException {
		if (data == null) {
			p.responder(200, Almacen.resultado(1, "Faltan los datos del usuario"));
			return;
		}
		String nombre = data.optString("name", usuario.name).trim();
		String email = data.optString("email", usuario.email).trim();
		Almacen.Usuario otro = almacen.usuarioPorEmail(email);
		if (nombre.length() == 0) {
			p.responder(200, Almacen.resultado(1, "El nombre es obligatorio"));
		} else if (!emailValido(email)) {
			p.responder(200, Almacen.resultado(1, "El email no es válido"));
		} else if (otro != null && otro != usuario) {
			p.responder(200, Almacen.resultado(1, "El email ya está registrado"));
		} else {
			usuario.name = nombre;
			usuario.email = email;
			usuario.experiencia = data.optInt("experiencia", usuario.experiencia);
			if (data.optJSONArray("tematica") != null) {
				usuario.tematicas = Almacen.enteros(data.getJSONArray("tematica"));
			}
			if (data.optString("photo", "").length() > 0) {
				almacen.guardarFoto(usuario, data.getString("photo"));
			}
			p.responder(200, Almacen.resultado(0, null).put("datos", datos(usuario)));
		}
	}

	/** error_code 1: wrong current password, 2: new one under 6 characters (the app's dialogs). */
	private void cambiarClave(Almacen.Usuario usuario, String vieja, String nueva, Peticion p) throws IOException, JSONException {
		if (!usuario.password.equals(vieja)) {
			p.responder(200, Almacen.resultado(1, "La contraseña actual no es correcta"));
		} else if (nueva.length() < 6) {
			p.responder(200, Almacen.resultado(2, "La nueva contraseña debe tener al menos 6 caracteres"));
		} else {
			usuario.password = nueva;
			p.responder(200, Almacen.resultado(0, null));
		}
	}

	private void amigos(Almacen.Usuario usuario, Peticion p) throws IOException, JSONException {
		JSONArray amigos = new JSONArray();
		for (int id : usuario.amigos) {
			amigos.put(amigo(almacen.usuarios.get(id)));
		}
		p.responder(200, Almacen.resultado(0, null).put("amigos", amigos)
				.put("solicitudes_pendientes", almacen.solicitudesRecibidas(usuario)));
	}

	/** The history of oneself or of a friend. */
	private void historialDe(Almacen.Usuario usuario, String argumento, Peticion p) throws IOException, JSONException {
		Almacen.Usuario otro = null;
		try {
			otro = almacen.usuarios.get(Integer.parseInt(argumento));
		} catch (NumberFormatException e) {
			// stays null
		}
		if (otro == null || (otro != usuario && !usuario.amigos.contains(otro.id))) {
			p.responder(200, Almacen.resultado(1, "No es tu amigo"));
			return;
		}
		JSONObject respuesta = Almacen.resultado(0, null);
		ponerHistorial(otro, respuesta);
		p.responder(200, respuesta);
	}

	private void quitarAmigo(Almacen.Usuario usuario, int idAmigo, Peticion p) throws IOException, JSONException {
		if (!usuario.amigos.contains(idAmigo)) {
			p.responder(200, Almacen.resultado(1, "No sois amigos"));
			return;
		}
		usuario.amigos.remove(idAmigo);
		almacen.usuarios.get(idAmigo).amigos.remove(usuario.id);
		p.responder(200, Almacen.resultado(0, null));
	}

	private void solicitudesRecibidas(Almacen.Usuario usuario, Peticion p) throws IOException, JSONException {
		JSONArray lista = new JSONArray();
		for (Almacen.Solicitud solicitud : almacen.solicitudes) {
			if (solicitud.para == usuario.id) {
				lista.put(new JSONObject().put("id", solicitud.id).put("amigo", almacen.usuarios.get(solicitud.de).name));
			}
		}
		p.responder(200, Almacen.resultado(0, null).put("solicitudes", lista));
	}

	/**
	 * aceptado 1 (only by the receiver) makes both friends; 0 rejects a received request or
	 * withdraws a sent one. Either way the request goes.
	 */
	private void responderSolicitud(Almacen.Usuario usuario, int id, int aceptado, Peticion p) throws IOException, JSONException {
		Almacen.Solicitud encontrada = null;
		for (Almacen.Solicitud solicitud : almacen.solicitudes) {
			if (solicitud.id == id && (solicitud.para == usuario.id || solicitud.de == usuario.id)) {
				encontrada = solicitud;
			}
		}
		if (encontrada == null) {
			p.responder(200, Almacen.resultado(1, "La solicitud no existe"));
		} else if (aceptado == 1 && encontrada.para != usuario.id) {
			p.responder(200, Almacen.resultado(1, "Solo quien recibe la solicitud puede aceptarla"));
		} else {
			almacen.solicitudes.remove(encontrada);
			if (aceptado == 1) {
				almacen.hacerAmigos(usuario, almacen.usuarios.get(encontrada.de));
			}
			p.responder(200, Almacen.resultado(0, null));
		}
	}

	/**
	 * Accounts among the given e-mails (or Facebook ids): "amigos" are those one can ask (not a
	 * friend, no request either way), "solicitudes_pendientes" the requests one sent them.
	 */
	private void contactos(Almacen.Usuario usuario, JSONArray claves, boolean facebook, Peticion p) throws IOException, JSONException {
		Set<String> buscadas = new LinkedHashSet<>();
		for (int i = 0; claves != null && i < claves.length(); i++) {
			buscadas.add(facebook ? claves.getString(i) : claves.getString(i).trim().toLowerCase());
		}
		JSONArray amigos = new JSONArray();
		JSONArray pendientes = new JSONArray();
		for (Almacen.Usuario otro : almacen.usuarios.values()) {
			String clave = facebook ? otro.facebookId : otro.email.toLowerCase();
			if (otro == usuario || clave.length() == 0 || !buscadas.contains(clave) || usuario.amigos.contains(otro.id)) {
				continue;
			}
			Almacen.Solicitud enviada = almacen.solicitudEntre(usuario.id, otro.id);
			if (enviada != null) {
				pendientes.put(new JSONObject().put("id", enviada.id).put("amigo", otro.name).put("fotoPerfil", almacen.url(otro.foto)));
			} else if (almacen.solicitudEntre(otro.id, usuario.id) == null) {
				amigos.put(amigo(otro));
			}
		}
		p.responder(200, Almacen.resultado(0, null).put("amigos", amigos).put("solicitudes_pendientes", pendientes));
	}

	/** Sends a request; when the other one had already asked, both become friends. */
	private void pedirAmistad(Almacen.Usuario usuario, int idAmigo, Peticion p) throws IOException, JSONException {
		Almacen.Usuario otro = almacen.usuarios.get(idAmigo);
		if (otro == null || otro == usuario) {
			p.responder(200, Almacen.resultado(1, "El usuario no existe"));
		} else if (usuario.amigos.contains(otro.id)) {
			p.responder(200, Almacen.resultado(2, "Ya sois amigos"));
		} else if (almacen.solicitudEntre(usuario.id, otro.id) != null) {
			p.responder(200, Almacen.resultado(3, "La solicitud ya está enviada"));
		} else {
			Almacen.Solicitud inversa = almacen.solicitudEntre(otro.id, usuario.id);
			if (inversa != null) {
				almacen.solicitudes.remove(inversa);
				almacen.hacerAmigos(usuario, otro);
			} else {
				almacen.crearSolicitud(usuario.id, otro.id);
			}
			p.responder(200, Almacen.resultado(0, null));
		}
	}

	// ---- JSON of users ----

	/** The "datos" object rellenarUsuario reads. */
	private JSONObject datos(Almacen.Usuario usuario) throws JSONException {
		JSONObject datos = new JSONObject();
		datos.put("id", usuario.id);
		datos.put("email", usuario.email);
		datos.put("name", usuario.name);
		datos.put("experiencia", usuario.experiencia);
		JSONArray tematicas = new JSONArray();
		for (int id : usuario.tematicas) {
			tematicas.put(almacen.tematica(id));
		}
		datos.put("tematicas", tematicas);
		ponerHistorial(usuario, datos);
		datos.put("fotoPerfil", almacen.url(usuario.foto));
		datos.put("solicitudes_pendientes", almacen.solicitudesRecibidas(usuario));
		return datos;
	}

	private JSONObject amigo(Almacen.Usuario otro) throws JSONException {
		return new JSONObject().put("id", otro.id).put("name", otro.name).put("fotoPerfil", almacen.url(otro.foto));
	}

	/**
	 * Puts historial (entries {fecha, tiempo, ruta{codigo, nombre, distancia, imagenRuta,
	 * imagenRutaBlur, puntos_interes[{id, nombre, img}]}}), rutas and pi (distinct ones) and
	 * tiempo_total ("hh:mm", the sum of the entries' "hh:mm").
	 */
	private void ponerHistorial(Almacen.Usuario usuario, JSONObject destino) throws JSONException {
		JSONArray historial = new JSONArray();
		Set<String> rutas = new HashSet<>();
		Set<Integer> puntos = new HashSet<>();
		int minutos = 0;
		for (int i = 0; i < usuario.historial.length(); i++) {
			JSONObject entrada = usuario.historial.getJSONObject(i);
			JSONObject datosRuta = almacen.rutas.get(entrada.getString("codigo"));
			JSONObject ruta = new JSONObject();
			ruta.put("codigo", datosRuta.getString("codigo"));
			ruta.put("nombre", datosRuta.getString("nombre"));
			ruta.put("distancia", datosRuta.getString("distancia"));
			ruta.put("imagenRuta", almacen.url(datosRuta.getString("imagen")));
			ruta.put("imagenRutaBlur", almacen.url(datosRuta.getString("imagen_blur")));
			JSONArray visitados = new JSONArray();
			List<Integer> ids = Almacen.enteros(entrada.getJSONArray("puntos_interes"));
			for (int id : ids) {
				JSONObject punto = almacen.puntos.get(id);
				visitados.put(new JSONObject().put("id", id).put("nombre", punto.getString("nombre"))
						.put("img", almacen.url(punto.getString("img"))));
			}
			ruta.put("puntos_interes", visitados);
			historial.put(new JSONObject().put("fecha", entrada.getString("fecha")).put("tiempo", entrada.getString("tiempo"))
					.put("ruta", ruta));
			rutas.add(datosRuta.getString("codigo"));
			puntos.addAll(ids);
			String[] horas = entrada.getString("tiempo").split(":");
			minutos += Integer.parseInt(horas[0]) * 60 + Integer.parseInt(horas[1]);
		}
		destino.put("rutas", rutas.size());
		destino.put("pi", puntos.size());
		destino.put("tiempo_total", String.format("%02d:%02d", minutos / 60, minutos % 60));
		destino.put("historial", historial);
	}

	// ---- helpers ----

	private static JSONObject errorOauth(String error, String descripcion) throws JSONException {
		return new JSONObject().put("error", error).put("error_description", descripcion);
	}

	/** A parameter from the form body, else from a JSON body. */
	private static String valor(Peticion p, String nombre) throws JSONException {
		String valor = p.formulario.get(nombre);
		if (valor == null && p.json().has(nombre)) {
			valor = p.json().getString(nombre);
		}
		return valor;
	}

	private static boolean emailValido(String email) {
		return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}
}
