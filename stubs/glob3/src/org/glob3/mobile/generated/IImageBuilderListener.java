// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public interface IImageBuilderListener {
	public void onError(String error);

	public void imageCreated(IImage image, String imageName);

	public void dispose();
}
