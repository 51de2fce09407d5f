/*
 * Shows a web page whose URL and title arrive as intent extras, and keeps link navigation inside
 * the WebView except for phone and SMS links. The Chrome client feeds load progress to the bar,
 * and the view client shows or hides the bar at page start, finish and error. Back walks the
 * WebView history before closing the screen, and the WebView is destroyed with the activity.
 */
package com.wellevik.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.common.ui.base.BaseAct;
import com.common.utils.AppUtil;
import com.common.utils.LogUtil;
import com.wellevik.R;
import com.wellevik.utils.ShareUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 简单的加载web的activity
 */
public class WebAct extends BaseAct {
	private final String mPageName = "WebAct";

	WebView mWebView;
	ProgressBar mProgressBar;
	String mTitle, mUrl;

	/**
	 * Callers put the page URL and header title under these keys; a missing title leaves the
	 * header empty.
	 */
	public static final String EXTRA_WEB_URI = "extra_web_uri";
	public static final String EXTRA_WEB_TITLE = "extra_web_title";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_act);

		mWebView = (WebView) findViewById(R.id.web_webview);
		mProgressBar = (ProgressBar) findViewById(R.id.web_progress_bar);
		mUrl = getIntent().getStringExtra(EXTRA_WEB_URI);
		mTitle = getIntent().getStringExtra(EXTRA_WEB_TITLE);
		LogUtil.i(mTitle + "  mUri=" + mUrl);

		((TextView) findViewById(R.id.header_title_tv)).setText(mTitle);
		((ImageView) findViewById(R.id.header_right_iv))
				.setImageResource(R.drawable.common_share);
		findViewById(R.id.header_left_iv).setVisibility(View.VISIBLE);
		// The share icon is set but stays invisible, so the share case in onClick runs only if the
		// icon is made visible.
		findViewById(R.id.header_right_iv).setVisibility(View.INVISIBLE);

		mWebView.getSettings().setJavaScriptEnabled(true);// 开启JavaScript支持
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Every callback checks the bar for null before touching it.
				if (mProgressBar != null) {
					mProgressBar.setProgress(newProgress);
				}
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("tel:") || url.startsWith("sms:")) {
					// 电话，短信交给系统处理
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
				} else {
					// Every other URL loads in this WebView. Returning true for both branches
					// tells the WebView the navigation was handled here.
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Hides the bar on a load error so it does not stay on screen.
				if (mProgressBar != null) {
					mProgressBar.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (mProgressBar != null) {
					mProgressBar.setVisibility(View.VISIBLE);
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (mProgressBar != null) {
					mProgressBar.setVisibility(View.INVISIBLE);
				}
				super.onPageFinished(view, url);
			}
		});

		mWebView.loadUrl(mUrl);

		AppUtil.setStatusPadding(mCtx, R.id.header_lay);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_left_iv:
			AppUtil.finish(mCtx);
			break;
		case R.id.header_right_iv:
			// Shares mUrl, the URL from the intent, even after the user has navigated to another
			// page.
			ShareUtil.show(mCtx, "分享", "青核桃空气卫士", mUrl, null, null);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first steps through the WebView's own history and closes the screen only when there
		// is none left.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			AppUtil.finish(mCtx);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the WebView once the activity is being destroyed.
		mWebView.destroy();
	}

}
