/*
 * Lists nearby Bluetooth LE devices and lets the user register one with the server, returning it
 * to the caller. onCreate checks for BLE support and an enabled adapter, then starts a timed scan
 * shortly afterwards. Scan callbacks hop to the UI thread and append unseen, unregistered devices
 * to mDeviceListData, which the list adapter displays. mScanning is the single flag that
 * startScanLeDevice, stopScanLeDevice, the button and pull-to-refresh all consult, so repeated
 * start or stop requests do nothing. Tapping a row posts that device and, on success, finishes
 * with it as the result.
 */
package com.wellevik.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.common.ui.adapter.CBaseAdapter;
import com.common.ui.base.BaseAct;
import com.common.utils.AppUtil;
import com.common.utils.LogUtil;
import com.wellevik.App;
import com.wellevik.AppData;
import com.wellevik.Config;
import com.wellevik.R;
import com.wellevik.bean.QhtDevice;
import com.wellevik.core.GATTManager;
import com.wellevik.core.HttpTask;
import com.wellevik.utils.DeviceUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceScanAct extends BaseAct implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Intent extra key under which the added QhtDevice is returned with RESULT_OK.
     */
    public static final String result_device = "result_device";

    /**
     * Scan length in milliseconds (60000 ms = 60 s); startScanLeDevice schedules an automatic stop
     * after this delay.
     */
    private static final long SCAN_PERIOD = 60000;

    ListView mListView;
    /**
     * Devices found in the current session; it is handed to the list adapter and only ever
     * appended to from the scan callback on the UI thread.
     */
    List<QhtDevice> mDeviceListData = new ArrayList<QhtDevice>();

    SwipeRefreshLayout mSwipeLayout;
    Button mBt;
    BluetoothAdapter mBluetoothAdapter;
    DeviceAdapter mListAdapter;
    /**
     * Created on the main thread, so the delayed start and stop runnables run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * True between startLeScan and stopLeScan; it keeps a second start from registering the
     * callback twice and a stop from running when nothing is scanning.
     */
    private boolean mScanning = false;
    private final String mPageName = "DeviceScanAct";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_scan_act);
        ((TextView) this.findViewById(R.id.header_title_tv)).setText("添加设备");
        this.findViewById(R.id.header_left_iv).setVisibility(View.VISIBLE);
        this.findViewById(R.id.header_right_iv).setVisibility(View.INVISIBLE);

        // Without LE support the activity closes before any view or adapter is set up.
        if (!AppUtil.isFeatureSupported(mCtx, PackageManager.FEATURE_BLUETOOTH_LE)) {
            App.toast(mCtx, "不支持蓝牙4.0");
            finish();
            return;
        }
        if (GATTManager.get() != null) {
            mBluetoothAdapter = GATTManager.get().getBluetoothAdapter();
        }

        // On this path initSubview never runs, so the views stay null; onDestroy still calls
        // stopScanLeDevice, which touches nothing because mScanning is still false.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            LogUtil.i("蓝牙没有打开!");
            finish();
        } else {
            initSubview();
            // 延迟开始扫描
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startScanLeDevice();
                }
            }, 200);

            AppUtil.setStatusPadding(mCtx, R.id.header_lay);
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
     * Binds the views and wires the list; it must run before startScanLeDevice, which uses
     * mSwipeLayout and mBt.
     */
    private void initSubview() {
        mListView = (ListView) this.findViewById(R.id.device_scan_listview);
        mSwipeLayout = (SwipeRefreshLayout) this.findViewById(R.id.device_scan_swipe_refresh);
        mBt = (Button) this.findViewById(R.id.device_scan_bt);

        mBt.setText("停止扫描");

        mListAdapter = new DeviceAdapter(this);
        mListAdapter.setDataList(mDeviceListData);
        mListView.setAdapter(mListAdapter);
        mSwipeLayout.setOnRefreshListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row position indexes straight into mDeviceListData, since the adapter displays
                // that list.
                final QhtDevice device = mDeviceListData.get(position);

                // Sends the device as JSON to Config.Urls.device; only a SUCCESSFUL code finishes
                // the activity, any other code leaves the list open for another try.
                HttpTask task = new HttpTask(mCtx, Config.Urls.device,
                        AppData.gson.toJson(device));
                task.setPdMsg("正在添加设备...").addResponseListener(new HttpTask.ResponseListener() {
                    @Override
                    public void onResponse(int code, Object data) {
                        if (code == Config.HttpCode.SUCCESSFUL) {
                            App.toast(mCtx, "设备添加成功");
                            Intent i = new Intent();
                            // typeDescription is filled before the device is placed in the result,
                            // so the caller gets the same text the row showed.
                            device.typeDescription = DeviceUtil.getDeviceTypeDesc(device.typeName);
                            i.putExtra(result_device, device);
                            setResult(RESULT_OK, i);
                            finish();
                        }
                    }
                }).start();

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.header_left_iv:
            AppUtil.finish(mCtx);
            break;
        // The button toggles on mScanning: while scanning it stops, otherwise it starts a new
        // scan.
        case R.id.device_scan_bt:
            if (!mScanning) {
                mBt.setText("停止扫描");
                startScanLeDevice();
            } else {
                mBt.setText("扫描设备");
                stopScanLeDevice();
            }
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops both the pending delayed start and the pending auto-stop, so neither runs after
        // the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        stopScanLeDevice();
    }

    /**
     * Renders each QhtDevice as name, MAC and a type description derived from typeName.
     */
    class DeviceAdapter extends CBaseAdapter {

        public DeviceAdapter(Context c) {
            super(c);
        }

        class VH {
            public TextView nameTv;
            public TextView macTv;
            public TextView typeTv;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VH vh = null;
            // Inflates and caches the three TextViews only for new rows; recycled rows reuse the
            // holder stored in the tag.
            if (convertView == null) {
                vh = new VH();
                convertView = mLayoutInft.inflate(R.layout.device_scan_item, null);
                vh.nameTv = (TextView) convertView.findViewById(R.id.device_scan_item_name);
                vh.macTv = (TextView) convertView.findViewById(R.id.device_scan_item_addr);
                vh.typeTv = (TextView) convertView.findViewById(R.id.device_scan_item_type);
                convertView.setTag(vh);
            } else {
                vh = (VH) convertView.getTag();
            }

            QhtDevice bean = (QhtDevice) getItem(position);
            vh.nameTv.setText(bean.typeName);
            vh.macTv.setText(bean.mac);
            vh.typeTv.setText(DeviceUtil.getDeviceTypeDesc(bean.typeName));

            return convertView;
        }

    }

    @Override
    public void onRefresh() {
        startScanLeDevice();
    }

    /**
     * No-op while scanning; otherwise registers mLeScanCallback and schedules stopScanLeDevice
     * after SCAN_PERIOD.
     */
    private void startScanLeDevice() {
        if (!mScanning) {
            mSwipeLayout.setRefreshing(true);
            App.toast(mCtx, "正在搜索附近的新设备...");
            mScanning = true;
            mBt.setText("停止扫描");
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            // An earlier scan's stop timer is dropped, so this scan runs its full period.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScanLeDevice();
                }
            }, SCAN_PERIOD);
        }
    }

    /**
     * Reverses startScanLeDevice; guarded by mScanning so the timer, the button and onDestroy can
     * each call it safely in any order.
     */
    private void stopScanLeDevice() {
        if (mScanning) {
            App.toast(mCtx, "搜索结束");
            mScanning = false;
            mBt.setText("扫描设备");
            mSwipeLayout.setRefreshing(false);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The callback may arrive off the main thread, so the list and adapter are updated on
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!BluetoothAdapter.checkBluetoothAddress(device.getAddress())) {
                        return;
                    } else {
                        LogUtil.i("mac=" + device.getAddress() + "  name=" + device.getName());
                        boolean deviceFound = false;

                        // Case-insensitive MAC match against rows already shown keeps repeated
                        // advertisements from the same device from adding duplicates.
                        for (QhtDevice listDev : mDeviceListData) {
                            if (listDev.mac.equalsIgnoreCase(device.getAddress())) {
                                deviceFound = true;
                                break;
                            }
                        }

                        if (!deviceFound) {
                            boolean isHas = false;
                            // Devices whose MAC is already in AppData.deviceList are not offered
                            // again.
                            for (QhtDevice d : AppData.deviceList) {
                                if (d.mac.equalsIgnoreCase(device.getAddress())) {
                                    isHas = true;
                                }
                            }
                            if (!isHas) {
                                QhtDevice qd = new QhtDevice();
                                qd.mac = device.getAddress();
                                // A device advertising the name "DfuTarg" keeps that name as its
                                // typeName; every other name goes through
                                // DeviceUtil.getDeviceTypeName.
                                if(device != null && device.getName() != null && !device.getName().isEmpty() && device.getName().equalsIgnoreCase("DfuTarg")){
                                    qd.typeName = device.getName();
                                }else{
                                    qd.typeName = DeviceUtil.getDeviceTypeName(device.getName());
                                }
                                mDeviceListData.add(qd);
                                mListAdapter.notifyDataSetChanged();

                                LogUtil.i("mac=" + qd.mac + "  name=" + device.getName() + "  typeName=" + qd.typeName);
                            }
                        }
                    }
                }
            });

        }
    };

    /**
     * Returns true for null; otherwise requires exactly six colon-separated hex pairs, so
     * "AA:bb:01:23:45:67" matches while "AA-BB-01-23-45-67" or a five-pair string does not.
     */
    public static boolean checkMacAddr(String mac) {
        Pattern p = null;
        Matcher m = null;
        boolean b = false;
        if (mac == null) {
            b = true;
        } else {
            p = Pattern.compile("[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}:[0-9a-fA-F]{2}");
            m = p.matcher(mac);
            b = m.matches();
        }
        return b;
    }
}
