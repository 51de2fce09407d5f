/*
 * Lets a logged-in user change their password. The two fields are checked locally, sent as JSON
 * through an HttpTask, and on success the whole session is torn down and the app goes back to the
 * login screen. The checkbox switches both fields between plain and masked text, and it starts
 * checked. onClick routes the back arrow and the submit button, and analytics page timing is
 * paired across onResume and onPause.
 */
package com.wellevik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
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
import com.wellevik.bean.UpdatePw;
import com.wellevik.core.CheckService;
import com.wellevik.core.GATTManager;
import com.wellevik.core.HttpTask;
import com.wellevik.core.PrefsManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 修改密码
 */
public class UpdatePwAct extends BaseAct {
	/**
	 * Page name sent to Umeng analytics; the same value must reach onPageStart and onPageEnd so
	 * the page time is paired.
	 */
	private final String mPageName = "UpdatePwAct";

	EditText mOldPwEt, mNewPwEt;
	CheckBox mCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_pw_act);

		((TextView) findViewById(R.id.header_title_tv)).setText("密码管理");
		findViewById(R.id.header_left_iv).setVisibility(View.VISIBLE);
		findViewById(R.id.header_right_iv).setVisibility(View.INVISIBLE);

		mOldPwEt = (EditText) findViewById(R.id.update_pw_old_et);
		mNewPwEt = (EditText) findViewById(R.id.update_pw_new_et);
		mCheckBox = (CheckBox) findViewById(R.id.update_pw_check);

		// The listener is registered before setChecked(true), so that call, when it changes the
		// state, applies the plain-text mode through this listener.
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mOldPwEt.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
					mNewPwEt.setTransformationMethod(HideReturnsTransformationMethod
							.getInstance());
				} else {
					mOldPwEt.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
					mNewPwEt.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
				}
				// After the mode is swapped, both cursors are moved to the end of the text so
				// further typing appends.
				mOldPwEt.setSelection(mOldPwEt.getText().toString().length());
				mNewPwEt.setSelection(mNewPwEt.getText().toString().length());
			}
		});
		mCheckBox.setChecked(true);

		AppUtil.setStatusPadding(mCtx, R.id.header_lay);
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
	public void onClick(View v) {
		// Hides the soft keyboard before any click is handled, including the back arrow.
		AppUtil.hideImm(mCtx);

		switch (v.getId()) {
		case R.id.header_left_iv:
			AppUtil.finish(mCtx);
			break;
		case R.id.update_pw_bt:
			doUpdatePw();
			break;
		}
	}

	/**
	 * 执行修改密码
	 */
	private void doUpdatePw() {
		String oldPw = mOldPwEt.getText().toString();
		String newPw = mNewPwEt.getText().toString();
		// Checks run in order (empty, length, identical), and each failure shows a toast and
		// returns before any request is built.
		if (TextUtils.isEmpty(oldPw) || TextUtils.isEmpty(newPw)) {
			App.toast(mCtx, "密码不能为空");
			return;
		}
		// Only the new password's length is limited: a 5-character value is rejected, while 6 to
		// 16 characters pass.
		if (newPw.length() < 6 || newPw.length() > 16) {
			App.toast(mCtx, "密码应为6-16位字符");
			return;
		}
		if(oldPw.equals(newPw)){
			App.toast(mCtx, "两次密码一样");
			return;
		}
		
		UpdatePw updatePw = new UpdatePw(oldPw, newPw);
		HttpTask task = new HttpTask(mCtx, Config.Urls.update_pw, AppData.gson
				.toJson(updatePw));
		
		task.addResponseListener(new HttpTask.ResponseListener() {
			@Override
			public void onResponse(int responseCode, Object data)
					throws Exception {
				// Non-success codes are not handled here, so the user stays on this screen with
				// the fields intact.
				if (responseCode == Config.HttpCode.SUCCESSFUL) {
					App.toast(mCtx, "密码修改成功");
					// The password is cleared and auto-login turned off before the user is saved.
					// The stored last-login record therefore holds no password, and the next
					// launch requires a manual login.
					AppData.user.password="";
					PrefsManager.get().saveIsAutoLogin(false);
					PrefsManager.get().saveLastLoginUser(AppData.user);
					// Drops the selected device, closes the GATT connection, resets AppData and
					// stops CheckService, so no part of the old session outlives the logout.
					AppData.nowSelectDevice = null;
					GATTManager.get().close();
					AppData.reset();
					stopService(new Intent(mCtx, CheckService.class));
					// NEW_TASK plus CLEAR_TASK empties the back stack, so Back from the login
					// screen cannot return to this session's activities.
					AppUtil.startActivity(mCtx, LoginAct.class,
							Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				} 
			}
		});
		task.start();
	}

}
