// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public interface IElevationDataListener {
	public void onData(Sector sector, Vector2I extent, ElevationData elevationData);

	public void onError(Sector sector, Vector2I extent);

	public void onCancel(Sector sector, Vector2I extent);

	public void dispose();
}
