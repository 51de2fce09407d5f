/*
 * Login screen that pre-fills the last user, suggests saved phone numbers, and keeps the
 * remember-password and auto-login preferences consistent: auto-login implies remember, and
 * clearing remember clears auto-login. doLogin posts the credentials; on success it stores the
 * session token, saves the user as the last login (LoadingAct reads this for auto-login) and opens
 * MainAct in a new task.
 */
package com.wellevik.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.common.ui.base.BaseAct;
import com.common.utils.AppUtil;
import com.wellevik.App;
import com.wellevik.AppData;
import com.wellevik.Config;
import com.wellevik.R;
import com.wellevik.bean.Login;
import com.wellevik.bean.User;
import com.wellevik.core.HttpTask;
import com.wellevik.core.PrefsManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginAct extends BaseAct implements View.OnClickListener {

	private final String mPageName = "LoginAct";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_act);
		((TextView) findViewById(R.id.header_title_tv)).setText("用户登录");
		findViewById(R.id.header_left_iv).setVisibility(View.INVISIBLE);
		findViewById(R.id.header_right_iv).setVisibility(View.INVISIBLE);
		mCellEt = (AutoCompleteTextView) findViewById(R.id.login_edit_name);
		mPwEt = (EditText) findViewById(R.id.login_edit_pwd);
		mRememberPwCheck = (CheckBox) findViewById(R.id.login_check_1);
		mAutoLoginCheck = (CheckBox) findViewById(R.id.login_check_2);
		mEyeCheck = (CheckBox) findViewById(R.id.login_eye_check);
		findViewById(R.id.act_login_commit).setOnClickListener(this);

		// The saved states are applied before any listener is attached, so restoring them writes
		// nothing back to the prefs.
		mRememberPwCheck.setChecked(PrefsManager.get().getIsRememberPw());
		mAutoLoginCheck.setChecked(PrefsManager.get().getIsAutoLogin());
		// 记住密码
		mRememberPwCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PrefsManager.get().saveIsRememberPw(isChecked);
				// Unchecking here also unchecks mAutoLoginCheck, whose own listener saves false as
				// well.
				if (!isChecked) {
					mAutoLoginCheck.setChecked(isChecked);
					PrefsManager.get().saveIsAutoLogin(isChecked);
				}
			}
		});
		// setChecked with an unchanged value fires no change event, so this does not call the
		// listener.
		mRememberPwCheck.setChecked(PrefsManager.get().getIsRememberPw());
		// 自动登录
		mAutoLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PrefsManager.get().saveIsAutoLogin(isChecked);
				// Checking auto-login checks remember too; this cannot loop, because the remember
				// listener only changes auto-login when it is unchecked.
				if (isChecked) {
					mRememberPwCheck.setChecked(isChecked);
					PrefsManager.get().saveIsRememberPw(isChecked);
				}
			}
		});

		mEyeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mPwEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					mPwEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				// Moves the cursor to the end of the text after the display mode changes.
				String text = mPwEt.getText().toString();
				mPwEt.setSelection(text.length());
			}
		});

		User lastLoginUser = PrefsManager.get().getLastLoginUser();
		if (lastLoginUser != null) {
			// The password is filled in only while remember-password is on.
			mCellEt.setText("" + lastLoginUser.cell);
			if (PrefsManager.get().getIsRememberPw()) {
				mPwEt.setText("" + lastLoginUser.password);
			}
		}
		// The suggestion list holds one phone number per saved user, in the order findAll returns
		// them.
		final List<User> userList = User.findAll(mCtx);
		List<String> nameList = new ArrayList<String>();
		for (User user : userList) {
			nameList.add(user.cell);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, nameList);
		mCellEt.setAdapter(adapter);
		mCellEt.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (PrefsManager.get().getIsRememberPw()) {
					// 下拉列表经过过滤，位置不对应用户列表，按手机号查找
					Object selected = parent.getItemAtPosition(position);
					// The first saved user whose cell equals the selected string supplies the
					// password.
					for (User user : userList) {
						if (user.cell != null && user.cell.equals(selected)) {
							mPwEt.setText(user.password);
							break;
						}
					}
				}

			}
		});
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

	AutoCompleteTextView mCellEt;
	EditText mPwEt;
	CheckBox mRememberPwCheck, mAutoLoginCheck, mEyeCheck;

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any click is handled.
		AppUtil.hideImm(mCtx);
		switch (v.getId()) {
		case R.id.act_login_commit:
			doLogin();
			break;
		case R.id.login_regist_tv:
			AppUtil.startActivity(mCtx, RegistAct.class);
			break;
		case R.id.login_forget_tv:
			AppUtil.startActivity(mCtx, ResetPwAct.class);
			break;
		}
	}

	public void doLogin() {
		// These are the same views held in mCellEt and mPwEt, looked up again by id.
		final String cell = ((EditText) findViewById(R.id.login_edit_name)).getText().toString();
		final String pwd = ((EditText) findViewById(R.id.login_edit_pwd)).getText().toString();
		// An empty phone number or password shows a toast and sends no request.
		if (TextUtils.isEmpty(cell) || TextUtils.isEmpty(pwd)) {
			Toast.makeText(mCtx, "手机号和密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		Login login = new Login();
		login.cell = cell;
		login.password = pwd;
		// The body is the Login bean as JSON, and the progress dialog cannot be cancelled while
		// the request runs.
		new HttpTask(mCtx, Config.Urls.login, AppData.gson.toJson(login)).setPdMsg("登录中...")
				.setCancelPd(false).addResponseListener(new HttpTask.ResponseListener() {

					@Override
					public void onResponse(int code, Object data) throws Exception {
						// Only success is handled here; the token is read from the "t" key of the
						// response object.
						if (code == Config.HttpCode.SUCCESSFUL) {
							JSONObject json = (JSONObject) data;
							PrefsManager.get().saveSessionToken(json.getString("t"));
							AppData.user = new User();
							AppData.user.cell = cell;
							AppData.user.password = pwd;
							// The user is saved locally and also stored as the last login user,
							// which feeds the autocomplete list and auto-login on the next launch.
							AppData.user.save(mCtx);
							PrefsManager.get().saveLastLoginUser(AppData.user);

							App.toast(mCtx, "登录成功");
							// Clearing the task means Back from MainAct does not return to this
							// screen.
							AppUtil.startActivity(mCtx, MainAct.class,
									Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						}
					}
				}).start();
	}
}
