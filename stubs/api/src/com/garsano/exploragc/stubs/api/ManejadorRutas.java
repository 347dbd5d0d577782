// Stand-in for the app's REST API server: the route calls under api/rutas/ (list and filter,
// favourites, detail, download, ratings, issues) and the POI calls under api/pi/.
package com.garsano.exploragc.stubs.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

class ManejadorRutas {

	/** Text keys of getDetalle (short texts). */
	private static final String[] TEXTOS_DETALLE = {"descripcion", "comollegar", "caracteristico", "hombrenaturaleza",
			"paisajecorto", "faunafloracorto", "etnografiacorto", "recomendaciones"};
	/** Text keys of download (full texts). */
	private static final String[] TEXTOS_DESCARGA = {"descripcion", "comollegar", "caracteristico", "hombrenaturaleza",
			"paisaje", "faunaflora", "etnografia", "recomendaciones"};

	private final Almacen almacen;

	ManejadorRutas(Almacen almacen) {
		this.almacen = almacen;
	}

	/** api/rutas/<accion>[/<codigo>]; false when the call is not one of these. */
	boolean atenderRutas(String accion, String codigo, Peticion p) throws IOException, JSONException, Almacen.NoAutorizado {
		Almacen.Usuario usuario;
		JSONObject ruta;
		switch (accion) {
		case "getListado":
			usuario = almacen.usuario(p);
			JSONObject filtro = p.metodo.equals("POST") ? p.json() : null;
			JSONArray lista = new JSONArray();
			for (JSONObject datos : almacen.rutas.values()) {
				if (filtro == null || cumpleFiltro(datos, filtro)) {
					lista.put(rutaListado(datos, usuario));
				}
			}
			p.responder(200, Almacen.resultado(0, null).put("rutas", lista));
			return true;

		case "getFavoritas":
			usuario = registrado(p);
			if (usuario != null) {
				JSONArray favoritas = new JSONArray();
				for (String favorita : usuario.favoritas) {
					favoritas.put(rutaListado(almacen.rutas.get(favorita), usuario));
				}
				p.responder(200, Almacen.resultado(0, null).put("rutas", favoritas));
			}
			return true;

		case "putFavorita":
			usuario = registrado(p);
			if (usuario != null) {
				if (codigo == null || !almacen.rutas.containsKey(codigo)) {
					p.responder(200, Almacen.resultado(1, "La ruta no existe"));
				} else {
					if (!usuario.favoritas.remove(codigo)) {
						usuario.favoritas.add(codigo);
					}
					p.responder(200, Almacen.resultado(0, null));
				}
			}
			return true;

		case "getDetalle":
		case "download":
			usuario = almacen.usuario(p);
			ruta = codigo == null ? null : almacen.rutas.get(codigo);
			if (ruta == null) {
				p.responder(200, Almacen.resultado(1, "La ruta no existe"));
			} else if (accion.equals("getDetalle")) {
				p.responder(200, Almacen.resultado(0, null).put("detalle_ruta", rutaDetalle(ruta, usuario)));
			} else {
				p.responder(200, Almacen.resultado(0, null).put("ruta", rutaDescarga(ruta, usuario)));
			}
			return true;

		case "putRate":
			usuario = registrado(p);
			if (usuario != null) {
				String codigoRuta = p.json().optString("codigo_ruta");
				JSONArray rates = p.json().optJSONArray("rates");
				if (!almacen.rutas.containsKey(codigoRuta)) {
					p.responder(200, Almacen.resultado(1, "La ruta no existe"));
				} else if (rates == null || rates.length() < 4) {
					p.responder(200, Almacen.resultado(1, "Faltan valoraciones"));
				} else {
					almacen.valorar(codigoRuta, usuario.id, Almacen.enteros(rates));
					p.responder(200, Almacen.resultado(0, null).put("rates", almacen.rates(codigoRuta)));
				}
			}
			return true;

		case "putIssue":
			usuario = almacen.usuario(p);
			JSONObject cuerpo = p.json();
			if (!almacen.rutas.containsKey(cuerpo.optString("codigo_ruta"))) {
				p.responder(200, Almacen.resultado(1, "La ruta no existe"));
			} else {
				JSONObject incidencia = new JSONObject();
				incidencia.put("id", almacen.incidencias.size() + 1);
				incidencia.put("codigo_ruta", cuerpo.getString("codigo_ruta"));
				incidencia.put("description", cuerpo.optString("description"));
				incidencia.put("lat", cuerpo.optString("lat"));
				incidencia.put("lon", cuerpo.optString("lon"));
				incidencia.put("usuario", usuario == null ? 0 : usuario.id);
				incidencia.put("fecha", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				almacen.incidencias.add(incidencia);
				p.responder(200, Almacen.resultado(0, null));
			}
			return true;
		}
		return false;
	}

	/** api/pi/<accion>[/<id>]; false when the call is not one of these. */
	boolean atenderPi(String accion, String argumento, Peticion p) throws IOException, JSONException, Almacen.NoAutorizado {
		Almacen.Usuario usuario;
		JSONObject punto = null;
		try {
			punto = almacen.puntos.get(Integer.parseInt(argumento));
		} catch (NumberFormatException e) {
			// no POI
		}
		switch (accion) {
		case "getDetalle":
			usuario = almacen.usuario(p);
			if (punto == null) {
				p.responder(200, Almacen.resultado(1, "El punto de interés no existe"));
			} else {
				p.responder(200, Almacen.resultado(0, null).put("detalle_pi", punto(punto, usuario)));
			}
			return true;

		case "getFavoritos":
			usuario = registrado(p);
			if (usuario != null) {
				JSONArray favoritos = new JSONArray();
				for (int id : usuario.favoritosPi) {
					favoritos.put(punto(almacen.puntos.get(id), usuario));
				}
				p.responder(200, Almacen.resultado(0, null).put("puntos_interes", favoritos));
			}
			return true;

		case "putFavorito":
			usuario = registrado(p);
			if (usuario != null) {
				if (punto == null) {
					p.responder(200, Almacen.resultado(1, "El punto de interés no existe"));
				} else {
					int id = punto.getInt("id");
					if (!usuario.favoritosPi.remove(id)) {
						usuario.favoritosPi.add(id);
					}
					p.responder(200, Almacen.resultado(0, null));
				}
			}
			return true;
		}
		return false;
	}

	/** The token's user; for a guest it answers error_code 1 and gives null. */
	private Almacen.Usuario registrado(Peticion p) throws IOException, JSONException, Almacen.NoAutorizado {
		Almacen.Usuario usuario = almacen.usuario(p);
		if (usuario == null) {
			p.responder(200, Almacen.resultado(1, "Requiere un usuario registrado"));
		}
		return usuario;
	}

	/**
	 * Only the keys present filter: dificultad, tematica (any shared id; [] filters nothing),
	 * distancia (0: under 5 km, 1: 5 to 10 km, 2: over 10 km), localizacion, tipo.
	 */
	private static boolean cumpleFiltro(JSONObject ruta, JSONObject filtro) throws JSONException {
		if (filtro.has("dificultad") && ruta.getInt("dificultad") != filtro.getInt("dificultad")) {
			return false;
		}
		JSONArray tematicas = filtro.optJSONArray("tematica");
		if (tematicas != null && tematicas.length() > 0) {
			List<Integer> deRuta = Almacen.enteros(ruta.getJSONArray("tematicas"));
			boolean alguna = false;
			for (int i = 0; i < tematicas.length(); i++) {
				alguna |= deRuta.contains(tematicas.getInt(i));
			}
			if (!alguna) {
				return false;
			}
		}
		if (filtro.has("distancia")) {
			double km = Double.parseDouble(ruta.getString("distancia"));
			int banda = km < 5 ? 0 : (km <= 10 ? 1 : 2);
			if (banda != filtro.getInt("distancia")) {
				return false;
			}
		}
		if (filtro.has("localizacion") && ruta.getInt("localizacion") != filtro.getInt("localizacion")) {
			return false;
		}
		return !filtro.has("tipo") || ruta.getInt("tipo") == filtro.getInt("tipo");
	}

	// ---- JSON of routes and POIs ----

	/** A row of getListado / getFavoritas; favorito only for a logged-in user. */
	private JSONObject rutaListado(JSONObject ruta, Almacen.Usuario usuario) throws JSONException {
		JSONObject fila = new JSONObject();
		fila.put("id", ruta.getInt("id"));
		fila.put("codigo", ruta.getString("codigo"));
		fila.put("nombre", ruta.getString("nombre"));
		fila.put("subtitulo", ruta.getString("subtitulo"));
		fila.put("duracion", ruta.getString("duracion"));
		fila.put("dificultad", new JSONObject().put("id", ruta.getInt("dificultad")));
		fila.put("distancia", ruta.getString("distancia"));
		fila.put("pendiente", ruta.getString("pendiente"));
		fila.put("imagenRuta", almacen.url(ruta.getString("imagen")));
		fila.put("punto_inicio", ruta.getJSONArray("punto_inicio"));
		fila.put("veces_recorrida", almacen.vecesRecorrida(ruta.getString("codigo")));
		if (usuario != null) {
			fila.put("favorito", usuario.favoritas.contains(ruta.getString("codigo")));
		}
		return fila;
	}

	/** detalle_ruta of getDetalle: short texts, localizacion and tipo as objects. */
	private JSONObject rutaDetalle(JSONObject ruta, Almacen.Usuario usuario) throws JSONException {
		JSONObject detalle = comunes(ruta, usuario);
		detalle.put("textos", textos(ruta, TEXTOS_DETALLE));
		int localizacion = ruta.getInt("localizacion");
		int tipo = ruta.getInt("tipo");
		detalle.put("localizacion", new JSONObject().put("id", localizacion).put("nombre", almacen.localizaciones.get(localizacion)));
		detalle.put("tipo", new JSONObject().put("id", tipo).put("nombre", almacen.tipos.get(tipo)));
		return detalle;
	}

	/**
	 * ruta of download: full texts, localizacion and tipo as names, the GeoJSON line, the .bil
	 * URL and grid (databil "lat1 lon1 lat2 lon2 rows cols"), camera and layer texts, all
	 * tokens separated by "\r\n".
	 */
	private JSONObject rutaDescarga(JSONObject ruta, Almacen.Usuario usuario) throws JSONException {
		JSONObject descarga = comunes(ruta, usuario);
		descarga.put("subtitulo", ruta.getString("subtitulo"));
		descarga.put("textos", textos(ruta, TEXTOS_DESCARGA));
		descarga.put("localizacion", almacen.localizaciones.get(ruta.getInt("localizacion")));
		descarga.put("tipo", almacen.tipos.get(ruta.getInt("tipo")));
		descarga.put("ruta", ruta.getJSONObject("ruta"));
		descarga.put("url_bil", almacen.url(ruta.getString("bil")));
		descarga.put("databil", unir(ruta.getJSONArray("databil")));
		descarga.put("camera", unir(ruta.getJSONArray("camara")));
		JSONArray capas = ruta.getJSONArray("capas");
		StringBuilder layer = new StringBuilder();
		for (int i = 0; i < capas.length(); i++) {
			JSONObject capa = capas.getJSONObject(i);
			layer.append(i == 0 ? "" : "\r\n").append(almacen.url(capa.getString("servidor"))).append("\r\n")
					.append(capa.getString("capa")).append("\r\n").append(unir(capa.getJSONArray("sector")));
		}
		descarga.put("layer", layer.toString());
		descarga.put("veces_recorrida", almacen.vecesRecorrida(ruta.getString("codigo")));
		return descarga;
	}

	/** The keys getDetalle and download share. */
	private JSONObject comunes(JSONObject ruta, Almacen.Usuario usuario) throws JSONException {
		JSONObject datos = new JSONObject();
		datos.put("id", ruta.getInt("id"));
		datos.put("codigo", ruta.getString("codigo"));
		datos.put("nombre", ruta.getString("nombre"));
		datos.put("pendiente", ruta.getString("pendiente"));
		datos.put("duracion", ruta.getString("duracion"));
		datos.put("distancia", ruta.getString("distancia"));
		datos.put("dificultad", new JSONObject().put("id", ruta.getInt("dificultad")));
		JSONArray puntos = new JSONArray();
		List<Integer> ids = Almacen.enteros(ruta.getJSONArray("puntos_interes"));
		for (int id : ids) {
			puntos.put(punto(almacen.puntos.get(id), usuario));
		}
		datos.put("puntos_interes", puntos);
		datos.put("imagenRuta", almacen.url(ruta.getString("imagen")));
		datos.put("imagenRutaBlur", almacen.url(ruta.getString("imagen_blur")));
		datos.put("perfilruta", almacen.url(ruta.getString("perfil")));
		datos.put("punto_inicio", ruta.getJSONArray("punto_inicio"));
		datos.put("rates", almacen.rates(ruta.getString("codigo")));
		return datos;
	}

	/** textos{<lang>:{keys}} for each language the seed has. */
	private static JSONObject textos(JSONObject ruta, String[] claves) throws JSONException {
		JSONObject todos = ruta.getJSONObject("textos");
		JSONObject textos = new JSONObject();
		for (Iterator<String> it = todos.keys(); it.hasNext(); ) {
			String idioma = it.next();
			JSONObject idiomaSemilla = todos.getJSONObject(idioma);
			JSONObject deIdioma = new JSONObject();
			for (String clave : claves) {
				deIdioma.put(clave, idiomaSemilla.getString(clave));
			}
			textos.put(idioma, deIdioma);
		}
		return textos;
	}

	/**
	 * A POI: id, nombre, descripcion, img, tematica{id, descripcion}, lat, lon, multimedia{fotos
	 * [{titulo, url}], videos [{titulo, url}], f360 [{titulo, path}], modelo3D [{titulo, path}]}
	 * with absolute URLs, and favorito for a logged-in user.
	 */
	private JSONObject punto(JSONObject punto, Almacen.Usuario usuario) throws JSONException {
		JSONObject datos = new JSONObject();
		datos.put("id", punto.getInt("id"));
		datos.put("nombre", punto.getString("nombre"));
		datos.put("descripcion", punto.getString("descripcion"));
		datos.put("img", almacen.url(punto.getString("img")));
		datos.put("tematica", almacen.tematicaPi(punto.getInt("tematica")));
		datos.put("lat", punto.getDouble("lat"));
		datos.put("lon", punto.getDouble("lon"));
		JSONObject multimedia = new JSONObject();
		JSONObject semilla = punto.getJSONObject("multimedia");
		for (String tipo : new String[] {"fotos", "videos", "f360", "modelo3D"}) {
			JSONArray elementos = new JSONArray();
			JSONArray deSemilla = semilla.getJSONArray(tipo);
			for (int i = 0; i < deSemilla.length(); i++) {
				JSONObject elemento = deSemilla.getJSONObject(i);
				JSONObject copia = new JSONObject().put("titulo", elemento.getString("titulo"));
				if (elemento.has("url")) {
					copia.put("url", almacen.url(elemento.getString("url")));
				}
				if (elemento.has("path")) {
					copia.put("path", almacen.url(elemento.getString("path")));
				}
				elementos.put(copia);
			}
			multimedia.put(tipo, elementos);
		}
		datos.put("multimedia", multimedia);
		if (usuario != null) {
			datos.put("favorito", usuario.favoritosPi.contains(punto.getInt("id")));
		}
		return datos;
	}

	/** The array's values joined by "\r\n". */
	private static String unir(JSONArray valores) throws JSONException {
		StringBuilder texto = new StringBuilder();
		for (int i = 0; i < valores.length(); i++) {
			texto.append(i == 0 ? "" : "\r\n").append(valores.getString(i));
		}
		return texto.toString();
	}
}
