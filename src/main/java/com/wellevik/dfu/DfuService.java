/*
 * Runs the DFU base service unchanged, except that its notification opens NotificationActivity.
 */
package com.wellevik.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		// The notification opens NotificationActivity.
		return NotificationActivity.class;
	}
}
