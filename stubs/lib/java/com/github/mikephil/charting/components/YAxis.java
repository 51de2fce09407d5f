// Stand-in for the chart library's YAxis (old 2.x API): keeps its settings; not the real library.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

public class YAxis extends AxisBase {

	public enum AxisDependency {
		LEFT, RIGHT
	}

	private float mAxisMinValue, mGridLineLength, mGridSpaceLength, mGridPhase;
	private ValueFormatter mValueFormatter;

	public void setAxisMinValue(float min) {
		// Stored only; the stub chart's y scale always starts at 0.
		mAxisMinValue = min;
	}

	public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
		mGridLineLength = lineLength;
		mGridSpaceLength = spaceLength;
		mGridPhase = phase;
	}

	public void setValueFormatter(ValueFormatter f) {
		mValueFormatter = f;
	}
}
