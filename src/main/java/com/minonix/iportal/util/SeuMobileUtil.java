/*
 * Holds the process-wide context set through setContext and builds device and user helpers on it.
 * The current user is read back from persisted JSON, and push registration reads that user plus
 * the stored registration id before posting both to the portal. setContext must run before
 * getCurrentUser, regApns, getPushType, ToastUtil or AppCollectUtil.delete, since they all use
 * this context.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.umeng.commonsdk.UMConfigure;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class SeuMobileUtil {
    /** Persisted: the user agreed to the privacy policy. */
    public static final String NEED_PRIVACY_TAG = "NEED_PRIVACY_TAG";
    public static final String isNeedGetNet = "isNeedGetNet";
    public static final String isHfuNeedGetNet = "isHfuNeedGetNet";
    /** Persisted JSON of the logged-in user. */
    public static final String CURRENT_USER = "CURRENT_USER";
    /**
     * Same key name as the client-config field, so InitUtil's copy of the config fills it.
     */
    public static final String PUSH_TYPE = "pushType";
    private static final String REGISTRATION_ID = "registrationId";
    public static boolean isBlackBack = true;
    /**
     * Null until setContext is called.
     */
    private static Context context;

    public static void setContext(Context c) {
        context = c;
    }

    public static Context getContext() {
        return context;
    }

    public static CookieManager getCookieManager() {
        return CookieManager.getInstance();
    }

    /** The user persisted by a login, or null. */
    public static User getCurrentUser() {
        // An absent user reads as "" and gives null; malformed JSON is logged and also gives null.
        String json = PreferenceUtil.getInstance(context).queryPersistSysString(CURRENT_USER);
        try {
            return json.isEmpty() ? null : new User(new JSONObject(json));
        } catch (JSONException e) {
            SeuLogUtil.error(e);
            return null;
        }
    }

    public static long getCurrentUserId() {
        User user = getCurrentUser();
        // 0 stands for "no user".
        return user == null ? 0 : user.getId();
    }

    public static void initUMengSDK(Context c) {
        UMConfigure.init(c, UMConfigure.DEVICE_TYPE_PHONE, null);
    }

    /** Persists the push registration id and binds it to the logged-in user. */
    public static void toRegisterPush(Context c) {
        // Runs regApns right after saving, which returns without posting if the push SDK has no id
        // yet.
        PreferenceUtil.getInstance(c).savePersistSys(REGISTRATION_ID, JPushInterface.getRegistrationID(c));
        regApns();
    }

    /** Tells the portal the push registration id of the logged-in user. */
    public static void regApns() {
        User user = getCurrentUser();
        String registrationId = PreferenceUtil.getInstance(context).queryPersistSysString(REGISTRATION_ID);
        // Needs both a logged-in user and a registration id, so it has to be called again after
        // whichever of login or push registration comes last.
        if (user == null || registrationId.isEmpty()) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("userId", user.getId());
        params.put("registrationId", registrationId);
        params.put("pushType", getPushType());
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.RegPush_URL, params, new SudyJsonHttpResponseHandler());
    }

    /** The push type from the client config; 0 when none. */
    public static int getPushType() {
        String type = PreferenceUtil.getInstance(context).queryPersistSysString(PUSH_TYPE);
        // "2" gives 2; a stored value that is not a number, such as "null", makes parseInt throw
        // NumberFormatException.
        return type.isEmpty() ? 0 : Integer.parseInt(type);
    }

    public static String getUserSerialNoMd5(Context c) {
        String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // String.valueOf turns a null id into "null" before hashing. %032x pads with leading
            // zeros, so a digest whose first byte is below 0x10 still gives 32 hex digits.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(String.valueOf(id).getBytes())));
        } catch (Exception e) {
            SeuLogUtil.error(e);
            return "";
        }
    }

    public static String getScreenSize(Context c) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        // For example, a 1080 by 2340 display gives "1080*2340".
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    /** Decodes the HTML entities that titles carry. */
    public String escapeCharacter(String s) {
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<". This is an instance
        // method, so callers need an instance.
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&nbsp;", " ").replace("&amp;", "&");
    }
}
