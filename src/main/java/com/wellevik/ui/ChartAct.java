/*
 * Displays a styled line chart labelled as a concentration in mg/m³, filled with random sample
 * values. onCreate inflates the layout, then setChart configures touch, marker, grid, legend and
 * axes, and setData supplies 20 points in the range 0 to 5.
 */
package com.wellevik.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.common.ui.base.BaseAct;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.wellevik.R;

import java.util.ArrayList;

public class ChartAct extends BaseAct  {
	
	private LineChart mChart;
	        
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chart_act);
		mChart = (LineChart) findViewById(R.id.chart1);
		
		// 设置表格属性
		setChart(mChart);
		// 不同数据的访问
		setData(mChart, 20, 5);
		
	}
	
	/**
	 * Builds xCount blank x labels and xCount entries, where entry i sits at x index i with a
	 * random value in [0, range). With xCount 20 and range 5, that gives 20 points, each between 0
	 * and just under 5.
	 */
	private void setData(LineChart mLineChart, int xCount, float range) {
		
		// 数据预处理
		 ArrayList<String> xVals = new ArrayList<String>();
		 // Each index gets an empty label, so the x axis has a position for every point but shows
		 // no text.
		 for (int i = 0; i < xCount; i++) {
				xVals.add("");
		 }

		ArrayList<Entry> yVals1 = new ArrayList<Entry>();
		for (int i = 0; i < xCount; i++) {
			float val1 = (float) (Math.random() * range);
			yVals1.add(new Entry(val1, i));
		}	
		
		// create a dataset and give it a type
		LineDataSet set1 = new LineDataSet(yVals1, "甲醛浓度  单位：mg/m³");
		
		// 设置折线显示属性
		set1.setColor(Color.GREEN);
		set1.setDrawCircles(true);//描点圆圈
		set1.setDrawCircleHole(true);//描点圆圈内部为空
		set1.setCircleColor(Color.BLUE);
		set1.setCircleSize(5f);
		// Lines stay straight. The cubic intensity below only takes effect if cubic drawing is
		// turned on.
		set1.setDrawCubic(false);
		set1.setCubicIntensity(0.6f);
		
		set1.setLineWidth(2f);	
		set1.setDrawFilled(false);//false为仅仅画出线
		// The fill alpha and colour apply only when setDrawFilled is true.
		set1.setFillAlpha(255);
		set1.setFillColor(Color.RED);
		set1.setHighLightColor(Color.rgb(0, 255, 0));
		 
		// add the datasets
		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
		dataSets.add(set1);
		
		// create a data object with the dataset list
		LineData data = new LineData(xVals, dataSets);
		data.setValueTextColor(Color.WHITE);
		data.setValueTextSize(6f);
		data.setDrawValues(false);//true时，折线上会显示数据
		//单击点时是否显示信息，true显示
		//手指滑动图表是否会在定点上显示信息
		data.setHighlightEnabled(false);
		
		
		mLineChart.setData(data);
		
	}

	// 设置表格属性
    private void setChart(LineChart mLineChart) {
    	    	
    	//no description text
    	mLineChart.setDescription("");
    	mLineChart.setNoDataText("还没有数据");
    	mLineChart.setBackgroundColor(Color.rgb(89,199,250));
		
    	// The marker view formats a touched point's value with two decimals.
    	ChartMyMarkerView mv = new ChartMyMarkerView(this, R.layout.chart_marker);
    	mLineChart.setMarkerView(mv);
    	
    	mLineChart.setDrawBorders(false);
    	mLineChart.setBorderColor(Color.RED);
				
    	//touch gestures
    	mLineChart.setTouchEnabled(true);    	
    	// enable scaling and dragging
    	mLineChart.setDragEnabled(true);
    	mLineChart.setScaleEnabled(true);
    	mLineChart.setDrawGridBackground(true);
    	// A translucent white grid background with alpha 0x70 over the sky-blue chart background.
    	mLineChart.setGridBackgroundColor(0x70FFFFFF);
    	// if disabled, scaling can be done on x- and y-axis separately
    	mLineChart.setPinchZoom(false);
        
		Legend l = mLineChart.getLegend();
        l.setEnabled(true);
		
              
        mLineChart.getAxisLeft().setEnabled(true);
        mLineChart.getAxisRight().setEnabled(true);
        mLineChart.getXAxis().setEnabled(true);
        
        // Animates the series in along the x axis over 800 ms.
        mLineChart.animateX(800);
		
	}
	
	@Override
	public void onClick(View arg0) {

	}

}
