// Stand-in for the Facebook Android SDK 3.x (com.facebook.widget.FacebookDialog), written for
// this app. The native share dialog belongs to the Facebook app, which can't be had here:
// present() asks for it with startActivityForResult (package com.facebook.katana, the share
// fields as extras, request code PendingCall.getRequestCode()); its result comes back through
// UiLifecycleHelper.onActivityResult.
package com.facebook.widget;

import java.util.UUID;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Collects the share fields in a Bundle, and present() starts the Facebook app's share activity
 * with them. In the SDK, build() throws a FacebookException when no Facebook app can show the
 * dialog. Here build() checks nothing, and present() only logs a missing app and still returns its
 * PendingCall.
 */
public class FacebookDialog {

	public static final String ACCION_COMPARTIR = "com.facebook.platform.PLATFORM_ACTIVITY";
	public static final String PAQUETE_FACEBOOK = "com.facebook.katana";
	public static final int REQUEST_CODE = 0xface;

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	public static class PendingCall {

		private final UUID callId = UUID.randomUUID();
		private final int requestCode;

		public PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public UUID getCallId() {
			return callId;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	public static class ShareDialogBuilder {

		private final Activity activity;
		private final Bundle params = new Bundle();

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setCaption(String caption) {
			params.putString("caption", caption);
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			params.putString("name", name);
			return this;
		}

		public ShareDialogBuilder setApplicationName(String applicationName) {
			params.putString("application_name", applicationName);
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			params.putString("link", link);
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			params.putString("picture", picture);
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			params.putString("description", description);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, params);
		}
	}

	private final Activity activity;
	private final Bundle params;

	private FacebookDialog(Activity activity, Bundle params) {
		this.activity = activity;
		this.params = params;
	}

	public PendingCall present() {
		PendingCall call = new PendingCall(REQUEST_CODE);
		Intent intent = new Intent(ACCION_COMPARTIR);
		intent.setPackage(PAQUETE_FACEBOOK);
		intent.putExtras(params);
		intent.putExtra("call_id", call.getCallId().toString());
		try {
			activity.startActivityForResult(intent, call.getRequestCode());
		} catch (ActivityNotFoundException e) {
			Log.e("FacebookDialog", "No Facebook app to share with: " + e);
		}
		return call;
	}
}
