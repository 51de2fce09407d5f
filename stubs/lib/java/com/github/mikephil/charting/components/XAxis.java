// Stand-in for the chart library's XAxis (old 2.x API): keeps its settings and limit lines; not the real library.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class XAxis extends AxisBase {

	public enum XAxisPosition {
		/**
		 * One of the library's positions; the stub chart draws no axis.
		 */
		BOTTOM
	}

	private XAxisPosition mPosition = XAxisPosition.BOTTOM;
	private List<LimitLine> mLimitLines = new ArrayList<LimitLine>();
	private boolean mLimitLinesBehindData;

	public void setPosition(XAxisPosition pos) {
		mPosition = pos;
	}

	public void addLimitLine(LimitLine l) {
		mLimitLines.add(l);
	}

	public void removeAllLimitLines() {
		mLimitLines.clear();
	}

	public void setDrawLimitLinesBehindData(boolean enabled) {
		mLimitLinesBehindData = enabled;
	}
}
