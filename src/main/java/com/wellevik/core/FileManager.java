/*
 * Singleton around the app-specific folder on external storage; get returns whatever instance init
 * last created, and getBaseDirPath resolves the folder, creating it if needed, on every call.
 */
package com.wellevik.core;

import android.content.Context;

import java.io.File;

/**
 * The app's folder on external storage. init must run before get.
 */
public class FileManager {
	private static FileManager mInstance;
	private Context mCtx;

	private FileManager(Context ctx) {
		mCtx = ctx;
	}

	public static void init(Context ctx) {
		mInstance = new FileManager(ctx);
	}

	public static FileManager get() {
		return mInstance;
	}

	/**
	 * Ends with a separator; null when there is no external storage.
	 */
	public String getBaseDirPath() {
		File dir = mCtx.getExternalFilesDir(null);
		// Returns null when storage is absent or the folder cannot be created.
		if (dir == null || (!dir.exists() && !dir.mkdirs())) {
			return null;
		}
		return dir.getAbsolutePath() + File.separator;
	}
}
