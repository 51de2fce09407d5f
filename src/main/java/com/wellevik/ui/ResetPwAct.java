/*
 * Handles password reset by phone: the user requests a verification code, then sends the number,
 * code and new password as JSON. doVcodeGet posts a VCodeGet with type "restPwd". Only on a
 * successful reply does startTimer disable the code button, and MyTimeTask counts it back down on
 * the UI thread. The checkbox switches the password between shown and masked, and onDestroy
 * cancels the timer. doResetPw closes the screen through AppUtil.finish once the server accepts
 * the reset.
 */
package com.wellevik.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.common.ui.base.BaseAct;
import com.common.utils.AppUtil;
import com.wellevik.App;
import com.wellevik.AppData;
import com.wellevik.Config;
import com.wellevik.R;
import com.wellevik.bean.ResetPw;
import com.wellevik.bean.VCodeGet;
import com.wellevik.core.HttpTask;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class ResetPwAct extends BaseAct {
	private final String mPageName = "ResetPwAct";
	/**
	 * Countdown length in one-second ticks before a new code can be requested.
	 */
	private final int mTimeCount = 60;

	EditText mCellEt;
	EditText mPwEt;
	EditText mVcodeEt;
	CheckBox mCheckBox;

	/**
	 * Seconds left on the countdown. It is reset in startTimer and decremented only in the
	 * UI-thread runnable.
	 */
	private int mTime;
	private Timer mTimer;
	private Button mVcodeBt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_pw_act);

		((TextView) findViewById(R.id.header_title_tv)).setText("重置密码");
		findViewById(R.id.header_left_iv).setVisibility(View.VISIBLE);
		findViewById(R.id.header_right_iv).setVisibility(View.INVISIBLE);

		mCellEt = (EditText) findViewById(R.id.reset_pw_cell_et);
		mVcodeEt = (EditText) findViewById(R.id.reset_pw_vcode_et);
		mPwEt = (EditText) findViewById(R.id.reset_pw_pw_et);
		mVcodeBt = (Button) findViewById(R.id.reset_pw_vcode_bt);
		mCheckBox = (CheckBox) findViewById(R.id.reset_pw_check);

		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows the new password as plain text and unchecked masks it. The caret
				// is then put back at the end of the text.
				if (isChecked) {   
					mPwEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {   
					mPwEt.setTransformationMethod(PasswordTransformationMethod.getInstance());   
				}
				String text = mPwEt.getText().toString();   
				mPwEt.setSelection(text.length());
			}
		});

		// Set after the listener is attached, so the starting visibility comes from that same
		// listener.
		mCheckBox.setChecked(true);

		AppUtil.setStatusPadding(mCtx, R.id.header_lay);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName); //统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Cancels pending ticks so nothing is posted to the button after destruction.
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}

	class MyTimeTask extends TimerTask {
		@Override
		public void run() {
			// Each TimerTask tick runs off the UI thread, so the button and mTime are only touched
			// inside runOnUiThread.
			runOnUiThread(new Runnable() {
				public void run() {
					// With mTime at 60 the labels read 60 down to 2. The tick that sees 1 restores
					// the button text, enables it and stops the timer.
					if(mTime > 1) {
						mVcodeBt.setText(mTime+"秒后可重新发送");
						--mTime;
					} else {
						mVcodeBt.setEnabled(true);
						mVcodeBt.setText("发送验证码");
						mTimer.cancel();
					}
				}
			});
		}
	}

	private void startTimer() {
		mVcodeBt.setEnabled(false);
		// Any earlier countdown is cancelled so only one task changes mTime.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		mTime = mTimeCount;
		mTimer.schedule(new MyTimeTask(), 0, 1000);
	}

	/**
	 * 获取验证码
	 */
	private void doVcodeGet() {
		final String cell = mCellEt.getText().toString();
		// Only an empty number is rejected before the request.
		if(TextUtils.isEmpty(cell)) {
			App.toast(mCtx, "请填写手机号");
		} else {
			VCodeGet bean = new VCodeGet();
			bean.cell = cell;
			bean.type = "restPwd";
			HttpTask task = new HttpTask(mCtx, Config.Urls.vcode_get, AppData.gson.toJson(bean));
			task.addResponseListener(new HttpTask.ResponseListener() {
				@Override
				public void onResponse(int code, Object data) throws Exception {
					// A failed send does not lock the button, so the user can retry at once.
					if(code == Config.HttpCode.SUCCESSFUL) {
						startTimer();
						App.toast(mCtx, "验证码发送成功，请注意查收");
					}
				}
			});
			task.start();
		}
	}

	/**
	 * 重置密码
	 */
	private void doResetPw() {
		String cell = mCellEt.getText().toString();
		String vcode = mVcodeEt.getText().toString();
		String pw = mPwEt.getText().toString();
		// The request is sent only when number, code and password are all filled in.
		if(TextUtils.isEmpty(cell) || TextUtils.isEmpty(vcode) || TextUtils.isEmpty(pw)) {
			App.toast(mCtx, "请填写信息");
		} else {
			ResetPw bean = new ResetPw();
			bean.cell = cell;
			bean.code = vcode;
			bean.password = pw;
			HttpTask task = new HttpTask(mCtx, Config.Urls.reset_pw, AppData.gson.toJson(bean));
			task.addResponseListener(new HttpTask.ResponseListener() {
				@Override
				public void onResponse(int code, Object data) throws Exception {
					// The screen closes only on success; other codes leave it open.
					if(code == Config.HttpCode.SUCCESSFUL) {
						App.toast(mCtx, "密码重置成功");
						AppUtil.finish(mCtx);
					}
				}
			});
			task.start();
		}
	}

	@Override
	public void onClick(View v) {
		// The soft keyboard is hidden before any click is handled.
		AppUtil.hideImm(mCtx);
		switch (v.getId()) {
		case R.id.header_left_iv:
			AppUtil.finish(mCtx);
			break;
		case R.id.reset_pw_vcode_bt:
			doVcodeGet();
			break;
		case R.id.reset_pw_bt:
			doResetPw();
			break;
		default:
			break;
		}
	}

}
