/*
 * Robolectric tests of the start-up path: LoadingAct, the launcher screen, waits for the version
 * info and server time from AppTest's fake server, then after a delay opens IntroduceAct on first
 * run, or LoginAct or MainAct according to the saved prefs. show() prints a screen's visible texts
 * and renders it to a PNG under target/screens, with collect() walking the view tree for the
 * texts.
 */
package com.wellevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellevik.core.PrefsManager;
import com.wellevik.ui.IntroduceAct;
import com.wellevik.ui.LoadingAct;
import com.wellevik.ui.LoginAct;
import com.wellevik.ui.MainAct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The README's start: the launcher screen, then the first screen a new user gets. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

	@Test
	public void splashGoesToIntroOnFirstRun() throws Exception {
		server.versions.getAsJsonObject("apk").addProperty("versionNumber", "1.0");
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoadingAct.class.getName(), launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(LoadingAct.class, launch).setup().get();
		show(splash, 1);
		waitUntil(() -> AppData.version_app != null && AppData.serverTime > 0);
		// Three seconds of main-looper time let the splash's delayed move to the next screen run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(splash.isFinishing());
		Activity intro = next(splash);
		assertTrue(intro instanceof IntroduceAct);
		show(intro, 2);
	}

	@Test // after the intro, LoginAct; with auto-login and a saved user, MainAct
	public void splashGoesToLoginOrSavedUsersHome() {
		server.versions.getAsJsonObject("apk").addProperty("versionNumber", "1.0");
		// With the intro marked as seen, the splash chooses between login and the saved user's
		// home screen.
		PrefsManager.get().saveIsIntroduce(true);
		signIn("13900000001", "secret1");
		PrefsManager.get().saveLastLoginUser(AppData.user);
		for (boolean auto : new boolean[] { false, true }) {
			PrefsManager.get().saveIsAutoLogin(auto);
			// Cleared on each pass, so the wait below waits for this run's fetch and not the
			// previous one.
			AppData.version_app = null;
			Activity splash = open(LoadingAct.class);
			waitUntil(() -> AppData.version_app != null);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertEquals(auto ? MainAct.class : LoginAct.class, next(splash).getClass());
		}
		assertEquals("13900000001", AppData.user.cell);
	}

	/** Prints the screen (activity and visible texts) and saves it as a PNG under target/screens. */
	static void show(Activity a, int n) throws Exception {
		View root = a.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("SCREEN " + n + ": " + a.getClass().getSimpleName() + texts);
		// An exact 720x1280 measure and layout give the bitmap the same size as the laid-out
		// views.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream o = new FileOutputStream(new File(dir, n + "-" + a.getClass().getSimpleName() + ".png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	static void collect(View v, StringBuilder out) {
		// A hidden view is skipped together with all its children.
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" | ").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}
}
