// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public interface IImageListener {
	public void imageCreated(IImage image);
}
