/*
 * Drives the device screens end to end against AirMonitor objects that advertise and answer as BLE
 * monitors, and against the shared ApiServer. Each test binds devices through home, opens MainAct,
 * and connects through tap, confirm and ready. ready pumps the monitor until the clock has been
 * set and the expected firmware version read; only after that do readings, trend, upgrade or DFU
 * steps apply. idle advances the main looper's clock, so the 18 s connect timeout and the 2 s
 * resend pass without real waiting. The gas throttle, by contrast, runs on the real clock and
 * needs Thread.sleep.
 */
package com.wellevik;

import static no.nordicsemi.android.dfu.DfuBaseService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.wellevik.bean.QhtDevice;
import com.wellevik.core.CheckService;
import com.wellevik.core.GATTManager;
import com.wellevik.dfu.DfuInitiatorActivity;
import com.wellevik.dfu.DfuService;
import com.wellevik.dfu.NotificationActivity;
import com.wellevik.dfu.ScannerFragment;
import com.wellevik.stubs.AirMonitor;
import com.wellevik.ui.CustomProgress;
import com.wellevik.ui.DeviceMainAct;
import com.wellevik.ui.DeviceScanAct;
import com.wellevik.ui.DeviceTrendAct;
import com.wellevik.ui.LoadingAct;
import com.wellevik.ui.MainAct;
import com.wellevik.ui.UpgradeDeviceAct;
import com.wellevik.utils.CmdUtil;
import com.wellevik.utils.DateUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Adding, connecting and reading a monitor, trend, firmware upgrade, DFU; GATTManager's resend rules. */
public class DeviceTest extends AppTest {

	@Test // with Bluetooth off, add asks to turn it on and the scan closes; the scan lists only the monitor not yet bound, with type and description; a tap binds it, MainAct adds and connects it
	public void addDevice() throws Exception {
		// Only the first mac is bound on the server, so the scan should list the second monitor
		// alone.
		MainAct a = home("13900000801", "AA:BB:CC:DD:08:01", "QHT-HOM");
		AirMonitor bound = new AirMonitor("QHT-HOM-1", "AA:BB:CC:DD:08:01", "1.2"), m = new AirMonitor("QHT-CAR-2", "AA:BB:CC:DD:08:02", "1.2");
		BluetoothAdapter bt = GATTManager.get().getBluetoothAdapter();
		// With the adapter off, the add button asks for the enable intent, and a scan screen
		// opened without a request finishes at once.
		bt.disable();
		click(a, R.id.main_add_iv);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
		assertTrue(Robolectric.buildActivity(DeviceScanAct.class).setup().get().isFinishing());
		assertFalse(bt.isEnabled());
		bt.enable();
		click(a, R.id.main_add_iv);
		ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		Activity s = Robolectric.buildActivity(DeviceScanAct.class, req.intent).setup().get();
		// Gives the scan 200 ms of looper time to start before any advertisement arrives.
		idle(200);
		bound.advertise();
		// The same monitor advertises twice, yet the list must hold one row for it.
		m.advertise();
		m.advertise();
		idle(0);
		ListView lv = s.findViewById(R.id.device_scan_listview);
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		// Name, type and address of the only row, joined with spaces into one string.
		assertEquals("QHT-CAR 车载版 " + m.mac, text(row, R.id.device_scan_item_name) + " " + text(row, R.id.device_scan_item_type) + " " + text(row, R.id.device_scan_item_addr));
		lv.performItemClick(row, 0, 0);
		waitUntil(s::isFinishing);
		assertEquals("设备添加成功", ShadowToast.getTextOfLatestToast());
		// The new device is second in the server's list, after the one bound in home.
		assertEquals(m.mac, server.devices("13900000801").get(1).get("mac").getAsString());
		// Robolectric does not deliver activity results by itself, so the scan screen's result
		// intent is handed back to MainAct here.
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		assertEquals("我的设备（2）", text(a, R.id.main_my_device_tv));
		AdapterView<?> g = a.findViewById(R.id.main_device_grid);
		assertEquals("车载版", text(g.getAdapter().getView(1, null, g), R.id.main_device_item_name));
		// ready pumps the new monitor until MainAct's connect has set the clock and read version
		// 1.2.
		ready(m, "1.2");
		assertEquals(m.mac, AppData.nowConnectDevice.mac);
	}

	@Test // with Bluetooth off, a tap asks to turn it on; a bound device out of range times out; grid tap + confirm connects, sets the clock, reads the version; CheckService reconnects a dropped link
	public void connectDevice() throws Exception {
		MainAct a = home("13900000901", "AA:BB:CC:DD:09:01", "QHT-HOM", "AA:BB:CC:DD:09:02", "QHT-CAR");
		AirMonitor m = new AirMonitor("QHT-HOM-1", "AA:BB:CC:DD:09:01", "1.2");
		GATTManager.get().getBluetoothAdapter().disable();
		// Position 1 is the second bound mac, which has no AirMonitor, so its connect can only
		// time out.
		tap(a, 1);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
		assertFalse(GATTManager.get().getBluetoothAdapter().isEnabled());
		GATTManager.get().getBluetoothAdapter().enable();
		tap(a, 1);
		confirm();
		// After 1 s the connecting toast shows; 18 s more of looper time passes the connect
		// timeout, and the timeout toast replaces it.
		idle(1000);
		assertEquals("正在连接设备...", ShadowToast.getTextOfLatestToast());
		idle(18000);
		assertEquals("设备连接超时", ShadowToast.getTextOfLatestToast());
		// Position 0 has a live monitor and connects fully, which also starts CheckService.
		connect(a, 0, m, "1.2");
		assertEquals(CheckService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
		assertTrue(ShadowToast.showedToast("设备连接成功") && ShadowToast.showedToast("设置时间成功"));
		assertEquals("QHT-HOM", AppData.nowConnectDevice.typeName);
		// The start above is only recorded, so the service is created by hand to watch the link.
		Robolectric.buildService(CheckService.class).create();
		// Dropping the link clears nowConnectDevice at once; within 1 s of looper time the link is
		// back on the same mac with the service state OK.
		m.dropLink();
		idle(0);
		assertEquals("设备断开连接", ShadowToast.getTextOfLatestToast());
		assertNull(AppData.nowConnectDevice);
		idle(1000);
		assertEquals(GATTManager.ACTION_STATE_SERVICE_OK, GATTManager.get().getState());
		assertEquals(m.mac, AppData.nowConnectDevice.mac);
	}

	@Test // frames fill the texts, dial and chart; a danger value rings; radio switch; sync (none before a reading) and share
	public void liveReadings() throws Exception {
		String cell = "13900001001";
		MainAct a = home(cell, "AA:BB:CC:DD:10:01", "QHT-HOM");
		AirMonitor m = new AirMonitor("QHT-HOM-1", "AA:BB:CC:DD:10:01", "1.2");
		connect(a, 0, m, "1.2");
		// Registers the ring resource as 100 ms of playable media so a MediaPlayer made for it can
		// play here, and sets the ring stream volume above zero.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://com.wellevik/" + R.raw.ring)), new ShadowMediaPlayer.MediaInfo(100, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		List<MediaPlayer> rings = new CopyOnWriteArrayList<>();
		// Players may be created off the main thread, hence the copy-on-write list.
		ShadowMediaPlayer.setCreateListener((p, s) -> rings.add(p));
		tap(a, 0);
		Activity d = next(a);
		assertTrue(d instanceof DeviceMainAct);
		assertEquals("QHT-HOM", text(d, R.id.header_title_tv));
		// Sync before any frame has arrived only toasts that nothing was collected.
		click(d, R.id.header_sync_iv);
		assertEquals("目前还没有收集到数据!", ShadowToast.getTextOfLatestToast());
		m.sendTemperature(23.5f);
		m.sendHumidity(60);
		m.sendElectricity(3700);
		m.sendGas(0x16, 0.05f);
		idle(0);
		CustomProgress cp = d.findViewById(R.id.device_main_cp);
		// The dial value is polled rather than read after a single idle.
		waitUntil(() -> cp.getNowValue() == 0.05f);
		// Temperature, humidity and voltage show one decimal with units; the first gas button
		// shows the value, a newline, then its label.
		assertEquals("23.5℃ 60.0％ 3700.0mV 0.05\n甲醛", text(d, R.id.device_main_temp_tv) + " " + text(d, R.id.device_main_hum_tv) + " "
				+ text(d, R.id.device_main_ele_tv) + " " + text(d, R.id.device_main_radio1));
		assertTrue(rings.isEmpty());
		// Sleeps past the 2 s real-clock gas throttle so the next gas frame is taken.
		Thread.sleep(2050);
		// 0.5 on the first gas is a value that rings; the second frame carries another gas code,
		// whose reading goes to the fifth button.
		m.sendGas(0x16, 0.5f);
		m.sendGas(0x1B, 1.5f);
		idle(0);
		// Dataset 2 of the chart holds three entries after the three gas frames sent so far.
		assertEquals(3, ((LineChart) d.findViewById(R.id.device_main_chart)).getData().getDataSets().get(2).getYVals().size());
		waitUntil(() -> cp.getNowValue() == 0.5f && !rings.isEmpty() && rings.get(0).isPlaying());
		// Selecting the fifth button moves the dial to that gas's 1.5 reading.
		d.findViewById(R.id.device_main_radio5).performClick();
		waitUntil(() -> cp.getNowValue() == 1.5f);
		click(d, R.id.header_sync_iv);
		// One record is uploaded; its formaldehyde is the latest first-gas reading, 0.5, not the
		// 1.5 on screen.
		waitUntil(() -> server.records(cell).size() == 1);
		assertEquals(0.5, server.records(cell).get(0).get("formaldehyde").getAsDouble(), 1e-6);
		click(d, R.id.header_share_iv);
		// The share page is fetched from the URL in the share text and must show TVOC with 1.5.
		String page = page(shared(d));
		assertTrue(page, page.contains("TVOC") && page.contains("1.5"));
	}

	@Test // every device type opens the live screen with its gas buttons, shows each gas's reading, opens its trend
	public void liveScreenPerType() throws Exception {
		// Per type, the label on the first button and n, the number of gases it supports; a
		// single-gas type shows no buttons at all, hence n[i] > 1 in the visibility check.
		String[] t = {"A01", "EXP", "CAR", "HOM", "CON"}, first = {"甲醛", "PM2.5", "甲醛", "甲醛", "甲醛"};
		int[] n = {1, 2, 5, 5, 5}, radios = {R.id.device_main_radio1, R.id.device_main_radio2, R.id.device_main_radio3, R.id.device_main_radio4, R.id.device_main_radio5};
		String[] devs = new String[10];
		for (int i = 0; i < 5; i++) {
			// devs alternates mac and type, the form home expects.
			devs[2 * i] = "AA:BB:CC:DD:1A:0" + i;
			devs[2 * i + 1] = "QHT-" + t[i];
		}
		MainAct a = home("13900001002", devs);
		for (int i = 0; i < 5; i++) {
			AirMonitor m = new AirMonitor("QHT-" + t[i] + "-1", devs[2 * i], "1.2");
			connect(a, i, m, "1.2");
			tap(a, i);
			Activity d = next(a);
			assertTrue(text(d, R.id.device_main_radio1).endsWith(first[i]));
			for (int k = 0; k < 5; k++)
				assertEquals(t[i] + k, n[i] > 1 && k < n[i], d.findViewById(radios[k]).isShown());
			for (int k = 0; k < n[i]; k++) { // a reading of every gas it supports shows on its button
				// support_gas maps button k to a gas index, and the inline table maps that index
				// to the code sent in the frame; gas 4 is sent as 30, the rest as 0.04.
				int gas = AppData.support_gas[k];
				// Frames go out back to back, so the real-clock throttle is cleared before each
				// one instead of sleeping.
				clearGasThrottle();
				m.sendGas(new int[] { 0x16, 0x18, 0x19, 0x1B, 0x1A }[gas], gas == 4 ? 30 : 0.04f);
				idle(0);
				assertTrue(t[i] + k, text(d, radios[k]).startsWith(gas == 4 ? "30.0\n" : "0.04\n"));
			}
			click(d, R.id.device_main_cp);
			Activity tr = next(d);
			assertTrue(tr instanceof DeviceTrendAct);
			int shown = 0;
			for (int id : new int[] { R.id.trend_chart1_lay, R.id.trend_chart2_lay, R.id.trend_chart3_lay, R.id.trend_chart4_lay, R.id.trend_chart5_lay })
				if (tr.findViewById(id).getVisibility() == View.VISIBLE) shown++;
			// The trend screen shows one chart layout per supported gas.
			assertEquals(t[i], n[i], shown);
			// The live screen is finished before the next type is connected.
			d.finish();
		}
	}

	@Test // 7-day, 15-day and all-days statistics drawn per gas, temperature and humidity, with month/year, each slot once though today's records fit none; share
	public void trend() throws Exception {
		String cell = "13900001101";
		MainAct a = home(cell, "AA:BB:CC:DD:11:01", "QHT-HOM");
		AirMonitor m = new AirMonitor("QHT-HOM-1", "AA:BB:CC:DD:11:01", "1.2");
		connect(a, 0, m, "1.2");
		tap(a, 0);
		Activity d = next(a);
		for (int k = 0; k < 4; k++) {
			// 2.05 s between rounds keeps the throttle from dropping the next gas reading.
			if (k > 0) Thread.sleep(2050);
			m.sendTemperature(20 + k);
			m.sendHumidity(50 + k);
			m.sendGas(0x16, 0.05f + k * 0.03f);
			idle(0);
			click(d, R.id.header_sync_iv);
			int size = k + 1;
			// Waits for both the server's count and the upload success toast before back-dating
			// the record.
			waitUntil(() -> server.records(cell).size() == size && "上传成功".equals(ShadowToast.getTextOfLatestToast()));
			// Back-dates the records: k = 0 and 1 get (-2, 10) and (-1, 10); k = 2 and 3 get (0,
			// 1) and (0, 5), which are today's.
			server.records(cell).get(k).addProperty("timestamp", k < 2 ? DateUtil.getTimeOfPerHour(k - 2, 10) : DateUtil.getTimeOfPerHour(0, k * 4 - 7));
		}
		click(d, R.id.device_main_cp);
		Activity tr = next(d);
		assertTrue(tr instanceof DeviceTrendAct);
		int[] charts = {R.id.device_trend_chart1, R.id.device_trend_chart2, R.id.device_trend_chart3, R.id.device_trend_chart4, R.id.device_trend_chart5};
		LineChart c1 = tr.findViewById(charts[0]), temp = tr.findViewById(R.id.device_trend_chart_temp), hum = tr.findViewById(R.id.device_trend_chart_hum);
		// Expected x-axis slot counts for the default, second and third radio views.
		int[] radios = {0, R.id.device_trend_radio2, R.id.device_trend_radio3}, slots = {42, 45, 2};
		for (int r = 0; r < 3; r++) {
			if (r > 0) tr.findViewById(radios[r]).performClick();
			int sl = slots[r];
			waitUntil(() -> c1.getData() != null && c1.getData().getXValCount() == sl);
			for (int id : charts) assertNotNull(((LineChart) tr.findViewById(id)).getData());
			// Maxima come from the two older records only: gas 0.08 is round k = 1 (0.05 + 0.03),
			// with temperature 21 and humidity 51 from the same round; today's higher values fill
			// no slot.
			assertEquals(0.08f, c1.getYChartMax(), 1e-6);
			assertEquals(21f, temp.getYChartMax(), 1e-6);
			assertEquals(51f, hum.getYChartMax(), 1e-6);
		}
		// The month and year shown are those of the k = 1 record's day.
		int[] date = DateUtil.getDetail(DateUtil.getTimeOfPerHour(-1, 10));
		assertEquals(date[1] + "月" + date[0], text(tr, R.id.trend_chart1_month_tv) + text(tr, R.id.trend_chart_hum_year_tv));
		click(tr, R.id.header_right_iv);
		assertTrue(page(shared(tr)).contains("0.08"));
	}

	@Test // no device toasts; a device behind the server firmware gets the dialog, the download goes to the DFU screen, DfuService reads it and connects
	public void firmwareUpgrade() throws Exception {
		MainAct a = home("13900001701", "AA:BB:CC:DD:17:01", "QHT-HOM");
		// The device upgrade menu needs a connected device.
		click(a, R.id.main_menu05_lay);
		assertEquals("目前没有连接到设备！", ShadowToast.getTextOfLatestToast());
		// Firmware 1.0 is behind the server's 1.1, so the upgrade screen offers an update.
		AirMonitor m = new AirMonitor("QHT-HOM-1", "AA:BB:CC:DD:17:01", "1.0");
		connect(a, 0, m, "1.0");
		click(a, R.id.main_menu05_lay);
		Activity u = next(a);
		assertTrue(u instanceof UpgradeDeviceAct);
		waitUntil(() -> ShadowDialog.getLatestDialog().isShowing());
		assertEquals("1.0 最新版本：1.1 家用版固件 1.1", text(u, R.id.upgrade_now_version_tv) + " " + text(u, R.id.upgrade_new_version_tv) + " " + text(u, R.id.upgrade_des_tv));
		assertEquals("检测到新的固件版本，是否升级？", confirm());
		waitUntil(() -> shadowOf(u).peekNextStartedActivity() != null);
		Intent dfu = shadowOf(u).getNextStartedActivity();
		assertEquals(DfuInitiatorActivity.class.getName(), dfu.getComponent().getClassName());
		File f = new File(dfu.getStringExtra(EXTRA_FILE_PATH));
		assertEquals("HOM.bin", f.getName());
		// The downloaded file must equal the server's HOM.bin, compared as UTF-8 text.
		assertEquals(page(server.base().replace("api", "files/fw/HOM.bin")), new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		DfuInitiatorActivity d = Robolectric.buildActivity(DfuInitiatorActivity.class, dfu).setup().get();
		m.advertise();
		idle(0);
		// Clears services started during setup, so the next one recorded comes from the list tap.
		shadowOf(d).clearStartedServices();
		((ListView) scanner(d).findViewById(R.id.dfu_scanner_list)).performItemClick(null, 0, 0);
		// Builds DfuService from that exact intent; startCommand runs its work.
		DfuService svc = Robolectric.buildService(DfuService.class, shadowOf(d).getNextStartedService()).create().startCommand(0, 1).get();
		waitUntil(() -> shadowOf(svc).getLastForegroundNotification() != null);
		Notification n = shadowOf(svc).getLastForegroundNotification();
		assertEquals("Update in progress…", "" + n.extras.get(Notification.EXTRA_TEXT));
		assertEquals(NotificationActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The upload fails against the monitor; two gatts on its mac, one from the app's connect
		// and one more, show DfuService did connect.
		waitUntil(() -> nm.getAllNotifications().stream().anyMatch(x -> "Upload failed".equals("" + x.extras.get(Notification.EXTRA_TITLE))));
		assertEquals(2, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(m.mac)).getBluetoothGatts().size());
	}

	@Test // no file finishes; the scanner lists each device once, picking one starts DfuService with the extras; cancel finishes
	public void dfuByIntent() throws Exception {
		// Without a file path the DFU screen finishes at once.
		assertTrue(open(DfuInitiatorActivity.class).isFinishing());
		AirMonitor m1 = new AirMonitor("DfuTarg", "AA:BB:CC:DD:18:01", "1.0"), m2 = new AirMonitor("QHT-CAR-1", "AA:BB:CC:DD:18:02", "1.0");
		Intent i = new Intent(app, DfuInitiatorActivity.class).putExtra(EXTRA_FILE_PATH, "/fw/CAR.zip");
		DfuInitiatorActivity d = Robolectric.buildActivity(DfuInitiatorActivity.class, i).setup().get();
		// m1 advertises twice, yet the list has two rows.
		m1.advertise();
		m2.advertise();
		m1.advertise();
		idle(0);
		ListView lv = scanner(d).findViewById(R.id.dfu_scanner_list);
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("DfuTarg " + m1.mac, text(row, R.id.dfu_scanner_item_name) + " " + text(row, R.id.dfu_scanner_item_addr));
		lv.performItemClick(row, 0, 0);
		Intent s = shadowOf(d).getNextStartedService();
		assertEquals(DfuService.class.getName(), s.getComponent().getClassName());
		// Address, name, path, file type 0, keep-bond false and no init path; the getters'
		// defaults -1 and true would show if those extras were missing.
		assertEquals(m1.mac + " DfuTarg /fw/CAR.zip 0 false false", s.getStringExtra(EXTRA_DEVICE_ADDRESS) + " " + s.getStringExtra(EXTRA_DEVICE_NAME) + " "
				+ s.getStringExtra(EXTRA_FILE_PATH) + " " + s.getIntExtra(EXTRA_FILE_TYPE, -1) + " " + s.getBooleanExtra(EXTRA_KEEP_BOND, true) + " " + s.hasExtra(EXTRA_INIT_FILE_PATH));
		assertTrue(d.isFinishing());
		d = Robolectric.buildActivity(DfuInitiatorActivity.class, i).setup().get();
		// Cancel finishes the screen and starts no service.
		scanner(d).findViewById(R.id.dfu_scanner_cancel_bt).performClick();
		idle(0);
		assertTrue(d.isFinishing());
		assertNull(shadowOf(d).getNextStartedService());
	}

	@Test // the DFU notification opens NotificationActivity, which starts the app only as task root, and finishes
	public void dfuNotification() {
		// An anonymous subclass calls getNotificationTarget, which the test cannot call on an
		// instance directly.
		assertEquals(NotificationActivity.class, new DfuService() {
			Class<?> target() {
				return getNotificationTarget();
			}
		}.target());
		Activity n = open(NotificationActivity.class);
		assertTrue(n.isFinishing());
		assertEquals(LoadingAct.class.getName(), shadowOf(n).getNextStartedActivity().getComponent().getClassName());
		ActivityController<NotificationActivity> c = Robolectric.buildActivity(NotificationActivity.class);
		// Not the task root: the screen still finishes but starts nothing.
		shadowOf(c.get()).setIsTaskRoot(false);
		assertTrue(c.setup().get().isFinishing());
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test // GATTManager: a second connect within the delay closes the first gatt; a retried command is written every 2 s, 5 times in all, then ACTION_DATA_NO_BACK; an answer stops only its command's resends
	public void resendUntilNoBackAndNotificationCancels() throws Exception {
		AirMonitor m = new AirMonitor("QHT-CAR-1", "AA:BB:CC:DD:21:01", "1.2");
		// Set by hand because no screen chose the device.
		AppData.nowSelectDevice = new QhtDevice();
		AppData.nowSelectDevice.mac = m.mac;
		AppData.nowSelectDevice.typeName = "QHT-CAR";
		// Two connects back to back: the first gatt must be closed and only the second kept open.
		GATTManager.get().connect(m.mac);
		GATTManager.get().connect(m.mac);
		ready(m, "1.2");
		List<BluetoothGatt> opened = shadowOf(GATTManager.get().getDevice()).getBluetoothGatts();
		assertEquals(2, opened.size());
		assertTrue(shadowOf(opened.get(0)).isClosed());
		assertFalse(shadowOf(opened.get(1)).isClosed());
		List<byte[]> noBack = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				noBack.add(i.getByteArrayExtra(GATTManager.EXTRA_DATA));
			}
		}, new IntentFilter(GATTManager.ACTION_DATA_NO_BACK));
		BluetoothGattCharacteristic w = opened.get(1).getService(GATTManager.UUID_SERVICE).getCharacteristic(GATTManager.UUID_WRITE_CHAR);
		// Each round checks the characteristic, then blanks it and advances 2 s: rounds 0 to 4
		// find cmd rewritten, round 5 finds the blank, and i / 5 gives 0,0,0,0,0,1, so one no-back
		// arrives after the fifth write.
		byte[] cmd = CmdUtil.getSendCMDBytes(0x30);
		GATTManager.get().sendData(cmd, true);
		for (int i = 0; i < 6; i++) {
			assertEquals("write " + i, i < 5, Arrays.equals(cmd, w.getValue()));
			assertEquals(i / 5, noBack.size());
			w.setValue(new byte[1]);
			idle(2000);
		}
		assertArrayEquals(cmd, noBack.get(0));
		// Two commands are queued, then the monitor answers; the temperature frame answers one of
		// them, and only cmd, left unanswered, reaches noBack again within 12 s.
		GATTManager.get().sendData(CmdUtil.getSendCMDBytes(45), true);
		GATTManager.get().sendData(cmd, true);
		m.pump();
		m.sendTemperature(20);
		idle(12000);
		assertEquals(2, noBack.size());
		assertArrayEquals(cmd, noBack.get(1));
	}

	/**
	 * Fixed password; each mac/type pair is bound, then MainAct is opened and waited on until it
	 * lists one device per pair.
	 */
	private MainAct home(String cell, String... devs) {
		String token = signIn(cell, "123456");
		for (int i = 0; i < devs.length; i += 2)
			api("POST", "/security/equipment", "{\"mac\":\"" + devs[i] + "\",\"typeName\":\"" + devs[i + 1] + "\"}", token);
		MainAct a = open(MainAct.class);
		waitUntil(() -> AppData.deviceList.size() == devs.length / 2);
		return a;
	}

	private static void tap(MainAct a, int pos) {
		AdapterView<?> g = a.findViewById(R.id.main_device_grid);
		// No view is passed; the grid's listener goes by position.
		g.performItemClick(null, pos, pos);
		idle(0);
	}

	private static String confirm() {
		Dialog d = ShadowDialog.getLatestDialog();
		// id 0 makes text read the message view itself.
		String msg = text(d.findViewById(R.id.custom_dialog_msg_tv), 0);
		d.findViewById(R.id.custom_dialog_right_bt).performClick();
		idle(0);
		return msg;
	}

	private static void connect(MainAct a, int pos, AirMonitor m, String version) throws Exception {
		tap(a, pos);
		assertEquals("是否连接该设备？", confirm());
		ready(m, version);
	}

	/**
	 * After 1 s of looper time, up to 200 rounds of a 50 ms real sleep; each round runs posted
	 * work, lets the monitor answer pending writes, and runs the callbacks that follow, until the
	 * clock is set and the version matches.
	 */
	private static void ready(AirMonitor m, String version) throws Exception {
		idle(1000);
		for (int i = 0; i < 200 && !(AppData.isHasSetTime && version.equals(AppData.device_version)); i++) {
			Thread.sleep(50);
			idle(0);
			m.pump();
			idle(0);
		}
		assertEquals(GATTManager.ACTION_STATE_SERVICE_OK, GATTManager.get().getState());
		assertTrue(AppData.isHasSetTime && version.equals(AppData.device_version));
	}

	private static void idle(long ms) {
		// idleFor moves the clock and runs due tasks; the plain idle then runs what those tasks
		// posted for now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Object v, int id) {
		// id 0 means v is the TextView itself; otherwise it is searched in an Activity or a View.
		View t = id == 0 ? (View) v : v instanceof Activity ? ((Activity) v).findViewById(id) : ((View) v).findViewById(id);
		return ((TextView) t).getText().toString();
	}

	private static Dialog scanner(DfuInitiatorActivity d) {
		// The scanner is the DFU screen's first fragment, and its dialog holds the device list.
		return ((ScannerFragment) d.getSupportFragmentManager().getFragments().get(0)).getDialog();
	}

	private static String shared(Activity a) {
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent c = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		Intent send = c.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The share text's second line is the share URL, served under /share/ on the same server.
		String[] text = send.getStringExtra(Intent.EXTRA_TEXT).split("\n");
		assertTrue(text[1].startsWith(server.base().replace("/api", "/share/")));
		return text[1];
	}

	private static String page(String url) throws Exception {
		try (java.io.InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
