// Stand-in for the chart library's LineDataSet (old 2.x API): keeps the entries and the style it is given; not the real library.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.utils.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {

	private List<Entry> mYVals;
	private String mLabel;
	private List<Integer> mColors = new ArrayList<Integer>();
	private List<Integer> mCircleColors = new ArrayList<Integer>();
	/**
	 * The library defaults to 2.5 and clamps widths to 0.2–10; this stub does neither.
	 */
	private float mLineWidth = 1f;
	private boolean mDrawValues, mDrawCircles, mDrawCircleHole, mDrawCubic, mDrawFilled;
	private int mCircleColorHole, mFillAlpha, mFillColor, mHighLightColor, mValueTextColor;
	private float mCircleSize, mCubicIntensity;
	private ValueFormatter mValueFormatter;

	public LineDataSet(List<Entry> yVals, String label) {
		mYVals = yVals == null ? new ArrayList<Entry>() : yVals;
		mLabel = label;
		// Black by default here; the library's first default colour is a light blue.
		mColors.add(Color.BLACK);
	}

	public List<Entry> getYVals() {
		return mYVals;
	}

	/** Colour of the segment that starts at the given entry; the colours repeat. */
	public int getColor(int index) {
		return mColors.get(index % mColors.size());
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setColor(int color) {
		mColors.clear();
		mColors.add(color);
	}

	public void setColors(List<Integer> colors) {
		mColors = colors;
	}

	public void setCircleColor(int color) {
		mCircleColors.clear();
		mCircleColors.add(color);
	}

	public void setCircleColors(List<Integer> colors) {
		mCircleColors = colors;
	}

	public void setCircleColorHole(int color) {
		mCircleColorHole = color;
	}

	public void setCircleSize(float size) {
		mCircleSize = size;
	}

	public void setDrawCircles(boolean enabled) {
		mDrawCircles = enabled;
	}

	public void setDrawCircleHole(boolean enabled) {
		mDrawCircleHole = enabled;
	}

	public void setDrawValues(boolean enabled) {
		mDrawValues = enabled;
	}

	/**
	 * Stored only; the stub chart draws straight lines, no circles or fill.
	 */
	public void setDrawCubic(boolean enabled) {
		mDrawCubic = enabled;
	}

	public void setCubicIntensity(float intensity) {
		mCubicIntensity = intensity;
	}

	public void setDrawFilled(boolean filled) {
		mDrawFilled = filled;
	}

	public void setFillAlpha(int alpha) {
		mFillAlpha = alpha;
	}

	public void setFillColor(int color) {
		mFillColor = color;
	}

	public void setHighLightColor(int color) {
		mHighLightColor = color;
	}

	public void setLineWidth(float width) {
		mLineWidth = width;
	}

	public void setValueTextColor(int color) {
		mValueTextColor = color;
	}

	public void setValueFormatter(ValueFormatter f) {
		mValueFormatter = f;
	}
}
