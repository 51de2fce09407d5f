/*
 * Demonstrates a LineChart styled by ChartUtil, filled with 5000 points of random test data that
 * use per-point colours and a filled area.
 */
package com.wellevik.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.common.ui.base.BaseAct;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.wellevik.R;
import com.wellevik.utils.ChartUtil;

import java.util.ArrayList;
import java.util.List;

public class Test2Act extends BaseAct {
	LineChart mChart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test2_act);

		mChart = (LineChart) findViewById(R.id.test2_chart1);

		// 设置图表的样式
		ChartUtil.setChartStyle(mCtx, mChart);

		// Number of x positions, and so of labels and colours.
		int count = 5000;
		// x轴的数值
		List<String> xVals = new ArrayList<String>();
		List<Integer> circleColorList = new ArrayList<Integer>();

		for (int i = 0; i < count; i++) {
			// Every x label is an empty string, one for each index.
			xVals.add("");
			// Every fifth index is black and the rest red; for example, indices 0, 5 and 10 are
			// black.
			if(i%5 == 0) {
				circleColorList.add(Color.BLACK);
			} else {
				circleColorList.add(Color.RED);
			}
		}

		LineDataSet dateSet = ChartUtil.getDataSet(this, "甲醛mg/m³", getTestData(count, 0, 10));
		dateSet.setColors(circleColorList);
		dateSet.setDrawFilled(true);
		ChartUtil.setData(this, mChart, xVals, dateSet);
	}

	// 获取测试数据：count 是数据条数，随机值在 min 到 min+max 之间
	private List<Entry> getTestData(int count, float min, float max) {
		List<Entry> yVals_temp = new ArrayList<Entry>();
		for (int i = 0; i < count; i++) {
			// With min 0 and max 10, as called above, each value falls in [0, 10).
			yVals_temp.add(new Entry((float) (Math.random() * max + min), i));
			// Each index also gets a second entry at value 0, so the list holds 2 × count entries,
			// which is 10000 here.
			yVals_temp.add(new Entry(0, i));
		}
		return yVals_temp;
	}

	@Override
	public void onClick(View v) {
	}

}
