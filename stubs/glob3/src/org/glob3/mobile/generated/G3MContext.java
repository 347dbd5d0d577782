// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public class G3MContext {
	private final IThreadUtils _threadUtils;
	private final IDownloader _downloader;
	private final Planet _planet;

	public G3MContext(IThreadUtils threadUtils, IDownloader downloader, Planet planet) {
		_threadUtils = threadUtils;
		_downloader = downloader;
		_planet = planet;
	}

	public IThreadUtils getThreadUtils() {
		return _threadUtils;
	}

	public IDownloader getDownloader() {
		return _downloader;
	}

	public Planet getPlanet() {
		return _planet;
	}
}
