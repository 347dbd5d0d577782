// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

/** Every request ends in exactly one listener call (onDownload, onError or onCancel), on the main thread. */
public abstract class IDownloader {
	public abstract void requestImage(URL url, long priority, TimeInterval timeToCache, boolean readExpired,
			IImageDownloadListener listener, boolean deleteListener);

	public abstract void requestBuffer(URL url, long priority, TimeInterval timeToCache, boolean readExpired,
			IBufferDownloadListener listener, boolean deleteListener);

	/** Makes an image of bytes already at hand and answers like requestImage. */
	public abstract void requestImageFromBytes(URL url, byte[] contents, boolean expired,
			IImageDownloadListener listener);

	/** Ends every pending request with onCancel; later requests get onCancel too. */
	public abstract void stop();
}
