// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public abstract class IImageDownloadListener {
	public IImageDownloadListener() {
	}

	public abstract void onDownload(URL url, IImage image, boolean expired);

	public abstract void onError(URL url);

	public abstract void onCancel(URL url);

	public abstract void onCanceledDownload(URL url, IImage image, boolean expired);
}
