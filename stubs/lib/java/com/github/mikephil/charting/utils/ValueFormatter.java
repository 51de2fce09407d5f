// Stand-in for the chart library's ValueFormatter (old 2.x API); not the real library.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {

	String getFormattedValue(float value);
}
