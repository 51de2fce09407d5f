/*
 * Splash screen that records the screen size, closes on devices without Bluetooth LE or below API
 * 18, and then asks the server for the latest app version. A newer version leads to either a
 * forced download or an optional-update dialog; every other outcome goes to checkEnter, which
 * waits until MIN_TIME has passed since startTime and then routes to the intro, login or main
 * screen. Device firmware versions and server time are fetched at the same time into AppData and
 * never hold up navigation. A downloaded APK is installed only if its package name and signatures
 * match the running app.
 */
package com.wellevik.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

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
import com.wellevik.core.GATTManager;
import com.wellevik.core.HttpTask;
import com.wellevik.core.PrefsManager;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;

import java.util.Arrays;

public class LoadingAct extends BaseAct {

	private final String mPageName = "LoadingAct";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_act);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Screen size is kept in static AppData fields so other screens can read it.
		AppData.screenWidth = displayMetrics.widthPixels;
		AppData.screenHeight = displayMetrics.heightPixels;

		// Both Bluetooth LE and API 18 (JELLY_BEAN_MR2) are required; the early return means no
		// request is sent and GATTManager is not initialised.
		if (!AppUtil.isFeatureSupported(mCtx, PackageManager.FEATURE_BLUETOOTH_LE)
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Toast.makeText(mCtx, "设备不支持该应用", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// startTime is set before the version request starts, because checkEnter measures the
		// minimum splash time from this moment.
		startTime = System.currentTimeMillis();
		new HttpTask(mCtx, Config.Urls.version_app, null).setNeedToken(false).setShowError(false)
				.setShowPd(false).setMethod(Request.Method.GET)
				.addResponseListener(new HttpTask.ResponseListener() {

					@Override
					public void onResponse(int code, Object data) throws Exception {

						try {
							// A non-success code or any parse exception clears version_app and
							// enters directly, so a failed version check never blocks the user.
							if (code == Config.HttpCode.SUCCESSFUL) {
								AppData.version_app = AppData.gson.fromJson(
										data.toString(), Version.class);
								checkUpdate();
							} else {
								AppData.version_app = null;
								checkEnter();
							}
						} catch (Exception e) {
							e.printStackTrace();
							AppData.version_app = null;
							checkEnter();
						}
					}

				}).start();
		// GATTManager is given the application context rather than the activity.
		GATTManager.init(mCtx.getApplicationContext());
		AppUtil.setStatusPadding(mCtx, R.id.header_lay);
		// These two requests run alongside the version check and only fill AppData; navigation
		// never waits for them.
		getDeviceVersion();
		getServerTime();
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

	// 系统配置最小显示时间
	final long MIN_TIME = 3 * 1000;
	// 开始时间
	long startTime;

	@Override
	public void onClick(View v) {
	}

	/**
	 * A positive result from AppUtil.compareVersion(server, installed) counts as a newer version
	 * on the server.
	 */
	private void checkUpdate() {
		if (AppData.version_app == null) {
			checkEnter();
		} else {
			String nowName = AppUtil.getVersionName(mCtx);
			boolean isHasNew = AppUtil.compareVersion(AppData.version_app.versionNumber,
					nowName) > 0;
			if (isHasNew) {
				// A forced update skips the dialog; the dialog is not cancelable, so the user must
				// choose: which == 2 starts an optional download, and any other choice enters the
				// app.
				if (AppData.version_app.forced) {
					doDownload(true);
				} else {
					new CustomDialog(mCtx).setMsg("检测到新版本，是否升级？").isCancelable(false)
							.setChooseListener(new CustomDialog.ChooseListener() {

								@Override
								public void onChoose(int which) {
									if (which == 2) {
										doDownload(false);
									} else {
										checkEnter();
									}
								}
							}).show();
				}
			} else {
				checkEnter();
			}
		}
	}

	private void doDownload(final boolean isForce) {
		if (FileManager.get().getBaseDirPath() == null) {
			App.toast(mCtx, "没有外部存储卡，不能升级");
			return;
		}
		final ProgressDialog pd = new ProgressDialog(mCtx);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在升级新版本...");
		pd.setCancelable(false);
		pd.show();
		// The target is the base directory path joined directly with "update", versionNumber and
		// ".apk", so versionNumber "2.1" gives base path + "update2.1.apk".
		new DownloadTask(mCtx, AppData.version_app.url,
				FileManager.get().getBaseDirPath() + "update"
						+ AppData.version_app.versionNumber + ".apk", false,
				new DownloadTask.DownloadListener() {

					@Override
					public void onFailed(String url) {
						pd.dismiss();
						// Runs on the UI thread; a forced update exits the app on failure, while
						// an optional one continues to the next screen.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								App.toast(mCtx, "下载失败");
								if (isForce) {
									App.exit();
								} else {
									checkEnter();
								}
							}
						});
					}

					@Override
					public void onDownloading(String url, final long totalSize,
							final long downSize) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Byte counts are shown in KB as ints, e.g. a total of 5,242,880
								// bytes gives a max of 5120.
								pd.setMax((int) (totalSize / 1024));
								pd.setProgress((int) (downSize / 1024));
								pd.setProgressNumberFormat("%1dkb/%2dkb");
							}
						});
					}

					@Override
					public void onComplete(String url, String localPath) {
						// A failed check goes through onFailed, so a forced update also exits the
						// app when the signature does not match.
						if (!isSignedLikeThisApp(mCtx, localPath)) {
							onFailed(url);
							return;
						}
						pd.dismiss();
						AppUtil.installApk(mCtx, localPath, true);
					}
				}).start();
	}

	// 校验安装包与当前应用包名、签名一致
	static boolean isSignedLikeThisApp(Context ctx, String apkPath) {
		// The archive must report a non-empty signature array and the same package name;
		// Arrays.equals then requires the same signatures in the same order, and any exception
		// returns false.
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !ctx.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// 判断进入主页还是引导页或登录页
	private void checkEnter() {
		// Example: if the callback arrives 1200 ms after startTime, doEnter is posted with a delay
		// of 3000 - 1200 = 1800 ms.
		long during = System.currentTimeMillis() - startTime;
		if (during < MIN_TIME) {
			// 不够最小显示时间继续等待
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					doEnter();
				}
			}, MIN_TIME - during);
		} else {
			doEnter();
		}
	}

	private void doEnter() {
		// No intro seen leads to IntroduceAct; auto-login with a stored last user leads to MainAct
		// in a cleared task; every other case leads to LoginAct. The splash always finishes
		// afterwards.
		if (PrefsManager.get().getIsIntroduce()) {
			if (PrefsManager.get().getIsAutoLogin()) {
				AppData.user = PrefsManager.get().getLastLoginUser();
				if (AppData.user == null) {
					AppUtil.startActivity(mCtx, LoginAct.class);
				} else {
					AppUtil.startActivity(mCtx, MainAct.class,
							Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
			} else {
				AppUtil.startActivity(mCtx, LoginAct.class);
			}
		} else {
			AppUtil.startActivity(mCtx, IntroduceAct.class);
		}
		AppUtil.finish(mCtx);
	}

	// 获得硬件设备的版本
	private void getDeviceVersion() {
		new HttpTask(mCtx, Config.Urls.version_device, null).setMethod(Request.Method.GET).setShowError(false)
				.setShowPd(false).addResponseListener(new HttpTask.ResponseListener() {

					@Override
					public void onResponse(int code, Object data) throws Exception {
						if (code == Config.HttpCode.SUCCESSFUL) {
							// Each array element is parsed as a Version and sorted by its type
							// prefix into one of four AppData slots; a later entry with the same
							// prefix overwrites an earlier one, and other prefixes are ignored.
							JSONArray array = new JSONArray(data.toString());
							int len = array.length();
							for (int i = 0; i < len; i++) {
								Version version = AppData.gson.fromJson(array.getString(i),
										Version.class);
								if (version.type.startsWith("CAR")) {
									AppData.version_car = version;
								} else if (version.type.startsWith("HOM")) {
									AppData.version_home = version;
								} else if (version.type.startsWith("COM")) {
									AppData.version_com = version;
								} else if (version.type.startsWith("EXP")) {
									AppData.version_exp = version;
								}
							}
						}
					}
				}).start();
	}

	private void getServerTime() {
		new HttpTask(mCtx, Config.Urls.system_time, null).setShowError(false).setShowPd(false)
				.setMethod(Request.Method.GET).addResponseListener(new HttpTask.ResponseListener() {

					@Override
					public void onResponse(int code, Object data) throws Exception {
						if (code == Config.HttpCode.SUCCESSFUL) {
							// The response data is cast straight to Long, so a success response
							// must carry a boxed Long here.
							AppData.serverTime = (Long) data;
						}
					}

				}).start();
	}
}
