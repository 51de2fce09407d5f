/*
 * Base class for the Robolectric screen tests. A static block starts one ApiServer per class
 * loader and publishes its address under the property the app's API base is read from. Before each
 * test, a hook returns the shared Application, the AppData statics, Bluetooth and GATTManager to a
 * known state. Subclasses drive screens with open, next, type and click. They pump the main looper
 * with waitUntil while replies arrive on other threads, and seed server data through api and
 * signIn. signIn has to run before any screen that reads the session token is opened.
 */
package com.wellevik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellevik.core.GATTManager;
import com.wellevik.core.PrefsManager;
import com.wellevik.stubs.ApiServer;
import com.wellevik.utils.InstantDataUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs the app in Robolectric against the API server stand-in, which each sandbox starts once. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Started once in the static block and shared by every subclass in the sandbox; tests read its
	 * recorded devices, records, news and versions to check what the app sent.
	 */
	protected static final ApiServer server;

	static {
		// A static initializer cannot throw checked exceptions, so a failed start is rethrown
		// unchecked and every subclass then fails to load.
		try {
			server = ApiServer.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Set only after the server is bound, so the published base carries its real port.
		System.setProperty("wellevik.api.base", server.base());
	}

	protected Application app;

	@Before
	public void resetApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// One App a process: drop the receivers that earlier tests' App and screens left registered.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
		// The receiver map is read by reflection; every receiver except App's own
		// UARTStatusChangeReceiver is unregistered, so broadcasts in this test never reach screens
		// left over from earlier ones.
		Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		Field mine = App.class.getDeclaredField("UARTStatusChangeReceiver");
		receivers.setAccessible(true);
		mine.setAccessible(true);
		// Keys are copied to an array first because unregisterReceiver changes the map while it is
		// being walked.
		for (Object r : ((Map<?, ?>) receivers.get(lbm)).keySet().toArray())
			if (r != mine.get(app)) lbm.unregisterReceiver((BroadcastReceiver) r);
		// Without this, this test's first gas frame could fall within 2 s of one from an earlier
		// test.
		clearGasThrottle();
		// BLE is reported as present for every test.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// AppData keeps session, device and news state in statics that outlive a test within the
		// process, so each field is emptied here.
		AppData.user = null;
		AppData.nowSelectDevice = AppData.nowConnectDevice = null;
		AppData.deviceList.clear();
		AppData.newsList.clear();
		AppData.deviceTypeList.clear();
		AppData.newsKeyWords = "";
		AppData.version_app = AppData.version_car = AppData.version_home = AppData.version_exp = AppData.version_com = null;
		AppData.reset();
		// The adapter starts enabled in every test; tests that need it off call disable
		// themselves.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Runs after the adapter is enabled, with the current Application.
		GATTManager.init(app);
	}

	/** Clears InstantDataUtil's shared 2 s gas throttle, which runs on the real clock. */
	protected static void clearGasThrottle() throws Exception {
		Field throttle = InstantDataUtil.class.getDeclaredField("lastReceiveGasTime");
		throttle.setAccessible(true);
		throttle.setLong(null, 0);
	}

	/** Runs the main looper until the condition holds (the server and downloads answer on other threads). */
	protected static void waitUntil(BooleanSupplier condition) {
		// Up to 500 rounds of idle plus a 20 ms sleep, about 10 s of real time; idling each round
		// lets callbacks posted from server or download threads run, and the final assert fails
		// with "timed out".
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected static void waitForToast(String text) {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static <T extends Activity> T open(Class<T> cls) {
		// setup runs the full create, start and resume sequence, so the returned activity is
		// already visible.
		return Robolectric.buildActivity(cls).setup().get();
	}

	/** Opens the activity the given one (or the application, when null) started last. */
	protected Activity next(Activity from) {
		// getNextStartedActivity consumes the intent, so a second call for the same start finds
		// nothing and fails the assert.
		Intent i = from == null ? shadowOf(app).getNextStartedActivity() : shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", i != null);
		try {
			return (Activity) Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		// performClick returns false when the view has no click listener, which fails the test
		// rather than doing nothing; the idle then runs work the click posted.
		assertTrue("not clickable", v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the server directly, for a test's own setup and checks. */
	protected static JsonObject api(String method, String path, String body, String token) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server.base() + path).openConnection();
			c.setRequestMethod(method);
			c.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			// A null token leaves the request without a session header, as the /insecure paths are
			// called.
			if (token != null) c.setRequestProperty("Session-Token", token);
			if (body != null) {
				c.setDoOutput(true);
				try (OutputStream o = c.getOutputStream()) {
					o.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			// A non-2xx status makes getInputStream throw, which comes out as a RuntimeException;
			// the body must be a JSON object.
			return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Registers the cell on the server and logs in as the app does, leaving the session token in the prefs. */
	protected String signIn(String cell, String password) {
		// Order matters: request a register code, register with the code the server recorded for
		// that cell, then sign in; the token is field t inside m of the sign-in reply.
		api("POST", "/insecure/verify_code", "{\"cell\":\"" + cell + "\",\"type\":\"register\"}", null);
		api("POST", "/insecure/register", "{\"cell\":\"" + cell + "\",\"code\":\"" + server.lastCode(cell) + "\",\"password\":\"" + password + "\"}", null);
		String token = api("POST", "/insecure/signin", "{\"cell\":\"" + cell + "\",\"password\":\"" + password + "\"}", null)
				.getAsJsonObject("m").get("t").getAsString();
		// The token goes into prefs and the user into AppData, so screens opened next behave as
		// after a real login.
		PrefsManager.get().saveSessionToken(token);
		AppData.user = new com.wellevik.bean.User();
		AppData.user.cell = cell;
		AppData.user.password = password;
		return token;
	}
}
