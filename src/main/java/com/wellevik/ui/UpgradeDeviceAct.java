/*
 * Looks for newer firmware for the connected device and passes the downloaded file to the DFU
 * flow. The version for the connected device's type comes from DeviceUtil.getDeviceTypeVersion,
 * which reads per-type versions cached in AppData. When none is cached, a silent GET fetches the
 * list, files each entry into AppData by type, and checkUpdate looks the type up again. Comparing
 * with AppData.device_version decides whether the button shows and whether to force the download
 * or ask. The finished file is opened by DfuInitiatorActivity under DfuService.EXTRA_FILE_PATH.
 */
package com.wellevik.ui;

import android.app.ProgressDialog;
import android.content.Intent;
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
import com.wellevik.dfu.DfuInitiatorActivity;
import com.wellevik.dfu.DfuService;
import com.wellevik.utils.DeviceUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;

/**
 * 硬件升级
 */
public class UpgradeDeviceAct extends BaseAct {
	private final String mPageName = "UpgradeDeviceAct";

	TextView mNowVersionTv, mNewVersionTv, mDesTv;
	Button mUpgradeBt;

	boolean isHasNew;

	/**
	 * Version record for the connected device's type. It is null until the matching AppData cache
	 * is filled, and it is reassigned in checkUpdate. Both the download URL and the local file
	 * name are taken from it.
	 */
	Version mVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_act);

		((TextView) findViewById(R.id.header_title_tv)).setText("硬件升级");
		findViewById(R.id.header_left_iv).setVisibility(View.VISIBLE);
		findViewById(R.id.header_right_iv).setVisibility(View.INVISIBLE);

		mNowVersionTv = (TextView) findViewById(R.id.upgrade_now_version_tv);
		mNewVersionTv = (TextView) findViewById(R.id.upgrade_new_version_tv);
		mUpgradeBt = (Button) findViewById(R.id.upgrade_bt);
		mDesTv = (TextView) findViewById(R.id.upgrade_des_tv);
		mUpgradeBt.setVisibility(View.GONE);

		// Reads AppData.nowConnectDevice, so a device must be connected before this screen opens.
		mVersion = DeviceUtil.getDeviceTypeVersion(AppData.nowConnectDevice.typeName);
		getNewVersion();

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
		case R.id.upgrade_bt:
			doDownload(mVersion.url, mVersion.forced);
			break;
		}
	}

	/**
	 * 获取最新版本信息
	 */
	private void getNewVersion() {
		if (mVersion != null) {
			checkUpdate();
		} else {
			HttpTask task = new HttpTask(mCtx, Config.Urls.version_device, null);
			// Runs silently: no error display and no progress dialog while the list loads.
			task.setMethod(Request.Method.GET).setShowError(false)
					.setShowPd(false)
					.addResponseListener(new HttpTask.ResponseListener() {
						@Override
						public void onResponse(int responseCode, Object data)
								throws Exception {
							if (responseCode == Config.HttpCode.SUCCESSFUL) {
								// The body is a JSON array, and each element is re-read as a
								// string and parsed by Gson into a Version.
								JSONArray array = new JSONArray(data.toString());
								int len = array.length();
								if (len > 0) {
									Version version;
									for (int i = 0; i < len; i++) {
										version = AppData.gson.fromJson(
												array.getString(i),
												Version.class);
										// The type is matched by substring in the order CAR, HOM,
										// COM, EXP, and the first match wins. A type containing
										// both "CAR" and "COM" is stored as version_car, unmatched
										// types are dropped, and a later entry of the same kind
										// overwrites an earlier one.
										if (version.type.contains("CAR")) {
											AppData.version_car = version;
										} else if (version.type.contains("HOM")) {
											AppData.version_home = version;
										} else if (version.type.contains("COM")) {
											AppData.version_com = version;
										} else if (version.type.contains("EXP")) {
											AppData.version_exp = version;
										}
									}
									// Runs once after every entry is filed. If the connected
									// device's type was not in the list, checkUpdate gets null and
									// leaves the screen unchanged.
									checkUpdate();
								} else {
									App.toast(mCtx, "获取版本信息出错!");
									return;
								}
							}
						}
					}).start();
		}
	}

	/**
	 * 检查版本信息
	 */
	private void checkUpdate() {
		// Re-read because the network branch has just refilled the AppData caches that this lookup
		// uses.
		mVersion = DeviceUtil.getDeviceTypeVersion(AppData.nowConnectDevice.typeName);
		if (mVersion != null) {
			// The current value is the device's firmware version from AppData, not the app's
			// version name.
			String nowName = AppData.device_version;
			mNowVersionTv.setText(nowName);
			mNewVersionTv.setText("最新版本：" + mVersion.versionNumber);
			mDesTv.setText(mVersion.desc);

			if (AppUtil.compareVersion(mVersion.versionNumber, nowName) > 0) {
				isHasNew = true;
			} else {
				isHasNew = false;
			}

			if (isHasNew) {
				mUpgradeBt.setVisibility(View.VISIBLE);
				if (mVersion.forced) {
					doDownload(mVersion.url, true);
				} else {
					CustomDialog dialog = new CustomDialog(mCtx);
					dialog.setMsg("检测到新的固件版本，是否升级？")
							.isCancelable(false)
							.setChooseListener(new CustomDialog.ChooseListener() {
								@Override
								public void onChoose(int which) {
									// A choice of 2 is taken as confirmation; otherwise the
									// visible button allows a later start.
									if (which == 2) {
										doDownload(mVersion.url,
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

		if (FileManager.get().getBaseDirPath() == null) {
			App.toast(mCtx, "没有外部存储卡，不能升级");
			return;
		}

		final ProgressDialog pd = new ProgressDialog(mCtx);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在升级新固件...");
		pd.setCancelable(false);
		pd.show();

		// The file is named only by the version's type, so each download for the same type reuses
		// one path.
		final String filepath = FileManager.get().getBaseDirPath() + mVersion.type;
		
		DownloadTask task = new DownloadTask(mCtx, url, filepath, false,
				new DownloadTask.DownloadListener() {

					@Override
					public void onFailed(String url) {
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
						// Bytes are converted to KB for the bar, e.g. 1,048,576 total bytes gives
						// a max of 1024.
						pd.setMax((int) (totalSize / 1024));
						pd.setProgress((int) (downSize / 1024));
						pd.setProgressNumberFormat("%1dkb/%2dkb");
					}

					@Override
					public void onComplete(String url, String localPath) {
						// No signature check here. The toast, the dismissal and the DFU launch are
						// posted to the UI thread, and the local path is handed on as the firmware
						// file.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
						App.toast(mCtx, "下载成功");
						pd.dismiss();
						startActivity(new Intent(mCtx, DfuInitiatorActivity.class)
								.putExtra(DfuService.EXTRA_FILE_PATH, localPath));
							}
						});
					}
				});
		task.start();
	}

}
