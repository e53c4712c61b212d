/* Stand-in for the app's customised android-async-http client: the form parameters of a request. */
package com.loopj.android.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
    final Map<String, String> params = new LinkedHashMap<>();
    boolean needLogin;

    public void put(String key, Object value) {
        params.put(key, String.valueOf(value));
    }

    /** With true the request carries the WebView cookies of its URL. */
    public void setNeedLogin(boolean needLogin) {
        this.needLogin = needLogin;
    }

    String encode() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }
}
