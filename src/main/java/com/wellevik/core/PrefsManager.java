/*
 * Wraps one private SharedPreferences file named "prefsdata" behind a process-wide instance,
 * storing the session token, startup and login flags, the last sync time, and the last user and
 * device as Gson JSON. init(ctx) must run before get(), which throws otherwise, and each init call
 * replaces the instance. Every save uses commit(), which writes to disk before returning.
 */
package com.wellevik.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.gson.Gson;
import com.wellevik.AppData;
import com.wellevik.bean.QhtDevice;
import com.wellevik.bean.User;

public class PrefsManager {
	private Context mCtx;
	private SharedPreferences prefs;
	private static PrefsManager mInstance;
	
	public static void init(Context ctx){
		mInstance = new PrefsManager(ctx);
	}
	
	public static PrefsManager get(){
		if(mInstance==null){
			throw new RuntimeException("PrefsManager==null");
		}
		return mInstance;
	}

	private PrefsManager(Context context) {
		this.mCtx = context;
		this.prefs = mCtx.getSharedPreferences("prefsdata", Context.MODE_PRIVATE);
	}

	/**
	 * 保存token 
	 */
	public void saveSessionToken(String token) {
		Editor editor = prefs.edit();
		editor.putString("SessionToken", token);
		editor.commit();
	}

	public String getSessionToken() {
		// Returns null when no token was saved; HttpTask then sends no Session-Token header.
		return prefs.getString("SessionToken", null);
	}
	
	/**
	 * 是否已显示启动介绍
	 */
	public void saveIsIntroduce(boolean isIntroduce){
		Editor editor = prefs.edit();
		editor.putBoolean("isIntroduce", isIntroduce);
		editor.commit();
	}
	
	public boolean getIsIntroduce(){
		return prefs.getBoolean("isIntroduce", false);
	}
	
	/**
	 * 是否已记住密码
	 */
	public void saveIsRememberPw(boolean isRememberPw){
		Editor editor = prefs.edit();
		editor.putBoolean("isRememberPw", isRememberPw);
		editor.commit();
	}
	
	public boolean getIsRememberPw(){
		// Defaults to true, so remembering the password is on until the user turns it off.
		return prefs.getBoolean("isRememberPw", true);
	}
	
	/**
	 * 是否自动登陆
	 */
	public void saveIsAutoLogin(boolean isAutoLogin){
		Editor editor = prefs.edit();
		editor.putBoolean("isAutoLogin", isAutoLogin);
		editor.commit();
	}
	
	public boolean getIsAutoLogin(){
		return prefs.getBoolean("isAutoLogin", false);
	}
	
	/**
	 * 最后一次数据同步的时间
	 */
	public void saveLastSyncDayTime(long syncDayTime){
		Editor editor = prefs.edit();
		editor.putLong("LastSyncDayTime", syncDayTime);
		editor.commit();
	}
	
	/**
	 * 最后一次数据同步的时间
	 */
	public long getLastSyncDayTime(){
		// Returns zero when no sync time has been saved.
		return prefs.getLong("LastSyncDayTime", 0);
	}
	
	/**
	 * 保存最后登陆用户
	 */
	public void saveLastLoginUser(User user){
		Editor editor = prefs.edit();
		editor.putString("lastLoginUser", AppData.gson.toJson(user));
		editor.commit();
	}
	
	/**
	 * 获取最后登陆用户
	 */
	public User getLastLoginUser(){
		User user = null;
		String userInfo = prefs.getString("lastLoginUser", "");
		// An unsaved user reads as the empty string and yields null; stored JSON is parsed with a
		// fresh Gson rather than AppData.gson.
		if (!"".equalsIgnoreCase(userInfo) && userInfo != null) {
			Gson gson = new Gson();
			user = gson.fromJson(userInfo, User.class);
		}
		return user;
	}
	
	/**
	 * 保存最后连接的Device
	 */
	public void saveLastConnectDevice(QhtDevice device){
		Editor editor = prefs.edit();
		editor.putString("LastConnectDevice", AppData.gson.toJson(device));
		editor.commit();
	}
	
	public QhtDevice getLastConnectDevice(){
		String deviceInfo = prefs.getString("LastConnectDevice", "");
		// With nothing saved this parses the empty string, for which Gson returns null.
		return AppData.gson.fromJson(deviceInfo, QhtDevice.class);
	}
	
	/**
	 * 保存各个模块第一次登陆
	 */
	public void saveIsFirstEnter(String key, boolean isFirst){
		Editor editor = prefs.edit();
		// These keys share the file with the fixed keys above, so a module key equal to one of
		// them would overwrite it.
		editor.putBoolean(key, isFirst);
		editor.commit();
	}
	
	public boolean getIsFirstEnter(String key){
		return prefs.getBoolean(key, true);
	}

}
