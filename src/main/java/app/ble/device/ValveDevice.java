/*
 * Drives a standalone valve: onQueryStatus and onOpenValve store the page's fields and start a
 * session for action 1001 or 1002, and buildCommand also builds action 1004, a bare 0xf2 packet.
 * Each request becomes a 16-byte block tagged 0xf0, 0xf1 or 0xf2, laid out little-endian and
 * encrypted into a 17-byte packet. onResult reads replies with the same offsets, and a reply whose
 * first byte is 0xf2 is a close report whatever the action. The stored type field decides whether
 * a 1002 result or failure is worded as opening or closing the valve.
 */
package app.ble.device;

import android.webkit.WebView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 阀门设备类
 */
public class ValveDevice extends BleDevice {
    public String cardCode;
    public String accNum;
    public String idNo;
    /**
     * Whole currency units as text; buildCommand multiplies by 100.
     */
    public String money;
    public String closeTime;
    public String walletNum;
    /**
     * "1" means open; onResult treats any other value as closing.
     */
    public String type;

    public byte[] buildCommand(int action, byte[] key) {
        byte[] cmd = new byte[17];
        // Header byte is 17 - 8 = 9, followed by the 16 encrypted bytes.
        cmd[0] = (byte) (cmd.length - 8);
        byte[] block = new byte[cmd.length - 1];
        switch (action) {
            case 1002: {
                // Layout: tag 0xf1, cardCode in bytes 1-3, accNum 4-7, walletNum 8, money in cents
                // 9-11, idNo 12, type 13, closeTime 14; encryptBlock puts the checksum in byte 15.
                block[0] = (byte) 0xf1;
                int offset = 1;
                long value = Long.parseLong(cardCode);
                byte[] temp = longToBytes(value, 3);
                System.arraycopy(temp, 0, block, offset, temp.length);
                offset += temp.length;
                value = Long.parseLong(accNum);
                temp = longToBytes(value, 4);
                System.arraycopy(temp, 0, block, offset, temp.length);
                offset += temp.length;
                block[offset++] = (byte) Integer.parseInt(walletNum);
                // Money must be an integer string: "5" becomes 500 cents, stored as {0xf4, 0x01,
                // 0x00}, while "5.5" throws NumberFormatException out of buildCommand; three bytes
                // hold at most 16777215 cents.
                int mon = Integer.parseInt(money) * 100;
                temp = longToBytes(mon, 3);
                System.arraycopy(temp, 0, block, offset, temp.length);
                offset += temp.length;
                block[offset++] = (byte) Integer.parseInt(idNo);
                block[offset++] = (byte) Integer.parseInt(type);
                block[offset++] = (byte) Integer.parseInt(closeTime);
                encryptBlock(block, cmd, key);
                break;
            }
            case 1001: {
                block[0] = (byte) 0xf0;
                long value = Long.parseLong(accNum);
                byte[] temp = longToBytes(value, 4);
                System.arraycopy(temp, 0, block, 1, temp.length);
                encryptBlock(block, cmd, key);
                break;
            }
            case 1004: {
                // Tag only; the rest of the block is zeros plus the checksum.
                block[0] = (byte) 0xf2;
                encryptBlock(block, cmd, key);
                break;
            }
            default:
                // Other actions, 1003 among them, have no packet on this device.
                return null;
        }
        return cmd;
    }

    @Override
    public void onResult(int action, boolean success, byte[] value, String message) {
        if (success) {
            JSONObject resultObject = new JSONObject();
            String moneyText = "";
            String reason;
            // A 0xf2 reply is handled before the action: cents in 3 bytes at 7-9 and state at 10,
            // so {0xe8, 0x03, 0x00} is reported as "10.0".
            if ((value[0] & 0xff) == 0xf2) {
                int stateCode = value[10] & 0xff;
                long money = bytesToLong(value, 7, 3);
                moneyText = money / 100f + "";
                try {
                    resultObject.put("Money", moneyText);
                    resultObject.put("Status", stateCode);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendToWeb("1", resultObject, "终端已关阀", "sendValveClose");
            } else {
                switch (action) {
                    case 1001:
                        // Status reply: wallet number at byte 2, state at byte 5.
                        int walletCode = value[2] & 0xff;
                        int stateCode = value[5] & 0xff;

                        try {
                            resultObject.put("Status", stateCode);
                            resultObject.put("WalletNum", walletCode);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sendToWeb("1", resultObject, "状态查询成功", "sendDeviceStatus");
                        break;

                    case 1002:
                        stateCode = value[1] & 0xff;
                        try {
                            resultObject.put("Status", stateCode);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // type is the value stored by onOpenValve; for "1" only the state is sent,
                        // otherwise the 3 bytes of cents at 2-4 are added.
                        if (type.equals("1")) {
                            reason = "开阀成功";
                            sendToWeb("1", resultObject, reason, "sendWaterResult");
                        } else {
                            long money = bytesToLong(value, 2, 3);
                            reason = "关阀成功";
                            moneyText = money / 100f + "";
                            // A fresh object replaces the one holding only Status, so the close
                            // result carries both Money and Status.
                            resultObject = new JSONObject();
                            try {
                                resultObject.put("Money", moneyText);
                                resultObject.put("Status", stateCode);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            sendToWeb("1", resultObject, reason, "sendWaterResult");
                        }
                        break;
                }
            }
        } else {
            String method;
            String reason;
            // Failed status queries go to sendDeviceStatus; every other failed action goes to
            // sendWaterResult, worded by type.
            if (action == 1001) {
                method = "sendDeviceStatus";
                reason = "状态查询失败: : " + message;
            } else {
                if (type.equals("1")) {
                    reason = "开阀失败:: " + message;
                } else {
                    reason = "关阀失败:: " + message;
                }
                method = "sendWaterResult";
            }
            // Failure sends code "2" with empty data and the manager's message appended to the
            // reason.
            sendToWeb("2", "", reason, method);
        }
    }


    /**
     * No flow transfer on this device, so the page gets no reply to this request.
     */
    @Override
    public void onRequestFlow(HashMap<String, String> params) {
    }

    @Override
    public void onQueryStatus(HashMap<String, String> params) {
        accNum = params.get("AccNum");
        startSession(1001);
    }

    @Override
    public void onOpenValve(HashMap<String, String> params) {
        cardCode = params.get("CardCode");
        accNum = params.get("AccNum");
        walletNum = params.get("WalletNum");
        // Kept as text here and parsed as whole units in buildCommand.
        money = params.get("Money");
        idNo = params.get("IDNo");
        type = params.get("Type");
        // Stored as text and sent as one byte at block index 14.
        closeTime = params.get("CloseTime");
        startSession(1002);
    }

    public ValveDevice(WebView webView) {
        super(webView);
    }
}
