package com.garsano.exploragc.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.garsano.exploragc.dataModels.DatosExploraGC;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens through DatosExploraGC.util: connection state, language, token
 * refresh, photo files, blur and the contact lists used to find friends.
 */
public class Utility {
	
	// Longest time the UI thread waits for a token refresh, and the connection timeouts it uses.
	private static final int TIEMPO_TOKEN = 10000;
	// Radius in pixels of each box blur pass of fastblur.
	private static final int RADIO_BLUR = 12;
	
	private Context mContext;
	/**
	 * Facebook ids of the user's friends, replaced by each completed makeFriendsRequest. Empty
	 * until the first one completes.
	 */
	private volatile JSONArray idsFacebook = new JSONArray();
	
	public Utility(Context context) {
		mContext = context;
	}
	
	/**
	 * True when the active network is connected.
	 */
	public boolean hasInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
	
	/**
	 * The device language code, e.g. "es" or "en".
	 */
	public String idioma() {
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * Asks for a new access token with the stored refresh token. Called on the UI thread from the
	 * Volley error listeners when the server answers 401, so the request runs on a worker thread
	 * and this waits for it at most TIEMPO_TOKEN ms. On success DatosExploraGC.token and
	 * refreshtoken hold the new values, also saved in the "loginUser" preferences, and true is
	 * returned so that the caller repeats its call.
	 */
	public boolean getRefreshTokenToken() {
		if (DatosExploraGC.refreshtoken == null || DatosExploraGC.refreshtoken.length() == 0) {
			Log.e("TOKEN", "Sin refresh token");
			return false;
		}
		final String url = DatosExploraGC.urlToken;
		final String body = "grant_type=refresh_token&client_id=" + Uri.encode(DatosExploraGC.client_id)
				+ "&client_secret=" + Uri.encode(DatosExploraGC.client_secret)
				+ "&refresh_token=" + Uri.encode(DatosExploraGC.refreshtoken);
		final AtomicReference<JSONObject> respuesta = new AtomicReference<JSONObject>();
		
		Thread hilo = new Thread(new Runnable() {
			@Override
			public void run() {
				respuesta.set(pedirToken(url, body));
			}
		});
		hilo.start();
		try {
			hilo.join(TIEMPO_TOKEN);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		
		JSONObject json = respuesta.get();
		if (json == null || !json.has("access_token")) {
			Log.e("TOKEN", "No se pudo refrescar el token");
			return false;
		}
		try {
			DatosExploraGC.token = json.getString("access_token");
			DatosExploraGC.refreshtoken = json.optString("refresh_token", DatosExploraGC.refreshtoken);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		SharedPreferences.Editor editor = mContext.getSharedPreferences("loginUser", Context.MODE_PRIVATE).edit();
		editor.putString("token", DatosExploraGC.token);
		editor.putString("refresh_token", DatosExploraGC.refreshtoken);
		editor.commit();
		return true;
	}
	
	/**
	 * POSTs the form body to the token URL. Returns the JSON answer of a 200, or null.
	 */
	private JSONObject pedirToken(String url, String body) {
		HttpURLConnection conn = null;
		try {
			byte[] cuerpo = body.getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIEMPO_TOKEN);
			conn.setReadTimeout(TIEMPO_TOKEN);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			conn.setFixedLengthStreamingMode(cuerpo.length);
			OutputStream salida = conn.getOutputStream();
			salida.write(cuerpo);
			salida.close();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Log.e("TOKEN", "Respuesta " + code);
				return null;
			}
			InputStream entrada = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			copiar(entrada, bytes);
			entrada.close();
			return new JSONObject(bytes.toString("UTF-8"));
		} catch (IOException e) {
			Log.e("TOKEN", e.toString());
		} catch (JSONException e) {
			Log.e("TOKEN", e.toString());
		} finally {
			if (conn != null) conn.disconnect();
		}
		return null;
	}
	
	/**
	 * Stores the bitmap as a JPEG in the MediaStore and returns its Uri. If the MediaStore refuses
	 * it, the JPEG goes to the cache folder and its file Uri is returned. Runs in background.
	 */
	public Uri getImageUri(Bitmap imagen) {
		String ruta = null;
		try {
			ruta = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), imagen, "ExploraGC", null);
		} catch (Exception e) {
			Log.e("FOTO", e.toString());
		}
		if (ruta != null) {
			return Uri.parse(ruta);
		}
		File fichero = new File(mContext.getCacheDir(), "foto_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream salida = new FileOutputStream(fichero);
			imagen.compress(Bitmap.CompressFormat.JPEG, 90, salida);
			salida.close();
		} catch (IOException e) {
			Log.e("FOTO", e.toString());
		}
		return Uri.fromFile(fichero);
	}
	
	/**
	 * The file path behind uri: the MediaStore DATA column, the path of a file Uri, or else a copy
	 * of the Uri's content in the cache folder. "" when none can be had (the callers build a File
	 * from it).
	 */
	public String getRealPathFromURI(Uri uri) {
		if (uri == null) return "";
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		ContentResolver cr = mContext.getContentResolver();
		String[] proyeccion = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		try {
			cursor = cr.query(uri, proyeccion, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int columna = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (columna >= 0 && cursor.getString(columna) != null) {
					return cursor.getString(columna);
				}
			}
		} catch (Exception e) {
			Log.e("FOTO", e.toString());
		} finally {
			if (cursor != null) cursor.close();
		}
		File copia = new File(mContext.getCacheDir(), "foto_" + System.currentTimeMillis() + ".jpg");
		try {
			InputStream entrada = cr.openInputStream(uri);
			if (entrada == null) return "";
			FileOutputStream salida = new FileOutputStream(copia);
			copiar(entrada, salida);
			entrada.close();
			salida.close();
			return copia.getAbsolutePath();
		} catch (Exception e) {
			Log.e("FOTO", e.toString());
		}
		return "";
	}
	
	/**
	 * The content of the file in Base64 (no line breaks), or "" for a null, missing or unreadable
	 * file, which the callers send as "no photo".
	 */
	public String fileToBase64(File fichero) {
		if (fichero == null || !fichero.isFile()) return "";
		try {
			FileInputStream entrada = new FileInputStream(fichero);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			copiar(entrada, bytes);
			entrada.close();
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			Log.e("FOTO", e.toString());
		}
		return "";
	}
	
	/**
	 * A blurred copy of the bitmap (three box blur passes in each direction, close to a gaussian
	 * blur). The original is left as it is. Safe to call from any thread.
	 */
	public Bitmap fastblur(Bitmap original) {
		if (original == null) return null;
		int w = original.getWidth();
		int h = original.getHeight();
		int[] pixeles = new int[w * h];
		int[] temporal = new int[w * h];
		original.getPixels(pixeles, 0, w, 0, 0, w, h);
		for (int pasada = 0; pasada < 3; pasada++) {
			// Each call blurs the rows and writes them transposed, so two calls blur both
			// directions and leave the pixels in their place.
			desenfocarFilas(pixeles, temporal, w, h, RADIO_BLUR);
			desenfocarFilas(temporal, pixeles, h, w, RADIO_BLUR);
		}
		Bitmap resultado = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		resultado.setPixels(pixeles, 0, w, 0, 0, w, h);
		return resultado;
	}
	
	/**
	 * Box blur of radius r along each row of src (w wide, h rows), written transposed into dst
	 * (h wide, w rows). Pixels beyond the edges repeat the edge pixel.
	 */
	private static void desenfocarFilas(int[] src, int[] dst, int w, int h, int r) {
		int div = 2 * r + 1;
		for (int y = 0; y < h; y++) {
			int fila = y * w;
			int alfa = 0, rojo = 0, verde = 0, azul = 0;
			for (int i = -r; i <= r; i++) {
				int p = src[fila + Math.min(Math.max(i, 0), w - 1)];
				alfa += p >>> 24;
				rojo += (p >> 16) & 0xff;
				verde += (p >> 8) & 0xff;
				azul += p & 0xff;
			}
			for (int x = 0; x < w; x++) {
				dst[x * h + y] = ((alfa / div) << 24) | ((rojo / div) << 16) | ((verde / div) << 8) | (azul / div);
				int entra = src[fila + Math.min(x + r + 1, w - 1)];
				int sale = src[fila + Math.max(x - r, 0)];
				alfa += (entra >>> 24) - (sale >>> 24);
				rojo += ((entra >> 16) & 0xff) - ((sale >> 16) & 0xff);
				verde += ((entra >> 8) & 0xff) - ((sale >> 8) & 0xff);
				azul += (entra & 0xff) - (sale & 0xff);
			}
		}
	}
	
	/**
	 * The e-mail addresses of the phone's contacts, each once. Needs READ_CONTACTS.
	 */
	public JSONArray getContactsMobile() {
		JSONArray correos = new JSONArray();
		List<String> vistos = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Email.DATA }, null, null, null);
			if (cursor != null) {
				int columna = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
				while (cursor.moveToNext()) {
					String correo = cursor.getString(columna);
					if (correo != null && correo.trim().length() > 0 && !vistos.contains(correo.trim())) {
						vistos.add(correo.trim());
						correos.put(correo.trim());
					}
				}
			}
		} catch (Exception e) {
			Log.e("CONTACTOS", e.toString());
		} finally {
			if (cursor != null) cursor.close();
		}
		return correos;
	}
	
	/**
	 * Asks Facebook, in the background, for the friends of the open session and keeps their ids
	 * for getContactsFB, then runs listo (on the main thread).
	 */
	public void makeFriendsRequest(final Runnable listo) {
		Session session = Session.getActiveSession();
		Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
			@Override
			public void onCompleted(List<GraphUser> users, Response response) {
				JSONArray ids = new JSONArray();
				if (users != null) {
					for (GraphUser user : users) {
						ids.put(user.getId());
					}
				}
				Log.e("AMIGOS_FB", " " + ids.length());
				idsFacebook = ids;
				listo.run();
			}
		}).executeAsync();
	}
	
	/**
	 * The Facebook ids of the friends got by the last makeFriendsRequest.
	 */
	public JSONArray getContactsFB() {
		return idsFacebook;
	}
	
	/** Copies the stream, to its end, into salida. */
	public static void copiar(InputStream entrada, OutputStream salida) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = entrada.read(buffer)) != -1) {
			salida.write(buffer, 0, n);
		}
	}
}
