// Stand-in for the app's REST API server: the state it keeps in memory (routes and POIs from the
// seed file, clients, users, tokens, favourites, ratings, issues, friends and requests, uploaded
// photos), loaded from data/semilla.json at start.
package com.garsano.exploragc.stubs.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

class Almacen {

	/** Lifetime of an access token, in seconds: the setting "exploragc.api.duracionToken", else 3600. */
	static int duracionToken() {
		return Integer.getInteger("exploragc.api.duracionToken", 3600);
	}

	static class Usuario {
		int id;
		String email;
		String password;
		String name;
		int experiencia;
		List<Integer> tematicas = new ArrayList<>();
		/** Path under uploads/, "" without photo. */
		String foto = "";
		int versionFoto;
		String facebookId = "";
		String deviceId = "";
		/** Seed form: {codigo, fecha, tiempo, puntos_interes:[ids]}. */
		JSONArray historial = new JSONArray();
		Set<String> favoritas = new LinkedHashSet<>();
		Set<Integer> favoritosPi = new LinkedHashSet<>();
		Set<Integer> amigos = new LinkedHashSet<>();
	}

	static class Token {
		String acceso;
		String refresco;
		int usuario;
		long caduca;
	}

	static class Solicitud {
		int id;
		int de;
		int para;
	}

	/** A token was sent but is unknown or expired: the answer is HTTP 401. */
	static class NoAutorizado extends Exception {
		private static final long serialVersionUID = 1L;
	}

	final File carpetaMedia;
	/** "http://127.0.0.1:<port>/", set by the server once it listens. */
	String base = "";

	final Map<Integer, String> tematicas = new LinkedHashMap<>();
	final Map<Integer, String> tematicasPi = new LinkedHashMap<>();
	final Map<Integer, String> localizaciones = new LinkedHashMap<>();
	final Map<Integer, String> tipos = new LinkedHashMap<>();
	final Map<String, JSONObject> rutas = new LinkedHashMap<>();
	final Map<Integer, JSONObject> puntos = new LinkedHashMap<>();

	final Map<String, String> clientes = new HashMap<>();
	final Map<Integer, Usuario> usuarios = new LinkedHashMap<>();
	final Map<String, Token> tokens = new HashMap<>();
	final Map<String, Token> refrescos = new HashMap<>();
	/** codigo of route → user id → the four rates. */
	final Map<String, Map<Integer, int[]>> valoraciones = new HashMap<>();
	final List<JSONObject> incidencias = new ArrayList<>();
	final List<Solicitud> solicitudes = new ArrayList<>();
	/** Files sent by the app (profile photos), by path under uploads/. */
	final Map<String, byte[]> subidas = new HashMap<>();

	int siguienteUsuario = 1;
	int siguienteSolicitud = 1;
	private final SecureRandom azar = new SecureRandom();

	Almacen(File carpetaDatos) throws IOException, JSONException {
		carpetaMedia = new File(carpetaDatos, "media");
		String texto = new String(Files.readAllBytes(new File(carpetaDatos, "semilla.json").toPath()), StandardCharsets.UTF_8);
		JSONObject semilla = new JSONObject(texto);

		leerCatalogo(semilla.getJSONArray("tematicas"), "descripcion", tematicas);
		leerCatalogo(semilla.getJSONArray("tematicas_pi"), "descripcion", tematicasPi);
		leerCatalogo(semilla.getJSONArray("localizaciones"), "nombre", localizaciones);
		leerCatalogo(semilla.getJSONArray("tipos"), "nombre", tipos);

		JSONArray lista = semilla.getJSONArray("rutas");
		for (int i = 0; i < lista.length(); i++) {
			rutas.put(lista.getJSONObject(i).getString("codigo"), lista.getJSONObject(i));
		}
		lista = semilla.getJSONArray("puntos_interes");
		for (int i = 0; i < lista.length(); i++) {
			puntos.put(lista.getJSONObject(i).getInt("id"), lista.getJSONObject(i));
		}
		lista = semilla.getJSONArray("clientes");
		for (int i = 0; i < lista.length(); i++) {
			clientes.put(lista.getJSONObject(i).getString("client_id"), lista.getJSONObject(i).getString("client_secret"));
		}

		lista = semilla.getJSONArray("usuarios");
		for (int i = 0; i < lista.length(); i++) {
			JSONObject dato = lista.getJSONObject(i);
			Usuario usuario = new Usuario();
			usuario.id = dato.getInt("id");
			usuario.email = dato.getString("email");
			usuario.password = dato.getString("password");
			usuario.name = dato.getString("name");
			usuario.experiencia = dato.getInt("experiencia");
			usuario.tematicas = enteros(dato.getJSONArray("tematicas"));
			usuario.foto = dato.optString("foto", "");
			usuario.facebookId = dato.optString("facebook_id", "");
			usuario.deviceId = dato.optString("device_id", "");
			usuario.historial = dato.getJSONArray("historial");
			JSONArray favoritas = dato.getJSONArray("favoritas");
			for (int j = 0; j < favoritas.length(); j++) {
				usuario.favoritas.add(favoritas.getString(j));
			}
			usuario.favoritosPi.addAll(enteros(dato.getJSONArray("favoritos_pi")));
			usuarios.put(usuario.id, usuario);
			siguienteUsuario = Math.max(siguienteUsuario, usuario.id + 1);
		}

		lista = semilla.getJSONArray("amistades");
		for (int i = 0; i < lista.length(); i++) {
			hacerAmigos(usuarios.get(lista.getJSONArray(i).getInt(0)), usuarios.get(lista.getJSONArray(i).getInt(1)));
		}
		lista = semilla.getJSONArray("solicitudes");
		for (int i = 0; i < lista.length(); i++) {
			crearSolicitud(lista.getJSONObject(i).getInt("de"), lista.getJSONObject(i).getInt("para"));
		}
		lista = semilla.getJSONArray("valoraciones");
		for (int i = 0; i < lista.length(); i++) {
			JSONObject dato = lista.getJSONObject(i);
			List<Integer> rates = enteros(dato.getJSONArray("rates"));
			valorar(dato.getString("codigo"), dato.getInt("usuario"), rates);
		}
	}

	// ---- answers ----

	/** {error_code, error_desc} (error_desc only when given). */
	static JSONObject resultado(int codigo, String descripcion) throws JSONException {
		JSONObject respuesta = new JSONObject();
		respuesta.put("error_code", codigo);
		if (descripcion != null) {
			respuesta.put("error_desc", descripcion);
		}
		return respuesta;
	}

	/** Absolute URL of a file under uploads/, "" for "". */
	String url(String relativa) {
		return relativa == null || relativa.length() == 0 ? "" : base + "uploads/" + relativa;
	}

	JSONObject tematica(int id) throws JSONException {
		return new JSONObject().put("id", id).put("descripcion", tematicas.get(id));
	}

	JSONObject tematicaPi(int id) throws JSONException {
		return new JSONObject().put("id", id).put("descripcion", tematicasPi.get(id));
	}

	// ---- users and tokens ----

	/**
	 * The user of the request's access_token, or null for a guest (no token, an empty one, or
	 * "null": a guest's app puts its unset token into the URL as text).
	 */
	Usuario usuario(Peticion peticion) throws NoAutorizado {
		String acceso = peticion.parametro("access_token");
		if (acceso == null || acceso.length() == 0 || acceso.equals("null")) {
			return null;
		}
		Token token = tokens.get(acceso);
		if (token == null || token.caduca < System.currentTimeMillis() || !usuarios.containsKey(token.usuario)) {
			throw new NoAutorizado();
		}
		return usuarios.get(token.usuario);
	}

	Usuario usuarioPorEmail(String email) {
		for (Usuario usuario : usuarios.values()) {
			if (usuario.email.equalsIgnoreCase(email)) {
				return usuario;
			}
		}
		return null;
	}

	Usuario usuarioPorFacebook(String id) {
		for (Usuario usuario : usuarios.values()) {
			if (usuario.facebookId.length() > 0 && usuario.facebookId.equals(id)) {
				return usuario;
			}
		}
		return null;
	}

	Token crearToken(int usuario) {
		Token token = new Token();
		token.acceso = aleatorio(20);
		token.refresco = aleatorio(20);
		token.usuario = usuario;
		token.caduca = System.currentTimeMillis() + duracionToken() * 1000L;
		tokens.put(token.acceso, token);
		refrescos.put(token.refresco, token);
		return token;
	}

	void quitarToken(Token token) {
		tokens.remove(token.acceso);
		refrescos.remove(token.refresco);
	}

	String aleatorio(int bytes) {
		byte[] datos = new byte[bytes];
		azar.nextBytes(datos);
		StringBuilder texto = new StringBuilder();
		for (byte b : datos) {
			texto.append(String.format("%02x", b & 0xff));
		}
		return texto.toString();
	}

	/** Decodes the base64 photo, keeps it with a blurred copy "<name>_blur.png" and points the user at it. */
	void guardarFoto(Usuario usuario, String base64) {
		byte[] datos = Base64.getMimeDecoder().decode(base64);
		boolean png = datos.length > 3 && (datos[0] & 0xff) == 0x89 && datos[1] == 'P';
		usuario.versionFoto++;
		String nombre = "usuarios/" + usuario.id + "_" + usuario.versionFoto;
		quitarFoto(usuario);
		usuario.foto = nombre + (png ? ".png" : ".jpg");
		subidas.put(usuario.foto, datos);
		subidas.put(nombre + "_blur.png", desenfocar(datos));
	}

	void quitarFoto(Usuario usuario) {
		if (subidas.remove(usuario.foto) != null) {
			subidas.remove(usuario.foto.substring(0, usuario.foto.lastIndexOf('.')) + "_blur.png");
		}
	}

	/** A box-blurred PNG of the image, or the same bytes when they are no image ImageIO reads. */
	private static byte[] desenfocar(byte[] datos) {
		try {
			BufferedImage imagen = ImageIO.read(new ByteArrayInputStream(datos));
			if (imagen == null) {
				return datos;
			}
			BufferedImage rgb = new BufferedImage(imagen.getWidth(), imagen.getHeight(), BufferedImage.TYPE_INT_RGB);
			rgb.getGraphics().drawImage(imagen, 0, 0, null);
			float[] nucleo = new float[25];
			Arrays.fill(nucleo, 1f / 25);
			BufferedImage borrosa = new ConvolveOp(new Kernel(5, 5, nucleo), ConvolveOp.EDGE_NO_OP, null).filter(rgb, null);
			ByteArrayOutputStream salida = new ByteArrayOutputStream();
			ImageIO.write(borrosa, "png", salida);
			return salida.toByteArray();
		} catch (IOException e) {
			return datos;
		}
	}

	void borrarUsuario(Usuario usuario) {
		usuarios.remove(usuario.id);
		for (Iterator<Token> it = tokens.values().iterator(); it.hasNext(); ) {
			Token token = it.next();
			if (token.usuario == usuario.id) {
				it.remove();
				refrescos.remove(token.refresco);
			}
		}
		for (Usuario otro : usuarios.values()) {
			otro.amigos.remove(usuario.id);
		}
		solicitudes.removeIf(s -> s.de == usuario.id || s.para == usuario.id);
		for (Map<Integer, int[]> deRuta : valoraciones.values()) {
			deRuta.remove(usuario.id);
		}
		quitarFoto(usuario);
	}

	// ---- friends ----

	void hacerAmigos(Usuario uno, Usuario otro) {
		uno.amigos.add(otro.id);
		otro.amigos.add(uno.id);
	}

	Solicitud crearSolicitud(int de, int para) {
		Solicitud solicitud = new Solicitud();
		solicitud.id = siguienteSolicitud++;
		solicitud.de = de;
		solicitud.para = para;
		solicitudes.add(solicitud);
		return solicitud;
	}

	Solicitud solicitudEntre(int de, int para) {
		for (Solicitud solicitud : solicitudes) {
			if (solicitud.de == de && solicitud.para == para) {
				return solicitud;
			}
		}
		return null;
	}

	int solicitudesRecibidas(Usuario usuario) {
		int cuenta = 0;
		for (Solicitud solicitud : solicitudes) {
			if (solicitud.para == usuario.id) {
				cuenta++;
			}
		}
		return cuenta;
	}

	// ---- routes ----

	/** Keeps the user's four rates for the route, replacing earlier ones. */
	void valorar(String codigo, int usuario, List<Integer> rates) {
		int[] valores = new int[4];
		for (int i = 0; i < 4; i++) {
			valores[i] = rates.get(i);
		}
		valoraciones.computeIfAbsent(codigo, c -> new LinkedHashMap<>()).put(usuario, valores);
	}

	/** rates{usuarios, medias:[{rate}×4]} averaged over the kept ratings of the route. */
	JSONObject rates(String codigo) throws JSONException {
		Map<Integer, int[]> deRuta = valoraciones.getOrDefault(codigo, new HashMap<>());
		double[] sumas = new double[4];
		for (int[] valores : deRuta.values()) {
			for (int i = 0; i < 4; i++) {
				sumas[i] += valores[i];
			}
		}
		JSONArray medias = new JSONArray();
		for (int i = 0; i < 4; i++) {
			double media = deRuta.isEmpty() ? 0 : sumas[i] / deRuta.size();
			medias.put(new JSONObject().put("rate", Math.round(media * 10) / 10.0));
		}
		return new JSONObject().put("usuarios", deRuta.size()).put("medias", medias);
	}

	/** How many history entries of all users are of this route. */
	int vecesRecorrida(String codigo) throws JSONException {
		int veces = 0;
		for (Usuario usuario : usuarios.values()) {
			for (int i = 0; i < usuario.historial.length(); i++) {
				if (usuario.historial.getJSONObject(i).getString("codigo").equals(codigo)) {
					veces++;
				}
			}
		}
		return veces;
	}

	// ---- helpers ----

	static List<Integer> enteros(JSONArray array) throws JSONException {
		List<Integer> lista = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			lista.add(array.getInt(i));
		}
		return lista;
	}

	private static void leerCatalogo(JSONArray array, String clave, Map<Integer, String> destino) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			destino.put(array.getJSONObject(i).getInt("id"), array.getJSONObject(i).getString(clave));
		}
	}
}
