/*
 * Robolectric tests for CardTerminal and ValveDevice over BleManager. Each test drives a device
 * call, idles the main looper and compares the last javascript: URL loaded into web with one built
 * by js(). A TerminalStandIn at address A answers the requests, and its fields set the amounts,
 * flow bytes, checksum errors and silence the tests need. setUp clears the BleManager singleton so
 * that each test starts from a fresh manager.
 */
package app.ble.device;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest {
    /**
     * Device addresses: connect() always uses A, and the search test advertises both A and B.
     */
    static final String A = "00:11:22:33:44:55", B = "00:11:22:33:44:66";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every report under test arrives as a URL loaded into this view.
     */
    final WebView web = new WebView(app);
    BleManager ble;
    TerminalStandIn dev;

    @Before
    public void setUp() throws Exception {
        // Clears the static instance field through reflection, so getInstance builds a new manager
        // for this test.
        Field f = BleManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // The adapter starts enabled, so connects and searches can proceed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ble = BleManager.getInstance();
    }

    String url() {
        // Idling first runs posted work, so the URL read is the one produced by the preceding
        // call.
        shadowOf(getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * js("sendBleResult", 1, "x", "\"\"") gives
     * javascript:native.sendBleResult({"code":"1","msg":"x","data":""}). A null data leaves out
     * the data key, and data is inserted raw as JSON.
     */
    static String js(String method, int code, String msg, String data) {
        return "javascript:native." + method + "({\"code\":\"" + code + "\",\"msg\":\"" + msg + "\""
                + (data == null ? "" : ",\"data\":" + data) + "})";
    }

    static HashMap<String, String> map(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        // Arguments pair up as key and value: map("a", "1", "b", "2") gives {a=1, b=2}. An odd
        // count throws on the missing value.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    <T extends BleDevice> T connect(T device) {
        // The TerminalStandIn acts as a valve when the device under test is a ValveDevice.
        dev = new TerminalStandIn(A, device instanceof ValveDevice);
        ble.connect(false, app, A);
        // Every connect must report code 1 with the success text before the test goes on.
        assertEquals(js("sendBleResult", 1, "蓝牙连接成功", "\"\""), url());
        return device;
    }

    @Test
    public void terminalStatusOpenAndCloseReport() {
        CardTerminal t = connect(new CardTerminal(web));
        // Status is "0" before the valve opens and "1" after it, and IsHistory stays "0" in both
        // reports.
        t.onQueryStatus(map("AccNum", "1234"));
        assertEquals(js("sendDeviceStatus", 1, "通讯成功", "{\"Status\":\"0\",\"IsHistory\":\"0\"}"), url());
        t.onOpenValve(map("CardCode", "77", "AccNum", "1234", "WalletNum", "1", "availableBalance", "30",
                "IDNo", "2", "Type", "1", "sumCountDb", "5"));
        assertEquals(js("sendWaterResult", 1, "通讯成功", "{\"Status\":0,\"Money\":\"25.5\"}"), url());
        t.onQueryStatus(map("AccNum", "1234"));
        assertEquals(js("sendDeviceStatus", 1, "通讯成功", "{\"Status\":\"1\",\"IsHistory\":\"0\"}"), url());
        // 325 used is reported as Money 3.25 in the close report, where the numbers are unquoted.
        dev.used = 325;
        dev.sendCloseReport();
        assertEquals(js("sendValveClose", 1, "关阀成功",
                "{\"CardCode\":77,\"AccNum\":1234,\"WalletNum\":1,\"Money\":3.25,\"IDNo\":2}"), url());
    }

    @Test
    public void valveStatusOpenCloseAndCloseReport() {
        ValveDevice v = connect(new ValveDevice(web));
        dev.wallet = 3;
        v.onQueryStatus(map("AccNum", "1234"));
        assertEquals(js("sendDeviceStatus", 1, "状态查询成功", "{\"Status\":0,\"WalletNum\":3}"), url());
        HashMap<String, String> open = map("CardCode", "77", "AccNum", "1234", "WalletNum", "1", "Money", "5",
                "IDNo", "2", "Type", "1", "CloseTime", "30");
        v.onOpenValve(open);
        assertEquals(js("sendWaterResult", 1, "开阀成功", "{\"Status\":1}"), url());
        // Money "5" is written to the device as 500, which is hundredths of a unit.
        assertEquals(500, dev.balance);
        dev.used = 120;
        dev.sendCloseReport();
        // 120 used is reported as Money "1.2".
        assertEquals(js("sendValveClose", 1, "终端已关阀", "{\"Money\":\"1.2\",\"Status\":0}"), url());
        // The same request with Type "2" closes the valve, and the reply repeats the last Money,
        // "1.2".
        open.put("Type", "2");
        v.onOpenValve(open);
        assertEquals(js("sendWaterResult", 1, "关阀成功", "{\"Money\":\"1.2\",\"Status\":0}"), url());
    }

    @Test
    public void flowInFourPacketsAfterAFailedTransfer() {
        CardTerminal t = connect(new CardTerminal(web));
        dev.flow = new byte[49];
        // A failed checksum on the first transfer reports code 2 with no data.
        dev.badChecksum = true;
        t.onRequestFlow(null);
        assertEquals(js("TranscationFlowCallback", 2, "数据校验失败", null), url());
        // Distinct byte values: i = 48 gives 241, which the byte cast stores as -15.
        for (int i = 0; i < 49; i++) dev.flow[i] = (byte) (i * 5 + 1);
        t.onRequestFlow(null);
        assertEquals(js("TranscationFlowCallback", 1, "通讯成功",
                "{\"transcationFlowStr\":\"" + Base64.getEncoder().encodeToString(dev.flow).replace("/", "\\/") + "\"}"), url());
    }

    @Test
    public void silentDeviceTimesOut() {
        CardTerminal t = connect(new CardTerminal(web));
        dev.silent = true;
        t.onQueryStatus(map("AccNum", "1234"));
        // At 14 seconds the last URL is still the connect report, so no timeout has been reported
        // yet.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(js("sendBleResult", 1, "蓝牙连接成功", "\"\""), url());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One more second, 15 in all, brings the timeout report with code 2 and no data.
        assertEquals(js("sendDeviceStatus", 2, "设备响应超时", null), url());
    }

    @Test
    public void badChecksumFails() {
        ValveDevice v = connect(new ValveDevice(web));
        dev.badChecksum = true;
        v.onOpenValve(map("CardCode", "77", "AccNum", "1234", "WalletNum", "1", "Money", "5",
                "IDNo", "2", "Type", "1", "CloseTime", "30"));
        assertEquals(js("sendWaterResult", 2, "开阀失败:: 数据校验失败", "\"\""), url());
        // an answered session is not failed by its timeout later
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The URL is unchanged after 20 more seconds.
        assertEquals(js("sendWaterResult", 2, "开阀失败:: 数据校验失败", "\"\""), url());
    }

    @Test
    public void sessionWhileDisconnectedConnectsFirst() {
        CardTerminal t = new CardTerminal(web);
        t.onQueryStatus(map("AccNum", "1234"));
        // A session on a device that was never connected reports a connect failure with code 2.
        assertEquals(js("sendBleResult", 2, "蓝牙连接失败", "\"\""), url());
        connect(t);
        ble.disconnect();
        t.onQueryStatus(map("AccNum", "1234"));
        // After a disconnect, the next session reconnects first and reports success, leaving state
        // 2.
        assertEquals(js("sendBleResult", 1, "蓝牙连接成功", "\"\""), url());
        assertEquals(2, ble.getConnectionState());
    }

    @Test
    public void searchReportsIds() {
        new CardTerminal(web);
        // true with a null address starts a search and not a connect.
        ble.connect(true, app, null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // With nothing advertising, the search reports failure after 5 seconds.
        assertEquals(js("sendAllBleId", 2, "搜索设备失败", "\"\""), url());
        new TerminalStandIn(A, false).advertise();
        new TerminalStandIn(B, true).advertise();
        ble.connect(true, app, null);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Found addresses are joined with commas in the order they advertised.
        assertEquals(js("sendAllBleId", 1, "搜索设备成功", "\"" + A + "," + B + "\""), url());
    }

    @Test
    public void bluetoothOffReportedAndReleaseUnregisters() {
        CardTerminal t = connect(new CardTerminal(web));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(js("sendBleResult", 2, "蓝牙已关闭", "\"\""), url());
        // A Bluetooth-off broadcast reports code 2 and drops the connection state to 0.
        assertEquals(0, ble.getConnectionState());
        t.release(app);
        // release must clear stateReceiver and unregister it, leaving the app with no registered
        // receivers.
        assertNull(ble.stateReceiver);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
