/*
 * Base activity for the app's screens: onCreate stores the activity and an inflater built from it,
 * so subclasses must call super.onCreate before using mCtx or mLayoutInft, and each supplies its
 * own onClick.
 */
package com.common.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

public abstract class BaseAct extends FragmentActivity implements View.OnClickListener {
	protected Activity mCtx;
	protected LayoutInflater mLayoutInft;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCtx = this;
		mLayoutInft = LayoutInflater.from(this);
	}
}
