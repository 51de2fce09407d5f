// Stand-in for the BLE air monitor (shared/DEVICE.md): plays one monitor through Robolectric's
// Bluetooth shadows. It shows in LE scans, accepts the app's GATT connection, offers the UART service,
// answers the clock and version commands and sends the readings it is given as notification frames.
package com.wellevik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class AirMonitor {
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID READ = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name, mac;
    private final int version; // major<<4 | minor
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<byte[]> written = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic readChar;

    // version "major.minor", e.g. new AirMonitor("QHT-HOM-1", "AA:BB:CC:DD:EE:01", "1.2")
    public AirMonitor(String name, String mac, String version) {
        this.name = name;
        this.mac = mac;
        String[] v = version.split("\\.");
        this.version = Integer.parseInt(v[0]) << 4 | Integer.parseInt(v[1]);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    // One advertisement to every LE scan running now.
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback cb
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            // Every scan gets a fixed strength of -60 and an empty scan record, where a real
            // advertisement carries its own bytes and a measured strength.
            cb.onLeScan(device, -60, new byte[0]);
        }
    }

    // connectGatt made a new gatt: offer the service and report the link up once the caller has it, unless closed.
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt sg = shadowOf(newGatt);
        BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        readChar = new BluetoothGattCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        readChar.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(readChar);
        sg.addDiscoverableService(s);
        sg.allowCharacteristicNotification(readChar);
        gatt = newGatt;
        app = sg.getGattCallback();
        // The shadow answers at once; discovery and the descriptor write are answered later, as a
        // device does, and every write is kept for pump().
        sg.setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            public void onServicesDiscovered(BluetoothGatt g, int status) {
                main.post(() -> app.onServicesDiscovered(g, status));
            }

            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                main.post(() -> app.onDescriptorWrite(g, d, status));
            }

            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The app's own onCharacteristicWrite is never called here, unlike on a phone, and
                // the command is answered only when pump() runs rather than by the monitor itself.
                written.add(c.getValue());
            }
        });
        // A gatt closed in the meantime reports nothing, as on a phone.
        main.post(() -> {
            if (!sg.isClosed()) {
                sg.notifyConnection(mac);
            }
        });
    }

    // Answers the commands written since the last call: clock set (4) and firmware version (0x2D).
    public void pump() {
        while (!written.isEmpty()) {
            byte[] w = written.remove(0);
            if (w[2] == 4) {
                send(4, w.length, Arrays.copyOfRange(w, 4, w.length - 1));
            } else if (w[2] == 0x2D) {
                send(0x2D, 6, (byte) version);
            }
        }
    }

    public void sendTemperature(float celsius) {
        int t = Math.round(celsius * 10);
        send(0x01, 10, (byte) 0, (byte) (t / 10), (byte) (t % 10));
    }

    public void sendHumidity(int percent) {
        send(0x02, 6, (byte) percent);
    }

    public void sendElectricity(int mv) {
        send(0x03, 7, (byte) (mv >> 8), (byte) mv);
    }

    // 0x16 formaldehyde, 0x18 CO, 0x19 CO2, 0x1B TVOC (sent x 100); 0x1A PM2.5 (sent as is)
    public void sendGas(int cmd, float value) {
        int v = Math.round(cmd == 0x1A ? value : value * 100);
        send(cmd, 8, (byte) (v >> 8), (byte) v);
    }

    // Hourly history frame: 0x2B, 0x2C, 0x21 carry 12 one-byte values, 0x1C, 0x20 six two-byte ones.
    public void sendHistory(int cmd, int total, int current, byte[] payload12) {
        byte[] d = new byte[14];
        d[0] = (byte) total;
        d[1] = (byte) current;
        System.arraycopy(payload12, 0, d, 2, 12);
        send(cmd, 19, d);
    }

    // The link drops (the monitor goes out of range); the app may connect again.
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    // Frame F5 30 cmd len data... 4A, len = size - 2, notified on the read characteristic once the
    // app has connected and enabled notifications.
    private void send(int cmd, int size, byte... data) {
        if (gatt == null || !shadowOf(gatt).isConnected() || readChar.getDescriptor(CCCD).getValue() == null) {
            return;
        }
        byte[] f = new byte[size];
        f[0] = (byte) 0xF5;
        f[1] = 0x30;
        f[2] = (byte) cmd;
        f[3] = (byte) (size - 2);
        System.arraycopy(data, 0, f, 4, data.length);
        f[size - 1] = 0x4A;
        readChar.setValue(f);
        app.onCharacteristicChanged(gatt, readChar, f);
    }
}
