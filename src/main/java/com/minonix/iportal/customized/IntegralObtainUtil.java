/*
 * Posts a points report, made of a type and an app id, to the portal's ObtainIntegral address in a
 * single request.
 */
package com.minonix.iportal.customized;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.Urls;

public class IntegralObtainUtil {
    /** Reports points of the given type for the app to the portal. */
    public static void obtainIntegral(Context context, int type, String appId) {
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("appId", appId);
        params.setNeedLogin(true);
        // Fire-and-forget: the response handler adds nothing to its base class, so nothing here
        // reads the reply.
        SeuHttpClient.getClient().post(Urls.ObtainIntegral_URL, params, new SudyJsonHttpResponseHandler());
    }
}
