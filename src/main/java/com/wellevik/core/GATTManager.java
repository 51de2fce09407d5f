/*
 * Keeps one BLE GATT link to a device that has a write characteristic and a notify characteristic
 * under UUID_SERVICE, and reports each step as a local broadcast. init(ctx) must run before get().
 * connect drops the old link, then one second later opens a new one and arms an 18 s timeout. The
 * callback starts service discovery, turns on notifications by writing the configuration
 * descriptor, and broadcasts SERVICE_OK when that write returns. sendData stores each command in a
 * map keyed by its bytes, writes it, and a 2 s handler timeout resends it or gives up until a
 * matching notification clears it; the map, mBlueState and mHandler are shared between the GATT
 * callback thread and the handler's thread.
 */
package com.wellevik.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.common.utils.ByteUtil;
import com.common.utils.LogUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GATTManager {

    /**
     * Intent actions sent through LocalBroadcastManager; EXTRA_DATA carries the raw bytes on
     * data-available and no-back broadcasts.
     */
    public final static String ACTION_STATE_CONNECTED = "action_gatt_connected";
    public final static String ACTION_STATE_DISCONNECTED = "action_gatt_disconnected";
    public final static String ACTION_STATE_SERVICE_NO = "action_gatt_service_no";   //找不到对应的服务
    public final static String ACTION_STATE_SERVICE_OK = "action_gatt_service_ok";
    public final static String ACTION_STATE_CONNECT_TIMEOUT = "action_state_connect_timeout";   //超时
    public final static String ACTION_STATE_CONNECTING = "action_gatt_connecting";
    public final static String ACTION_DATA_AVAILABLE = "action_data_available";
    public final static String ACTION_DATA_NO_BACK = "action_data_no_back";
    public final static String EXTRA_DATA = "extra_data";

    public final static UUID UUID_TX_POWER = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public final static UUID UUID_TX_POWER_LEVEL = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_FIRMWARE_REVISON = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_DIS = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public final static UUID UUID_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UUID_WRITE_CHAR = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UUID_READ_CHAR = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the device push changes of UUID_READ_CHAR.
     */
    public static final UUID UUID_READ_DES = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Handler message codes: send-timeout messages carry the command key as obj, connect-timeout
     * messages carry nothing.
     */
    private final int MSG_SEND_TIMEOUT = 0x01;
    private final int MSG_CONNECT_TIMEOUT = 0x02;
    private static GATTManager mInstance;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * volatile because the GATT callback thread writes it through broadcastUpdate while other
     * threads read it via getState; starts as disconnected.
     */
    private volatile String mBlueState = ACTION_STATE_DISCONNECTED;

    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mDevice;
    private BluetoothGattCharacteristic mReadGattCharacteristic;
    private BluetoothGattCharacteristic mWriteGattCharacteristic;
    private Context mCtx;
    /**
     * Resend limit, used two ways: a command sent without retry starts its count at this value, so
     * its first timeout already exceeds it.
     */
    private final int RETRY_MAX_COUNT = 4;
    /**
     * True only for the gatt opened by the latest connect; onConnectionStateChange ignores events
     * while it is false.
     */
    boolean mIsNewConnect = false;

    private GATTManager(Context ctx) {
        mCtx = ctx;
        init();
    }


    /**
     * Each call builds a new instance; it must run on a thread with a Looper, because mHandler is
     * created during construction with the no-argument Handler constructor, which binds to the
     * current thread's Looper.
     */
    public static void init(Context ctx) {
        mInstance = new GATTManager(ctx);
    }

    public static GATTManager get() {
        return mInstance;
    }

    private void broadcastUpdate(final String action) {
        broadcastUpdate(action, null);

    }

    private void broadcastUpdate(final String action, byte[] data) {
        // Every link action becomes the value getState returns; data and no-back leave it.
        if (!action.equals(ACTION_DATA_AVAILABLE) && !action.equals(ACTION_DATA_NO_BACK)) {
            mBlueState = action;
        }
        // Either service outcome ends the connect attempt, so the 18 s connect timeout is
        // cancelled; a bare CONNECTED does not cancel it.
        if (action.equals(ACTION_STATE_SERVICE_OK) || action.equals(ACTION_STATE_SERVICE_NO)) {
            mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        }
        final Intent intent = new Intent(action);
        if (data != null && data.length > 0) {
            // A reply whose bytes exactly equal a pending command's bytes clears that entry; on
            // the no-back path this removes the entry being given up.
            String key = getStrByBytes(data);
            mCmdRetryCountMap.remove(key);
            LogUtil.i("received data : " + ByteUtil.bytesToString(data, 16));
            intent.putExtra(EXTRA_DATA, data);
        }
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }

    /**
     * Forwards only non-empty values from UUID_READ_CHAR; other characteristics and empty
     * notifications produce no broadcast.
     */
    private void broadcastCharacteristic(final String action,
                                         final BluetoothGattCharacteristic characteristic) {

        if (characteristic == null) {
            return;
        }
        final byte[] data = characteristic.getValue();
        if (data == null || data.length <= 0) {
            return;
        }
        if (UUID_READ_CHAR.equals(characteristic.getUuid())) {
            broadcastUpdate(action, data);
        }
    }

    /**
     * Leaves mBluetoothAdapter null when Bluetooth is unavailable, which makes connect return
     * early.
     */
    private void init() {
        mBluetoothManager = (BluetoothManager) mCtx.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) {
            LogUtil.e("Unable to obtain a mBluetoothManager.");
        } else {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                LogUtil.e("Unable to obtain a BluetoothAdapter.");
            }
        }

    }

    private void initGattCharacteristic() {
        // Both are cleared first so a missing service or characteristic leaves them null, the
        // condition that onServicesDiscovered and writeRXCharacteristic test.
        mWriteGattCharacteristic = null;
        mReadGattCharacteristic = null;
        if (mBluetoothGatt == null) {
            LogUtil.e("init mBluetoothGatt is null");
            return;
        }
        BluetoothGattService service = mBluetoothGatt.getService(UUID_SERVICE);
        if (service == null) {
            LogUtil.e("service == null");
            return;
        }
        mWriteGattCharacteristic = service.getCharacteristic(UUID_WRITE_CHAR);
        mReadGattCharacteristic = service.getCharacteristic(UUID_READ_CHAR);
    }


    /**
     * Returns the last link action broadcast: connecting, connected, disconnected, service ok or
     * no, or connect timeout.
     */
    public String getState() {
        return mBlueState;
    }

    /**
     * Needs an open gatt; the result arrives later in onServicesDiscovered.
     */
    public boolean discoverService() {
        return mBluetoothGatt.discoverServices();
    }


    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * Bad input returns before anything is torn down; otherwise the old link is released now and
     * the new one is opened 1000 ms later on mHandler.
     */
    public void connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            LogUtil.i("connect BluetoothAdapter not initialized or unspecified address.");
            return;
        }
        // Cleared before the old link is torn down so that its disconnect callback cannot
        // broadcast DISCONNECTED during the new attempt.
        mIsNewConnect = false;
        disconnect();
        close();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The 18 s timeout starts when the attempt actually begins; any earlier timeout is
                // dropped first, so only one is ever pending.
                mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 18000);  //超时
                mDevice = mBluetoothAdapter.getRemoteDevice(address);
                if (mDevice == null) {
                    LogUtil.e("connect Device not found.  Unable to connect.");
                    return;
                } else {
                    // A gatt opened by an earlier call within the delay is closed first.
                    close();
                    // autoConnect false makes a direct connection attempt; every event comes back
                    // to mGattCallback.
                    mBluetoothGatt = mDevice.connectGatt(mCtx, false, mGattCallback);
                    mIsNewConnect = true; //是否是主动连接这个gatt
                    LogUtil.i("Trying to connect ..... ");
                    broadcastUpdate(ACTION_STATE_CONNECTING);
                }
            }
        }, 1000);
    }

    /**
     * Asks the device to drop the link but keeps the gatt object; close releases it and nulls the
     * field, after which the callbacks ignore events because mBluetoothGatt is null.
     */
    public void disconnect() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.disconnect();
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Writes the stored command and arms a 2 s MSG_SEND_TIMEOUT whose obj is the very key String
     * stored in the map.
     */
    private void writeRXCharacteristic(String key) {
        MyCMD mycmd = mCmdRetryCountMap.get(key);
        // When not connected, nothing is written, but the timeout is armed, so the command is
        // retried and ends in ACTION_DATA_NO_BACK.
        if (mBluetoothGatt == null || mWriteGattCharacteristic == null) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SEND_TIMEOUT, key), 2000);
            return;
        }
        // The entry can vanish if a reply cleared it on the callback thread; then nothing is
        // written or armed.
        if (mycmd == null) return;
        mWriteGattCharacteristic.setValue(mycmd.cmd);
        LogUtil.i("write data : " + ByteUtil.bytesToString(mycmd.cmd, 16));
        mBluetoothGatt.writeCharacteristic(mWriteGattCharacteristic);
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_SEND_TIMEOUT;
        msg.obj = key;
        mHandler.sendMessageDelayed(msg, 2000); //1超时
    }


    /**
     * With isNeedRetry the count starts at 0, so timeouts resend at counts 1 to 4 and the fifth,
     * about 10 s after the first write, broadcasts NO_BACK: five writes in all. Without it the
     * count starts at 4, so the first timeout at 2 s gives NO_BACK after a single write. Sending
     * the same bytes again replaces the entry and restarts its count.
     */
    public void sendData(byte[] value, boolean isNeedRetry) {

        String key = getStrByBytes(value);
        mCmdRetryCountMap.put(key, new MyCMD(value, isNeedRetry ? 0 : RETRY_MAX_COUNT));
        writeRXCharacteristic(key);
    }

    public void sendData(byte[] value) {
        sendData(value, false); //默认不重发
    }

    /**
     * Builds the map key by appending each byte's signed decimal value, e.g. {5, -1, 16} gives
     * "5-116"; equal byte arrays always give the same key.
     */
    private String getStrByBytes(byte[] value) {
        StringBuffer sb = new StringBuffer();
        for (byte b : value) {
            sb.append(b);
        }
        return sb.toString();
    }


    /**
     * One pending command: its bytes and the number of timeouts seen, compared with
     * RETRY_MAX_COUNT.
     */
    private class MyCMD {
        public byte[] cmd;
        public int retryCount;

        public MyCMD(byte[] cmd, int retryCount) {
            this.cmd = cmd;
            this.retryCount = retryCount;
        }
    }

    /**
     * ConcurrentHashMap because the GATT callback thread iterates over it and removes entries
     * while other threads add and read them.
     */
    private Map<String, MyCMD> mCmdRetryCountMap = new ConcurrentHashMap<String, MyCMD>();
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_TIMEOUT: {
                    String key = (String) msg.obj;
                    // A null entry means the command was already answered or given up, so a stale
                    // timeout does nothing.
                    MyCMD mycmd = mCmdRetryCountMap.get(key);
                    if (mycmd != null) {
                        mycmd.retryCount++;
                        if (mycmd.retryCount <= RETRY_MAX_COUNT) {
                            LogUtil.i("重新发送命令:" + mycmd.cmd);
                            writeRXCharacteristic(key);

                        } else {
                            broadcastUpdate(ACTION_DATA_NO_BACK, mycmd.cmd);
                            mCmdRetryCountMap.remove(key);
                        }

                    }
                }
                break;
                case MSG_CONNECT_TIMEOUT: {
                    // Fires 18 s after the attempt began unless a service result cancelled it; it
                    // only broadcasts and sets the state, and the gatt stays open.
                    broadcastUpdate(ACTION_STATE_CONNECT_TIMEOUT);
                }
                break;

                default:
                    break;
            }
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            //断开连接( newState == 0)
            if (mBluetoothGatt != null && mIsNewConnect) {
                // Discovery starts here; readiness is signalled later by SERVICE_OK from
                // onDescriptorWrite.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    discoverService();
                    broadcastUpdate(ACTION_STATE_CONNECTED);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    broadcastUpdate(ACTION_STATE_DISCONNECTED);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                initGattCharacteristic();
                if (mReadGattCharacteristic == null
                        || mWriteGattCharacteristic == null) {
                    broadcastUpdate(ACTION_STATE_SERVICE_NO);
                } else {
                    // Enabling notification locally is not enough; the descriptor write asks the
                    // device to send them, and its completion arrives in onDescriptorWrite.
                    mBluetoothGatt.setCharacteristicNotification(
                            mReadGattCharacteristic, true);
                    BluetoothGattDescriptor descriptor = mReadGattCharacteristic
                            .getDescriptor(UUID_READ_DES);
                    if (descriptor != null) {
                        descriptor
                                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        mBluetoothGatt.writeDescriptor(descriptor);
                    } else {
                        broadcastUpdate(ACTION_STATE_SERVICE_NO);
                    }
                }
            } else {
                broadcastUpdate(ACTION_STATE_SERVICE_NO);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // A notification answers the pending commands whose id (byte 2) it carries, and ends
            // only their resends.
            byte[] reply = characteristic.getValue();
            // removeMessages matches the key by reference, which works because the timeout
            // messages carry the map's own key instance. For example, a pending {1, 2, 7} is
            // cleared by a reply {9, 9, 7, 0}; replies of two bytes or fewer clear nothing.
            for (Iterator<Map.Entry<String, MyCMD>> it = mCmdRetryCountMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, MyCMD> e = it.next();
                if (reply != null && reply.length > 2 && e.getValue().cmd.length > 2 && e.getValue().cmd[2] == reply[2]) {
                    mHandler.removeMessages(MSG_SEND_TIMEOUT, e.getKey());
                    it.remove();
                }
            }
            broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            // Reports ready when both characteristics were found; the status of the write is not
            // consulted.
            if (mWriteGattCharacteristic == null
                    || mReadGattCharacteristic == null) {
                broadcastUpdate(ACTION_STATE_SERVICE_NO);
            } else {
                broadcastUpdate(ACTION_STATE_SERVICE_OK);
            }
        }

    };

}
