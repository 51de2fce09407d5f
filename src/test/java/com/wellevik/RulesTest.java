/*
 * Robolectric tests that drive the app's helpers and screens through AppTest's shared app and
 * helpers (open, click, waitUntil) and then check the static AppData fields and the Android
 * shadows. Device frames are built by frame() and go straight to InstantDataUtil or TrendDataUtil,
 * or are sent through rx() as GATT data broadcasts for App's receiver. listen() registers a Count
 * on the local broadcast manager so a test can count what was announced, read only after the main
 * looper has been idled. Each test sets the AppData fields its parsing needs, such as the
 * connected or selected device or the device type list, before it feeds data.
 */
package com.wellevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.common.utils.ByteUtil;
import com.github.mikephil.charting.charts.LineChart;
import com.wellevik.bean.QhtData;
import com.wellevik.bean.QhtDevice;
import com.wellevik.bean.QhtType;
import com.wellevik.bean.Version;
import com.wellevik.core.FileManager;
import com.wellevik.core.GATTManager;
import com.wellevik.core.NotifiManager;
import com.wellevik.ui.ChartAct;
import com.wellevik.ui.CustomProgress;
import com.wellevik.ui.DrawerLayoutAct;
import com.wellevik.ui.Test1Act;
import com.wellevik.ui.Test2Act;
import com.wellevik.utils.CmdUtil;
import com.wellevik.utils.DateUtil;
import com.wellevik.utils.DeviceUtil;
import com.wellevik.utils.InstantDataUtil;
import com.wellevik.utils.ShareUtil;
import com.wellevik.utils.TrendDataUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.ParseException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Share, frame parsing, notifications, the gauge, test screens and drawer, and the device-type and date rules they rest on. */
public class RulesTest extends AppTest {

	@Test // the share sheet gets title, text with the url, and the launcher icon saved as share.jpg, or the given image
	public void shareSheetGetsTitleTextAndImage() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		File img = new File(FileManager.get().getBaseDirPath() + "share.jpg");
		// The file is deleted first, so the length check below can only pass if this call wrote
		// the launcher icon out.
		img.delete();
		// The last two arguments are an image path and an image url; with both null the share
		// falls back to the saved icon.
		ShareUtil.show(a, "空气报告", "甲醛 0.05", "http://example.com/r/1", null, null);
		Intent c = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		assertEquals("空气报告", c.getStringExtra(Intent.EXTRA_TITLE));
		Intent s = c.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, s.getAction());
		assertEquals("空气报告", s.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text and the url are joined with a newline.
		assertEquals("甲醛 0.05\nhttp://example.com/r/1", s.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(img), s.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(img.length() > 0);
		ShareUtil.show(a, "t", "c", "u", "/sdcard/x.png", "http://example.com/x.png");
		s = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(new File("/sdcard/x.png")), s.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test // command frames and the byte conversions the parsing rests on
	public void commandFramesAndBytes() {
		// The length byte is payload length plus 3: no payload gives 3, and the 7-byte payload
		// below gives 10; each frame opens with F5 C0 and the command, and ends with 0x4A.
		assertArrayEquals(b(0xF5, 0xC0, 0x2D, 3, 0x4A), CmdUtil.getSendCMDBytes(45));
		assertArrayEquals(b(0xF5, 0xC0, 4, 10, 7, 0xEA, 3, 1, 12, 30, 5, 0x4A), CmdUtil.getSendCMDBytes(4, b(7, 0xEA, 3, 1, 12, 30, 5)));
		assertEquals(245, ByteUtil.byteToInt((byte) 0xF5));
		assertEquals("0a", ByteUtil.parseByteToStrByAdix((byte) 10, 16));
		assertEquals("ea", ByteUtil.parseByteToStrByAdix((byte) 0xEA, 16));
		// 0x0FA0 = 15*256 + 160 = 4000, the same conversion that gives the electricity value in
		// the instant-frame test.
		assertEquals("4000", ByteUtil.chageTo10RadixStr("0fa0", 16));
		// true puts the high byte first (0x07EA = 2026); false reverses the order.
		assertArrayEquals(b(0x07, 0xEA), ByteUtil.intTobytes(2026, 2, true));
		assertArrayEquals(b(0xEA, 0x07), ByteUtil.intTobytes(2026, 2, false));
	}

	@Test // every instant frame type, wrong length, no connected device, the shared 2 s gas throttle, at most 60 kept
	public void instantFramesParsed() throws Exception {
		Count sent = listen(Config.Actions.INSTANT_DATA_UPDATED);
		List<QhtData> list = AppData.instantDataList;
		// These frames come before any device is connected, so nothing is listed, but their values
		// still show up in the first record made later; the length-9 temperature frame next is
		// ignored, so 23.5 stays.
		instant(0x01, 10, 0, 23, 5);
		instant(0x01, 9, 0, 30, 9);
		instant(0x02, 6, 55);
		instant(0x03, 7, 0x0F, 0xA0);
		instant(0x16, 8, 0x10, 0x20);
		assertEquals(0, list.size());
		AppData.nowConnectDevice = dev();
		// Although a device is now connected, this 0x18 frame adds no entry; the sleeps below keep
		// later gas frames more than 2 s apart so each one is kept.
		instant(0x18, 8, 0, 50);
		assertEquals(0, list.size());
		instant(0x1B, 8, 0x01, 0x2C);
		assertEquals(1, list.size());
		assertEquals(3f, list.get(0).tvoc, 0.001);
		Thread.sleep(2050);
		instant(0x18, 8, 0x01, 0xF4);
		Thread.sleep(2050);
		instant(0x19, 8, 0x03, 0xE8);
		Thread.sleep(2050);
		instant(0x1A, 8, 0, 75);
		assertEquals(4, list.size());
		QhtData d = list.get(3);
		// Each record carries every field seen so far: bytes 23,5 give 23.5; 0x0FA0 = 4000; 0x1020
		// = 4128 gives 41.28; 0x01F4 = 500 gives 5; 0x03E8 = 1000 gives 10.
		assertArrayEquals(new float[] { 23.5f, 55, 4000, 41.28f, 5, 10, 75 },
				new float[] { d.temperature, d.humidity, d.electricity, d.formaldehyde, d.carbonMonoxide, d.carbonDioxide, d.pm }, 0.001f);
		assertEquals("AA:BB:CC:DD:EE:01", d.mac);
		assertEquals("QHT-HOM", d.typeName);
		// TVOC frames are not held back, so all 60 go in; 64 records capped at 60 drop the 4
		// oldest, leaving the i = 0 frame first with tvoc 0.
		for (int i = 0; i < 60; i++) instant(0x1B, 8, 0, i);
		assertEquals(60, list.size());
		assertEquals(0f, list.get(0).tvoc, 0.001);
		shadowOf(Looper.getMainLooper()).idle();
		// One broadcast per record added, 4 + 60, even though only 60 are kept.
		assertEquals(64, sent.n);
	}

	@Test // 19-byte trend frames collected by hour of day, frame 2 holding hours 12-23; wrong length ignored
	public void trendFramesCollected() {
		AppData.nowSelectDevice = dev();
		// Twelve values per array, one per hour of the frame; humidity is temperature + 30 and
		// tvoc temperature - 19 for the same index.
		byte[] t = new byte[12], h = new byte[12], v = new byte[12], f = new byte[12], p = new byte[12];
		for (int i = 0; i < 12; i++) {
			t[i] = (byte) (20 + i);
			h[i] = (byte) (50 + i);
			v[i] = (byte) (1 + i);
			// f and p hold six 16-bit values as high byte then low byte, so hour k (0 to 5) gets f
			// = 100k + 5 and p = 1000 + 100k, read as formaldehyde k + 0.05 and pm k + 10.
			int sh = i % 2 == 0 ? 8 : 0;
			f[i] = (byte) ((100 * (i / 2) + 5) >> sh);
			p[i] = (byte) ((100 * (i / 2) + 1000) >> sh);
		}
		trend(0x2B, 19, 0, t);
		trend(0x2C, 19, 0, h);
		// Humidity values sent as temperature at length 18 would break the temperature check
		// below, which proves the wrong-length frame is dropped.
		trend(0x2B, 18, 0, h);
		trend(0x21, 19, 0, v);
		trend(0x1C, 19, 0, f);
		trend(0x20, 19, 0, p);
		// Only temperatures are sent for frame 2, so hours 12 and up are checked only for
		// temperature.
		trend(0x2B, 19, 2, t);
		int n = 0;
		float last = 0;
		for (Map.Entry<Long, QhtData> e : AppData.deviceDataMap.entrySet()) {
			QhtData d = e.getValue();
			// The loop reads key / 3600000 as an hour index; the expected temperature 20 + hour %
			// 12 matches index i in either frame.
			long hour = e.getKey() / 3600000;
			assertEquals(0, e.getKey() % 3600000);
			assertEquals(20 + hour % 12, d.temperature, 0.001);
			last = d.temperature;
			if (hour >= 12) continue;
			assertEquals(d.temperature + 30, d.humidity, 0.001);
			assertEquals(d.temperature - 19, d.tvoc, 0.001);
			assertEquals("AA:BB:CC:DD:EE:01", d.mac);
			assertEquals(e.getKey(), d.timestamp);
			if (d.pm > 0) {
				n++;
				assertEquals(d.temperature - 19.95f, d.formaldehyde, 0.001);
				assertEquals(d.temperature - 10, d.pm, 0.001);
			}
		}
		// The assertions require 5 entries with pm, 23 entries in all, and 31 (hour index 23) as
		// the last temperature iterated.
		assertEquals(5, n);
		assertEquals(23, AppData.deviceDataMap.size());
		assertEquals(31, last, 0.001);
	}

	@Test // App's receiver takes the version and set-time answers and ignores frames not from the device
	public void deviceAnswersHandled() {
		Count got = listen(Config.Actions.DEVICE_VERSION_GETED);
		// 0xC0 in the second byte is the header of outgoing commands, so App ignores this frame.
		rx(0xF5, 0xC0, 0x2D, 4, 0x12, 0x4A);
		// Without the payload byte the version answer is ignored, and the version stays unset.
		rx(0xF5, 0x30, 0x2D, 0x4A);
		assertEquals("", AppData.device_version);
		// Payload 0x12 is read as its two hex digits joined by a dot: "1.2".
		rx(0xF5, 0x30, 0x2D, 4, 0x12, 0x4A);
		assertEquals("1.2", AppData.device_version);
		assertTrue(got.n > 0);
		assertTrue(!AppData.isHasSetTime);
		// Command 4 with a device header is the set-time answer: it sets the flag and shows a
		// toast.
		rx(0xF5, 0x30, 4, 7, 12, 30, 0, 0, 0x4A);
		assertTrue(AppData.isHasSetTime);
		assertEquals("设置时间成功", ShadowToast.getTextOfLatestToast());
	}

	@Test // ids count up, normal and download notifications posted under them; cancel(id) takes one down, its id alone is reused; cancelAll clears the rest
	public void notificationsPostedAndCancelled() {
		NotifiManager m = NotifiManager.get();
		int a = m.createOneId(), c = m.createOneId();
		// Ids are handed out one after another.
		assertEquals(a + 1, c);
		m.showNormal("新版本", "点击安装", "绿叶", null, a);
		m.showDownload(200, 50, c);
		ShadowNotificationManager s = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(2, s.size());
		assertEquals("新版本", s.getNotification(a).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(50, s.getNotification(c).extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(200, s.getNotification(c).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		m.cancel(a);
		// Cancelling an id never posted changes nothing; the count below is still 2.
		m.cancel(c + 100);
		assertNull(s.getNotification(a));
		int d = m.createOneId();
		// Only the cancelled id may be handed out again, never one still in use.
		assertNotEquals(c, d);
		m.showNormal("新版本", "点击安装", "绿叶", null, d);
		assertEquals(2, s.size());
		m.cancelAll();
		assertEquals(0, s.size());
	}

	@Test // the arc and text take the normal / warning / danger colour; the gauge animates to each aim, clamping the arc at max
	public void gaugeColoursByThreshold() {
		CustomProgress g = new CustomProgress(app, null);
		// Thresholds in the order max, warning, danger: below 40 the colour is normal, from 40
		// warning, from 80 danger.
		g.setStatusValue(new float[] { 100, 40, 80 });
		g.setStatusColor(Color.GREEN, Color.YELLOW, Color.RED);
		g.layout(0, 0, 300, 300);
		float[] aims = { 30, 40, 90, 150, 10 };
		int[] colors = { Color.GREEN, Color.YELLOW, Color.RED, Color.RED, Color.GREEN };
		for (int i = 0; i < aims.length; i++) {
			float aim = aims[i];
			g.setAimValue(aim);
			// Setting the aim does not jump the value; it moves there over time, so the test
			// waits.
			assertTrue(g.getNowValue() != aim);
			waitUntil(() -> g.getNowValue() == aim);
			List<Object> log = new ArrayList<>();
			g.draw(new Canvas() {
				public void drawArc(RectF o, float start, float sweep, boolean c, Paint p) {
					log.add(sweep);
					log.add(p.getColor());
				}

				public void drawText(String t, float x, float y, Paint p) {
					log.add(t);
					log.add(p.getColor());
				}
			});
			// Slots 4 and 5 hold the third arc's sweep and colour, and slots 8 and 9 the text and
			// colour of the fifth draw call; the sweep is value * 2.6 up to max, so 150 is clamped
			// to 100 * 2.6 = 260.
			assertEquals(Math.min(aim, 100) * 2.6f, (Float) log.get(4), 0.01);
			assertEquals(colors[i], log.get(5));
			assertEquals(String.format("%.2f", aim), log.get(8));
			assertEquals(colors[i], log.get(9));
		}
	}

	@Test // ChartAct and Test2Act show their charts
	public void demoChartsShown() {
		LineChart c = open(ChartAct.class).findViewById(R.id.chart1);
		// ChartAct fills 20 x values and Test2Act 5000.
		assertEquals(20, c.getData().getXValCount());
		c = open(Test2Act.class).findViewById(R.id.test2_chart1);
		assertEquals(5000, c.getData().getXValCount());
	}

	@Test // Test1Act's gauge goes to 30, + and - move it by 10
	public void demoGaugeButtons() {
		Test1Act a = open(Test1Act.class);
		CustomProgress g = a.findViewById(R.id.test1_cpd);
		waitUntil(() -> g.getNowValue() == 30);
		click(a, R.id.test1_jia_bt);
		waitUntil(() -> g.getNowValue() == 40);
		click(a, R.id.test1_jian_bt);
		waitUntil(() -> g.getNowValue() == 30);
	}

	@Test // the action bar's home item opens and closes the drawer; without BLE the screen toasts and closes
	public void demoDrawerOpensAndCloses() {
		DrawerLayoutAct a = open(DrawerLayoutAct.class);
		assertNotNull(a.getActionBar());
		DrawerLayout d = a.findViewById(R.id.drawer_layout);
		for (boolean open : new boolean[] { true, false }) {
			shadowOf(a).clickMenuItem(android.R.id.home);
			// Sixty 16 ms frames, about a second, with computeScroll() run each time, let the
			// drawer's slide finish before its state is read.
			for (int i = 0; i < 60; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
				d.computeScroll();
			}
			assertEquals(open, d.isDrawerOpen(Gravity.START));
			assertEquals(open, d.isDrawerVisible(Gravity.START));
		}
		// With BLE turned off, a freshly opened drawer screen finishes itself at once and shows a
		// toast.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertTrue(open(DrawerLayoutAct.class).isFinishing());
		assertEquals("设备不支持该应用", ShadowToast.getTextOfLatestToast());
	}

	@Test // device type rules: advertised name to type, description, icons, firmware version, gas thresholds
	public void deviceTypeRules() {
		// While deviceTypeList is empty every name falls back to QHT-A01, even one that contains
		// HOM.
		assertEquals("QHT-A01", DeviceUtil.getDeviceTypeName("QHT-HOM-1"));
		for (String n : new String[] { "QHT-A01", "QHT-CAR", "QHT-EXP", "QHT-HOM", "QHT-CON" }) {
			QhtType q = new QhtType();
			q.name = n;
			AppData.deviceTypeList.add(q);
		}
		// Names match by part: CAR-7 to QHT-CAR, HOME01 to QHT-HOM, CON-2 to QHT-CON; DfuTarg
		// matches none and falls back to QHT-A01.
		String[] names = { "CAR-7", "HOME01", "QHT-EXP", "CON-2", "DfuTarg" };
		String[] types = { "QHT-CAR", "QHT-HOM", "QHT-EXP", "QHT-CON", "QHT-A01" };
		String[] descs = { "车载版", "家庭版", "专业版", "可穿戴版", "便携版" };
		// QHT-A01 shares the car Version object, and QHT-CON uses version_com.
		Version[] vs = { AppData.version_car = new Version(), AppData.version_home = new Version(),
				AppData.version_exp = new Version(), AppData.version_com = new Version(), AppData.version_car };
		// Index 0 is the plain icon; QHT-CON and QHT-A01 reuse the car icon.
		int[] icons = { R.drawable.device_car_n, R.drawable.device_home_n, R.drawable.device_anli_n, R.drawable.device_car_n, R.drawable.device_car_n };
		for (int i = 0; i < 5; i++) {
			assertEquals(types[i], DeviceUtil.getDeviceTypeName(names[i]));
			assertEquals(descs[i], DeviceUtil.getDeviceTypeDesc(types[i]));
			assertSame(vs[i], DeviceUtil.getDeviceTypeVersion(types[i]));
			assertEquals(icons[i], DeviceUtil.getDeviceIconIds(types[i])[0]);
		}
		assertEquals("QHT-A01", DeviceUtil.getDeviceTypeName(null));
		assertEquals(R.drawable.device_home_h, DeviceUtil.getDeviceIconIds("QHT-HOM")[1]);
		// Gas thresholds are max, warning, danger, with warning < danger < max for every gas index
		// from 0 to 4.
		assertArrayEquals(new float[] { 0.2f, 0.05f, 0.1f }, DeviceUtil.getGasStatusValue(0), 0);
		for (int i = 0; i < 5; i++) {
			float[] s = DeviceUtil.getGasStatusValue(i);
			assertTrue(s[1] < s[2] && s[2] < s[0]);
		}
		// An index past the known gases gives three zeros.
		assertArrayEquals(new float[3], DeviceUtil.getGasStatusValue(5), 0);
	}

	@Test // DateUtil: date fields, the start of an hour, both formats and their parsing
	public void dateRules() throws Exception {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2026, Calendar.MARCH, 1, 12, 30, 5);
		long t = c.getTimeInMillis();
		// getDetail returns month 1-based, unlike Calendar.MONTH.
		assertArrayEquals(new int[] { 2026, 3, 1, 12, 30, 5 }, DateUtil.getDetail(t));
		assertEquals("2026-03-01 12:30:05", DateUtil.getDateStr(t));
		assertEquals(t, DateUtil.parseStr2Time(DateUtil.getDateStr(t)));
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		// A date without time parses to local midnight of that day.
		assertEquals(c.getTimeInMillis(), DateUtil.parseStr2DayTime("2026-03-01"));
		// The full date-time parser rejects a date-only string.
		assertThrows(ParseException.class, () -> DateUtil.parseStr2Time("2026-03-01"));
		c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -1);
		// -1 days at hour 7 gives yesterday at 07:00:00 with whole seconds, as the millisecond
		// check confirms.
		long h = DateUtil.getTimeOfPerHour(-1, 7);
		assertArrayEquals(new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), 7, 0, 0 }, DateUtil.getDetail(h));
		assertEquals(0, h % 1000);
	}

	/**
	 * Counts the broadcasts it receives; n is read only after the looper has been idled.
	 */
	static class Count extends BroadcastReceiver {
		int n;

		public void onReceive(Context c, Intent i) {
			n++;
		}
	}

	private Count listen(String action) {
		Count c = new Count();
		LocalBroadcastManager.getInstance(app).registerReceiver(c, new IntentFilter(action));
		return c;
	}

	/**
	 * The mac and type name every record built while this device is set must carry.
	 */
	private static QhtDevice dev() {
		QhtDevice d = new QhtDevice();
		d.mac = "AA:BB:CC:DD:EE:01";
		d.typeName = "QHT-HOM";
		return d;
	}

	private static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
		return r;
	}

	/**
	 * frame(0x02, 6, {55}) gives F5 30 02 04 37 4A: byte 3 is len - 2, at most len - 5 payload
	 * bytes are copied, and the rest stays zero.
	 */
	private static byte[] frame(int cmd, int len, byte[] data) {
		byte[] f = new byte[len];
		f[0] = (byte) 0xF5;
		f[1] = 0x30;
		f[2] = (byte) cmd;
		f[3] = (byte) (len - 2);
		System.arraycopy(data, 0, f, 4, Math.min(data.length, len - 5));
		f[len - 1] = 0x4A;
		return f;
	}

	private void instant(int cmd, int len, int... data) {
		InstantDataUtil.deal(app, frame(cmd, len, b(data)));
	}

	/**
	 * The payload opens with 2 and the frame index, then the twelve hourly values: 14 bytes, which
	 * fit a length-19 frame exactly.
	 */
	private void trend(int cmd, int len, int current, byte[] values) {
		byte[] d = new byte[14];
		d[0] = 2;
		d[1] = (byte) current;
		System.arraycopy(values, 0, d, 2, 12);
		TrendDataUtil.deal(app, frame(cmd, len, d));
	}

	private void rx(int... v) {
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(GATTManager.ACTION_DATA_AVAILABLE).putExtra(GATTManager.EXTRA_DATA, b(v)));
		// Idling the main looper delivers the broadcast to App's receiver before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
