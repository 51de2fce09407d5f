// Stand-in for the chart library's Legend (old 2.x API): keeps its settings; not the real library.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

	public enum LegendPosition {
		/**
		 * The library has more positions.
		 */
		BELOW_CHART_LEFT
	}

	private LegendPosition mPosition = LegendPosition.BELOW_CHART_LEFT;

	public void setPosition(LegendPosition pos) {
		mPosition = pos;
	}
}
