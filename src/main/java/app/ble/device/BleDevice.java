/*
 * Base for BLE devices driven from a web page: it holds the BleManager instance and the page's
 * WebView, and reports every outcome back by loading a javascript:native.<method>(json) URL. A
 * page request enters through onRequestFlow, onQueryStatus or onOpenValve, which subclasses
 * implement by storing fields and calling startSession. Replies come back through dispatchResult,
 * which handles connection and search results itself and passes every other action to the
 * subclass's onResult. buildCommand forms a device's encrypted packet for an action, using
 * encryptBlock, longToBytes and bytesToLong to lay out and read little-endian fields.
 */
package app.ble.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.webkit.WebView;

import com.hzsun.utility.Utility;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public abstract class BleDevice {
    /**
     * Taken from BleManager.getInstance(); startSession, isBluetoothEnabled and release all work
     * through this object's connection and session fields.
     */
    public final BleManager bleManager = BleManager.getInstance();
    public final WebView webView;

    public BleDevice(WebView webView) {
        bleManager.addListener(this);
        this.webView = webView;
    }

    public abstract void onRequestFlow(HashMap<String, String> params);

    public abstract void onQueryStatus(HashMap<String, String> params);

    public abstract void onOpenValve(HashMap<String, String> params);

    /**
     * Reports connection (1) and device search (2) results to the page;
     * every other action is handed to {@link #onResult}.
     */
    public void dispatchResult(int action, boolean success, byte[] value, String message) {
        //初始化连接
        if (action == 1) {
            // Code "1" marks success and "2" failure, the convention every sendToWeb caller in
            // these classes follows.
            sendToWeb(success ? "1" : "2", "", (success ? "蓝牙连接成功" : "蓝牙连接失败"), "sendBleResult");
        } else if (action == 2) {
            // On success the reply bytes become a String in the platform default charset and are
            // passed as the data field.
            if (success)
                sendToWeb("1", new String(value), "搜索设备成功", "sendAllBleId");
            else
                sendToWeb("2", "", "搜索设备失败", "sendAllBleId");
        } else {
            // Any other code, including the 1001-range session actions, goes to the subclass.
            onResult(action, success, value, message);
        }
    }

    public abstract void onResult(int action, boolean success, byte[] value, String message);

    public abstract byte[] buildCommand(int action, byte[] key);

    /**
     * 加密算法
     *
     * @param value 参与加密的数据
     * @param key   加密密钥
     */
    public void encryptBlock(final byte[] value, final byte[] encrypted, final byte[] key) {
        // The checksum over the first value.length - 1 bytes is stored at index 15, so value must
        // be the 16-byte block subclasses build; AES/ECB/NoPadding needs exactly a multiple of 16
        // bytes, and the key must be 16, 24 or 32 bytes long.
        byte checksum = (byte) Checksum.calculate(value, value.length - 1);
        value[15] = checksum;
        byte[] code = null;
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            // Any failure, such as a bad key length or block size, is only printed; code stays
            // null and encrypted keeps what it held, for a fresh array zeros after its header
            // byte.
            code = cipher.doFinal(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (code != null) {
            // Ciphertext goes after the header byte, so encrypted needs at least code.length + 1
            // bytes, which is 17 for a 16-byte block.
            System.arraycopy(code, 0, encrypted, 1, code.length);
        }
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = bleManager.adapter;
        // False when there is no adapter as well as when Bluetooth is off.
        return (adapter != null && adapter.isEnabled());
    }

    public void sendResult(boolean success, String reason) {
        sendToWeb(success ? "1" : "2", "", reason, "sendBleResult");
    }

    public void sendScanResult(boolean success, String reason, Object data) {
        sendToWeb(success ? "1" : "2", data, reason, "sendScanInfo");
    }

    public void sendToWeb(String code, Object data, String msg, String method) {
        String result = null;
        try {
            JSONObject object = new JSONObject();
            object.put("code", code);
            object.put("msg", msg);
            object.put("data", data);
            result = object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON text is placed directly as the argument, so the page receives an object literal
        // such as javascript:native.sendBleResult({"code":"1",...}).
        String url = "javascript:native." + method + "(" + result + ")";
        Utility.printLog("callback:" + url);
        // If building the JSON failed, result is null: the URL is still logged with "null" but
        // never loaded.
        if (result != null) {
            webView.loadUrl(url);
        }
    }

    public long bytesToLong(byte[] data, int i, int len) {
        long value = 0;
        for (int shift = 0; shift < len; shift++) {
            // Little-endian: the byte at i + shift is weighted by 256^shift, so bytes {0x34, 0x12}
            // with len 2 give 0x1234 = 4660; masking with 0xFF keeps bytes above 0x7F positive.
            value += ((long) data[shift + i] & 0x00FF) << (8 * shift);
        }
        return value;
    }

    public byte[] longToBytes(long value, int bytes) {
        byte[] b = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            // Inverse of bytesToLong, lowest byte first; bits beyond the requested width are
            // dropped, so 0x1234567 in 3 bytes gives {0x67, 0x45, 0x23}.
            b[i] = (byte) ((value >> (i * 8)) & 0xFF);
        }
        return b;
    }

    public void startSession(int action) {
        // The flags and the action are reset first so the new session starts with no handshake,
        // reply or result recorded.
        bleManager.handshakeDone = false;
        bleManager.replyReceived = false;
        bleManager.resultSent = false;
        bleManager.action = action;
        if (bleManager.gatt != null && bleManager.writeCharacteristic != null
                && bleManager.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            // message 1012 is posted if the session is still open after 15 s
            bleManager.handler.sendEmptyMessageDelayed(1012, 15000L);
            // a session starts with a 17-byte packet of type 1
            byte[] command = new byte[17];
            command[0] = 1;
            // Kept on the manager as the last packet written.
            bleManager.lastCommand = command;
            bleManager.write(bleManager.gatt, command);
        } else if (bleManager.getConnectionState() != BluetoothProfile.STATE_CONNECTING) {
            // neither connected nor connecting: connect first
            bleManager.action = 1;
            // The stored action has been replaced by 1, the connection action that dispatchResult
            // reports through sendBleResult; when a connection is already being made neither
            // branch runs and only the flags and action change.
            bleManager.connect(false, null, null);
        }
    }

    public void release(Context context) {
        bleManager.disconnect();
        BleManager.BleStateReceiver stateReceiver = bleManager.stateReceiver;
        // The reference is cleared after unregistering because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is no longer registered, so a second
        // release would fail.
        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            bleManager.stateReceiver = null;
        }
    }

}
