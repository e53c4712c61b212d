/*
 * Runs the BLE link reached through getInstance and its request–reply session. connect either
 * scans for five seconds and reports the addresses it saw, or opens GATT, after which the
 * callbacks discover services, turn on notifications and call ready. Notifications then drive the
 * session: a type-1 packet stores the key and writes the command the listener builds, and a type-9
 * packet is decrypted, checked and reported. Connection and session results reach the listener
 * through report on the main thread. The GATT callbacks share flags such as resultSent with the
 * main-thread handler.
 */
package app.ble.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The one BLE connection of the app: device search, connection and the session protocol. The device answers
 * the opening packet [1, 0...] with [1, key]; the session's command follows, and each answer
 * [9, AES(block)] is handed to the listener, a failure always with a zeroed block.
 */
public class BleManager {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * Written with ENABLE_NOTIFICATION_VALUE after discovery; the completion of that write
     * finishes the connect.
     */
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager instance;

    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic writeCharacteristic;
    public boolean handshakeDone;
    public boolean replyReceived;
    /**
     * The 1012 timeout reports only while this is false; a reply sets it and removes any pending
     * 1012.
     */
    public boolean resultSent;
    public int action;
    public byte[] lastCommand;
    public BleStateReceiver stateReceiver;
    private BleDevice listener;
    /**
     * CONNECTING from connectGatt until ready, CONNECTED after ready, DISCONNECTED after
     * disconnect.
     */
    private int state;
    private Context context;
    /**
     * Kept across calls, so connect(false, null, null) reconnects to the last device.
     */
    private String address;
    private byte[] key;
    /**
     * Sorted and duplicate-free, so a device that advertises repeatedly is listed once, in address
     * order.
     */
    private final Set<String> found = new TreeSet<>();

    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // 1012: the session timed out
            if (msg.what == 1012 && !resultSent) {
                resultSent = true;
                report(action, false, null, "设备响应超时");
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            found.add(result.getDevice().getAddress());
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else {
                // Still CONNECTING means ready never ran, so this is a failed connect; a drop
                // after ready, or after ready(false), is not reported here.
                if (state == BluetoothProfile.STATE_CONNECTING) {
                    report(1, false, null, "");
                }
                disconnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE);
            // Each lookup runs only if the previous one found something, and any gap ends in
            // ready(false).
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY);
            BluetoothGattDescriptor config = notify == null ? null : notify.getDescriptor(CONFIG);
            // This turns on local delivery only; the descriptor write below asks the device to
            // notify.
            if (config == null || !g.setCharacteristicNotification(notify, true)) {
                ready(false);
                return;
            }
            writeCharacteristic = service.getCharacteristic(WRITE);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Asynchronous; onDescriptorWrite receives the outcome and calls ready.
            g.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            ready(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (value[0] == 1) {
                // Bytes 1 to 16 of the packet form the key.
                key = Arrays.copyOfRange(value, 1, 17);
                handshakeDone = true;
                // The key is stored first because buildCommand receives it.
                lastCommand = listener.buildCommand(action, key);
                write(g, lastCommand);
            } else if (value[0] == 9) {
                replyReceived = true;
                byte[] block;
                try {
                    // Exactly one AES block: bytes 1 to 16 are decrypted with the session key, and
                    // no padding is removed.
                    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
                    block = cipher.doFinal(value, 1, 16);
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
                // Byte 15 must equal the low byte of the sum of bytes 0 to 14; for example, a sum
                // of 0x1F3 needs 0xF3.
                boolean ok = (block[15] & 0xff) == Checksum.calculate(block, 15);
                resultSent = true;
                // Drops any pending timeout, so this session is not also reported as timed out.
                handler.removeMessages(1012);
                report(action, ok, block, ok ? "通讯成功" : "数据校验失败");
            }
        }
    };

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /** The device that sessions and reports go to: the last one added. */
    public void addListener(BleDevice device) {
        listener = device;
    }

    /** A BluetoothProfile state: STATE_CONNECTED once notifications are on. */
    public int getConnectionState() {
        return state;
    }

    /** Writes a packet; a failed write is sent once more. */
    public void write(BluetoothGatt gatt, byte[] data) {
        writeCharacteristic.setValue(data);
        // false means the request was not queued, for example while another GATT operation is
        // pending; the result of the retry is ignored.
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            gatt.writeCharacteristic(writeCharacteristic);
        }
    }

    /**
     * search: scans and reports the ids found (action 2); else connects to the address (null: the last one,
     * with the last context) and reports it (action 1).
     */
    public void connect(boolean search, Context context, String address) {
        // Null arguments keep the values from earlier calls.
        if (context != null) {
            this.context = context;
        }
        if (address != null) {
            this.address = address;
        }
        // An early failure carries the action of the requested mode: 2 for search, 1 for connect.
        if (adapter == null || !adapter.isEnabled() || this.context == null || !search && this.address == null) {
            report(search ? 2 : 1, false, null, "");
            return;
        }
        if (stateReceiver == null) {
            stateReceiver = new BleStateReceiver();
            this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        if (search) {
            found.clear();
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            scanner.startScan(Collections.singletonList(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE)).build()),
                    new ScanSettings.Builder().build(), scanCallback);
            // After 5000 ms the scan stops and the addresses are sent comma-joined, for example
            // "A,B"; finding none is a failure with a zeroed block.
            handler.postDelayed(() -> {
                scanner.stopScan(scanCallback);
                report(2, !found.isEmpty(), String.join(",", found).getBytes(), "");
            }, 5000L);
        } else {
            // Closes any previous GATT object so that only one stays open.
            disconnect();
            state = BluetoothProfile.STATE_CONNECTING;
            gatt = adapter.getRemoteDevice(this.address).connectGatt(this.context, false, gattCallback);
        }
    }

    public void disconnect() {
        // Works on a local copy and clears the fields first, so gatt is already null while the old
        // object closes; with no connection only the fields are reset.
        BluetoothGatt g = gatt;
        state = BluetoothProfile.STATE_DISCONNECTED;
        gatt = null;
        writeCharacteristic = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    /**
     * Ends a connect attempt with exactly one action-1 report; a failure also tears the link down.
     */
    private void ready(boolean ok) {
        if (ok) {
            state = BluetoothProfile.STATE_CONNECTED;
        } else {
            disconnect();
        }
        report(1, ok, null, "");
    }

    /** Hands a result to the listener on the main thread; a failure carries a zeroed block. */
    private void report(int action, boolean ok, byte[] value, String message) {
        // Captured now, so a listener added later does not get this report.
        BleDevice device = listener;
        // A success without payload, for example from ready(true), also gets 16 zero bytes.
        byte[] block = ok && value != null ? value : new byte[16];
        // Posted, so the listener runs on the main thread after the current callback returns.
        handler.post(() -> device.dispatchResult(action, ok, block, message));
    }

    /** Reports Bluetooth being switched off and forgets the connection. */
    class BleStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                disconnect();
                // Sent straight to the listener rather than through report, so no action or block
                // goes with it.
                listener.sendResult(false, "蓝牙已关闭");
            }
        }
    }
}
