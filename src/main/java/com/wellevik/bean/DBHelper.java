/*
 * Each static call opens its own helper and closes it before returning, so no connection is kept
 * between calls. replace writes one row, and query copies every matching row into a ContentValues
 * list.
 */
package com.wellevik.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's local database: read news (by url) and logged-in users (by cell).
 */
class DBHelper extends SQLiteOpenHelper {

	private DBHelper(Context ctx) {
		super(ctx, "wellevik.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE news (url TEXT PRIMARY KEY, nm TEXT, read INTEGER)");
		db.execSQL("CREATE TABLE users (cell TEXT PRIMARY KEY, password TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	static void replace(Context ctx, String table, ContentValues values) {
		DBHelper helper = new DBHelper(ctx);
		// SQLite replace overwrites any row that has the same primary key, so saving a url or cell
		// twice keeps one row.
		helper.getWritableDatabase().replace(table, null, values);
		helper.close();
	}

	static List<ContentValues> query(Context ctx, String table, String selection, String[] args) {
		DBHelper helper = new DBHelper(ctx);
		// Null columns read every column, and a null selection reads every row.
		Cursor c = helper.getReadableDatabase().query(table, null, selection, args, null, null, null);
		List<ContentValues> rows = new ArrayList<ContentValues>();
		while (c.moveToNext()) {
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, row);
			rows.add(row);
		}
		// The cursor is closed before the helper that owns its database.
		c.close();
		helper.close();
		return rows;
	}
}
