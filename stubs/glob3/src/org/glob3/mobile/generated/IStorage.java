// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public abstract class IStorage {
	public static class Entry {
		public final byte[] _contents;
		public final boolean _expired;

		public Entry(byte[] contents, boolean expired) {
			_contents = contents;
			_expired = expired;
		}
	}

	/** The stored bytes of the URL, or null. */
	public abstract Entry read(URL url);

	public abstract void save(URL url, byte[] contents, TimeInterval timeToExpires);

	public abstract void close();
}
