/*
 * Two-button message dialog whose setters return the dialog for chaining. show applies the button
 * texts, and a click dismisses the dialog and passes the chosen number to ChooseListener.
 */
package com.wellevik.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.wellevik.R;

/**
 * A message with two buttons: left (cancel) chooses 1, right (confirm) chooses 2. One instance
 * can be shown again; button texts set by setBtStr hold for the next show only.
 */
public class CustomDialog extends Dialog implements View.OnClickListener {
	private TextView mMsgTv;
	private Button mLeftBt, mRightBt;
	private String mLeftStr = "取消", mRightStr = "确定";
	private ChooseListener mListener;

	public CustomDialog(Context context) {
		super(context);
		// The no-title feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);
		mMsgTv = (TextView) findViewById(R.id.custom_dialog_msg_tv);
		mLeftBt = (Button) findViewById(R.id.custom_dialog_left_bt);
		mRightBt = (Button) findViewById(R.id.custom_dialog_right_bt);
		mLeftBt.setOnClickListener(this);
		mRightBt.setOnClickListener(this);
	}

	public CustomDialog setMsg(String msg) {
		mMsgTv.setText(msg);
		return this;
	}

	public CustomDialog setChooseListener(ChooseListener listener) {
		mListener = listener;
		return this;
	}

	public CustomDialog isCancelable(boolean cancelable) {
		setCancelable(cancelable);
		return this;
	}

	/**
	 * Does the same as isCancelable.
	 */
	public CustomDialog setIsCancelable(boolean cancelable) {
		return isCancelable(cancelable);
	}

	public CustomDialog setBtStr(String left, String right) {
		mLeftStr = left;
		mRightStr = right;
		return this;
	}

	@Override
	public void show() {
		mLeftBt.setText(mLeftStr);
		mRightBt.setText(mRightStr);
		// The defaults are restored after the texts are applied, so this show still uses any
		// setBtStr values.
		mLeftStr = "取消";
		mRightStr = "确定";
		super.show();
	}

	@Override
	public void onClick(View v) {
		// A listener must be set before any click; the dialog is dismissed before the listener
		// runs.
		dismiss();
		// Any view other than the right button reports 1.
		mListener.onChoose(v == mRightBt ? 2 : 1);
	}

	public interface ChooseListener {
		void onChoose(int which);
	}
}
