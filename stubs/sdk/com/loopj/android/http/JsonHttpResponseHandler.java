/* Stand-in for the app's customised android-async-http client: the callbacks of a JSON request. */
package com.loopj.android.http;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class JsonHttpResponseHandler {
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    }

    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
    }

    public void onFinish() {
    }
}
