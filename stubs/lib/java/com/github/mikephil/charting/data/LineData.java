// Stand-in for the chart library's LineData (old 2.x API): keeps the x labels and data sets; not the real library.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData {

	private List<String> mXVals;
	private List<LineDataSet> mDataSets;
	private int mValueTextColor;
	private float mValueTextSize;
	private boolean mDrawValues, mHighlightEnabled;

	public LineData(List<String> xVals, List<LineDataSet> dataSets) {
		mXVals = xVals;
		mDataSets = dataSets;
	}

	public int getXValCount() {
		return mXVals == null ? 0 : mXVals.size();
	}

	public List<LineDataSet> getDataSets() {
		return mDataSets;
	}

	public void setValueTextColor(int color) {
		mValueTextColor = color;
	}

	public void setValueTextSize(float size) {
		mValueTextSize = size;
	}

	/**
	 * Stored only; the stub chart draws no value labels, unlike the library.
	 */
	public void setDrawValues(boolean enabled) {
		mDrawValues = enabled;
	}

	public void setHighlightEnabled(boolean enabled) {
		mHighlightEnabled = enabled;
	}
}
