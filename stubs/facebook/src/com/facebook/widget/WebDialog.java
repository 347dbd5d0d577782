// Stand-in for the Facebook Android SDK 3.x (com.facebook.widget.WebDialog), written for this
// app. The real one shows Facebook's web page for sending app requests to friends; here it is a
// plain dialog with the request's caption and description and two buttons. "Send" completes with
// a new request id in values ("request") and the account's friends as "to[0]", "to[1]"...;
// "Cancel" or back completes with a FacebookOperationCanceledException.
package com.facebook.widget;

import java.util.List;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

public class WebDialog extends Dialog {

	private static int ultimaSolicitud = 0;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {

		private final Context context;
		private final Session session;
		private final Bundle params;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.params = parameters != null ? parameters : new Bundle();
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, params, listener);
		}
	}

	private OnCompleteListener listener;

	private WebDialog(Context context, final Session session, Bundle params,
			OnCompleteListener onCompleteListener) {
		super(context);
		this.listener = onCompleteListener;
		setTitle(params.getString("caption", "Facebook"));

		LinearLayout contenido = new LinearLayout(context);
		contenido.setOrientation(LinearLayout.VERTICAL);
		TextView texto = new TextView(context);
		texto.setText(params.getString("description", ""));
		contenido.addView(texto);

		LinearLayout botones = new LinearLayout(context);
		Button enviar = new Button(context);
		enviar.setText("Send");
		Button cancelar = new Button(context);
		cancelar.setText("Cancel");
		botones.addView(enviar);
		botones.addView(cancelar);
		contenido.addView(botones);
		setContentView(contenido);

		enviar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The recipients are the account's friends, read through the Graph request.
				Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
					@Override
					public void onCompleted(List<GraphUser> users, Response response) {
						if (users == null) {
							terminar(null, new FacebookException("The request could not be sent: " + response));
							return;
						}
						Bundle values = new Bundle();
						values.putString("request", String.valueOf(++ultimaSolicitud));
						for (int i = 0; i < users.size(); i++) {
							values.putString("to[" + i + "]", users.get(i).getId());
						}
						terminar(values, null);
					}
				}).executeAsync();
			}
		});
		cancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				terminar(null, new FacebookOperationCanceledException("User canceled request"));
			}
		});
	}

	/** Gives the result once and closes the dialog. */
	private void terminar(Bundle values, FacebookException error) {
		OnCompleteListener l = listener;
		listener = null;
		if (isShowing()) {
			dismiss();
		}
		if (l != null) {
			l.onComplete(values, error);
		}
	}
}
