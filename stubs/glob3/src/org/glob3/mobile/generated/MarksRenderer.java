// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.generated;

import java.util.ArrayList;
import java.util.List;

/** Keeps the marks; the Android widget shows each one as a child view. */
public class MarksRenderer extends Renderer {
	private final boolean _readyWhenMarksReady;
	private final ArrayList<Mark> _marks = new ArrayList<Mark>();

	public MarksRenderer(boolean readyWhenMarksReady) {
		_readyWhenMarksReady = readyWhenMarksReady;
	}

	public void addMark(Mark mark) {
		_marks.add(mark);
	}

	public void removeMark(Mark mark) {
		_marks.remove(mark);
	}

	public List<Mark> getMarks() {
		return new ArrayList<Mark>(_marks);
	}
}
