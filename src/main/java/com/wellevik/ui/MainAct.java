/*
 * Home screen that lists the user's bound Bluetooth devices in a grid and lets the user connect,
 * open, add or delete them, with a side drawer for news, history, password, upgrades and logout.
 * On creation it loads device types and then the device list from the server into
 * AppData.deviceList, fetches news, and sets the upgrade and unread badges. Connection work goes
 * through the GATTManager singleton, and shared selection state lives in AppData.nowSelectDevice
 * and AppData.nowConnectDevice. A local broadcast receiver refreshes the device icons and the
 * firmware badge when the connection state or the device version changes.
 */
package com.wellevik.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.common.ui.adapter.CBaseAdapter;
import com.common.ui.view.RoundImageView;
import com.common.utils.AppUtil;
import com.wellevik.App;
import com.wellevik.AppData;
import com.wellevik.Config;
import com.wellevik.R;
import com.wellevik.bean.News;
import com.wellevik.bean.QhtDevice;
import com.wellevik.bean.QhtType;
import com.wellevik.bean.Version;
import com.wellevik.core.CheckService;
import com.wellevik.core.GATTManager;
import com.wellevik.core.HttpTask;
import com.wellevik.core.PrefsManager;
import com.wellevik.utils.DeviceUtil;
import com.wellevik.utils.ShareUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;

public class MainAct extends MyBaseAct {
    /**
     * Request code for DeviceScanAct; onActivityResult reads the chosen device only for this code.
     */
    final int REQUEST_ADD_DEVICE = 101;
    /**
     * Request code for the system Bluetooth-enable prompt; a successful result only shows a toast,
     * so the user must tap again to continue.
     */
    private final int REQUEST_ENABLE_BT = 2;

    private DrawerLayout mDrawerLayout;
    TextView mUserCellTv;
    TextView mMyDeviceTv;
    TextView mMyJiadianTv;
    RoundImageView mUserLogoIv;
    GridView mDeviceGrid;
    DeviceGridAdapter mAdapter;
    TextView mNewsTipTv;
    TextView mAppUpgradeTipTv;
    TextView mDeviceUpgradeTipTv;
    CustomDialog mDialog;

    /**
     * Time in milliseconds of the last back press that showed the exit hint; 0 means none yet.
     */
    long mLastBackClickTime;
    int mNowMenuClick = 0;
    private final String mPageName = "MainAct";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_act);
        ((TextView) findViewById(R.id.header_title_tv)).setText("绿叶环境卫士");
        ((ImageView) findViewById(R.id.header_left_iv)).setImageResource(R.drawable.menu);
        ((ImageView) findViewById(R.id.header_right_iv)).setImageResource(R.drawable.common_share);
        findViewById(R.id.header_left_iv).setVisibility(View.VISIBLE);
        findViewById(R.id.header_right_iv).setVisibility(View.INVISIBLE);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
        mUserLogoIv = (RoundImageView) findViewById(R.id.main_user_logo_iv);
        mUserCellTv = (TextView) findViewById(R.id.main_user_cell_tv);
        mDeviceGrid = (GridView) findViewById(R.id.main_device_grid);
        mMyDeviceTv = (TextView) findViewById(R.id.main_my_device_tv);
        mNewsTipTv = (TextView) findViewById(R.id.main_menu_news_tip_tv);
        mAppUpgradeTipTv = (TextView) findViewById(R.id.main_menu_upgrade1_tip_tv);
        mDeviceUpgradeTipTv = (TextView) findViewById(R.id.main_menu_upgrade2_tip_tv);
        // The phone number label is filled only when a user with a non-null cell is present.
        if (AppData.user != null && AppData.user.cell != null) {
            mUserCellTv.setText(AppData.user.cell);
        }
        mDialog = new CustomDialog(mCtx);
        mAdapter = new DeviceGridAdapter(mCtx);
        // Later code changes AppData.deviceList directly and calls notifyDataSetChanged instead of
        // passing a new list here.
        mAdapter.setDataList(AppData.deviceList);
        mDeviceGrid.setAdapter(mAdapter);
        mDeviceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Tapping the device GATTManager already holds opens it once the service is ready
                // and otherwise reports that it is connecting; tapping any other device asks to
                // connect, or first asks to turn Bluetooth on.
                final QhtDevice d = (QhtDevice) mAdapter.getItem(position);
                BluetoothDevice bd = GATTManager.get().getDevice();
                if (bd != null && d.mac.equalsIgnoreCase(bd.getAddress())) {
                    if (GATTManager.ACTION_STATE_SERVICE_OK.equals(GATTManager.get().getState())) {
                        // Supported gases are loaded for the selected device's type before
                        // DeviceMainAct opens.
                        AppData.getSupportGas(AppData.nowSelectDevice.typeName);
                        AppUtil.startActivity(mCtx, DeviceMainAct.class);
                    } else {
                        App.toast(mCtx, "正在连接该设备，请稍候");
                    }
                } else {
                    if (GATTManager.get().getBluetoothAdapter().isEnabled()) {
                        mDialog.setMsg("是否连接该设备？").setIsCancelable(true)
                                .setChooseListener(new CustomDialog.ChooseListener() {
                                    @Override
                                    public void onChoose(int which) {
                                        // The value 2 is the dialog's second button, the same
                                        // value that means retry in syncServerDataError.
                                        if (which == 2) {
                                            // The selection is set before connecting, so the grid
                                            // redraw just below and later broadcasts see the new
                                            // device.
                                            AppData.nowSelectDevice = d;
                                            GATTManager.get().connect(d.mac);
                                            mAdapter.notifyDataSetChanged();
                                            //启动CheckService
                                            startService(new Intent(getApplicationContext(), CheckService.class));
                                        }
                                    }
                                }).show();
                    } else {
                        //启用蓝牙
                        Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(i, REQUEST_ENABLE_BT);
                    }

                }
            }
        });
        // A long press asks to delete the device on the server and removes it locally only after
        // the server reports success.
        mDeviceGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                mDialog.setMsg("是否删除该设备？").setIsCancelable(true)
                        .setChooseListener(new CustomDialog.ChooseListener() {
                            @Override
                            public void onChoose(int which) {
                                if (which == 2) {
                                    final QhtDevice d = (QhtDevice) mAdapter.getItem(position);
                                    // The device is named by its MAC address as a query parameter
                                    // on a DELETE request.
                                    new HttpTask(mCtx, Config.Urls.device + "?mac=" + d.mac, null).setMethod(Request.Method.DELETE).setPdMsg("正在删除...")
                                            .addResponseListener(new HttpTask.ResponseListener() {
                                                @Override
                                                public void onResponse(int code, Object data) throws Exception {
                                                    if (code == Config.HttpCode.SUCCESSFUL) {
                                                        App.toast(mCtx, "删除成功");
                                                        AppData.deviceList.remove(position);
                                                        mMyDeviceTv.setText("我的设备（" + AppData.deviceList.size() + "）");
                                                        mAdapter.notifyDataSetChanged();
                                                        // If the deleted device is the selected one, the
                                                        // selection is cleared and the GATT connection
                                                        // closed, so no link to a removed device stays open.
                                                        if (AppData.nowSelectDevice != null) {
                                                            if (d.mac.equalsIgnoreCase(AppData.nowSelectDevice.mac)) {
                                                                AppData.nowSelectDevice = null;
                                                                GATTManager.get().close();
                                                            }
                                                        }
                                                    }
                                                }
                                            }).start();
                                }
                            }
                        }).show();
                // Returning true consumes the long press, so the ordinary item click does not also
                // run.
                return true;
            }
        });
        AppUtil.setStatusPadding(mCtx, R.id.header_lay);
        AppUtil.setStatusPadding(mCtx, R.id.main_menu_lay);
        // Both actions are local broadcasts; the receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Config.Actions.CONNECT_STATE_UPDATED);
        filter.addAction(Config.Actions.DEVICE_VERSION_GETED);
        LocalBroadcastManager.getInstance(mCtx).registerReceiver(mBroadcastReceiver, filter);
        //添加首次进入图片
        addCoverImg(DeviceMainAct.class.getSimpleName() + "1", R.drawable.device_main_first1);
        addCoverImg(DeviceMainAct.class.getSimpleName() + "2", R.drawable.device_main_first2);
        // Startup order: the device list with its types, then news, then the badges from data
        // already held in AppData.
        getBindDevices();
        getNews();
        checkAppUpgradeTip();
        checkDeviceUpgradeTip();
        test();
    }

    private void test() {
    }

    /**
     * Grid adapter that shows each QhtDevice's type icon, description and MAC address.
     */
    class DeviceGridAdapter extends CBaseAdapter {

        public DeviceGridAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VH vh;
            // A new row is inflated only when no recycled view is given; its child views are
            // cached in a VH tag for reuse.
            if (convertView == null) {
                vh = new VH();
                convertView = MainAct.this.mLayoutInft.inflate(R.layout.main_device_item, null);
                vh.iconIv = (ImageView) convertView.findViewById(R.id.main_device_item_icon);
                vh.nameTv = (TextView) convertView.findViewById(R.id.main_device_item_name);
                vh.macTv = (TextView) convertView.findViewById(R.id.main_device_item_addr);
                convertView.setTag(vh);
            } else {
                vh = (VH) convertView.getTag();
            }
            QhtDevice bean = (QhtDevice) getItem(position);
            // The icon array holds a normal icon at index 0 and an active icon at index 1; the
            // active one is used only when this row's MAC matches the selected device and the
            // selected device is also the connected one. For example, with AA selected and
            // connected, row AA gets icons[1]; if BB is connected instead, every row gets
            // icons[0].
            int[] icons = DeviceUtil.getDeviceIconIds(bean.typeName);
            int id = icons[0];
            if (AppData.nowConnectDevice != null && AppData.nowSelectDevice != null) {
                if (AppData.nowSelectDevice.mac.equalsIgnoreCase(AppData.nowConnectDevice.mac)) {
                    if (AppData.nowSelectDevice.mac.equalsIgnoreCase(bean.mac)) {
                        id = icons[1];
                    }
                }
            }
            vh.iconIv.setImageResource(id);
            vh.nameTv.setText(bean.typeDescription);
            vh.macTv.setText(bean.mac);
            return convertView;
        }

        class VH {
            ImageView iconIv;
            public TextView nameTv, macTv;
        }
    }

    @Override
    protected void onResume() {
        // The badges are checked again on every return to this screen, since the news read flags
        // and the version data in AppData can change while other screens are open.
        checkNewsReadTip();
        checkAppUpgradeTip();
        checkDeviceUpgradeTip();
        // The base onResume also shows any pending cover image and records analytics under its own
        // page name, so this screen is counted under both names.
        super.onResume();
        MobclickAgent.onPageStart(mPageName); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(mCtx).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_left_iv:
                // The header menu icon toggles the left drawer.
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
                break;
            case R.id.header_right_iv:
                ShareUtil.show(mCtx, "分享", "绿叶空气卫士", null, null, null);
                break;
            case R.id.main_add_iv:
                // Adding a device needs Bluetooth on; otherwise the enable prompt is shown and the
                // scan is not started.
                if (GATTManager.get().getBluetoothAdapter().isEnabled()) {
                    AppUtil.startActivity(mCtx, DeviceScanAct.class, null, null, REQUEST_ADD_DEVICE);
                } else {
                    //启用蓝牙
                    Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(i, REQUEST_ENABLE_BT);
                }
                break;
            case R.id.main_menu01_lay:
                AppUtil.startActivity(mCtx, NewsAct.class);
                break;
            case R.id.main_menu02_lay:
                AppUtil.startActivity(mCtx, HistoryAct.class);
                break;
            case R.id.main_menu03_lay:
                AppUtil.startActivity(mCtx, UpdatePwAct.class);
                break;
            case R.id.main_menu04_lay:
                AppUtil.startActivity(mCtx, UpgradeAct.class);
                break;
            case R.id.main_menu05_lay:
                // The firmware upgrade screen opens only while a device is connected.
                if (AppData.nowConnectDevice != null) {
                    AppUtil.startActivity(mCtx, UpgradeDeviceAct.class);
                } else {
                    App.toast(mCtx, "目前没有连接到设备！");
                }
                break;
            case R.id.main_menu06_lay:
                mDialog.setIsCancelable(true).setMsg("确定要退出当前帐户？")
                        .setChooseListener(new CustomDialog.ChooseListener() {

                            @Override
                            public void onChoose(int which) {
                                // Logout clears the user and auto-login, drops the selection,
                                // closes GATT, resets AppData and stops CheckService, then opens
                                // LoginAct in a new task that replaces the current one, so Back
                                // cannot return here.
                                if (which == 2) {
                                    AppData.user = null;
                                    PrefsManager.get().saveIsAutoLogin(false);
                                    AppData.nowSelectDevice = null;
                                    GATTManager.get().close();
                                    AppData.reset();
                                    stopService(new Intent(mCtx, CheckService.class));
                                    AppUtil.startActivity(mCtx, LoginAct.class,
                                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                }
                            }
                        }).show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_ADD_DEVICE) {
                // The scan screen returns the chosen device as a Serializable extra; it is added
                // to the list, the count label is updated, and the device is selected and
                // connected at once.
                QhtDevice d = (QhtDevice) data.getSerializableExtra(DeviceScanAct.result_device);
                AppData.deviceList.add(d);
                mAdapter.notifyDataSetChanged();
                mMyDeviceTv.setText("我的设备（" + AppData.deviceList.size() + "）");
                AppData.nowSelectDevice = d;
                GATTManager.get().connect(d.mac);
                // The grid is redrawn again after selection and connect so the icon state follows
                // the new selection.
                mAdapter.notifyDataSetChanged();
            } else if (requestCode == REQUEST_ENABLE_BT) {
                Toast.makeText(this, "蓝牙正常 ", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Device types are fetched first, and the device list is requested only after the types
     * succeed. Both requests keep a progress dialog the user cannot cancel, and a failure at
     * either step shows the retry dialog.
     */
    private void getBindDevices() {
        // The list is cleared before the request, so a retry from syncServerDataError starts empty
        // instead of adding the same devices again.
        AppData.deviceList.clear();
        new HttpTask(mCtx, Config.Urls.device_type,
                null).setMethod(Request.Method.GET).setCancelPd(false).setShowError(false)
                .setPdMsg("正在获取设备信息...")
                .addResponseListener(new HttpTask.ResponseListener() {
                    @Override
                    public void onResponse(int code, Object data)
                            throws Exception {
                        if (code == Config.HttpCode.SUCCESSFUL) {
                            //获取设备类型
                            JSONArray array = new JSONArray(data.toString());
                            int len = array.length();
                            // The type list is replaced only on success; on failure the previous
                            // types stay.
                            AppData.deviceTypeList.clear();
                            for (int i = 0; i < len; i++) {
                                QhtType type = AppData.gson.fromJson(array.getString(i),
                                        QhtType.class);
                                AppData.deviceTypeList.add(type);
                            }
                            //获取设备列表
                            new HttpTask(mCtx, Config.Urls.device,
                                    null).setMethod(Request.Method.GET).setCancelPd(false)
                                    .setPdMsg("正在获取设备信息...")
                                    .addResponseListener(new HttpTask.ResponseListener() {
                                        @Override
                                        public void onResponse(int code, Object data)
                                                throws Exception {
                                            if (code == Config.HttpCode.SUCCESSFUL) {
                                                JSONArray array = new JSONArray(data.toString());
                                                int len = array.length();
                                                for (int i = 0; i < len; i++) {
                                                    QhtDevice d = AppData.gson.fromJson(array.getString(i),
                                                            QhtDevice.class);
                                                    // The description is not read from the server; it is
                                                    // derived from the type name.
                                                    d.typeDescription = DeviceUtil.getDeviceTypeDesc(d.typeName);
                                                    AppData.deviceList.add(d);
                                                }
                                                // The "my devices" label shows the count in the
                                                // format 我的设备（N）, e.g. 我的设备（3） for three devices.
                                                mMyDeviceTv.setText("我的设备（" + AppData.deviceList.size() + "）");
                                                mAdapter.notifyDataSetChanged();
                                            } else {
                                                syncServerDataError();
                                            }
                                        }
                                    }).start();
                        } else {
                            syncServerDataError();
                        }
                    }
                })
                .start();
    }

    /**
     * API请求失败的对话框
     */
    private void syncServerDataError() {
        // The dialog cannot be dismissed, so the user must either retry the whole load or exit,
        // which kills the process.
        mDialog.setMsg("获取设备出错，是否重试？").setIsCancelable(false).setBtStr("退出", "重试")
                .setChooseListener(new CustomDialog.ChooseListener() {
                    @Override
                    public void onChoose(int which) {
                        if (which == 2) {
                            getBindDevices();
                        } else {
                            AppUtil.killMyProcess();
                        }
                    }
                }).show();
    }

    /**
     * Fetches the first 10 news items with no progress dialog or error display, then always
     * updates the unread badge.
     */
    private void getNews() {
        new HttpTask(mCtx, Config.Urls.news + "?offset=0&search=&limit=10", null)
                .setMethod(Request.Method.GET).setShowPd(false).setShowError(false)
                .addResponseListener(new HttpTask.ResponseListener() {
                    @Override
                    public void onResponse(int code, Object data) throws Exception {
                        if (code == Config.HttpCode.SUCCESSFUL) {
                            JSONArray array = new JSONArray(data.toString());
                            int len = array.length();
                            // An empty or failed response keeps the news list already held instead
                            // of clearing it.
                            if (len > 0) {
                                AppData.newsList.clear();
                                for (int i = 0; i < len; i++) {
                                    News news = AppData.gson.fromJson(array.getString(i), News.class);
                                    AppData.newsList.add(news);
                                }
                            }
                        }
                        checkNewsReadTip();
                    }
                }).start();
    }

    /**
     * For each item still marked unread, the read flag is copied from the locally saved copy with
     * the same URL, if there is one; the badge then shows how many stay unread. For example, with
     * three unread items, one of them saved as read, the badge shows "2"; with none left unread
     * the badge is hidden.
     */
    private void checkNewsReadTip() {
        int count = 0;
        for (News news : AppData.newsList) {
            if (news.read == 0) {
                News savedNews = News.findByUrl(mCtx, news.url);
                if (savedNews != null) {
                    news.read = savedNews.read;
                }
            }
            if (news.read == 0) {
                count++;
            }
        }
        if (count > 0) {
            mNewsTipTv.setVisibility(View.VISIBLE);
            mNewsTipTv.setText("" + count);
        } else {
            mNewsTipTv.setVisibility(View.GONE);
        }
    }

    interface CloseListener {
        void onClosed();
    }

    /**
     * The app upgrade badge shows only when server version data exists and compareVersion of the
     * server version against the installed version name is positive.
     */
    private void checkAppUpgradeTip() {
        if (AppData.version_app != null) {
            String now = AppUtil.getVersionName(mCtx);
            if (AppUtil.compareVersion(AppData.version_app.versionNumber, now) > 0) {
                mAppUpgradeTipTv.setVisibility(View.VISIBLE);
            } else {
                mAppUpgradeTipTv.setVisibility(View.GONE);
            }
        } else {
            mAppUpgradeTipTv.setVisibility(View.GONE);
        }
    }

    /**
     * The firmware badge needs a connected device, a known server version for its type, and a
     * non-empty version reported by the device; missing any of these hides it. It shows only when
     * compareVersion of the server version against the device version is positive.
     */
    private void checkDeviceUpgradeTip() {
        if (AppData.nowConnectDevice == null) {
            mDeviceUpgradeTipTv.setVisibility(View.GONE);
        } else {
            Version v = DeviceUtil.getDeviceTypeVersion(AppData.nowConnectDevice.typeName);
            if (v == null) {
                mDeviceUpgradeTipTv.setVisibility(View.GONE);
            } else {
                if (!TextUtils.isEmpty(AppData.device_version)) {
                    String now = AppData.device_version;
                    if (AppUtil.compareVersion(v.versionNumber, now) > 0) {
                        mDeviceUpgradeTipTv.setVisibility(View.VISIBLE);
                    } else {
                        mDeviceUpgradeTipTv.setVisibility(View.GONE);
                    }
                } else {
                    mDeviceUpgradeTipTv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A connection change redraws the grid icons and rechecks the firmware badge; a new device
     * version only rechecks the badge.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Config.Actions.CONNECT_STATE_UPDATED.equals(action)) {
                checkDeviceUpgradeTip();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            } else if (Config.Actions.DEVICE_VERSION_GETED.equals(action)) {
                checkDeviceUpgradeTip();
            }
        }
    };

    @Override
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        // Exit needs two back presses less than 2000 ms apart. For example, a press at 10000 shows
        // the hint, a press at 11500 (1500 ms later) exits, and a press at 12500 instead (2500 ms
        // later) shows the hint again and restarts the timer.
        if (mLastBackClickTime <= 0 || (now - mLastBackClickTime) >= 2000) {
            App.toast(mCtx, "再按一次退出应用");
            mLastBackClickTime = now;
        } else {
            System.exit(0);
            AppUtil.killMyProcess();
            stopService(new Intent(mCtx, CheckService.class));
        }
    }
}
