// Stand-in for the chart library's AxisBase (old 2.x API): settings shared by the axes; not the real library.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {

	protected boolean mDrawGridLines, mDrawAxisLine, mDrawLabels;

	/**
	 * Only stored; the library renders by them.
	 */
	public void setDrawGridLines(boolean enabled) {
		mDrawGridLines = enabled;
	}

	public void setDrawAxisLine(boolean enabled) {
		mDrawAxisLine = enabled;
	}

	public void setDrawLabels(boolean enabled) {
		mDrawLabels = enabled;
	}
}
