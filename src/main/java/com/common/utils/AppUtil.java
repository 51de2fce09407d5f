/*
 * Static helpers over an Android Context: dp conversion, network and feature checks, starting
 * activities and the package installer, hiding the keyboard, status-bar padding and version
 * strings. Several of them cast the Context to Activity, so they need an activity rather than an
 * application or service context.
 */
package com.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

public class AppUtil {

	public static void killMyProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static int dip2px(Context ctx, float dp) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 gives 4.5
		// + 0.5 = 5.
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as unavailable.
		return info != null && info.isConnected();
	}

	public static void startActivity(Context ctx, Class<?> cls) {
		// A null bundle, null flags and request code -1 make this a plain start with no result
		// expected.
		startActivity(ctx, cls, null, null, -1);
	}

	public static void startActivity(Context ctx, Class<?> cls, int flags) {
		startActivity(ctx, cls, null, flags, -1);
	}

	public static void startActivity(Context ctx, Class<?> cls, Bundle bundle) {
		startActivity(ctx, cls, bundle, null, -1);
	}

	// requestCode >= 0 starts for a result when ctx is an Activity
	public static void startActivity(Context ctx, Class<?> cls, Bundle bundle, Integer flags, int requestCode) {
		Intent intent = new Intent(ctx, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		if (flags != null) {
			intent.addFlags(flags);
		}
		// An Activity always gets startActivityForResult, which treats a negative code as a plain
		// start.
		if (ctx instanceof Activity) {
			((Activity) ctx).startActivityForResult(intent, requestCode);
		} else {
			// Starting an activity from a non-activity context needs a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}
	}

	public static void finish(Context ctx) {
		((Activity) ctx).finish();
	}

	public static void setStatusPadding(Context ctx, int viewId) {
		View v = ((Activity) ctx).findViewById(viewId);
		if (v == null) {
			return;
		}
		int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
		int h = id > 0 ? ctx.getResources().getDimensionPixelSize(id) : 0;
		// Adds to the current top padding, so each call adds the status bar height again.
		v.setPadding(v.getPaddingLeft(), v.getPaddingTop() + h, v.getPaddingRight(), v.getPaddingBottom());
	}

	public static boolean isFeatureSupported(Context ctx, String feature) {
		return ctx.getPackageManager().hasSystemFeature(feature);
	}

	public static void hideImm(Context ctx) {
		View v = ((Activity) ctx).getCurrentFocus();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	public static String getVersionName(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Gives an empty string when the package lookup fails.
			return "";
		}
	}

	/** Compares dotted versions part by part, numeric parts as numbers, so 1.10 is newer than 1.9. */
	public static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// A missing part counts as 0, so 1.2 and 1.2.0 compare equal.
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			// Parts are compared as numbers only when both are all digits, otherwise as text
			// ignoring case, e.g. 2a before 2b; callers should use the sign of the result, not its
			// size.
			int d = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareToIgnoreCase(q);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	// the boolean is not used by any caller's flow
	public static void installApk(Context ctx, String path, boolean unused) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// The installer is started as a new task because ctx need not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
}
