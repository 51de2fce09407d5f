// Stand-in for the share SDK's OnekeyShare: keeps what it is given and opens the system share sheet; not the real SDK.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class OnekeyShare {

	private String mTitle, mTitleUrl, mText, mImagePath, mImageUrl, mUrl, mSite, mSiteUrl;

	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setTitleUrl(String url) {
		mTitleUrl = url;
	}

	public void setText(String text) {
		mText = text;
	}

	public void setImagePath(String path) {
		mImagePath = path;
	}

	public void setImageUrl(String url) {
		mImageUrl = url;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setSite(String site) {
		mSite = site;
	}

	public void setSiteUrl(String url) {
		mSiteUrl = url;
	}

	/**
	 * Opens the system chooser, not the SDK's platform grid; titleUrl, imageUrl, url, site and
	 * siteUrl are ignored.
	 */
	public void show(Context context) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
		send.putExtra(Intent.EXTRA_TEXT, mText);
		send.setType("text/plain");
		if (mImagePath != null) {
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mImagePath)));
			send.setType("image/*");
		}
		Intent chooser = Intent.createChooser(send, mTitle);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
