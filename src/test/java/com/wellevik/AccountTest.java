/*
 * Robolectric tests that drive the account screens through AppTest's helpers and a test server,
 * then check toasts, preferences, the local database and the server's own replies. The private
 * helpers at the end register users and sign in straight through the API, so tests can set up
 * accounts without the UI; each verification code is read back from server.lastCode. Each test
 * uses its own phone numbers, so accounts from different tests do not collide.
 */
package com.wellevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.wellevik.bean.News;
import com.wellevik.bean.QhtDevice;
import com.wellevik.bean.User;
import com.wellevik.core.PrefsManager;
import com.wellevik.ui.IntroduceAct;
import com.wellevik.ui.LoginAct;
import com.wellevik.ui.MainAct;
import com.wellevik.ui.RegistAct;
import com.wellevik.ui.ResetPwAct;
import com.wellevik.ui.UpdatePwAct;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Intro pages, log in, register, reset and change the password; prefs and local DB rules. */
public class AccountTest extends AppTest {

	@Test // four pages and dots, enter only on the last; to LoginAct, or MainAct with auto-login and a saved user.
	public void introPagesEnterLoginOrMain() {
		IntroduceAct a = open(IntroduceAct.class);
		ViewPager pager = a.findViewById(R.id.introduce_viewpaper);
		View bt = a.findViewById(R.id.introduce_bt);
		assertEquals(4, pager.getAdapter().getCount());
		ViewGroup dots = a.findViewById(R.id.introduce_point_lay);
		assertEquals(4, dots.getChildCount());
		// Constant states are compared because each getDrawable call returns a new object, while
		// drawables from the same resource share a constant state.
		Object on = a.getDrawable(R.drawable.common_point_hor).getConstantState();
		for (int i = 0; i < 4; i++) {
			pager.setCurrentItem(i);
			// The enter button is visible only on index 3, and invisible rather than gone on the
			// other pages.
			assertEquals(i == 3 ? View.VISIBLE : View.INVISIBLE, bt.getVisibility());
			// Only the dot that matches the current page carries the highlight drawable.
			for (int j = 0; j < 4; j++) assertEquals(i == j, dots.getChildAt(j).getBackground().getConstantState() == on);
		}
		click(a, R.id.introduce_bt);
		assertTrue(PrefsManager.get().getIsIntroduce());
		assertTrue(a.isFinishing());
		assertTrue(next(a) instanceof LoginAct);
		User u = new User();
		u.cell = "13800000300";
		// A saved last user plus auto-login changes where the same button leads.
		PrefsManager.get().saveLastLoginUser(u);
		PrefsManager.get().saveIsAutoLogin(true);
		a = open(IntroduceAct.class);
		((ViewPager) a.findViewById(R.id.introduce_viewpaper)).setCurrentItem(3);
		click(a, R.id.introduce_bt);
		assertEquals(MainAct.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The auto-login path fills AppData.user from the saved user.
		assertEquals(u.cell, AppData.user.cell);
	}

	@Test // boxes (an unticked remember box stays so), eye, empty and wrong password, two log-ins; the filtered drop-down (shown by hand: Robolectric gives no visible window) fills the password.
	public void logInSavesUserAndOpensMain() {
		// Accounts are made through the API, so only the login screen is exercised.
		reg("13800000401", "pw401x");
		reg("13800000402", "pw402x");
		LoginAct a = open(LoginAct.class);
		CheckBox remember = a.findViewById(R.id.login_check_1), auto = a.findViewById(R.id.login_check_2);
		assertTrue(remember.isChecked());
		auto.performClick();
		// Ticking auto-login also turns on remember-password.
		assertTrue(PrefsManager.get().getIsAutoLogin() && PrefsManager.get().getIsRememberPw());
		remember.performClick();
		// Unticking remember clears auto-login too, in the boxes and in prefs.
		assertFalse(auto.isChecked() || PrefsManager.get().getIsAutoLogin() || PrefsManager.get().getIsRememberPw());
		// A freshly opened screen reads the unticked state back.
		assertFalse(((CheckBox) open(LoginAct.class).findViewById(R.id.login_check_1)).isChecked() || PrefsManager.get().getIsRememberPw());
		// Re-ticked before logging in, so the log-ins below remember their passwords.
		remember.performClick();
		EditText pw = a.findViewById(R.id.login_edit_pwd);
		a.findViewById(R.id.login_eye_check).performClick();
		// The first eye click shows the password, and a second click masks it again.
		assertTrue(pw.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		a.findViewById(R.id.login_eye_check).performClick();
		assertTrue(pw.getTransformationMethod() instanceof PasswordTransformationMethod);
		click(a, R.id.act_login_commit);
		waitForToast("手机号和密码不能为空");
		type(a, R.id.login_edit_name, "13800000402");
		type(a, R.id.login_edit_pwd, "wrong1");
		click(a, R.id.act_login_commit);
		waitForToast("用户名或密码出错");
		for (String cell : new String[] { "13800000402", "13800000401" }) {
			// Earlier toasts are cleared so that each round waits for its own success toast.
			ShadowToast.reset();
			type(a, R.id.login_edit_name, cell);
			// The password is rebuilt from the cell's last three digits, e.g. a cell ending in 402
			// gives pw402x.
			type(a, R.id.login_edit_pwd, "pw" + cell.substring(8) + "x");
			click(a, R.id.act_login_commit);
			waitForToast("登录成功");
			String token = PrefsManager.get().getSessionToken();
			// The session token saved after log-in must be accepted by a secured endpoint, which
			// then answers c = 0.
			assertEquals(0, api("GET", "/security/equipment_types", null, token).get("c").getAsInt());
			assertEquals(cell, PrefsManager.get().getLastLoginUser().cell);
			assertTrue(next(a) instanceof MainAct);
			// Opens a fresh login screen for the next round; after the loop it shows the last
			// user.
			a = open(LoginAct.class);
		}
		assertEquals(2, User.findAll(app).size());
		AutoCompleteTextView cellEt = a.findViewById(R.id.login_edit_name);
		pw = a.findViewById(R.id.login_edit_pwd);
		assertEquals("13800000401", cellEt.getText().toString());
		// The last user's cell and remembered password are prefilled.
		assertEquals("pw401x", pw.getText().toString());
		pw.setText("");
		cellEt.setText("13800000401");
		// After the password is cleared and the cell retyped, the suggestions narrow to the one
		// saved user.
		waitUntil(() -> cellEt.getAdapter().getCount() == 1);
		cellEt.showDropDown();
		// The content of the newest popup is the suggestion list.
		ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals(1, list.getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Picking the suggestion fills in that user's saved password.
		assertEquals("pw401x", pw.getText().toString());
	}

	@Test // from the login link; empty fields, code timer, wrong code, then the server knows the user.
	public void registerFromLoginThenLogIn() {
		LoginAct login = open(LoginAct.class);
		click(login, R.id.login_regist_tv);
		Activity a = next(login);
		assertTrue(a instanceof RegistAct);
		String cell = "13800000501";
		click(a, R.id.regist_login_bt);
		waitForToast("请填写注册信息");
		codeTimer(a, R.id.regist_cell_et, R.id.regist_vcode_bt, cell);
		// A leading 9 makes the code longer than the one sent, so it cannot match.
		type(a, R.id.regist_vcode_et, "9" + server.lastCode(cell));
		type(a, R.id.regist_pw_et, "pw501x");
		click(a, R.id.regist_login_bt);
		waitForToast("验证码不正确");
		type(a, R.id.regist_vcode_et, server.lastCode(cell));
		click(a, R.id.regist_login_bt);
		waitForToast("注册成功");
		assertTrue(a.isFinishing());
		// signin returns the server's c field; 0 means the new account can sign in.
		assertEquals(0, signin(cell, "pw501x"));
	}

	@Test // from the login link; empty fields, unregistered cell, code timer, wrong code, then only the new password works.
	public void resetPasswordFromLogin() {
		String cell = "13800000601";
		reg(cell, "old601");
		LoginAct login = open(LoginAct.class);
		click(login, R.id.login_forget_tv);
		Activity a = next(login);
		assertTrue(a instanceof ResetPwAct);
		click(a, R.id.reset_pw_bt);
		waitForToast("请填写信息");
		// All fields are filled, but the cell was never registered.
		type(a, R.id.reset_pw_cell_et, "13800000699");
		type(a, R.id.reset_pw_vcode_et, "123456");
		type(a, R.id.reset_pw_pw_et, "new601");
		click(a, R.id.reset_pw_bt);
		waitForToast("手机号不存在");
		codeTimer(a, R.id.reset_pw_cell_et, R.id.reset_pw_vcode_bt, cell);
		type(a, R.id.reset_pw_vcode_et, "9" + server.lastCode(cell));
		click(a, R.id.reset_pw_bt);
		waitForToast("验证码不正确");
		type(a, R.id.reset_pw_vcode_et, server.lastCode(cell));
		click(a, R.id.reset_pw_bt);
		waitForToast("密码重置成功");
		assertTrue(a.isFinishing());
		assertEquals(0, signin(cell, "new601"));
		assertEquals(10001, signin(cell, "old601"));
	}

	@Test // from the home menu; each check, wrong old password, then logged out and only the new password works.
	public void changePasswordFromMenuLogsOut() {
		String cell = "13800001501";
		signIn(cell, "old1501");
		MainAct main = open(MainAct.class);
		click(main, R.id.main_menu03_lay);
		Activity a = next(main);
		assertTrue(a instanceof UpdatePwAct);
		// Each case is {old, new, expected toast}: empty old, a five-character new, the same
		// password twice, a wrong old, then the right pair. The success case must come last
		// because it changes the password.
		String[][] cases = { { "", "new1501", "密码不能为空" }, { "old1501", "new15", "密码应为6-16位字符" },
				{ "old1501", "old1501", "两次密码一样" }, { "bad1501", "new1501", "原密码错误" }, { "old1501", "new1501", "密码修改成功" } };
		for (String[] c : cases) {
			type(a, R.id.update_pw_old_et, c[0]);
			type(a, R.id.update_pw_new_et, c[1]);
			click(a, R.id.update_pw_bt);
			waitForToast(c[2]);
		}
		// After a successful change the app goes to the login screen.
		assertTrue(next(a) instanceof LoginAct);
		assertFalse(PrefsManager.get().getIsAutoLogin());
		// The saved last user's password is blanked.
		assertEquals("", PrefsManager.get().getLastLoginUser().password);
		assertEquals(0, signin(cell, "new1501"));
		assertEquals(10001, signin(cell, "old1501"));
	}

	@Test // prefs defaults and round trips, users replaced by cell, news found by url.
	public void prefsAndLocalDbRules() {
		PrefsManager p = PrefsManager.get();
		// First-enter flags default to true and are kept separately for each key.
		assertTrue(p.getIsFirstEnter("DeviceMainAct1"));
		assertNull(p.getLastLoginUser());
		// Nothing has been saved yet, so these read back null.
		assertNull(p.getLastConnectDevice());
		assertNull(p.getSessionToken());
		p.saveIsFirstEnter("DeviceMainAct1", false);
		assertFalse(p.getIsFirstEnter("DeviceMainAct1"));
		assertTrue(p.getIsFirstEnter("DeviceMainAct2"));
		QhtDevice d = new QhtDevice();
		d.mac = "AA:BB:CC:DD:EE:01";
		d.typeName = "QHT-CAR";
		p.saveLastConnectDevice(d);
		assertEquals(d.mac, p.getLastConnectDevice().mac);
		assertEquals(d.typeName, p.getLastConnectDevice().typeName);
		User u = new User();
		u.cell = "13800000001";
		u.password = "a";
		u.save(app);
		u.password = "b";
		// A second save of the same cell replaces the first row.
		u.save(app);
		p.saveLastLoginUser(u);
		assertEquals("b", p.getLastLoginUser().password);
		List<User> all = User.findAll(app);
		assertEquals(1, all.size());
		assertEquals("b", all.get(0).password);
		News n = new News();
		n.url = "http://x/1";
		n.nm = "n1";
		n.save(app);
		assertNull(News.findByUrl(app, "http://x/2"));
		n.read = 1;
		n.save(app);
		// Saving again with read set to 1 updates the stored row.
		assertEquals(1, News.findByUrl(app, n.url).read);
		assertEquals("n1", News.findByUrl(app, n.url).nm);
	}

	/**
	 * Types the cell, requests a code and expects the sent toast. The button must stay disabled
	 * while its countdown goes from 60 to 59 seconds, which shows the timer ticks.
	 */
	private void codeTimer(Activity a, int cellId, int btId, String cell) {
		type(a, cellId, cell);
		click(a, btId);
		waitForToast("验证码发送成功，请注意查收");
		Button bt = a.findViewById(btId);
		assertFalse(bt.isEnabled());
		waitUntil(() -> "60秒后可重新发送".contentEquals(bt.getText()));
		waitUntil(() -> "59秒后可重新发送".contentEquals(bt.getText()));
		assertFalse(bt.isEnabled());
	}

	/**
	 * Registers through the API: requests a register code, then posts it back, read from
	 * server.lastCode, together with the password.
	 */
	private static void reg(String cell, String pw) {
		api("POST", "/insecure/verify_code", "{\"cell\":\"" + cell + "\",\"type\":\"register\"}", null);
		api("POST", "/insecure/register", "{\"cell\":\"" + cell + "\",\"code\":\"" + server.lastCode(cell) + "\",\"password\":\"" + pw + "\"}", null);
	}

	/**
	 * Signs in through the API and returns the reply's c field, which these tests expect to be 0
	 * on success and 10001 for a wrong password.
	 */
	private static int signin(String cell, String pw) {
		return api("POST", "/insecure/signin", "{\"cell\":\"" + cell + "\",\"password\":\"" + pw + "\"}", null).get("c").getAsInt();
	}
}
