// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

import java.util.ArrayList;

/** Keeps its handlers; there are no gestures. */
public class CameraRenderer {
	private final ArrayList<CameraEventHandler> _handlers = new ArrayList<CameraEventHandler>();

	public CameraRenderer() {
	}

	public void addHandler(CameraEventHandler handler) {
		_handlers.add(handler);
	}
}
