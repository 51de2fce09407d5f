/*
 * Starts the application's shared services and listens, for the whole process lifetime, for local
 * Bluetooth GATT broadcasts, turning them into toasts, updates of the static state in AppData and
 * commands to the device. When services are found, it records and saves the connected device. If
 * that device is not the selected one, it resets the session data. It then sets the device clock
 * from server time, or from the phone clock if the request fails, and asks for the firmware
 * version. Incoming packets with the expected header go to the instant and trend parsers. The
 * device's replies to the time and version commands set the flags that stop those requests
 * repeating.
 */
package com.wellevik;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.android.volley.Request;
import com.common.utils.AppUtil;
import com.common.utils.ByteUtil;
import com.common.utils.LogUtil;
import com.wellevik.bean.QhtDevice;
import com.wellevik.core.FileManager;
import com.wellevik.core.GATTManager;
import com.wellevik.core.HttpManager;
import com.wellevik.core.HttpTask;
import com.wellevik.core.NotifiManager;
import com.wellevik.core.PrefsManager;
import com.wellevik.utils.CmdUtil;
import com.wellevik.utils.DateUtil;
import com.wellevik.utils.DeviceUtil;
import com.wellevik.utils.InstantDataUtil;
import com.wellevik.utils.TrendDataUtil;

public class App extends Application {
    /**
     * Holds the application object itself, set in onCreate, and used as the context for toasts,
     * HTTP tasks and local broadcasts inside the receiver.
     */
    private static Context mCtx = null;
    private static App instance =null;

    /**
     * Returns the instance stored by onCreate; null if called before the application has been
     * created.
     */
    public static App get(){
        return  instance;
    }

    @Override
    public void onCreate() {
        // Set before the managers start and the receiver is registered, since the receiver's
        // handlers use mCtx.
        mCtx = this;
        instance =this;
        LogUtil.init(BuildConfig.DEBUG);
        FileManager.init(mCtx);
        HttpManager.init(mCtx);
        NotifiManager.init(mCtx);
        PrefsManager.init(mCtx);
        ShareSDK.initSDK(this);
        // Registered after PrefsManager and HttpManager are initialised, because its handlers use
        // both; it is never unregistered, so it lives as long as the process, and only local
        // broadcasts reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());

        //设置屏蔽字体大小
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // Forces the font scale to 1 whatever the system text-size setting is, so text is laid out
        // at normal size.
        conf.fontScale = 1; // 1 设置正常字体大小的倍数
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    @Override
    public void onLowMemory() {
    }

    /**
     * Clears the per-device session data first, then ends the process; nothing after this call
     * runs.
     */
    public  static void exit() {
        AppData.reset();
        AppUtil.killMyProcess();
    }
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Connecting, timeout and disconnect all clear nowConnectDevice, so the next
            // successful service discovery always records and saves the device again.
            if (action.equals(GATTManager.ACTION_STATE_CONNECTING)) {
                AppData.nowConnectDevice=null;
                toast(mCtx,"正在连接设备...");
            } else if (action.equals(GATTManager.ACTION_STATE_CONNECTED)) {
            } else if (action.equals(GATTManager.ACTION_STATE_CONNECT_TIMEOUT)) {
                AppData.nowConnectDevice=null;
                toast(mCtx,"设备连接超时");
            } else if (action.equals(GATTManager.ACTION_STATE_DISCONNECTED)) {
                // Only disconnect and service discovery send CONNECT_STATE_UPDATED; connecting and
                // timeout change the state without telling listeners.
                AppData.nowConnectDevice=null;
                toast(mCtx,"设备断开连接");
                //发送设备连接状态改变通知
                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(new Intent(Config.Actions.CONNECT_STATE_UPDATED));
            } else if (action.equals(GATTManager.ACTION_STATE_SERVICE_OK)) {
                //租后一次连接的设备的MAC
                if (GATTManager.get().getDevice() != null&&(AppData.nowConnectDevice==null||!GATTManager.get().getDevice().getAddress().equalsIgnoreCase(AppData.nowConnectDevice.mac))) {
                    // Reached when GATT has a device and either none is recorded or its MAC
                    // differs, ignoring case; the new record is saved as the last connected
                    // device.
                    QhtDevice lastConnect = new QhtDevice();
                    lastConnect.mac = GATTManager.get().getDevice().getAddress();
                    lastConnect.typeName = DeviceUtil.getDeviceTypeName(GATTManager.get().getDevice().getName());
                    lastConnect.typeDescription=DeviceUtil.getDeviceTypeName(lastConnect.typeName);
                    AppData.nowConnectDevice = lastConnect;
                    PrefsManager.get().saveLastConnectDevice(AppData.nowConnectDevice);
                }
                // A connected device other than the selected one makes the cached session data
                // stale; the reset also clears isHasSetTime and device_version, so the time sync
                // and version query below run again for the new device.
                if(AppData.nowConnectDevice!=null&&AppData.nowSelectDevice!=null&&!AppData.nowConnectDevice.mac.equalsIgnoreCase(AppData.nowSelectDevice.mac))
                    AppData.reset();
                //设置时间
                if(!AppData.isHasSetTime) {
                        // The system time request runs with no progress dialog and no error
                        // display; the callback builds the time command whatever the result.
                        new HttpTask(mCtx, Config.Urls.system_time, null).setMethod(Request.Method.GET).setShowError(false).setShowPd(false).addResponseListener(new HttpTask.ResponseListener() {
                            @Override
                            public void onResponse(int code, Object netData) throws Exception {
                                long time;
                                // Server millis are used, and kept in serverTime, only when the
                                // code is SUCCESSFUL; any other code falls back to the phone
                                // clock.
                                if (code == Config.HttpCode.SUCCESSFUL){
                                    AppData.serverTime = (Long) netData;
                                    time = AppData.serverTime;
                                }
                                else
                                    time = System.currentTimeMillis();
                                // Indexes 0 to 5 are read as year, month, day, hour, minute and
                                // second. The year becomes two bytes, sent as yeargao then yeardi,
                                // and every other field is cast to a single byte.
                                int[] dateTime = DateUtil.getDetail(time);
                                byte[] year = ByteUtil.intTobytes(dateTime[0],2,true);
                                byte yeargao = year[0];
                                byte yeardi = year[1];
                                byte month = (byte)dateTime[1];
                                byte day=(byte)dateTime[2];
                                byte hours=(byte)dateTime[3];
                                byte minute = (byte)dateTime[4];
                                byte second = (byte)dateTime[5];
                                // Nothing is sent if no device is selected or its typeName is
                                // empty. QHT-A01 gets command 4 with hour, minute, second and a
                                // zero byte; every other type gets command 4 with all seven date
                                // and time bytes.
                                if(AppData.nowSelectDevice!=null&&!TextUtils.isEmpty(AppData.nowSelectDevice.typeName)) {
                                    if(AppData.nowSelectDevice.typeName.equalsIgnoreCase("QHT-A01")) {
                                        GATTManager.get().sendData(CmdUtil.getSendCMDBytes(4, hours, minute, second, (byte) 0x00));
                                    }
                                    else
                                        GATTManager.get().sendData(CmdUtil.getSendCMDBytes(4, yeargao, yeardi, month, day, hours, minute, second));
                                }
                            }
                        }).start();
            }if(TextUtils.isEmpty(AppData.device_version)) {
                    //获取设备版本
                    GATTManager.get().sendData(CmdUtil.getSendCMDBytes(45));
                }
            //发送设备连接状态改变通知
            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(new Intent(Config.Actions.CONNECT_STATE_UPDATED));
                toast(mCtx,"设备连接成功");
            } else if (action.equals(GATTManager.ACTION_STATE_SERVICE_NO)) {
                toast(mCtx,"该设备服务出错");
            } else if (action.equals(GATTManager.ACTION_DATA_NO_BACK)) {

            } else if (action.equals(GATTManager.ACTION_DATA_AVAILABLE)) {
                byte[] data = intent.getByteArrayExtra(GATTManager.EXTRA_DATA);
                // At least five bytes are required because the version case reads data[4].
                if (data!=null && data.length>4) {
                    // Java bytes are signed, so negative values are shifted into 0–255; a byte of
                    // -11 becomes 245, which matches the header check below.
                    int key0=data[0];if(key0<0) key0=key0+256;
                    int key1=data[1];if(key1<0) key1=key1+256;
                    if(key0==245&&key1==48) {
                        // Every packet with the 245, 48 header goes to both parsers before the
                        // command byte data[2] is examined.
                        InstantDataUtil.deal(mCtx,data);
                        TrendDataUtil.deal(mCtx,data);
                        int key2=data[2];if(key2<0) key2=key2+256;
                        switch (key2){
                            case 4://设置时间
                                toast(mCtx,"设置时间成功");
                                // This reply is the only thing that sets the flag, so until the
                                // device acknowledges, every service discovery sends the time
                                // again.
                                AppData.isHasSetTime=true;
                                break;
                            case 40://空中升级开始
                                LogUtil.e("空中升级启动");
                                break;
                            case 45://设备版本
                                // The byte is split into nibbles: 0x23 gives key4 35, a high
                                // nibble of 2 and key5 3, so the version is "2.3". Storing it
                                // stops the version query on later connections until reset clears
                                // it.
                                int key4=data[4]&0xff;
                                int key5 = key4&0x0f;
                                String versionSmall = String.valueOf(key4>>4)+"."+key5;
                                LogUtil.i("device_version="+versionSmall);
                                AppData.device_version=versionSmall;
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(new Intent(Config.Actions.DEVICE_VERSION_GETED));
                                break;
                        }
                    }

                }
            }
        }
    };

    /**
     * Lists the eight GATT actions the receiver handles; a new action branch also needs an entry
     * here, or the receiver never sees that action.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(GATTManager.ACTION_STATE_CONNECTING);
        intentFilter.addAction(GATTManager.ACTION_STATE_CONNECTED);
        intentFilter.addAction(GATTManager.ACTION_STATE_CONNECT_TIMEOUT);
        intentFilter.addAction(GATTManager.ACTION_STATE_DISCONNECTED);
        intentFilter.addAction(GATTManager.ACTION_STATE_SERVICE_OK);
        intentFilter.addAction(GATTManager.ACTION_STATE_SERVICE_NO);
        intentFilter.addAction(GATTManager.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(GATTManager.ACTION_DATA_NO_BACK);
        return intentFilter;
    }
    /**
     * The parameter shadows the static mCtx, so the caller's context is the one used.
     */
    public static void toast(Context mCtx,String msg){
        Toast.makeText(mCtx,msg,Toast.LENGTH_SHORT).show();
    }
}
