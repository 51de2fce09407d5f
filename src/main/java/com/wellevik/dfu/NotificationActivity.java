/*
 * Starts LoadingAct only when this activity opened as the root of its task, meaning no app screen
 * sits below it, and finishes at once either way so it never stays visible.
 */
package com.wellevik.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.wellevik.ui.LoadingAct;

/**
 * DfuService's notification target: brings the app's task forward (starts the app when it has no
 * task), then finishes.
 */
public class NotificationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isTaskRoot()) {
			startActivity(new Intent(this, LoadingAct.class));
		}
		finish();
	}
}
