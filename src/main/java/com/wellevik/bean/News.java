/*
 * A news entry stored in the news table by url: save writes or overwrites its row, and findByUrl
 * reads it back or returns null when no row matches.
 */
package com.wellevik.bean;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;

public class News {
	public String nm;
	public String url;
	public int read;

	public void save(Context ctx) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("nm", nm);
		values.put("read", read);
		DBHelper.replace(ctx, "news", values);
	}

	public static News findByUrl(Context ctx, String url) {
		List<ContentValues> rows = DBHelper.query(ctx, "news", "url=?", new String[] { url });
		if (rows.isEmpty()) {
			return null;
		}
		News n = new News();
		// The url comes from the argument, which the query matched exactly.
		n.url = url;
		n.nm = rows.get(0).getAsString("nm");
		n.read = rows.get(0).getAsInteger("read");
		return n;
	}
}
