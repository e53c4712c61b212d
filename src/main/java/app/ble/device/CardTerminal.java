/*
 * Drives a card-payment water terminal: page requests store card and account fields and start a
 * session for action 1001 (status query), 1002 (open valve with a balance) or 1003 (fetch the
 * transaction flow). buildCommand lays those fields into a 16-byte block tagged 0xe3, 0xe1 or 0xe2
 * and encrypts it into a 17-byte packet, and onResult reads replies with the same little-endian
 * layout. A reply tagged 0xe4 is treated as a valve-close report whatever the current action. The
 * flow transfer keeps its state across calls in flowBuffer and flowCount until four packets have
 * arrived.
 */
package app.ble.device;

import android.util.Base64;
import android.webkit.WebView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CardTerminal extends BleDevice {
    /**
     * Balance in tenths, 0 to 255, set by onOpenValve so it fits the single byte at block index
     * 14.
     */
    public int balance;
    /**
     * Reassembly buffer for the transaction flow: 13 bytes per packet at (order - 1) * 13, 49
     * bytes in all, so the fourth packet contributes only 10.
     */
    public final byte[] flowBuffer = new byte[49];
    public int flowCount = 0;
    public String accNum;
    public String idNo;
    public String walletNum;
    public String cardCode;
    public String type;
    public String sumCountDb;

    public byte[] buildCommand(int action, byte[] key) {
        byte[] cmd = new byte[17];
        // Header byte is 17 - 8 = 9; the remaining 16 bytes hold the encrypted block.
        cmd[0] = (byte) (cmd.length - 8);
        byte[] block = new byte[cmd.length - 1];
        switch (action) {
            case 1001: {
                block[0] = (byte) 0xe3;
                // A null or non-numeric field throws NumberFormatException out of buildCommand;
                // nothing here catches it.
                byte[] acc = longToBytes(Long.parseLong(accNum), 4);
                System.arraycopy(acc, 0, block, 1, acc.length);
                encryptBlock(block, cmd, key);
                break;
            }
            case 1002: {
                // Layout: tag 0xe1, cardCode in bytes 1-3, accNum 4-7, walletNum 8, idNo 9, type
                // 10, sumCountDb 11-13, balance 14; encryptBlock writes the checksum into byte 15.
                block[0] = (byte) 0xe1;
                byte[] temp = longToBytes(Long.parseLong(cardCode), 3);
                System.arraycopy(temp, 0, block, 1, temp.length);
                int offset = temp.length + 1;
                temp = longToBytes(Long.parseLong(accNum), 4);
                System.arraycopy(temp, 0, block, offset, temp.length);
                offset += temp.length;
                block[offset++] = (byte) Integer.parseInt(walletNum);
                block[offset++] = (byte) Integer.parseInt(idNo);
                block[offset++] = (byte) Integer.parseInt(type);
                // sumCountDb is parsed as an int and kept to its low 3 bytes, so 70000 (0x011170)
                // gives {0x70, 0x11, 0x01}.
                temp = longToBytes(Integer.parseInt(sumCountDb), 3);
                System.arraycopy(temp, 0, block, offset, temp.length);
                offset += temp.length;
                block[offset++] = (byte) balance;
                encryptBlock(block, cmd, key);
                break;
            }
            case 1003: {
                block[0] = (byte) 0xe2;
                // The checksum goes into byte 15 here as well; encryptBlock computes it over the
                // same bytes and writes it again.
                block[block.length - 1] = (byte) Checksum.calculate(block, block.length - 1);
                encryptBlock(block, cmd, key);
                break;
            }
            default:
                // No other action has a packet on this terminal.
                return null;
        }
        return cmd;
    }

    public void onResult(int action, boolean success, byte[] value, String message) {
        String method = null;
        Object result = null;
        try {
            // 0xe4 is checked before the action, so a close report can arrive during any session;
            // it is sent as sendValveClose with code "1" and leaves method null so no second
            // message follows.
            if ((value[0] & 0xff) == 0xe4) {
                JSONObject resultObject = new JSONObject();
                int offset = 1;
                long cardCode = bytesToLong(value, offset, 3);
                offset += 3;
                long accountNum = bytesToLong(value, offset, 4);
                offset += 4;
                int walletNum = value[offset++] & 0xff;
                int charType = value[offset++] & 0xff;
                // Money is 4 bytes of cents: {0x10, 0x27, 0, 0} = 10000 is reported as 100.0.
                float money = bytesToLong(value, offset, 4);
                resultObject.put("CardCode", cardCode);
                resultObject.put("AccNum", accountNum);
                resultObject.put("WalletNum", walletNum);
                resultObject.put("Money", money / 100f);
                // The byte at index 9 is reported under IDNo.
                resultObject.put("IDNo", charType);
                sendToWeb("1", resultObject, "关阀成功", "sendValveClose");
            } else {
                switch (action) {
                    case 1001:
                        method = "sendDeviceStatus";
                        if (success) result = parseStatus(value);
                        break;
                    case 1002:
                        method = "sendWaterResult";
                        if (success) {
                            JSONObject resultObject = new JSONObject();
                            int offset = 1;
                            // Reply layout: status at byte 1, then 4 bytes of cents at 2-5, sent
                            // as a string such as "12.5".
                            int status = value[offset++] & 0xff;
                            long money = bytesToLong(value, offset, 4);
                            offset += 4;
                            resultObject.put("Status", status);
                            resultObject.put("Money", "" + money / 100f);
                            result = resultObject;
                        }
                        break;
                    case 1003: {
                        // A failed flow request reports with a null result; flowCount keeps its
                        // value until onRequestFlow resets it.
                        if (!success) {
                            method = "TranscationFlowCallback";
                            break;
                        }
                        flowCount++;
                        // Packet numbers are 1-based: order 1 fills buffer bytes 0-12 and order 4
                        // fills 39-48.
                        int order = value[1] & 0xff;
                        int offset = (order - 1) * 13;
                        int length = Math.min(13, flowBuffer.length - offset);
                        System.arraycopy(value, 2, flowBuffer, offset, length);
                        // the flow arrives in four packets
                        if (flowCount == 4) {
                            JSONObject tf = new JSONObject();
                            // Base64.DEFAULT inserts line breaks; trimming and removing newlines
                            // leaves one line for the URL.
                            String flow = Base64.encodeToString(flowBuffer, Base64.DEFAULT).trim().replace("\n", "");
                            tf.put("transcationFlowStr", flow);
                            flowCount = 0;
                            method = "TranscationFlowCallback";
                            result = tf;
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Intermediate flow packets leave method null, so nothing reaches the page until the
        // fourth.
        if (method != null)
            sendToWeb(success ? "1" : "2", result, message, method);
    }

    /**
     * Status and history flag come from bytes 1 and 2 as unsigned decimal strings.
     */
    public final JSONObject parseStatus(byte[] value) throws JSONException {
        JSONObject resultObject = new JSONObject();
        resultObject.put("Status", (value[1] & 0xff) + "");
        resultObject.put("IsHistory", (value[2] & 0xff) + "");
        return resultObject;
    }

    public CardTerminal(WebView webView) {
        super(webView);
    }

    @Override
    public void onRequestFlow(HashMap<String, String> params) {
        //通讯通过buildCommand设置要发送报文的内容，onResult接收回执报文。
        // a new transfer counts its packets afresh, whatever an earlier one left
        flowCount = 0;
        startSession(1003);
    }

    @Override
    public void onQueryStatus(HashMap<String, String> params) {
        // A missing AccNum only surfaces later, when buildCommand parses it.
        accNum = params.get("AccNum");
        startSession(1001);
    }

    @Override
    public void onOpenValve(HashMap<String, String> params) {
        cardCode = params.get("CardCode");
        accNum = params.get("AccNum");
        walletNum = params.get("WalletNum");
        String current = params.get("availableBalance");
        // A missing or empty balance counts as 0.
        if (current == null || "".equals(current)) {
            current = "0";
        }
        double cur = Double.parseDouble(current);
        if (cur > 25.5) {
            cur = 25.5d;
        } else if (cur < 0) {
            cur = 0d;
        }
        // Clamped to 0 to 25.5, then scaled to tenths with truncation, so 12.34 gives 123 and 30
        // gives 255.
        balance = (int) (cur * 10);
        idNo = params.get("IDNo");
        type = params.get("Type");
        sumCountDb = params.get("sumCountDb");
        startSession(1002);
    }
}
