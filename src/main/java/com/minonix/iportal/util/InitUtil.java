/*
 * Runs startup work for an activity. init checks the dangerous permissions synchronously; if some
 * are missing and not already refused, it requests them and stops, and the fetch happens only on a
 * later call. Otherwise it fetches the client config, copies every field of "data" into persist
 * preferences and then posts InitClientConfigEvent. upgradeAdvert stores the advert payload the
 * same way.
 */
package com.minonix.iportal.util;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.WelcomeActivity;
import com.minonix.iportal.event.InitClientConfigEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class InitUtil {
    public static final String enter_bottom_tag = "Enter_Bottom_Tag";
    /**
     * Needed both to request permissions and to open the preferences used in the callbacks.
     */
    private final Activity activity;

    public InitUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * Requests the missing dangerous permissions (unless WelcomeActivity.notAllow), else fetches the
     * client config, persists each field under its own name and posts InitClientConfigEvent.
     */
    public void init() {
        PermissionsUtil.checkPermissionsIsAllGranted(activity, missing -> {
            // The request result goes to the activity with code REQUEST_DANGEROUS_PERMISSIONS.
            // When WelcomeActivity.notAllow is set, the config is fetched even with permissions
            // missing.
            if (!missing.isEmpty() && !WelcomeActivity.notAllow) {
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]),
                        PermissionsUtil.REQUEST_DANGEROUS_PERMISSIONS);
                return;
            }
            SeuHttpClient.getClient().post(Urls.ClientConfig_URL, new RequestParams(), new SudyJsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    JSONObject data = response == null ? null : response.optJSONObject("data");
                    // Both a "data" object and result "1" are required; anything else is logged
                    // and nothing is stored.
                    if (data == null || !"1".equals(response.optString("result"))) {
                        SeuLogUtil.error("InitUtil", "client config: " + response);
                        return;
                    }
                    PreferenceUtil pref = PreferenceUtil.getInstance(activity);
                    // Each key is stored under its own name. Booleans stay boolean and everything
                    // else becomes text: {"pushType":2,"x":true} stores pushType="2" and x=true,
                    // which SeuMobileUtil.getPushType later parses back to 2.
                    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        Object value = data.opt(key);
                        if (value instanceof Boolean) {
                            pref.savePersistSys(key, (Boolean) value);
                        } else {
                            pref.savePersistSys(key, String.valueOf(value));
                        }
                    }
                    // Posted after every key is saved; apply updates the in-memory preferences at
                    // once, so subscribers can already read the new values.
                    EventBus.getDefault().post(new InitClientConfigEvent());
                }
            });
        });
    }

    /** Fetches the advert and persists it (JSON text) under "advert". */
    public void upgradeAdvert() {
        SeuHttpClient.getClient().post(Urls.Advert_URL, new RequestParams(), new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null && "1".equals(response.optString("result"))) {
                    // optString turns an object payload into its JSON text, so the advert is
                    // stored as a string.
                    PreferenceUtil.getInstance(activity).savePersistSys("advert", response.optString("data"));
                } else {
                    SeuLogUtil.error("InitUtil", "advert: " + response);
                }
            }
        });
    }
}
