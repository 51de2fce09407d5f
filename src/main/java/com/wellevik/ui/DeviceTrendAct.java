/*
 * Shows a connected device's readings as trend charts: one line chart per supported gas, plus
 * temperature and humidity, over a 7-day, 15-day or full range picked with three radio buttons.
 * Checking a button sets mSelectType and calls getDeviceDataFromServer. That method either redraws
 * from the cached list for that range, or fetches JSON records, aligns them onto a fixed time grid
 * and stores them in that cache before updateChartView builds the chart data. After a range is
 * chosen, mNowShowDataList is the same list object as that range's cache, so filling one fills the
 * other. Panning any chart calls updateChartTitle to show the month and year of its rightmost
 * visible point.
 */
package com.wellevik.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.common.utils.AppUtil;
import com.common.utils.LogUtil;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.wellevik.App;
import com.wellevik.AppData;
import com.wellevik.Config;
import com.wellevik.R;
import com.wellevik.bean.QhtData;
import com.wellevik.core.HttpTask;
import com.wellevik.utils.ChartUtil;
import com.wellevik.utils.DateUtil;
import com.wellevik.utils.DeviceUtil;
import com.wellevik.utils.ShareUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceTrendAct extends MyBaseAct implements
		CompoundButton.OnCheckedChangeListener {

	RadioButton mRadio1, mRadio2, mRadio3;
	/**
	 * Indexed in step with AppData.support_gas: slot i shows gas support_gas[i], and only the
	 * first support_gas.length slots are used. That array must therefore hold at most MAX_GAS
	 * entries.
	 */
	LineChart[] mCharts;
	LineChart mChartTemp, mChartHum;
	RelativeLayout[] mChartLays;
	TextView[] mChartTitleTvs, mChartMonthTvs, mChartYearTvs;
	TextView mTempMonthTv, mTempYearTv, mHumMonthTv, mHumYearTv;
	/**
	 * Number of gas chart slots in the layout; every per-gas view array here is sized by it.
	 */
	final int MAX_GAS = 5;

	/**
	 * Raw records read by getShowData; initListData leaves the caches alone while this is empty.
	 */
	List<QhtData> mAllDataList = new ArrayList<QhtData>();
	/**
	 * Per-range caches for ranges 1, 2 and 3. A non-empty cache makes getDeviceDataFromServer
	 * redraw without a request.
	 */
	List<QhtData> mShowDataList1 = new ArrayList<QhtData>();
	List<QhtData> mShowDataList2 = new ArrayList<QhtData>();
	List<QhtData> mShowDataList3 = new ArrayList<QhtData>();
	/**
	 * Points at the cache of the selected range, so the server response fills that cache through
	 * it. updateChartTitle maps visible x indices into this list.
	 */
	List<QhtData> mNowShowDataList = new ArrayList<QhtData>();

	/**
	 * 1 = last 7 days, 2 = last 15 days, 3 = whole history, sent as days=-1.
	 */
	int mSelectType = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_trend_act);
		// Without a connected device there is no mac to query, so the screen closes before any
		// view is bound; onDestroy checks mCharts for that case.
		if (AppData.nowConnectDevice == null) {
			App.toast(mCtx, "目前没有连接的设备！");
			finish();
		} else {
			((TextView) findViewById(R.id.header_subtitle_tv))
					.setText(AppData.nowConnectDevice.mac);
			((TextView) findViewById(R.id.header_subtitle_tv))
					.setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.header_right_iv))
					.setImageResource(R.drawable.common_share);
			((TextView) findViewById(R.id.header_title_tv)).setText("走势");
			findViewById(R.id.header_left_iv).setVisibility(View.VISIBLE);
			findViewById(R.id.header_right_iv).setVisibility(View.VISIBLE);

			mRadio1 = (RadioButton) findViewById(R.id.device_trend_radio1);
			mRadio2 = (RadioButton) findViewById(R.id.device_trend_radio2);
			mRadio3 = (RadioButton) findViewById(R.id.device_trend_radio3);
			mChartLays = new RelativeLayout[MAX_GAS];
			mChartLays[0] = (RelativeLayout) findViewById(R.id.trend_chart1_lay);
			mChartLays[1] = (RelativeLayout) findViewById(R.id.trend_chart2_lay);
			mChartLays[2] = (RelativeLayout) findViewById(R.id.trend_chart3_lay);
			mChartLays[3] = (RelativeLayout) findViewById(R.id.trend_chart4_lay);
			mChartLays[4] = (RelativeLayout) findViewById(R.id.trend_chart5_lay);

			mChartTemp = (LineChart) findViewById(R.id.device_trend_chart_temp);
			mChartHum = (LineChart) findViewById(R.id.device_trend_chart_hum);

			mTempMonthTv = (TextView) findViewById(R.id.trend_chart_temp_month_tv);
			mTempYearTv = (TextView) findViewById(R.id.trend_chart_temp_year_tv);
			mHumMonthTv = (TextView) findViewById(R.id.trend_chart_hum_month_tv);
			mHumYearTv = (TextView) findViewById(R.id.trend_chart_hum_year_tv);

			mCharts = new LineChart[MAX_GAS];
			mCharts[0] = (LineChart) findViewById(R.id.device_trend_chart1);
			mCharts[1] = (LineChart) findViewById(R.id.device_trend_chart2);
			mCharts[2] = (LineChart) findViewById(R.id.device_trend_chart3);
			mCharts[3] = (LineChart) findViewById(R.id.device_trend_chart4);
			mCharts[4] = (LineChart) findViewById(R.id.device_trend_chart5);

			mChartTitleTvs = new TextView[MAX_GAS];
			mChartTitleTvs[0] = (TextView) findViewById(R.id.trend_chart1_title);
			mChartTitleTvs[1] = (TextView) findViewById(R.id.trend_chart2_title);
			mChartTitleTvs[2] = (TextView) findViewById(R.id.trend_chart3_title);
			mChartTitleTvs[3] = (TextView) findViewById(R.id.trend_chart4_title);
			mChartTitleTvs[4] = (TextView) findViewById(R.id.trend_chart5_title);

			mChartMonthTvs = new TextView[MAX_GAS];
			mChartMonthTvs[0] = (TextView) findViewById(R.id.trend_chart1_month_tv);
			mChartMonthTvs[1] = (TextView) findViewById(R.id.trend_chart2_month_tv);
			mChartMonthTvs[2] = (TextView) findViewById(R.id.trend_chart3_month_tv);
			mChartMonthTvs[3] = (TextView) findViewById(R.id.trend_chart4_month_tv);
			mChartMonthTvs[4] = (TextView) findViewById(R.id.trend_chart5_month_tv);

			mChartYearTvs = new TextView[MAX_GAS];
			mChartYearTvs[0] = (TextView) findViewById(R.id.trend_chart1_year_tv);
			mChartYearTvs[1] = (TextView) findViewById(R.id.trend_chart2_year_tv);
			mChartYearTvs[2] = (TextView) findViewById(R.id.trend_chart3_year_tv);
			mChartYearTvs[3] = (TextView) findViewById(R.id.trend_chart4_year_tv);
			mChartYearTvs[4] = (TextView) findViewById(R.id.trend_chart5_year_tv);

			mRadio1.setOnCheckedChangeListener(this);
			mRadio2.setOnCheckedChangeListener(this);
			mRadio3.setOnCheckedChangeListener(this);

			// Hidden until updateChartView has real points; if every request returns nothing, it
			// stays hidden.
			findViewById(R.id.trend_chart_root_lay)
					.setVisibility(View.INVISIBLE);
			// Must run before the first check below, because the charts are styled there and the
			// load that check starts draws into them.
			initView();

			AppUtil.setStatusPadding(mCtx, R.id.header_lay);
			mSelectType = 1;
			// Checking the first button fires onCheckedChanged, which sets the range and starts
			// the first load.
			mRadio1.setChecked(true);

			IntentFilter intentFilter = new IntentFilter();
			// Only used to warn while the device reconnects.
			intentFilter.addAction(Config.Actions.CONNECT_STATE_UPDATED);
			LocalBroadcastManager.getInstance(mCtx).registerReceiver(
					mBroadcastReceiver, intentFilter);

			addCoverImg(DeviceTrendAct.class.getSimpleName(),
					R.drawable.device_trend_first);
		}
	}

	private void initView() {
		int gasLen = AppData.support_gas.length;
		// Hides unused slots from the end, e.g. 3 supported gases hide slots 4 and 3.
		for (int i = MAX_GAS - 1; i > gasLen - 1; i--) {
			mChartLays[i].setVisibility(View.GONE);
		}
		for (int i = 0; i < gasLen; i++) {
			ChartUtil.setChartStyle(mCtx, mCharts[i]);
		}
		ChartUtil.setChartStyle(mCtx, mChartTemp);
		ChartUtil.setChartStyle(mCtx, mChartHum);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.header_left_iv:
			AppUtil.finish(mCtx);
			break;
		case R.id.header_right_iv:
			doShare();
			break;
		default:
			break;
		}
	}

	// 将实际数据转换成显示的数据
	private void initListData() {
		int allSize = mAllDataList.size();
		LogUtil.i("mAllDataList size = " + mAllDataList.size());
		// With no raw records, the three caches keep whatever they held.
		if (allSize != 0) {
			mShowDataList1 = getShowData(1);
			mShowDataList2 = getShowData(2);
			mShowDataList3 = getShowData(3);
			LogUtil.i("showDataList size = " + mShowDataList1.size() + "  "
					+ mShowDataList2.size() + "  " + mShowDataList3.size());
		}
	}

	/**
	 * Builds points for a range type from mAllDataList. Types 1 and 2 keep records at or after
	 * DateUtil.getTimeOfPerHour(-7, 0) and (-15, 0); any other type keeps all, since startTime
	 * stays 0.
	 */
	private List<QhtData> getShowData(int type) {
		List<QhtData> showList = new ArrayList<QhtData>();
		long startTime = 0;
		if (type == 1) {
			startTime = DateUtil.getTimeOfPerHour(-7, 0);
		} else if (type == 2) {
			startTime = DateUtil.getTimeOfPerHour(-15, 0);
		}
		List<QhtData> selectDataList = new ArrayList<QhtData>();
		for (QhtData d : mAllDataList) {
			if (d.timestamp >= startTime) {
				// Inserting at the front reverses the order of mAllDataList.
				selectDataList.add(0, d);
			}
		}
		LogUtil.i("selectDataList size = " + selectDataList.size());
		// Zero never matches a real date, so the first record always counts as a date change.
		int year = 0, month = 0, day = 0;
		int dayValueCount = 6;
		List<QhtData> dayList = new ArrayList<QhtData>();
		for (QhtData qd : selectDataList) {
			int[] dateDetail = DateUtil.getDetail(qd.timestamp);
			if (dateDetail[0] != year || dateDetail[1] != month
					|| dateDetail[2] != day) {
				// A date change flushes the run gathered so far into showList, at most
				// dayValueCount points per run.
				int daySize = dayList.size();
				if (daySize <= dayValueCount) {
					showList.addAll(dayList);
				} else {
					// For more than six points, six indices perCount apart are taken: a run of 14
					// gives perCount 2 and indices 0, 2, 4, 6, 8, 10.
					int perCount = daySize / dayValueCount;
					for (int i = 0; i < dayValueCount; i++) {
						int j = i * perCount;
						if (j >= daySize) {
							j = j - perCount;
						}
						showList.add(selectDataList.get(j));
					}
				}
				dayList.clear();
				year = dateDetail[0];
				month = dateDetail[1];
				day = dateDetail[2];
			} else {
				dayList.add(qd);
			}
		}
		return showList;
	}

	/**
	 * Redraws every chart from the cache of the selected range. An empty cache clears all charts
	 * and the month and year labels of the gas charts.
	 */
	private void updateChartView() {
		if (mSelectType == 1) {
			mNowShowDataList = mShowDataList1;
		} else if (mSelectType == 2) {
			mNowShowDataList = mShowDataList2;
		} else {
			mNowShowDataList = mShowDataList3;
		}
		final int showSize = mNowShowDataList.size();
		LogUtil.i("showSize=" + showSize);
		if (showSize == 0) {
			mChartTemp.clear();
			mChartHum.clear();
			for (int i = 0; i < AppData.support_gas.length; i++) {
				mCharts[i].clear();
				mChartMonthTvs[i].setText("");
				mChartYearTvs[i].setText("");
			}
		} else {
			List<String> xVals = new ArrayList<String>();
			List<Entry> yVals_temp = new ArrayList<Entry>();
			List<Entry> yVals_hum = new ArrayList<Entry>();
			List<Entry>[] yVals_gas = new List[AppData.support_gas.length];
			List<Integer>[] circleColorLists = new List[AppData.support_gas.length];
			List<LimitLine> limitLines = new ArrayList<LimitLine>();
			int month = 0;
			for (int i = 0; i < showSize; i++) {
				QhtData d = mNowShowDataList.get(i);
				// Axis labels are blank because months are marked by limit lines; each entry's x
				// index is its position i in the list.
				xVals.add("");
				int[] dates = DateUtil.getDetail(d.timestamp);
				// month starts at 0, so the first point always gets a line. Points in March then
				// April give "3月" at index 0 and "4月" at the first April point.
				if (dates[1] != month) {
					month = dates[1];
					LimitLine ll = new LimitLine(i, month + "月");
					ll.setLineColor(Color.WHITE);
					ll.setTextColor(Color.WHITE);
					ll.setTextSize(10);
					limitLines.add(ll);
				}
				// One entry and one circle colour per gas per point, so each colour list lines up
				// with its entry list.
				for (int j = 0; j < AppData.support_gas.length; j++) {
					if (yVals_gas[j] == null) {
						yVals_gas[j] = new ArrayList<Entry>();
					}
					if (circleColorLists[j] == null) {
						circleColorLists[j] = new ArrayList<Integer>();
					}
					int gas = AppData.support_gas[j];
					final float value = DeviceUtil.getGasValue(gas, d);
					yVals_gas[j].add(new Entry(value, i));
					float[] status = DeviceUtil.getGasStatusValue(gas);
					int color = getResources().getColor(R.color.m_accent);
					// The value compared with status[1] picks the warning colour and status[2] the
					// danger colour. Danger is checked second, so it wins when both hold.
					if (value >= status[1]) {
						color = getResources().getColor(R.color.m_warning);
					}
					if (value >= status[2]) {
						color = getResources().getColor(R.color.m_danger);
					}
					circleColorLists[j].add(color);
				}
				yVals_temp.add(new Entry(d.temperature, i));
				yVals_hum.add(new Entry(d.humidity, i));
			}
			for (int i = 0; i < AppData.support_gas.length; i++) {
				final int gas = AppData.support_gas[i];
				final float[] status = DeviceUtil.getGasStatusValue(gas);
				mChartTitleTvs[i].setText(DeviceUtil.getGasName(gas));
				LineDataSet set = ChartUtil.getDataSet(mCtx,
						DeviceUtil.getGasName(gas), yVals_gas[i]);
				set.setDrawValues(false); // 默认的显示点的值
				set.setCircleColors(circleColorLists[i]);

				// 设置显示点的颜色
				set.setValueTextColor(getResources().getColor(R.color.m_danger));
				// Only values at or above status[2] get a label, with two decimals, e.g. 0.1234
				// becomes "0.12"; lower values get an empty string.
				set.setValueFormatter(new ValueFormatter() {
					
					@Override
					public String getFormattedValue(float value) {
						DecimalFormat df = new DecimalFormat("0.00");
						return value >= status[2] ? df.format(value) : "";
					}
				});
				// All charts share xVals and limitLines, so every chart gets the same month marks
				// at the same indices.
				updateChartStyle(mCharts[i], set, xVals, limitLines);
			}
			// 温湿度
			LineDataSet set1 = ChartUtil.getDataSet(mCtx, "温度", yVals_temp);
			LineDataSet set2 = ChartUtil.getDataSet(mCtx, "湿度", yVals_hum);
			updateChartStyle(mChartTemp, set1, xVals, limitLines);
			updateChartStyle(mChartHum, set2, xVals, limitLines);
			findViewById(R.id.trend_chart_root_lay).setVisibility(
					View.VISIBLE);
			// Runs after the data is set, so each chart's visible x range reflects the new points.
			updateChartTitle();
		}
	}

	/**
	 * Shows the month and year of the rightmost visible point above each chart. Indices outside
	 * the current list leave the labels unchanged.
	 */
	private void updateChartTitle() {
		for (int i = 0; i < AppData.support_gas.length; i++) {
			int v = mCharts[i].getHighestVisibleXIndex();
			if (v >= 0 && v < mNowShowDataList.size()) {
				QhtData d = mNowShowDataList.get(v);
				int[] date = DateUtil.getDetail(d.timestamp);
				mChartMonthTvs[i].setText(date[1] + "月");
				mChartYearTvs[i].setText(date[0] + "");
			}
		}
		// 更新温湿度上面的显示的时间
		int v1 = mChartTemp.getHighestVisibleXIndex();
		if (v1 >= 0 && v1 < mNowShowDataList.size()) {
			QhtData d1 = mNowShowDataList.get(v1);
			int[] date1 = DateUtil.getDetail(d1.timestamp);
			mTempMonthTv.setText(date1[1] + "月");
			mTempYearTv.setText(date1[0] + "");
		}
		int v2 = mChartHum.getHighestVisibleXIndex();
		if (v2 >= 0 && v2 < mNowShowDataList.size()) {
			QhtData d2 = mNowShowDataList.get(v2);
			int[] date2 = DateUtil.getDetail(d2.timestamp);
			mHumMonthTv.setText(date2[1] + "月");
			mHumYearTv.setText(date2[0] + "");
		}
	}

	/**
	 * Applies fill, gesture handling and month lines, then sets the data. Removing old limit lines
	 * first keeps repeated redraws from stacking month marks.
	 */
	private void updateChartStyle(LineChart chart, LineDataSet set,
			List<String> xVals, List<LimitLine> lls) {
		set.setDrawFilled(true); // 填充折线图
		set.setFillAlpha(200); // 设置填充折线图的透明度
		chart.getLegend().setEnabled(false);
		// 移除以前的LimitLine
		chart.getXAxis().removeAllLimitLines();
		
		// 添加监听器用于更新当前选中的年月
		chart.setOnChartGestureListener(new OnChartGestureListener() {

			@Override
			public void onChartTranslate(MotionEvent me, float dX, float dY) {
				// Panning changes the rightmost visible point, so the labels are refreshed; the
				// other gestures do nothing.
				updateChartTitle();
			}

			@Override
			public void onChartSingleTapped(MotionEvent me) {
			}

			@Override
			public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
			}

			@Override
			public void onChartLongPressed(MotionEvent me) {
			}

			@Override
			public void onChartFling(MotionEvent me1, MotionEvent me2,
					float velocityX, float velocityY) {
			}

			@Override
			public void onChartDoubleTapped(MotionEvent me) {
			}
		});

		for (LimitLine ll : lls) {
			chart.getXAxis().addLimitLine(ll);
		}
		// Drops the previous data so ChartUtil.setData starts from the new set only.
		chart.clear();
		ChartUtil.setData(mCtx, chart, xVals, set);
	}

	private void getDeviceDataFromServer() {
		int day = -1; // 从服务器获取数据的天数
		mNowShowDataList = mShowDataList3;
		if (mSelectType == 1) {
			day = 7;
			mNowShowDataList = mShowDataList1;
		} else if (mSelectType == 2) {
			day = 15;
			mNowShowDataList = mShowDataList2;
		}
		// A filled cache is drawn at once. The request runs only while the range's cache is empty,
		// so a failed or empty response leads to a new request on the next selection.
		if (mNowShowDataList.size() > 0) {
			updateChartView();
		} else {

			String url = Config.Urls.device_trend;
			// days is 7, 15 or -1 for the whole history.
			url += "?days=" + day + "&mac=" + AppData.nowConnectDevice.mac;

			// A response that comes after another range was chosen is dropped.
			final int type = mSelectType;
			new HttpTask(mCtx, url, null).setMethod(Request.Method.GET).addResponseListener(
					new HttpTask.ResponseListener() {

						@Override
						public void onResponse(int code, Object data)
								throws Exception {
							if (code == Config.HttpCode.SUCCESSFUL && type == mSelectType) {
								JSONArray a = new JSONArray(data.toString());
								int len = a.length();
								LogUtil.i("len=" + len);
								if (len > 0) {
									List<QhtData> tempListData = new ArrayList<QhtData>();
									for (int i = 0; i < len; i++) {
										QhtData d = AppData.gson.fromJson(
												a.getString(i), QhtData.class);
										// Whole-history records go through parseStr2DayTime and
										// the others through parseStr2Time, so their timestamps
										// can equal the grid values built below.
										if (mSelectType == 3) {
											d.timestamp = DateUtil
													.parseStr2DayTime(d.testDate);
										} else {
											d.timestamp = DateUtil
													.parseStr2Time(d.testDate);
										}
										tempListData.add(d);
									}
									int size = tempListData.size();
									if (size > 0) {
										List<Long> timeList;
										// The grid holds 42 slots for 7 days at 6 per day, 45 for
										// 15 days at 3 per day, or one per day from the first
										// record's time for the whole history.
										if (mSelectType == 1) {
											timeList = getDaysTime(7, 6);
										} else if (mSelectType == 2) {
											timeList = getDaysTime(15, 3);
										} else {
											timeList = getDaysTime(
													tempListData.get(0).timestamp);
										}
										// Clearing through the alias empties this range's cache
										// before refilling it.
										mNowShowDataList.clear();
										int timeLen = timeList.size();
										LogUtil.i("timeLen=" + timeLen);
										int index = 0;
										// Records, expected in grid order, are matched to grid
										// slots by exact timestamp. Each slot passed before a
										// match gets a blank QhtData with only timestamp and
										// testDate; e.g. grid t1, t2, t3 and records t1, t3 give
										// t1, blank t2, t3.
										for (QhtData d : tempListData) {
											LogUtil.i("time index=" + index);
											for (int i = index; i < timeLen; i++) {
												long time = timeList.get(i);
												if (d.timestamp == time) {
													d.testDate = DateUtil
															.getDateStr(d.timestamp);
													mNowShowDataList.add(d);
													index = i + 1;
													break;
												} else {
													// 缺失的时间点用空数据补齐
													QhtData dd = new QhtData();
													dd.timestamp = time;
													dd.testDate = DateUtil
															.getDateStr(dd.timestamp);
													mNowShowDataList.add(dd);
													index = i + 1;
												}
											}
										}
										updateChartView();
									}
								}
							}
						}
					}).start();
		}
	}

	/**
	 * Builds dayCount times per day for the last days days, oldest first. It passes -i and (j + 1)
	 * * per - 1 to DateUtil.getTimeOfPerHour: dayCount 6 gives per 4 and 3, 7, 11, 15, 19, 23;
	 * dayCount 3 gives 7, 15, 23. dayCount must be nonzero.
	 */
	private List<Long> getDaysTime(int days, int dayCount) {
		List<Long> timeList = new ArrayList<Long>();
		int per = 24 / dayCount;
		for (int i = days; i >= 1; i--) {
			for (int j = 0; j < dayCount; j++) {
				long timestamp = DateUtil.getTimeOfPerHour(-i, (j + 1) * per
						- 1);
				timeList.add(timestamp);
			}
		}
		return timeList;
	}

	/**
	 * Returns one time per day from startTime, keeping its time of day, up to one day before
	 * AppData.serverTime. A startTime after that end gives an empty grid, which leaves the cache
	 * empty and the charts cleared.
	 */
	private List<Long> getDaysTime(long startTime) {
		List<Long> timeList = new ArrayList<Long>();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(AppData.serverTime);
		// Calendar is lenient by default, so on the first of a month this rolls back into the
		// previous month.
		c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - 1);
		long endTime = c.getTimeInMillis();
		c.setTimeInMillis(startTime);
		while (true) {
			long nowTime = c.getTimeInMillis();
			if (nowTime > endTime) {
				break;
			} else {
				timeList.add(nowTime);
				c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + 1);
			}
		}
		return timeList;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking the previous button also fires this, so only the checked button changes the
		// range. Any button other than the first two means range 3.
		if (isChecked) {
			if (buttonView == mRadio1) {
				mSelectType = 1;
			} else if (buttonView == mRadio2) {
				mSelectType = 2;
			} else {
				mSelectType = 3;
			}
			// No request is made once the device or its mac is gone.
			if (AppData.nowConnectDevice != null
					&& AppData.nowConnectDevice.mac != null) {
				getDeviceDataFromServer();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Also empties the caches, so nothing from this screen survives it.
		mAllDataList.clear();
		mShowDataList1.clear();
		mShowDataList2.clear();
		mShowDataList3.clear();
		mNowShowDataList.clear();
		// 未连接设备时 onCreate 直接 finish，图表未初始化
		if (mCharts != null) {
			mChartHum.clear();
			mChartTemp.clear();
			for (int i = 0; i < AppData.support_gas.length; i++) {
				mCharts[i].clear();
			}
		}
		LocalBroadcastManager.getInstance(mCtx).unregisterReceiver(
				mBroadcastReceiver);
		super.onDestroy();
	}

	private void doShare() {
		// Mirrors the request in getDeviceDataFromServer: 7, 15 or -1 days.
		int days = 15;
		if (mSelectType == 1) {
			days = 7;
		} else if (mSelectType == 3) {
			days = -1;
		}

		JSONObject o = new JSONObject();
		try {
			// Both values are sent as strings.
			o.put("mac", "" + AppData.nowConnectDevice.mac);
			o.put("days", "" + days);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String url = Config.Urls.share_trend;
		new HttpTask(mCtx, url, o.toString()).setPdMsg("分享中...")
				.addResponseListener(new HttpTask.ResponseListener() {

					@Override
					public void onResponse(int code, Object data)
							throws Exception {
						if (code == Config.HttpCode.SUCCESSFUL) {
							JSONObject o = new JSONObject(data.toString());
							// Falls back to a fixed link when the response has no "v" field.
							String url = o.optString("v",
									"http://www.trend-share.example");
							ShareUtil.show(mCtx, "分享", "晴天环境助手", url, null,
									null);
						}
					}
				}).start();

	}

	/**
	 * Page name reported to MobclickAgent in onResume and onPause.
	 */
	private final String mPageName = "DeviceTrendAct";

	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Config.Actions.CONNECT_STATE_UPDATED.equals(action)) {
				// Only warns while reconnecting; the screen stays open and keeps its charts.
				if (AppData.nowConnectDevice == null) {
					App.toast(mCtx, "正重新建立连接，请稍候");
				}
			}
		}
	};

}
