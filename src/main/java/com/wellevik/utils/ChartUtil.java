/*
 * Static helpers for showing readings on an MPAndroidChart LineChart. setChartStyle sets look and
 * touch behaviour once, getDataSet wraps a list of entries in a styled series, and setData loads
 * one or more series with their x labels and scrolls to the newest point. No state is kept here;
 * everything lives in the chart passed in.
 */
package com.wellevik.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.FillFormatter;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.wellevik.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ChartUtil {

	public static void setChartStyle(Activity act, LineChart chart) {

		// An empty description hides the corner text, and the no-data text reads "no data at the
		// moment".
		chart.setDescription("");
		chart.setNoDataText("目前没有数据");
		chart.setDescriptionColor(Color.WHITE);
		chart.setBackgroundColor(Color.TRANSPARENT);
		chart.setDrawBorders(false);
		chart.setBorderColor(Color.RED);
		chart.setDrawGridBackground(false);
		chart.setGridBackgroundColor(Color.WHITE);
		chart.setHighlightEnabled(true);
		chart.setTouchEnabled(true);
		chart.setDragEnabled(true);
		// setScaleEnabled sets both axes at once, so X scaling must be turned back on after it;
		// swapping these two lines would leave only dragging.
		chart.setScaleEnabled(false);
		chart.setScaleXEnabled(true);
		chart.setScaleYEnabled(false);
		chart.setPinchZoom(false);

		chart.setDoubleTapToZoomEnabled(false);
		// The legend is switched off, so its colour and position only matter if it is enabled
		// again later.
		chart.getLegend().setEnabled(false);
		chart.getLegend().setTextColor(Color.WHITE);
		chart.getLegend().setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);

		chart.getAxisLeft().setEnabled(true);
		chart.getAxisLeft().setTextColor(Color.WHITE);
		chart.getAxisLeft().setDrawAxisLine(false);
		chart.getAxisLeft().setDrawGridLines(true);

		// Grid lines on the left axis are dashed: 5 px dashes, 4 px gaps, phase 5.
		chart.getAxisLeft().enableGridDashedLine(5f, 4, 5f);
		// This replaces the white label colour set above, because the later call wins.
		chart.getAxisLeft().setTextColor(
				act.getResources().getColor(R.color.m_accent));

		chart.getAxisLeft().setValueFormatter(new ValueFormatter() {

			@Override
			public String getFormattedValue(float value) {
				// Labels always show two decimals, e.g. 0.1 becomes "0.10" and 3 becomes "3.00"; a
				// new DecimalFormat is built for each label.
				return new DecimalFormat("0.00").format(value);
			}
		});
		// The right axis stays enabled but draws no line, grid or labels.
		chart.getAxisRight().setEnabled(true);
		chart.getAxisRight().setDrawAxisLine(false);
		chart.getAxisRight().setDrawGridLines(false);
		chart.getAxisRight().setDrawLabels(false);
		chart.getAxisRight().setTextColor(Color.WHITE);

		chart.getXAxis().setEnabled(true);
		chart.getXAxis().setDrawLabels(true);
		chart.getXAxis().setDrawGridLines(false);
		chart.getXAxis().setDrawAxisLine(false);
		chart.getXAxis().setTextColor(Color.WHITE);
		chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
		chart.getXAxis().setDrawLimitLinesBehindData(true);
		chart.fitScreen();
	}

	/**
	 * Points and line use the accent colour, and each circle has a hole in the header colour.
	 * Cubic intensity and the fill settings are stored but not drawn, because cubic and filled
	 * drawing are both off.
	 */
	public static LineDataSet getDataSet(Context ctx, String legendStr,
			List<Entry> yVals1) {
		// create a dataset and give it a type
		LineDataSet set1 = new LineDataSet(yVals1, legendStr);
		set1.setColor(ctx.getResources().getColor(R.color.m_accent));
		set1.setDrawValues(false);
		set1.setDrawCircles(true);
		set1.setDrawCircleHole(true);
		set1.setCircleColorHole(ctx.getResources().getColor(R.color.m_header));
		set1.setCircleColor(ctx.getResources().getColor(R.color.m_accent));
		set1.setCircleSize(2.8f);
		set1.setDrawCubic(false);
		set1.setCubicIntensity(0.6f);
		set1.setDrawFilled(false);
		set1.setFillAlpha(200);
		set1.setFillColor(ctx.getResources().getColor(R.color.m_accent));
		set1.setHighLightColor(Color.rgb(0, 255, 0));
		return set1;
	}

	/**
	 * If dataSets is null, the method returns before touching the chart. An empty array still
	 * installs a LineData with no series. The x label list is passed through unchanged.
	 */
	public static void setData(Context ctx, LineChart chart, List<String> xVals,
			LineDataSet... dataSets) {

		ArrayList<LineDataSet> setList = null;

		if (dataSets == null) {
			return;
		} else {
			setList = new ArrayList<LineDataSet>();
			for (int i = 0, len = dataSets.length; i < len; i++) {
				setList.add(dataSets[i]);
			}
		}
		// create a data object with the datasets
		LineData data = new LineData(xVals, setList);
		// Highlighting is turned off on the data, even though setChartStyle enables it on the
		// chart.
		data.setHighlightEnabled(false);
		// set data
		chart.setData(data);
		// This reads the count back from the chart, so it must come after setData.
		int count = chart.getData().getXValCount();
		// Centring on x = count, one past the last index, moves the view to the newest points.
		chart.centerViewTo(count, 0, null);

		chart.setFillFormatter(new FillFormatter() {

			@Override
			public float getFillLinePosition(LineDataSet dataSet,
					LineData data, float chartMaxY, float chartMinY) {
				// Filled areas would reach down to y = 0, whatever the axis range.
				return 0;
			}
		});

		chart.setHardwareAccelerationEnabled(true);

		// With data set, the window is held at exactly 20 x-values; with more points, the rest is
		// reached by dragging.
		chart.setVisibleXRange(20, 20);

		chart.invalidate();
	}
}
