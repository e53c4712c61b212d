/*
 * Eagerly created singleton that checks the portal session and clears the persisted user when the
 * portal does not confirm it.
 */
package com.minonix.iportal.service;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class LoginService {
    private static final LoginService instance = new LoginService();

    public static LoginService getInstance() {
        return instance;
    }

    /** Forgets the persisted user. */
    public void clearAuth() {
        // Overwrites the stored user with an empty string rather than removing the key.
        PreferenceUtil.getInstance(SeuMobileUtil.getContext()).savePersistSys(SeuMobileUtil.CURRENT_USER, "");
    }

    /** Asks the portal whether the session is still valid; any result but "1" clears the auth. */
    public void checkAuth(JsonHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.CheckAuth_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A missing "result" reads as an empty string and also clears, as does a reply
                // such as {"result":"0"}.
                if (response == null || !"1".equals(response.optString("result"))) {
                    clearAuth();
                }
                // Clearing happens first, so the caller's handler already sees the new state; only
                // this success callback is passed on.
                if (handler != null) {
                    handler.onSuccess(statusCode, headers, response);
                }
            }
        });
    }
}
