/*
 * Logs info and error messages under one fixed tag, but only after init(true); until init runs,
 * sDebug stays false and nothing is written.
 */
package com.common.utils;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "LogUtil";
	private static boolean sDebug;

	public static void init(boolean debug) {
		sDebug = debug;
	}

	public static void i(String msg) {
		if (sDebug) {
			Log.i(TAG, String.valueOf(msg));
		}
	}

	public static void e(String msg) {
		if (sDebug) {
			Log.e(TAG, String.valueOf(msg));
		}
	}
}
