/*
 * Demonstrates CustomProgress. The view gets three status values with three matching colours, a
 * caption and a starting aim of 30, and two buttons move the aim 10 below or above the current
 * value. It also logs a fixed sample byte array through ByteUtil once on creation.
 */
package com.wellevik.ui;

import android.os.Bundle;
import android.view.View;

import com.common.ui.base.BaseAct;
import com.common.utils.ByteUtil;
import com.common.utils.LogUtil;
import com.wellevik.R;

public class Test1Act extends BaseAct {
	CustomProgress progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test1_act);

		progress = (CustomProgress) findViewById(R.id.test1_cpd);
		progress.setStatusValue(new float[]{100f, 40f, 80f});
		progress.setStatusColor(
				getResources().getColor(R.color.m_accent),
				getResources().getColor(R.color.m_warning), 
				getResources().getColor(R.color.m_danger));
		progress.setDesc("甲醛浓度");
		progress.setAimValue(30f);

		byte[] bytes = new byte[]{127, -23, -21, 34, 67, 87};
		LogUtil.i("write data : " + ByteUtil.bytesToString(bytes, 16));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.test1_jian_bt:
			// Each step is taken from getNowValue, not from the last aim that was set.
			progress.setAimValue(progress.getNowValue() - 10f);
			break;
		case R.id.test1_jia_bt:
			progress.setAimValue(progress.getNowValue() + 10f);
			break;
		default:
			break;
		}
	}

}
