/*
 * Shows live readings from the connected monitor. The newest QhtData in AppData.instantDataList
 * fills the temperature, humidity and electricity labels, the gauge and the per-gas radio labels,
 * and the whole list is drawn as a line chart. Local broadcasts and gas selection both refresh by
 * calling updateInstantData then updateChartData. mNowSelectGas decides which gas value feeds the
 * gauge, chart, alarm and share payload. Header buttons upload the newest reading or post the full
 * series for sharing, and leaving through finish clears AppData and stops CheckService.
 */
package com.wellevik.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.common.utils.AppUtil;
import com.common.utils.LogUtil;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.wellevik.App;
import com.wellevik.AppData;
import com.wellevik.Config;
import com.wellevik.R;
import com.wellevik.bean.QhtData;
import com.wellevik.core.CheckService;
import com.wellevik.core.HttpTask;
import com.wellevik.utils.ChartUtil;
import com.wellevik.utils.DeviceUtil;
import com.wellevik.utils.ShareUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DeviceMainAct extends MyBaseAct implements CompoundButton.OnCheckedChangeListener{

	LineChart mChart;
	CustomProgress mCp;
	TextView mEleTv,mTempTv,mHumTv;
	
	RadioGroup mRadioGroup;
	/**
	 * Buttons map index-for-index onto AppData.support_gas, and the four dividers sit between
	 * them, so divider k is hidden together with button k+1.
	 */
	RadioButton[] mRadioButtons;
	ImageView[] mRadioDividers;
	int mNowSelectGas;//当前选中的气体
	
	boolean mIsSyncing;

	private final String mPageName = "DeviceMainAct";  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_main_act);
		
		// With no connected device the screen closes through the overridden finish, which also
		// resets AppData, and nothing below runs, including the receiver registration.
		if(AppData.nowConnectDevice == null) {	//没有连接设备
			App.toast(mCtx, "目前没有连接的设备！");
			finish();
		}else {
			((TextView) findViewById(R.id.header_title_tv)).setText(AppData.nowSelectDevice.typeName);
			((TextView) findViewById(R.id.header_subtitle_tv)).setText(AppData.nowSelectDevice.mac);
			((TextView) findViewById(R.id.header_subtitle_tv)).setVisibility(View.VISIBLE);
			
			
			mEleTv = (TextView) findViewById(R.id.device_main_ele_tv);
			mTempTv = (TextView) findViewById(R.id.device_main_temp_tv);
			mHumTv = (TextView) findViewById(R.id.device_main_hum_tv);
			
			mCp = (CustomProgress) findViewById(R.id.device_main_cp);
			mRadioGroup = (RadioGroup) findViewById(R.id.device_main_radiogroup);
			
			mRadioButtons = new RadioButton[5];
			mRadioDividers = new ImageView[4];
			mRadioButtons[0] = (RadioButton) findViewById(R.id.device_main_radio1);
			mRadioButtons[1] = (RadioButton) findViewById(R.id.device_main_radio2);
			mRadioButtons[2] = (RadioButton) findViewById(R.id.device_main_radio3);
			mRadioButtons[3] = (RadioButton) findViewById(R.id.device_main_radio4);
			mRadioButtons[4] = (RadioButton) findViewById(R.id.device_main_radio5);
			
			mRadioDividers[0] = (ImageView) findViewById(R.id.device_main_radio1_devider);
			mRadioDividers[1] = (ImageView) findViewById(R.id.device_main_radio2_devider);
			mRadioDividers[2] = (ImageView) findViewById(R.id.device_main_radio3_devider);
			mRadioDividers[3] = (ImageView) findViewById(R.id.device_main_radio4_devider);
			
			
			mChart = (LineChart) findViewById(R.id.device_main_chart);
			ChartUtil.setChartStyle(mCtx, mChart);
			
			
			// The receiver is registered only on this branch and is removed in onDestroy.
			IntentFilter filter = new IntentFilter();
			filter.addAction(Config.Actions.INSTANT_DATA_UPDATED);
			filter.addAction(Config.Actions.CONNECT_STATE_UPDATED);
			LocalBroadcastManager.getInstance(mCtx).registerReceiver(mBroadcastReceiver, filter);
			
			
			AppUtil.setStatusPadding(mCtx, R.id.header_lay);
			// initView must run before the first refresh because it sets mNowSelectGas, which both
			// update methods read.
			initView();
			updateInstantData();
			updateChartData();
			addCoverImg(DeviceMainAct.class.getSimpleName(), R.drawable.main_first);
		}
		
		
	}
	
	
	@Override
	protected void onResume() {
		// A connection lost while away closes the screen on return, though the base onResume and
		// analytics calls below still run.
		if(AppData.nowConnectDevice == null) {
			AppUtil.finish(mCtx);
		}
		super.onResume();
		MobclickAgent.onPageStart(mPageName); 
	    MobclickAgent.onResume(this);          //统计时长
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
	    MobclickAgent.onPause(this);
	}
	
	
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(mCtx).unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
	
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Refreshes are skipped while the list is empty, and the connect-state branch only
			// shows a reconnecting notice when the device reference is null.
			if(Config.Actions.INSTANT_DATA_UPDATED.equals(action)) {
				int size = AppData.instantDataList.size();
				if(size > 0) {
					updateInstantData();
					updateChartData();
				}
			}else if(Config.Actions.CONNECT_STATE_UPDATED.equals(action)) {
				if(AppData.nowConnectDevice == null) {
					App.toast(mCtx, "正重新建立连接，请稍候");
				}
			}
		}
	};
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.header_left_iv:
				onBackPressed();
				break;
			case R.id.header_sync_iv:
				LogUtil.i("header_sync_iv  "+mIsSyncing);
				// mIsSyncing blocks repeat taps until the upload answers.
				if(!mIsSyncing){
					mIsSyncing = true;
					if(AppData.instantDataList.size() > 0){
						// Only the newest reading is uploaded, and it is cloned so that clearing
						// id and electricity for the payload leaves the stored entry untouched.
						QhtData qd = AppData.instantDataList.get(AppData.instantDataList.size()-1);
						
						
						QhtData copy = qd.clone();
						copy.id = null;
						copy.electricity = null;
						
						new HttpTask(mCtx, Config.Urls.sync_upload, AppData.gson.toJson(copy))
								.setPdMsg("正在上传数据...").addResponseListener(new HttpTask.ResponseListener() {
							@Override
							public void onResponse(int code, Object data) throws Exception {
								// The flag is cleared on any response code, so after a failed
								// upload the user can tap again.
								mIsSyncing = false;
								if(code == Config.HttpCode.SUCCESSFUL){
									App.toast(mCtx, "上传成功");
								}
							}
						}).start();
					}else{
						// With nothing to send the flag is reset at once, otherwise the button
						// would stay locked.
						mIsSyncing = false;
						App.toast(mCtx, "目前还没有收集到数据!");
					}
				}
				break;
			case R.id.header_share_iv:
				doShare();
				break;
			case R.id.device_main_cp:
				AppUtil.startActivity(mCtx, DeviceTrendAct.class, new Bundle());
				break;
			default:
				break;
		}
	}
	
	
	
	@Override
	public void finish() {
		// Runs on every finish, including the early exit in onCreate, so shared device state and
		// the background service end with this screen.
		AppData.reset();
		stopService(new Intent(mCtx, CheckService.class));
		super.finish();
	}
	
	
	
	private void initView(){
		int gasLen = AppData.support_gas.length;
		if(gasLen > 0){
			// There are five radio buttons, so support_gas must hold at most five entries. Button
			// i always stands for support_gas[i].
			for(int i=0;i<gasLen;i++){
				mRadioButtons[i].setOnCheckedChangeListener(this);
				mRadioButtons[i].setText("0.0\n"+DeviceUtil.getGasName(AppData.support_gas[i]));
			}
			
			// A count of five leaves everything visible, and hiding the extra buttons keeps the
			// user from picking an index with no support_gas entry.
			if(gasLen == 1){//一种
				mRadioGroup.setVisibility(View.GONE);
			}else if(gasLen == 2){//2种
				mRadioGroup.setVisibility(View.VISIBLE);
				mRadioButtons[2].setVisibility(View.GONE);
				mRadioButtons[3].setVisibility(View.GONE);
				mRadioButtons[4].setVisibility(View.GONE);
				
				mRadioDividers[1].setVisibility(View.GONE);
				mRadioDividers[2].setVisibility(View.GONE);
				mRadioDividers[3].setVisibility(View.GONE);
			}else if(gasLen == 3){//3种
				mRadioGroup.setVisibility(View.VISIBLE);
				mRadioButtons[3].setVisibility(View.GONE);
				mRadioButtons[4].setVisibility(View.GONE);
				
				mRadioDividers[2].setVisibility(View.GONE);
				mRadioDividers[3].setVisibility(View.GONE);
			}else if(gasLen == 4){//4种
				mRadioGroup.setVisibility(View.VISIBLE);
				mRadioButtons[4].setVisibility(View.GONE);
				
				mRadioDividers[3].setVisibility(View.GONE);
			}
		
			// If button 0 was not already checked this fires onCheckedChanged, which refreshes for
			// support_gas[0], and the assignment below covers the case where no change fires.
			mRadioButtons[0].setChecked(true);
			mNowSelectGas = AppData.support_gas[0];
		}else{//不支持任何气体
			mRadioGroup.setVisibility(View.GONE);
		}
		
	}
	private void updateInstantData(){
		
		// The gauge label is set before the empty check, so it follows the selected gas even
		// before any reading arrives.
		mCp.setDesc(DeviceUtil.getGasName(mNowSelectGas)+"含量");
		
		int size = AppData.instantDataList.size();
		if(size < 1 || mTempTv == null)
			return;
		
		QhtData d = AppData.instantDataList.get(size-1);
		mEleTv.setText(d.electricity+"mV");
		mTempTv.setText(d.temperature+"℃");
		mHumTv.setText(d.humidity+"％");
		
		// The status thresholds are read by index: 1 is the warning level, 2 the alarm level that
		// also turns a chart point red, and 0 becomes the chart's Y minimum.
		float [] status = DeviceUtil.getGasStatusValue(mNowSelectGas);
		float value = DeviceUtil.getGasValue(mNowSelectGas, d);
		mCp.setStatusValue(status);
		mCp.setStatusColor(getResources().getColor(R.color.m_accent), getResources().getColor(R.color.m_warning), getResources().getColor(R.color.m_danger));
		mCp.setAimValue(value);
		
		// A new ring thread starts on every call while the reading is at or above the alarm level,
		// so each broadcast or gas switch can sound it again.
		if(value >= status[2]){//报警
			new PlayRingThread().start();
		}
		
		for(int i = 0;i<AppData.support_gas.length;i++){
			int gas = AppData.support_gas[i];
			mRadioButtons[i].setText(DeviceUtil.getGasValue(gas, d)+"\n"+DeviceUtil.getGasName(gas));
		}
		
		
	}
	private void updateChartData(){
		int count = AppData.instantDataList.size();
		if(count == 0){
			return;
		}
		
		// One blank label per reading, so each x position is just the list index.
		List<String> xVals = new ArrayList<String>(); //x轴
		for(int i=0;i<count ; i++){  //每条数据一个X轴占位
			xVals.add("");
		}
		
		
		
		
		List<Entry> yVals_temp = new ArrayList<Entry>();
		List<Entry> yVals_hum = new ArrayList<Entry>();
		List<Entry> yVals_gas = new ArrayList<Entry>();
		List<Integer> circleColorList = new ArrayList<Integer>();
		int i = 0;
		float [] status = DeviceUtil.getGasStatusValue(mNowSelectGas);
		for(QhtData d : AppData.instantDataList){
			float value = DeviceUtil.getGasValue(mNowSelectGas, d);
			yVals_gas.add(new Entry(value, i));
			
			int color = getResources().getColor(R.color.m_accent);
			// The danger check runs second so it overrides the warning color; with thresholds 50
			// and 100, a value of 70 gives the warning color and 120 the danger color.
			if(value >= status[1]){
				color = getResources().getColor(R.color.m_warning);
			}
			if(value >= status[2]){
				color = getResources().getColor(R.color.m_danger);
			}
			circleColorList.add(color);
			
			
			i++;
		}
		
		String s = DeviceUtil.getGasName(mNowSelectGas);
		LineDataSet dataSetGas = ChartUtil.getDataSet(this, s+DeviceUtil.getGasUnit(mNowSelectGas), yVals_gas);
		dataSetGas.setColor(getResources().getColor(R.color.m_accent));
		dataSetGas.setDrawFilled(true);
		dataSetGas.setDrawValues(false);
		dataSetGas.setCircleColors(circleColorList);

		dataSetGas.setValueTextColor(getResources().getColor(R.color.m_danger));
		
		//Y轴容错
		ChartUtil.setData(this, mChart, xVals,dataSetGas);
		// The gas set is applied alone first so the chart works out its Y maximum from gas values
		// only, and temperature and humidity are then scaled into that range. With max 100,
		// scaleTemp is 4 and 25 ℃ plots at 25*4*0.5=50, while 30 % humidity plots at
		// 30*(100/30)*0.6=60.
		float max = mChart.getYChartMax();
		// A zero maximum would flatten both scaled series to zero, so 10 is used instead.
		if(max == 0)
			max = 10;
		LogUtil.i("max="+max);
		i = 0;
		for(QhtData d : AppData.instantDataList){
			float scaleTemp = max / 25f;
			float scaleHum = max / 30f;
			float valueY = d.temperature * scaleTemp * 0.5f;
			yVals_temp.add(new  Entry(valueY, i));
			valueY = d.humidity * scaleHum * 0.6f;
			yVals_hum.add(new Entry(valueY, i));
			i++;
		}
		
		LineDataSet dataSetTemp = ChartUtil.getDataSet(this, "温度℃", yVals_temp);
		dataSetTemp.setColor(Color.parseColor("#219DD0"));
		dataSetTemp.setDrawCircles(false);
		
		LineDataSet dataSetHum = ChartUtil.getDataSet(this, "湿度％", yVals_hum);
		dataSetHum.setColor(Color.parseColor("#A0B751"));
		dataSetHum.setDrawCircles(false);
		
		// This second call swaps in all three sets, reusing the same gas set.
		ChartUtil.setData(this, mChart, xVals,dataSetTemp,dataSetHum,dataSetGas);
		
		mChart.getAxisLeft().setAxisMinValue(DeviceUtil.getGasStatusValue(mNowSelectGas)[0]);
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int i = 0;
		for(RadioButton rb : mRadioButtons){
			if(rb.isChecked()){
				mNowSelectGas = AppData.support_gas[i];
				rb.setCompoundDrawablesWithIntrinsicBounds(0,0,0, R.drawable.device_main_underline_shape);
			}else{
				rb.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			}
			i++;
		}
		
		updateInstantData();
		updateChartData();
	}
	
	
	/**
	 * Each run builds a fresh Ringtone from the app's raw ring resource and plays it off the UI
	 * thread.
	 */
	class PlayRingThread extends Thread{
		@Override
		public void run(){
			LogUtil.i("PlayRingThread run");
			Uri notification = Uri.parse("android.resource://" + mCtx.getPackageName() + "/" + R.raw.ring);
			Ringtone r = RingtoneManager.getRingtone(mCtx, notification);
			r.play();
		}
	}
	
	
	private void doShare(){
		// Sends the whole list as three parallel string lists in the same order, one entry per
		// reading.
		InstantShareBean bean = new InstantShareBean();
		
		List<String> datas = new ArrayList<String>();
		for(QhtData d : AppData.instantDataList){
			bean.temperatures.add(d.temperature+"");
			bean.humiditys.add(d.humidity+"");
			
			switch (mNowSelectGas) {
			case Config.GasType.formaldehyde:
				datas.add(d.formaldehyde+"");
				break;
			case Config.GasType.carbonMonoxide:
				datas.add(d.carbonMonoxide+"");
				break;
			case Config.GasType.carbonDioxide:
				datas.add(d.carbonDioxide+"");
				break;
			case Config.GasType.tvoc:
				datas.add(d.tvoc+"");
				break;
			case Config.GasType.pm:
				datas.add(d.pm+"");
				break;
			case Config.GasType.ben:
				datas.add(d.ben+"");
				break;
			// Any gas code not listed falls back to the formaldehyde field.
			default:
				datas.add(d.formaldehyde+"");
				break;
			}
		}
		bean.datas = datas;
		bean.dataType = InstantShareBean.getTypeByGas(mNowSelectGas);
		
		// The check comes after the loop, so with an empty list the bean is built but never sent.
		if(datas.size() == 0){
			App.toast(mCtx, "还没有检测到数据");
			return;
		}
		
		new HttpTask(mCtx, Config.Urls.share_instant,AppData.gson.toJson(bean))
				.setPdMsg("分享中...").addResponseListener(new HttpTask.ResponseListener() {
			@Override
			public void onResponse(int code, Object data) throws Exception {
				if(code == Config.HttpCode.SUCCESSFUL){
					// The response body is parsed as JSON and its "v" field is used as the share
					// link, with a fixed fallback address when the field is absent.
					JSONObject object = new JSONObject(data.toString());
					String url = object.optString("v", "http://www.airmonitor.example");
					ShareUtil.show(mCtx, "分享", "智能空气助手", url, null, null);
				}
			}
		}).start();
	}
	
	
	/**
	 * Serialized with AppData.gson as the share request body.
	 */
	static class InstantShareBean {
		/**
		 * FORMALDEHYDE-甲醛
		 * CARBON_MONOXIDE-一氧化碳
		 * CARBON_DIOXIDE-二氧化碳
		 * TVOC-TVOC
		 * PM-PM
		 */
		public String dataType;
		public List<String> temperatures = new ArrayList<String>();
		public List<String> humiditys = new ArrayList<String>();
		public List<String> datas = new ArrayList<String>();
		
		
		/**
		 * Both ben and any unknown gas code are reported as FORMALDEHYDE.
		 */
		public static String getTypeByGas(int gas){
			switch (gas) {
			case Config.GasType.formaldehyde:
				return "FORMALDEHYDE";
			case Config.GasType.carbonMonoxide:
				return "CARBON_MONOXIDE";
			case Config.GasType.carbonDioxide:
				return "CARBON_DIOXIDE";
			case Config.GasType.tvoc:
				return "TVOC";
			case Config.GasType.pm:
				return "PM";
			case Config.GasType.ben:
				return "FORMALDEHYDE";
			default:
				return "FORMALDEHYDE";
			}
		}
	}
	
}
