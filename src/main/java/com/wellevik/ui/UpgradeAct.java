/*
 * Finds out whether a newer app version exists, then downloads and installs it. Version info is
 * cached in AppData.version_app. If it is present, checkUpdate runs at once; otherwise a GET fills
 * the cache first. checkUpdate compares the server version with the installed version name and
 * shows the upgrade button when the server is newer. It then starts a forced download immediately
 * or asks with a dialog. doDownload saves the APK to external storage, shows progress in KB, and
 * installs only a file signed like this app; a failed forced update exits the app.
 */
package com.wellevik.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.common.ui.base.BaseAct;
import com.common.utils.AppUtil;
import com.wellevik.App;
import com.wellevik.AppData;
import com.wellevik.Config;
import com.wellevik.R;
import com.wellevik.bean.Version;
import com.wellevik.core.DownloadTask;
import com.wellevik.core.FileManager;
import com.wellevik.core.HttpTask;
import com.umeng.analytics.MobclickAgent;

/**
 * 软件更新
 */
public class UpgradeAct extends BaseAct {
	private final String mPageName = "UpgradeAct";

	TextView mNowVersionTv, mNewVersionTv, mDesTv;
	Button mUpgradeBt;

	/**
	 * Set only by checkUpdate; true when compareVersion ranks the server version above the
	 * installed one.
	 */
	boolean isHasNew;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_act);

		((TextView) findViewById(R.id.header_title_tv)).setText("软件升级");
		findViewById(R.id.header_left_iv).setVisibility(View.VISIBLE);
		findViewById(R.id.header_right_iv).setVisibility(View.INVISIBLE);

		mNowVersionTv = (TextView) findViewById(R.id.upgrade_now_version_tv);
		mNewVersionTv = (TextView) findViewById(R.id.upgrade_new_version_tv);
		mUpgradeBt = (Button) findViewById(R.id.upgrade_bt);
		mDesTv = (TextView) findViewById(R.id.upgrade_des_tv);
		// Hidden until checkUpdate finds a newer version, so the click case below runs only after
		// AppData.version_app has been filled.
		mUpgradeBt.setVisibility(View.GONE);

		getNewVersion();
		AppUtil.setStatusPadding(mCtx, R.id.header_lay);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_left_iv:
			AppUtil.finish(mCtx);
			break;
		case R.id.upgrade_bt:
			doDownload(AppData.version_app.url, AppData.version_app.forced);
			break;
		}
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

	/**
	 * 获取最新版本信息
	 */
	private void getNewVersion() {
		if (AppData.version_app != null) {
			checkUpdate();
		} else {
			HttpTask task = new HttpTask(mCtx, Config.Urls.version_app, null);
			// The progress dialog cannot be cancelled while the version request runs; the GET
			// carries no body.
			task.setCancelPd(false).setPdMsg("正在获取最新版本信息...")
					.setMethod(Request.Method.GET)
					.addResponseListener(new HttpTask.ResponseListener() {
						@Override
						public void onResponse(int responseCode, Object data)
								throws Exception {
							if (responseCode == Config.HttpCode.SUCCESSFUL) {
								// Parsed into the shared cache, so reopening this screen skips the
								// request.
								AppData.version_app = AppData.gson.fromJson(
										data.toString(), Version.class);
								checkUpdate();
							}
						}
					}).start();
		}
	}

	/**
	 * 检查版本信息
	 */
	private void checkUpdate() {
		// Both callers reach this point only after version_app is set, so this branch covers a
		// parse that produced null.
		if (AppData.version_app == null) {
			App.toast(mCtx, "获取版本信息出错...");
		} else {
			String nowName = AppUtil.getVersionName(mCtx);
			mNowVersionTv.setText("" + nowName);
			mNewVersionTv.setText("最新版本：" + AppData.version_app.versionNumber);
			mDesTv.setText(AppData.version_app.desc);

			// A positive compareVersion result counts as a newer server version. Any other result
			// hides the button.
			if (AppUtil.compareVersion(AppData.version_app.versionNumber, nowName) > 0) {
				isHasNew = true;
			} else {
				isHasNew = false;
			}

			if (isHasNew) {
				mUpgradeBt.setVisibility(View.VISIBLE);
				// A forced update downloads without asking, and its onFailed exits the app.
				if (AppData.version_app.forced) {
					doDownload(AppData.version_app.url, true);
				} else {
					CustomDialog dialog = new CustomDialog(mCtx);
					dialog.setMsg("检测到新版本，是否升级？")
							.isCancelable(false)
							.setChooseListener(new CustomDialog.ChooseListener() {
								@Override
								public void onChoose(int which) {
									// A choice of 2 is taken as confirmation; any other choice
									// leaves the button visible for a later manual start.
									if (which == 2) {
										doDownload(AppData.version_app.url,
												false);
									}
								}
							}).show();
				}
			} else {
				mUpgradeBt.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 执行下载
	 */
	private void doDownload(String url, final boolean isForce) {
		// A null base directory means no external storage, and it is checked before any dialog is
		// shown.
		if (FileManager.get().getBaseDirPath() == null) {
			App.toast(mCtx, "没有外部存储卡，不能升级");
			return;
		}

		final ProgressDialog pd = new ProgressDialog(mCtx);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在升级新版本...");
		pd.setCancelable(false);
		pd.show();

		// The version number goes into the file name, e.g. versionNumber "2.0.1" gives base path +
		// "update2.0.1.apk".
		final String filepath = FileManager.get().getBaseDirPath() + "update"
				+ AppData.version_app.versionNumber + ".apk";
		DownloadTask task = new DownloadTask(mCtx, url, filepath, false,
				new DownloadTask.DownloadListener() {
					@Override
					public void onFailed(String url) {
						// onFailed is also called from onComplete on a signature mismatch, so the
						// dialog is always dismissed. The toast and the forced exit are posted to
						// the UI thread.
						pd.dismiss();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								App.toast(mCtx, "下载失败");
								if (isForce) {
									App.exit();
								}
							}
						});
					}

					@Override
					public void onDownloading(String url, long totalSize,
							long downSize) {
						// Byte counts are shown in KB. For example, 5,242,880 total bytes gives a
						// max of 5120, and the format prints progress then max, as in
						// "2560kb/5120kb".
						pd.setMax((int) (totalSize / 1024));
						pd.setProgress((int) (downSize / 1024));
						pd.setProgressNumberFormat("%1dkb/%2dkb");
					}

					@Override
					public void onComplete(String url, String localPath) {
						// The downloaded APK is installed only if isSignedLikeThisApp accepts it.
						// Otherwise it is treated as a failed download, which for a forced update
						// exits the app.
						if (!LoadingAct.isSignedLikeThisApp(mCtx, localPath)) {
							onFailed(url);
							return;
						}
						pd.dismiss();
						AppUtil.installApk(mCtx, localPath, false);
					}
				});
		task.start();
	}

}
