/*
 * Tests the splash and upgrade checks, home and its drawer, sync history, news, the web screen,
 * and HttpTask's result codes against the shared ApiServer. The server's apk version entry is
 * shared mutable state. keepVersion saves it before each test, and restoreVersion puts it back and
 * clears forced, so tests can raise it freely. The installed version is changed through the shadow
 * package info. Unlike DeviceTest, idle here only advances the looper clock.
 */
package com.wellevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.wellevik.bean.News;
import com.wellevik.bean.Version;
import com.wellevik.core.HttpTask;
import com.wellevik.core.PrefsManager;
import com.wellevik.stubs.ApiServer;
import com.wellevik.ui.CustomDialog;
import com.wellevik.ui.HistoryAct;
import com.wellevik.ui.IntroduceAct;
import com.wellevik.ui.LoadingAct;
import com.wellevik.ui.LoginAct;
import com.wellevik.ui.MainAct;
import com.wellevik.ui.NewsAct;
import com.wellevik.ui.UpdatePwAct;
import com.wellevik.ui.UpgradeAct;
import com.wellevik.ui.WebAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Splash update, home and its drawer, sync history, news, web page, app upgrade, and HttpTask's result codes. */
public class HomeTest extends AppTest {
	/**
	 * The server's apk version as it was before the test.
	 */
	private String ver;

	@Before
	public void keepVersion() {
		ver = apk().get("versionNumber").getAsString();
	}

	@After
	public void restoreVersion() {
		// forced is always cleared, since one test sets it.
		apk().addProperty("versionNumber", ver);
		apk().addProperty("forced", false);
	}

	@Test
	public void splashUpdateDownloadFailsCheckThenGoesOnOrExitsWhenForced() throws Exception {
		// The dialog appearing shows 1.10 counts as newer than 1.9, which neither text nor decimal
		// comparison would give.
		apk().addProperty("versionNumber", "1.10");
		installed("1.9");
		LoadingAct s = open(LoadingAct.class);
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
		confirm("检测到新版本，是否升级？");
		waitForToast("下载失败");
		// The download fails, yet the file update1.10.apk holds the bytes of the apk resource the
		// server serves.
		assertArrayEquals(placeholderApk(), Files.readAllBytes(new File(app.getExternalFilesDir(null), "update1.10.apk").toPath()));
		// 3 s after the failure the splash finishes and moves on to IntroduceAct.
		idle(3000);
		assertTrue(s.isFinishing() && next(s) instanceof IntroduceAct);
		// With forced set, a failed download kills the process, and no next screen starts even
		// after 3 s.
		apk().addProperty("forced", true);
		// Reset so the earlier failure toast cannot satisfy the next wait.
		ShadowToast.reset();
		LoadingAct f = open(LoadingAct.class);
		waitForToast("下载失败");
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		idle(3000);
		assertNull(shadowOf(f).getNextStartedActivity());
	}

	@Test
	public void homeShowsBoundDevicesAndLongPressDeletesOne() {
		String t = signIn("13900000701", "pw123456");
		api("POST", "/security/equipment", "{\"mac\":\"AA:00:00:00:07:01\",\"typeName\":\"QHT-HOM\"}", t);
		api("POST", "/security/equipment", "{\"mac\":\"AA:00:00:00:07:02\",\"typeName\":\"QHT-CAR\"}", t);
		MainAct m = open(MainAct.class);
		waitUntil(() -> "我的设备（2）".equals(text(m, R.id.main_my_device_tv)));
		// Five device types load along with the list.
		assertEquals(5, AppData.deviceTypeList.size());
		AdapterView<?> g = m.findViewById(R.id.main_device_grid);
		View v = g.getAdapter().getView(1, null, g);
		assertEquals("车载版", text(v, R.id.main_device_item_name));
		assertEquals("AA:00:00:00:07:02", text(v, R.id.main_device_item_addr));
		// Long press at position 0 with row 1's view: the first device, 07:01, is deleted and
		// 07:02 stays on the server.
		g.getOnItemLongClickListener().onItemLongClick(g, v, 0, 0);
		confirm("是否删除该设备？");
		waitForToast("删除成功");
		assertEquals("我的设备（1）", text(m, R.id.main_my_device_tv));
		assertEquals(1, server.devices("13900000701").size());
		assertEquals("AA:00:00:00:07:02", server.devices("13900000701").get(0).get("mac").getAsString());
	}

	// no network, then retry
	@Test
	public void homeFetchFailureOffersRetry() {
		String t = signIn("13900000702", "pw123456");
		api("POST", "/security/equipment", "{\"mac\":\"AA:00:00:00:07:03\",\"typeName\":\"QHT-EXP\"}", t);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// No active network when MainAct opens, so the fetch fails and the retry dialog shows; the
		// saved network is restored before confirming.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainAct m = open(MainAct.class);
		assertEquals("重试", text(ShadowDialog.getLatestDialog(), R.id.custom_dialog_right_bt));
		shadowOf(cm).setActiveNetworkInfo(net);
		confirm("获取设备出错，是否重试？");
		waitUntil(() -> "我的设备（1）".equals(text(m, R.id.main_my_device_tv)));
	}

	@Test
	public void homeDrawerTipsMenusBackAndLogout() {
		// Server version 1.1 is loaded into AppData.version_app, so the upgrade tip shows.
		apk().addProperty("versionNumber", "1.1");
		signIn("13900000703", "pw123456");
		AppData.version_app = AppData.gson.fromJson(api("GET", "/version/apk", null, null).get("m"), Version.class);
		MainAct m = open(MainAct.class);
		// The news tip shows 10 unread once the home fetches finish.
		waitUntil(() -> "10".equals(text(m, R.id.main_menu_news_tip_tv)));
		assertEquals(View.VISIBLE, m.findViewById(R.id.main_menu_upgrade1_tip_tv).getVisibility());
		DrawerLayout d = m.findViewById(R.id.main_drawer_layout);
		click(m, R.id.header_left_iv);
		// settle steps computeScroll so the drawer animation completes before its state is read.
		settle(d);
		assertTrue(d.isDrawerOpen(Gravity.START));
		click(m, R.id.header_left_iv);
		settle(d);
		assertFalse(d.isDrawerOpen(Gravity.START));
		int[] ids = {R.id.main_menu01_lay, R.id.main_menu02_lay, R.id.main_menu03_lay, R.id.main_menu04_lay};
		Class<?>[] screens = {NewsAct.class, HistoryAct.class, UpdatePwAct.class, UpgradeAct.class};
		// Each menu starts one screen; the intent is consumed so the next check sees only its own.
		for (int i = 0; i < ids.length; i++) {
			click(m, ids[i]);
			assertEquals(screens[i].getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		}
		click(m, R.id.main_menu05_lay);
		assertEquals("目前没有连接到设备！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(m).getNextStartedActivity());
		// The first back only toasts, and the activity stays.
		m.onBackPressed();
		assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());
		click(m, R.id.main_menu06_lay);
		confirm("确定要退出当前帐户？");
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(LoginAct.class.getName(), i.getComponent().getClassName());
		// Logout starts login with a cleared task, drops the user and turns off auto login.
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertNull(AppData.user);
		assertFalse(PrefsManager.get().getIsAutoLogin());
	}

	@Test
	public void historyListsNewestFirstLoadsMoreRefreshesDeletesAndClears() throws Exception {
		String cell = "13900001201", t = signIn(cell, "pw123456");
		// Formaldehyde i/100 for i = 1..22; 3 ms between uploads keeps their order by time.
		for (int i = 1; i <= 22; i++) upload(t, i);
		HistoryAct h = open(HistoryAct.class);
		ListView lv = h.findViewById(R.id.history_listview);
		ListAdapter a = lv.getAdapter();
		// First page: 20 records plus the footer, newest (0.22) first.
		waitUntil(() -> a.getCount() == 21);
		assertEquals("0.22mg/m³", text(a.getView(0, null, lv), R.id.history_item_femal_value_tv));
		// Position 20 is the footer, whose click loads the next page.
		TextView foot = (TextView) a.getView(20, null, lv);
		foot.performClick();
		// The second page adds 0.02 and 0.01; a third tap finds none, and the footer says so.
		waitUntil(() -> a.getCount() == 23);
		assertEquals("0.01mg/m³", text(a.getView(21, null, lv), R.id.history_item_femal_value_tv));
		foot.performClick();
		waitUntil(() -> "没有更多的数据".equals(foot.getText().toString()));
		// Refresh after a 23rd upload resets to the first page, now led by 0.23.
		upload(t, 23);
		((SwipeRefreshLayout.OnRefreshListener) h).onRefresh();
		waitUntil(() -> a.getCount() == 21 && "0.23mg/m³".equals(text(a.getView(0, null, lv), R.id.history_item_femal_value_tv)));
		// A long press on the footer opens no dialog.
		lv.getOnItemLongClickListener().onItemLongClick(lv, foot, 20, 0);
		assertNull(ShadowDialog.getLatestDialog());
		// A long press and then the delete icon each remove the newest row, 0.23 then 0.22,
		// leaving 0.21 first and 21 records on the server.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		confirm("删除该条记录？");
		waitUntil(() -> a.getCount() == 20);
		a.getView(0, null, lv).findViewById(R.id.history_item_del_iv).performClick();
		confirm("删除该条记录？");
		waitUntil(() -> a.getCount() == 19);
		assertEquals("0.21mg/m³", text(a.getView(0, null, lv), R.id.history_item_femal_value_tv));
		assertEquals(21, server.records(cell).size());
		assertTrue(server.records(cell).stream().allMatch(r -> r.get("formaldehyde").getAsFloat() < 0.215f));
		click(h, R.id.header_right_iv);
		confirm("清空所有记录？");
		waitForToast("清空数据成功");
		assertEquals(0, server.records(cell).size());
		// After clearing, only the footer is left.
		assertEquals(1, a.getCount());
	}

	// a list that fails to parse leaves search working
	@Test
	public void newsSearchLoadMoreAndReadingDropsHomeCount() {
		signIn("13900001301", "pw123456");
		// The controller is kept so pause and resume can refresh the unread count later.
		ActivityController<MainAct> mc = Robolectric.buildActivity(MainAct.class).setup();
		MainAct m = mc.get();
		waitUntil(() -> "10".equals(text(m, R.id.main_menu_news_tip_tv)));
		click(m, R.id.main_menu01_lay);
		NewsAct n = (NewsAct) next(m);
		idle(200);
		ListView lv = n.findViewById(R.id.news_list);
		ListAdapter a = lv.getAdapter();
		// 10 news items plus the footer.
		assertEquals(11, a.getCount());
		News first = (News) a.getItem(0);
		lv.performItemClick(a.getView(0, null, lv), 0, 0);
		// Reading an item marks it read locally, and home's count drops from 10 to 9 on resume.
		assertEquals(1, News.findByUrl(n, first.url).read);
		Intent w = shadowOf(n).getNextStartedActivity();
		assertEquals(WebAct.class.getName(), w.getComponent().getClassName());
		assertEquals(first.url, w.getStringExtra(WebAct.EXTRA_WEB_URI));
		mc.pause().resume();
		assertEquals("9", text(m, R.id.main_menu_news_tip_tv));
		search(n, "甲醛");
		// Two matching titles plus the footer.
		waitUntil(() -> a.getCount() == 3);
		assertEquals("室内甲醛的来源与防护", text(a.getView(0, null, lv), R.id.msg_item_title_tv));
		assertEquals("绿植真的能净化甲醛吗", text(a.getView(1, null, lv), R.id.msg_item_title_tv));
		// Footer taken from the end of the list, then checked after later searches.
		TextView foot = (TextView) a.getView(a.getCount() - 1, null, lv);
		search(n, "没有这条");
		waitUntil(() -> "没有更多的数据".equals(foot.getText().toString()));
		assertEquals(1, a.getCount());
		// A read field holding a string fails to parse, so the search toasts the error; after
		// removal an empty search brings back the full list.
		JsonObject bad = new JsonObject();
		bad.addProperty("nm", "坏条目");
		bad.addProperty("url", "files/news/1.html");
		bad.addProperty("read", "x");
		server.news.add(bad);
		search(n, "坏条目");
		waitForToast("异常出错");
		server.news.remove(bad);
		search(n, "");
		waitUntil(() -> a.getCount() == 11);
		// Load more appends an 11th item at position 10.
		foot.performClick();
		waitUntil(() -> a.getCount() == 12);
		assertEquals("办公室空气质量与工作效率", text(a.getView(10, null, lv), R.id.msg_item_title_tv));
	}

	@Test
	public void webLoadsPageHandsTelAndSmsToSystemAndGoesBack() {
		String page = server.base().replace("/api", "/files/news/");
		Intent i = new Intent(app, WebAct.class).putExtra(WebAct.EXTRA_WEB_URI, page + "1.html").putExtra(WebAct.EXTRA_WEB_TITLE, "资讯");
		WebAct w = Robolectric.buildActivity(WebAct.class, i).setup().get();
		WebView wv = w.findViewById(R.id.web_webview);
		ShadowWebView sw = shadowOf(wv);
		// The url extra is loaded and the title extra is shown.
		assertEquals(page + "1.html", sw.getLastLoadedUrl());
		assertEquals("资讯", text(w, R.id.header_title_tv));
		sw.performSuccessfulPageLoadClientCallbacks();
		WebViewClient c = sw.getWebViewClient();
		// An http link stays in the WebView: override returns true and loads it itself; after the
		// load, progress is 100 and the bar hidden.
		assertTrue(c.shouldOverrideUrlLoading(wv, page + "2.html"));
		ProgressBar pb = w.findViewById(R.id.web_progress_bar);
		idle(0);
		assertEquals(page + "2.html", sw.getLastLoadedUrl());
		assertEquals(100, pb.getProgress());
		assertEquals(View.INVISIBLE, pb.getVisibility());
		// tel and sms links go to the system as ACTION_VIEW intents with the same data.
		for (String s : new String[] {"tel:10086", "sms:10086"}) {
			assertTrue(c.shouldOverrideUrlLoading(wv, s));
			Intent n = shadowOf(w).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, n.getAction());
			assertEquals(s, n.getDataString());
		}
		// With two history entries, back returns to the first page; with none left, back finishes.
		sw.pushEntryToHistory(page + "1.html");
		sw.pushEntryToHistory(page + "2.html");
		w.onBackPressed();
		assertEquals(page + "1.html", wv.getOriginalUrl());
		assertFalse(w.isFinishing());
		w.onBackPressed();
		assertTrue(w.isFinishing());
	}

	@Test
	public void upgradeScreenShowsVersionsAndChecksNewerDownload() throws Exception {
		// Server at 1.0: the button stays hidden and no update dialog shows.
		apk().addProperty("versionNumber", "1.0");
		UpgradeAct same = open(UpgradeAct.class);
		waitUntil(() -> AppData.version_app != null);
		assertEquals(View.GONE, same.findViewById(R.id.upgrade_bt).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog() instanceof CustomDialog);
		apk().addProperty("versionNumber", "1.10");
		installed("1.9");
		// Cleared so the screen fetches the new version.
		AppData.version_app = null;
		UpgradeAct u = open(UpgradeAct.class);
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
		assertEquals("1.9", text(u, R.id.upgrade_now_version_tv));
		assertEquals("最新版本：1.10", text(u, R.id.upgrade_new_version_tv));
		assertEquals(apk().get("desc").getAsString(), text(u, R.id.upgrade_des_tv));
		assertEquals(View.VISIBLE, u.findViewById(R.id.upgrade_bt).getVisibility());
		confirm("检测到新版本，是否升级？");
		waitForToast("下载失败");
		assertArrayEquals(placeholderApk(), Files.readAllBytes(new File(app.getExternalFilesDir(null), "update1.10.apk").toPath()));
		// The failed download starts no installer.
		assertNull(shadowOf(u).getNextStartedActivity());
	}

	/**
	 * Sets versionName on the shadow package info that the app reads for its own version.
	 */
	private void installed(String versionName) {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
	}

	// HttpTask codes -1 (also with no response), -2, -3, a throwing listener, and 40009 from home
	@Test
	public void httpTaskCodesAndLoginOnExpiredToken() throws Exception {
		// An expired token makes home's fetch return 40009, which sends the user to login with a
		// cleared task and no dialog.
		PrefsManager.get().saveSessionToken("expired");
		MainAct m = open(MainAct.class);
		waitUntil(() -> shadowOf(m).peekNextStartedActivity() != null);
		Intent login = shadowOf(m).getNextStartedActivity();
		assertEquals(LoginAct.class.getName(), login.getComponent().getClassName());
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertFalse(ShadowDialog.getLatestDialog() instanceof CustomDialog);
		// Local server on a free port: /nom answers c 0 without m, /ok a full reply, /404 a 404,
		// any other path a body that is not JSON.
		HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		hs.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			byte[] b = (p.equals("/nom") ? "{\"c\":0}" : p.equals("/ok") ? "{\"c\":0,\"m\":1}" : "oops").getBytes();
			ex.sendResponseHeaders(p.equals("/404") ? 404 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		hs.start();
		String local = "http://127.0.0.1:" + hs.getAddress().getPort() + "/";
		String[] urls = {local + "404", local + "nom", local + "bad"};
		// 404 maps to -1 with a network toast; a missing m and bad JSON both map to -3.
		int[] codes = {-1, -3, -3};
		String[] toasts = {"网络出错", "异常出错", "异常出错"};
		List<Integer> got = new ArrayList<>();
		for (int k = 0; k < urls.length; k++) {
			got.clear();
			new HttpTask(m, urls[k], null).setMethod(0).addResponseListener((c, d) -> got.add(c)).start();
			waitUntil(() -> !got.isEmpty());
			assertEquals(codes[k], (int) got.get(0));
			assertEquals(toasts[k], ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
		got.clear();
		// A throwing listener does not stop the next one: it still gets 0, and the error toast
		// shows.
		new HttpTask(m, local + "ok", null).setMethod(0).addResponseListener((c, d) -> {
			throw new IllegalStateException();
		}).addResponseListener((c, d) -> got.add(c)).start();
		waitUntil(() -> !got.isEmpty());
		assertEquals(0, (int) got.get(0));
		assertEquals("异常出错", ShadowToast.getTextOfLatestToast());
		// With the server stopped and no retries, the request ends with -1.
		hs.stop(0);
		got.clear();
		new HttpTask(m, local + "ok", null).setMethod(0).setMaxNumRetries(0).addResponseListener((c, d) -> got.add(c)).start();
		waitUntil(() -> !got.isEmpty());
		assertEquals(-1, (int) got.get(0));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network: -2 arrives inside start, so no wait is needed.
		shadowOf(cm).setActiveNetworkInfo(null);
		got.clear();
		new HttpTask(m, Config.Urls.version_app, null).setMethod(0).addResponseListener((c, d) -> got.add(c)).start();
		assertEquals(-2, (int) got.get(0));
		assertEquals("亲，没有网络连接哦", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The server's mutable apk version entry, saved and restored around each test.
	 */
	private static JsonObject apk() {
		return server.versions.getAsJsonObject("apk");
	}

	/**
	 * Bytes of the apk resource the server serves, which a download must equal.
	 */
	private static byte[] placeholderApk() throws Exception {
		return ApiServer.class.getClassLoader().getResourceAsStream("stubs/files/wellevik-1.1.apk").readAllBytes();
	}

	/**
	 * formaldehyde is i/100f, so i = 22 uploads 0.22.
	 */
	private static void upload(String token, int i) throws InterruptedException {
		api("POST", "/security/synchronous_upload", "{\"mac\":\"AA:00:00:00:12:01\",\"typeName\":\"QHT-HOM\",\"formaldehyde\":" + i / 100f + "}", token);
		Thread.sleep(3);
	}

	private static void search(Activity n, String word) {
		type(n, R.id.news_search_et, word);
		click(n, R.id.news_search_iv);
	}

	/**
	 * Fails unless the latest dialog is showing with exactly this message, then presses its right
	 * button.
	 */
	private static void confirm(String msg) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(msg, text(d, R.id.custom_dialog_msg_tv));
		d.findViewById(R.id.custom_dialog_right_bt).performClick();
		idle(0);
	}

	/**
	 * Dialog needs its own branch because it is not a View.
	 */
	private static String text(Object o, int id) {
		View v = o instanceof Activity ? ((Activity) o).findViewById(id) : o instanceof Dialog ? ((Dialog) o).findViewById(id) : ((View) o).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/**
	 * 50 rounds of computeScroll with 20 ms idles, 1 s of looper time in all.
	 */
	private static void settle(View v) {
		for (int i = 0; i < 50; i++) {
			v.computeScroll();
			idle(20);
		}
	}

	/**
	 * Only advances the clock and runs tasks due by then.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
