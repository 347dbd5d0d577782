// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

import android.util.Log;

public class ILogger {
	private static final ILogger INSTANCE = new ILogger();

	public static ILogger instance() {
		return INSTANCE;
	}

	public void logInfo(String text) {
		Log.i("G3M", text);
	}
}
