// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public class TimeInterval {
	private final long _milliseconds;

	private TimeInterval(long milliseconds) {
		_milliseconds = milliseconds;
	}

	public static TimeInterval fromSeconds(double seconds) {
		return new TimeInterval((long) (seconds * 1000));
	}

	public static TimeInterval fromDays(double days) {
		return new TimeInterval((long) (days * 24 * 60 * 60 * 1000));
	}

	public static TimeInterval forever() {
		return new TimeInterval(Long.MAX_VALUE);
	}

	public long milliseconds() {
		return _milliseconds;
	}
}
