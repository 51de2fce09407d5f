/*
 * Keeps one process-wide helper around the system NotificationManager that posts plain and
 * download-progress notifications and tracks the ids it hands out. init(context) must run before
 * get(), which throws otherwise; later init calls keep the first instance and its context.
 */
package com.wellevik.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.wellevik.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotifiManager {
	static NotifiManager mInstance;
	static Context mCtx;
	NotificationManager mNm;
	final String TAG = "NotificatManager";
	/**
	 * Holds ids from createOneId that have not yet been passed to cancel(int); cancelAll does not
	 * clear it, so those ids stay reserved.
	 */
	List<Integer> mIdList = new ArrayList<Integer>();

	private NotifiManager(Context context) {
		mCtx = context;
		mNm = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static NotifiManager get() {
		if (mInstance == null) {
			throw new RuntimeException("NotificatManager==null");
		}
		return mInstance;
	}

	public static NotifiManager init(Context context) {
		if (mInstance == null) {
			mInstance = new NotifiManager(context);
		}
		return mInstance;
	}

	public int createOneId() {
		// The lowest id not in the list: an id is handed out again only after cancel(id).
		int id = 0;
		while (mIdList.contains(id)) {
			id++;
		}
		mIdList.add(id);
		return id;
	}

	public void showNormal(String title, String contentText, String subText, PendingIntent pi, int notifId) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mCtx);
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setContentIntent(pi);
		mBuilder.setAutoCancel(true);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.ic_launcher));
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(contentText);
		mBuilder.setSubText(subText);
		mNm.notify(notifId, mBuilder.build());
	}

	public void showDownload(long max, long current, int notifId) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mCtx);
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setContentTitle("正在下载");
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setAutoCancel(true);
		mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
		// Both values are narrowed to int, so byte counts above Integer.MAX_VALUE (about 2 GB)
		// wrap and give a wrong bar.
		mBuilder.setProgress((int) max, (int) current, false);
		mNm.notify(notifId, mBuilder.build());
	}

	public void cancelAll() {
		// Only ids handed out by createOneId are cancelled; notifications posted under other ids
		// stay visible.
		Iterator<Integer> iterator = mIdList.iterator();
		while (iterator.hasNext()) {
			int id = iterator.next();
			mNm.cancel(id);
		}
	}

	public void cancel(int notifId) {
		// Integer.valueOf makes this remove the matching value rather than the element at index
		// notifId.
		mIdList.remove(Integer.valueOf(notifId));
		mNm.cancel(notifId);
	}
}
