// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

/** A file:/// URL names an absolute file path when that file exists, otherwise an asset. */
public class URL {
	public final String _path;
	public final boolean _ignoreCache;

	public URL(String path, boolean ignoreCache) {
		_path = path;
		_ignoreCache = ignoreCache;
	}

	public URL(String path) {
		this(path, false);
	}

	public boolean isFileProtocol() {
		return _path != null && _path.startsWith("file://");
	}

	@Override
	public String toString() {
		return _path;
	}
}
