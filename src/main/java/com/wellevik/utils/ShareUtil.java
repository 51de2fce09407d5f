/*
 * Opens the OnekeyShare panel with a title, the content followed by the URL on a new line, and one
 * image. The image is chosen in this order: a local path, then a remote URL, and otherwise the
 * launcher icon saved as share.jpg in the app's base directory.
 */
package com.wellevik.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.common.utils.ImageUtil;
import com.wellevik.R;
import com.wellevik.core.FileManager;

public class ShareUtil {

	public static void show(Activity act, String title, String content,
			String url, String imgLocalPath, String imgPath) {

		OnekeyShare oks = new OnekeyShare();

		oks.disableSSOWhenAuthorize();

		oks.setTitle(title);
		oks.setTitleUrl(url);

		// Plain string joining turns a null content or url into the text "null".
		String contentStr = content + "\n" + url;
		oks.setText(contentStr);

		if (!TextUtils.isEmpty(imgLocalPath)) {
			oks.setImagePath(imgLocalPath);

		} else if (!TextUtils.isEmpty(imgPath)) {
			oks.setImageUrl(imgPath);

		} else {
			// default
			Bitmap bitmap = BitmapFactory.decodeResource(act.getResources(),
					R.drawable.ic_launcher);
			String shareImgPath = FileManager.get().getBaseDirPath()
					+ "share.jpg";

			ImageUtil.saveBitmapToLocal(bitmap, shareImgPath,
					Bitmap.CompressFormat.JPEG);

			oks.setImagePath(shareImgPath);
		}

		oks.setUrl(url);
		oks.setSite(act.getString(R.string.app_name));
		oks.setSiteUrl(url);
		oks.show(act);
	}
}
