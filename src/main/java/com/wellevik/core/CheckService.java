/*
 * The receiver is registered with LocalBroadcastManager in onCreate and removed in onDestroy, so
 * reconnects are tried only between those calls. Only senders in this process can reach it, and
 * the service returns no binder, so it can only be started.
 */
package com.wellevik.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.wellevik.AppData;

/**
 * While running, connects the selected device again when its link drops.
 */
public class CheckService extends Service {

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The selected device is read when the broadcast arrives; if none is selected, nothing
			// reconnects.
			if (AppData.nowSelectDevice != null) {
				GATTManager.get().connect(AppData.nowSelectDevice.mac);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(GATTManager.ACTION_STATE_DISCONNECTED));
	}

	@Override
	public void onDestroy() {
		// Unregistering before super ends the callbacks once the service is gone.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
