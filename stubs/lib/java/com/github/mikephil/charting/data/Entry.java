// Stand-in for the chart library's Entry (old 2.x API): a y value at an x index; not the real library.
package com.github.mikephil.charting.data;

public class Entry {

	private float mVal;
	private int mXIndex;

	public Entry(float val, int xIndex) {
		mVal = val;
		mXIndex = xIndex;
	}

	public float getVal() {
		return mVal;
	}

	public int getXIndex() {
		return mXIndex;
	}
}
