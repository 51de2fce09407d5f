/*
 * Writes a bitmap to a file path in the given format at full quality, creating any missing parent
 * folders first.
 */
package com.common.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtil {

	public static void saveBitmapToLocal(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, 100, out);
		} catch (IOException e) {
			// A failed write is only printed; the caller gets no signal.
			e.printStackTrace();
		}
	}
}
