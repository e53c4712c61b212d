// Stands in for the campus water card terminal / valve answering the app's BLE protocol through Robolectric's Bluetooth shadows.
package app.ble.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A terminal (0xe3 status, 0xe1 open valve, 0xe2 flow in four packets, 0xe4 close report) or a valve
 * (0xf0 status, 0xf1 open/close, 0xf2 close report) at an address. Answers are computed from the commands and
 * the state below; all arrive on the main looper.
 */
public class TerminalStandIn {
    public final BluetoothDevice device;
    public final boolean valve;
    public final byte[] key = "session-key-0001".getBytes();
    /** State: the account using the device, its card, wallet, IDNo, the money granted and used (cents). */
    public long account, card;
    public int wallet, idNo, balance, used;
    public boolean open;
    /** The 49-byte flow record; null: none kept. */
    public byte[] flow;
    /** silent: answers nothing; badChecksum: the next answer's checksum is wrong. */
    public boolean silent, badChecksum;
    private final BluetoothGattCharacteristic notify =
            new BluetoothGattCharacteristic(BleManager.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public TerminalStandIn(String address, boolean valve) {
        this.valve = valve;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        BluetoothGattService service = new BluetoothGattService(BleManager.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify.addDescriptor(new BluetoothGattDescriptor(BleManager.CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleManager.WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(device).setGattConnectionInterceptor(g -> {
            ShadowBluetoothGatt shadow = shadowOf(g);
            gatt = g;
            app = shadow.getGattCallback();
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(notify);
            // sees what the app writes, passes everything on to the app
            shadow.setGattCallback(new BluetoothGattCallback() {
                public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                    app.onConnectionStateChange(g, status, state);
                }

                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    app.onDescriptorWrite(g, d, status);
                }

                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    app.onCharacteristicWrite(g, c, status);
                    receive(c.getValue());
                }
            });
            main.post(g::connect);
        });
    }

    /** Makes the device visible to LE scans (advertising the service). */
    public void advertise() {
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{3, 3, (byte) 0xf0, (byte) 0xff});
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, record, -60, 0L));
    }

    /** The device closes the valve by itself and reports what was used. */
    public void sendCloseReport() {
        open = false;
        byte[] r = new byte[16];
        put(r, 1, card, 3);
        if (valve) {
            r[0] = (byte) 0xf2;
            put(r, 7, used, 3);
        } else {
            r[0] = (byte) 0xe4;
            put(r, 4, account, 4);
            r[8] = (byte) wallet;
            r[9] = (byte) idNo;
            put(r, 10, used, 4);
        }
        reply(r);
    }

    private void receive(byte[] w) {
        if (silent) {
            return;
        }
        if (w[0] == 1) {
            byte[] p = new byte[17];
            p[0] = 1;
            System.arraycopy(key, 0, p, 1, 16);
            send(p);
            return;
        }
        byte[] b = aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(w, 1, 17));
        byte[] r = new byte[16];
        r[0] = b[0];
        int status = !open ? 0 : num(b, 1, 4) == account ? 1 : 2;
        switch (b[0] & 0xff) {
            case 0xe3:
                r[1] = (byte) status;
                r[2] = (byte) (flow == null ? 0 : 1);
                break;
            case 0xf0:
                r[2] = (byte) wallet;
                r[5] = (byte) status;
                break;
            case 0xe1: // card(3) account(4) wallet IDNo type count(3) balance(0.1 yuan)
                take(b);
                idNo = b[9];
                balance = (b[14] & 0xff) * 10;
                open = true;
                put(r, 2, balance, 4);
                break;
            case 0xf1: // card(3) account(4) wallet money(3) IDNo type closeTime
                take(b);
                idNo = b[12];
                open = b[13] == 1;
                r[1] = (byte) (open ? 1 : 0);
                if (open) {
                    balance = (int) num(b, 9, 3);
                } else {
                    put(r, 2, used, 3);
                }
                break;
            case 0xe2:
                for (int order = 1; order <= 4; order++) {
                    byte[] packet = new byte[16];
                    packet[0] = b[0];
                    packet[1] = (byte) order;
                    System.arraycopy(flow, (order - 1) * 13, packet, 2, Math.min(13, 49 - (order - 1) * 13));
                    reply(packet);
                }
                return;
        }
        reply(r);
    }

    private void take(byte[] b) {
        card = num(b, 1, 3);
        account = num(b, 4, 4);
        wallet = b[8];
    }

    private void reply(byte[] block) {
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            sum += block[i];
        }
        block[15] = (byte) (badChecksum ? sum + 1 : sum);
        badChecksum = false;
        byte[] p = new byte[17];
        p[0] = 9;
        System.arraycopy(aes(Cipher.ENCRYPT_MODE, block), 0, p, 1, 16);
        send(p);
    }

    private void send(byte[] packet) {
        main.post(() -> {
            notify.setValue(packet);
            app.onCharacteristicChanged(gatt, notify, packet);
        });
    }

    private byte[] aes(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static long num(byte[] b, int at, int len) {
        long v = 0;
        for (int i = len - 1; i >= 0; i--) {
            v = v << 8 | b[at + i] & 0xff;
        }
        return v;
    }

    private static void put(byte[] b, int at, long v, int len) {
        for (int i = 0; i < len; i++) {
            b[at + i] = (byte) (v >> 8 * i);
        }
    }
}
