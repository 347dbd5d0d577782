// Stand-in for the app's REST API server: a small HTTP server on this machine (JDK HttpServer)
// answering the calls the app makes under api/rutas/, api/pi/, api/user/ and oauth/v2/token, and
// serving the files under uploads/. Its state starts from stubs/api/data/semilla.json (folder
// from the system property "exploragc.api.datos", default "stubs/api/data").
package com.garsano.exploragc.stubs.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs an HTTP server whose four daemon worker threads hand every request to atender, which parses
 * it into a Peticion and routes it by its first path segments to file serving, the token handler,
 * or the user, rutas and pi handlers. All routing runs inside a lock on the shared Almacen, so no
 * two handlers run at once. A request that no handler takes gets a 404, a JSONException gets a
 * 400, any other RuntimeException gets a 500, and Almacen.NoAutorizado becomes a 401.
 */
public class ServidorApi {

	private final HttpServer servidor;
	private final ExecutorService hilos;
	private final Almacen almacen;
	private final ManejadorUsuarios usuarios;
	private final ManejadorRutas rutas;

	private ServidorApi(HttpServer servidor, Almacen almacen) {
		this.servidor = servidor;
		this.almacen = almacen;
		usuarios = new ManejadorUsuarios(almacen);
		rutas = new ManejadorRutas(almacen);
		hilos = Executors.newFixedThreadPool(4, tarea -> {
			Thread hilo = new Thread(tarea, "ServidorApi");
			hilo.setDaemon(true);
			return hilo;
		});
		servidor.setExecutor(hilos);
		servidor.createContext("/", this::atender);
	}

	/** Starts the server on 127.0.0.1 at the port (0 = a free one), with the seed state. */
	public static ServidorApi iniciar(int puerto) throws IOException {
		Almacen almacen;
		try {
			almacen = new Almacen(new File(System.getProperty("exploragc.api.datos", "stubs/api/data")));
		} catch (JSONException e) {
			throw new IOException("semilla.json: " + e.getMessage(), e);
		}
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		ServidorApi api = new ServidorApi(servidor, almacen);
		almacen.base = api.getBaseUrl();
		servidor.start();
		return api;
	}

	public int getPuerto() {
		return servidor.getAddress().getPort();
	}

	/** "http://127.0.0.1:<port>/", the app's baseUrl. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPuerto() + "/";
	}

	public void parar() {
		servidor.stop(0);
		hilos.shutdownNow();
	}

	private void atender(HttpExchange intercambio) throws IOException {
		try {
			Peticion p = new Peticion(intercambio);
			String primera = p.parte(0);
			boolean atendida;
			synchronized (almacen) {
				if ("uploads".equals(primera)) {
					atendida = servirFichero(p);
				} else if ("oauth".equals(primera) && "v2".equals(p.parte(1)) && "token".equals(p.parte(2))) {
					usuarios.token(p);
					atendida = true;
				} else if ("api".equals(primera) && p.parte(2) != null) {
					String area = p.parte(1);
					String accion = p.parte(2);
					String argumento = p.parte(3);
					try {
						if (area.equals("user")) {
							atendida = usuarios.atender(accion, argumento, p);
						} else if (area.equals("rutas")) {
							atendida = rutas.atenderRutas(accion, argumento, p);
						} else if (area.equals("pi")) {
							atendida = rutas.atenderPi(accion, argumento, p);
						} else {
							atendida = false;
						}
					} catch (Almacen.NoAutorizado e) {
						p.responderNoAutorizado();
						atendida = true;
					}
				} else {
					atendida = false;
				}
			}
			if (!atendida) {
				p.responder(404, Almacen.resultado(404, "No existe: " + intercambio.getRequestURI().getPath()));
			}
		} catch (JSONException e) {
			responderError(intercambio, 400, e);
		} catch (RuntimeException e) {
			responderError(intercambio, 500, e);
		}
	}

	/**
	 * uploads/<path>: a photo sent by the app, else the file under data/media. A tile list
	 * (.txt) has relative lines, answered as absolute URLs under uploads/.
	 */
	private boolean servirFichero(Peticion p) throws IOException {
		String relativa = String.join("/", p.partes.subList(1, p.partes.size()));
		byte[] datos = almacen.subidas.get(relativa);
		if (datos == null) {
			File fichero = new File(almacen.carpetaMedia, relativa);
			if (relativa.contains("..") || !fichero.isFile()) {
				return false;
			}
			datos = Files.readAllBytes(fichero.toPath());
		}
		if (relativa.endsWith(".txt")) {
			StringBuilder lista = new StringBuilder();
			for (String linea : new String(datos, StandardCharsets.UTF_8).split("\r?\n")) {
				if (linea.trim().length() > 0) {
					lista.append(linea.contains("://") ? linea : almacen.url(linea.trim())).append("\n");
				}
			}
			datos = lista.toString().getBytes(StandardCharsets.UTF_8);
		}
		p.responderBytes(200, tipo(relativa), datos);
		return true;
	}

	private static String tipo(String nombre) {
		String extension = nombre.substring(nombre.lastIndexOf('.') + 1).toLowerCase();
		switch (extension) {
		case "png":
			return "image/png";
		case "jpg":
		case "jpeg":
			return "image/jpeg";
		case "txt":
			return "text/plain; charset=utf-8";
		case "zip":
			return "application/zip";
		case "mp4":
			return "video/mp4";
		case "html":
			return "text/html; charset=utf-8";
		default:
			return "application/octet-stream";
		}
	}

	private static void responderError(HttpExchange intercambio, int estado, Exception e) throws IOException {
		byte[] datos = ("{\"error_code\":" + estado + ",\"error_desc\":\"" + e.getClass().getSimpleName() + "\"}")
				.getBytes(StandardCharsets.UTF_8);
		intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		intercambio.sendResponseHeaders(estado, datos.length);
		intercambio.getResponseBody().write(datos);
		intercambio.close();
	}

	public static void main(String[] args) throws IOException {
		ServidorApi api = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(api.getBaseUrl());
	}
}
