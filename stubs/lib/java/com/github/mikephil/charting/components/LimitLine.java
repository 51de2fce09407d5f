// Stand-in for the chart library's LimitLine (old 2.x API): a labelled line at a value; not the real library.
package com.github.mikephil.charting.components;

public class LimitLine {

	private float mLimit, mTextSize;
	private String mLabel;
	private int mLineColor, mTextColor;

	public LimitLine(float limit, String label) {
		mLimit = limit;
		mLabel = label;
	}

	public void setLineColor(int color) {
		mLineColor = color;
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	public void setTextSize(float size) {
		mTextSize = size;
	}
}
