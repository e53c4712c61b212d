package com.minonix.iportal.util;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

public class AppOperationUtil {
    /** Removes the app from the user's components on the portal. */
    public static void onlyDeleteUserCom(String appId) {
        RequestParams params = new RequestParams();
        params.put("appId", appId);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.DeleteUserCom_URL, params, new SudyJsonHttpResponseHandler());
    }
}
