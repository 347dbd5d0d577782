// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

public class LevelTileCondition {
	public final int _minLevel;
	public final int _maxLevel;

	public LevelTileCondition(int minLevel, int maxLevel) {
		_minLevel = minLevel;
		_maxLevel = maxLevel;
	}
}
