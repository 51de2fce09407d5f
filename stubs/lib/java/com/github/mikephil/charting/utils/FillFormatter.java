// Stand-in for the chart library's FillFormatter (old 2.x API); not the real library.
package com.github.mikephil.charting.utils;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public interface FillFormatter {

	float getFillLinePosition(LineDataSet dataSet, LineData data, float chartMaxY, float chartMinY);
}
