// Stand-in for the Facebook Android SDK 3.x (com.facebook.Session), written for this app.
// There is no Facebook login screen here. The Facebook account comes from a setting on this
// machine, the JVM system property "facebook.cuenta". Its value is either a JSON object or the
// path of a file that holds one:
//   {"id":"1001","name":"Ana Pérez","email":"ana@example.org",
//    "friends":[{"id":"1002","name":"Luis"},{"id":"1003","name":"Marta"}]}
// Opening a session signs in that account: the state becomes OPENED and the status callback is
// called on the main thread. If the property is not set, or cannot be read, the open fails: the
// state becomes CLOSED_LOGIN_FAILED and the callback gets a FacebookException.
package com.facebook;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

public class Session {

	public static final String PROPIEDAD_CUENTA = "facebook.cuenta";

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private List<String> permisos = new ArrayList<String>();
	// The signed-in account (see above); null until the session is opened.
	JSONObject cuenta;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/**
	 * The real SDK launches its login activity from the given activity or fragment. There is no
	 * such screen here, so only the permissions and the callback are kept.
	 */
	public static final class OpenRequest {

		private List<String> permisos = new ArrayList<String>();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			permisos = new ArrayList<String>(permissions);
			return this;
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			callback = statusCallback;
			return this;
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Makes a new active session and opens it. The sign-in needs no login screen here, so
	 * allowLoginUI changes nothing.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	/**
	 * Signs in the account of the setting. The result is given to the callbacks on the main
	 * thread, as the real login screen's result would be.
	 */
	public void openForRead(OpenRequest request) {
		if (request.callback != null && !callbacks.contains(request.callback)) {
			callbacks.add(request.callback);
		}
		permisos = request.permisos;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					cuenta = leerCuenta();
					cambiarEstado(SessionState.OPENED, null);
				} catch (FacebookException e) {
					cambiarEstado(SessionState.CLOSED_LOGIN_FAILED, e);
				}
			}
		});
	}

	/**
	 * The sign-in does not go through an activity here, so there is no result to take. The
	 * session stays as it is.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode,
			Intent data) {
		return true;
	}

	public void closeAndClearTokenInformation() {
		cuenta = null;
		if (state != SessionState.CLOSED) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					cambiarEstado(SessionState.CLOSED, null);
				}
			});
		}
		state = SessionState.CLOSED;
	}

	void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	boolean tienePermiso(String permiso) {
		return permisos.contains(permiso);
	}

	private void cambiarEstado(SessionState nuevo, Exception exception) {
		state = nuevo;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, nuevo, exception);
		}
	}

	private static JSONObject leerCuenta() {
		String valor = System.getProperty(PROPIEDAD_CUENTA);
		if (valor == null || valor.trim().length() == 0) {
			throw new FacebookException("No Facebook account is set on this machine (system property "
					+ PROPIEDAD_CUENTA + ")");
		}
		valor = valor.trim();
		try {
			if (!valor.startsWith("{")) {
				valor = new String(Files.readAllBytes(new File(valor).toPath()), StandardCharsets.UTF_8);
			}
			JSONObject json = new JSONObject(valor);
			if (!json.has("id")) {
				throw new FacebookException("The Facebook account has no id");
			}
			return json;
		} catch (IOException e) {
			throw new FacebookException("Cannot read the Facebook account file " + valor + ": " + e);
		} catch (JSONException e) {
			throw new FacebookException("The Facebook account is not valid JSON: " + e.getMessage());
		}
	}
}
