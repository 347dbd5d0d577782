// Stand-in for the Facebook Android SDK 3.x (com.facebook.widget.LoginButton), written for this
// app. A plain Button, declared in layouts. A click signs in the Facebook account set on this
// machine (see com.facebook.Session): a new Session becomes the active one and is opened with the
// read permissions; its state changes reach the callback given to setSessionStatusCallback, and
// a failed sign-in also reaches the OnErrorListener. Like the real widget, it makes a new (not yet
// opened) Session the active one when there is none, so an activity can always forward its
// onActivityResult to Session.getActiveSession().
package com.facebook.widget;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;

public class LoginButton extends Button {

	public interface OnErrorListener {
		void onError(FacebookException error);
	}

	private List<String> permisos = new ArrayList<String>();
	private OnErrorListener onErrorListener;
	private Session.StatusCallback statusCallback;

	public LoginButton(Context context) {
		super(context);
		iniciar();
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		iniciar();
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		iniciar();
	}

	private void iniciar() {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(getContext()));
		}
		if (getText() == null || getText().length() == 0) {
			setText("Log in with Facebook");
		}
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pulsar();
			}
		});
	}

	public void setReadPermissions(List<String> permissions) {
		permisos = new ArrayList<String>(permissions);
	}

	public void setOnErrorListener(OnErrorListener onErrorListener) {
		this.onErrorListener = onErrorListener;
	}

	public void setSessionStatusCallback(Session.StatusCallback callback) {
		statusCallback = callback;
	}

	private void pulsar() {
		Session session = new Session(getContext());
		Session.setActiveSession(session);
		session.openForRead(new Session.OpenRequest(actividad()).setPermissions(permisos)
				.setCallback(new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						if (statusCallback != null) {
							statusCallback.call(session, state, exception);
						}
						if (exception instanceof FacebookException && onErrorListener != null) {
							onErrorListener.onError((FacebookException) exception);
						}
					}
				}));
	}

	private Activity actividad() {
		Context context = getContext();
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}
}
