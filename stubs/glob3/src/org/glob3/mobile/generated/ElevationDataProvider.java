// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

import java.util.List;

public abstract class ElevationDataProvider {
	/** Answers the listener exactly once: onData, onError or onCancel. */
	public abstract void requestElevationData(Sector sector, Vector2I extent, IElevationDataListener listener,
			boolean autodelete);

	public abstract List<Sector> getSectors();

	/** Called by the planet renderer when the widget is created. */
	public abstract void initialize(G3MContext context);

	public abstract boolean isReadyToRender();
}
