// Stand-in for the Facebook Android SDK 3.x (com.facebook.Request), written for this app.
// The Graph requests are answered from the account of the open session (see Session): /me gives
// its id, name and email (the email only if the "email" permission was asked for), and
// /me/friends gives its "friends". Answers come on the main thread, as executeAsync's would.
package com.facebook;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final GraphUserCallback meCallback;
	private final GraphUserListCallback friendsCallback;

	private Request(Session session, GraphUserCallback meCallback,
			GraphUserListCallback friendsCallback) {
		this.session = session;
		this.meCallback = meCallback;
		this.friendsCallback = friendsCallback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback, null);
	}

	public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
		return new Request(session, null, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ejecutar();
			}
		});
	}

	private void ejecutar() {
		JSONObject cuenta = (session != null && session.isOpened()) ? session.cuenta : null;
		FacebookException error = null;
		GraphUser yo = null;
		List<GraphUser> amigos = null;
		if (cuenta == null) {
			error = new FacebookException("The session is not open");
		} else {
			try {
				yo = new GraphUser(datosPropios(cuenta));
				amigos = new ArrayList<GraphUser>();
				JSONArray lista = cuenta.optJSONArray("friends");
				for (int i = 0; lista != null && i < lista.length(); i++) {
					amigos.add(new GraphUser(lista.getJSONObject(i)));
				}
			} catch (JSONException e) {
				error = new FacebookException("The Facebook account is not valid: " + e.getMessage());
				yo = null;
				amigos = null;
			}
		}
		Response response = new Response(error);
		if (meCallback != null) {
			meCallback.onCompleted(yo, response);
		}
		if (friendsCallback != null) {
			friendsCallback.onCompleted(amigos, response);
		}
	}

	/**
	 * The account's own fields, without its friends, and without the email unless the session
	 * was opened with the "email" permission.
	 */
	private JSONObject datosPropios(JSONObject cuenta) throws JSONException {
		JSONObject datos = new JSONObject();
		Iterator<String> claves = cuenta.keys();
		while (claves.hasNext()) {
			String clave = claves.next();
			if (clave.equals("friends") || (clave.equals("email") && !session.tienePermiso("email"))) {
				continue;
			}
			datos.put(clave, cuenta.get(clave));
		}
		return datos;
	}
}
