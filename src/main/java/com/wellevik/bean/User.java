/*
 * A user row in the local users table keyed by cell: save writes or overwrites it, and findAll
 * lists every saved user.
 */
package com.wellevik.bean;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class User {
	public String cell;
	public String password;

	public void save(Context ctx) {
		ContentValues values = new ContentValues();
		values.put("cell", cell);
		values.put("password", password);
		// Saving the same cell with a new password leaves one row that holds the new one.
		DBHelper.replace(ctx, "users", values);
	}

	public static List<User> findAll(Context ctx) {
		List<User> users = new ArrayList<User>();
		for (ContentValues row : DBHelper.query(ctx, "users", null, null)) {
			User u = new User();
			u.cell = row.getAsString("cell");
			u.password = row.getAsString("password");
			users.add(u);
		}
		return users;
	}
}
