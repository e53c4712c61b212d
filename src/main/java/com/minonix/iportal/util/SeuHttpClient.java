/*
 * One AsyncHttpClient, created at class load, is shared by every request the app makes.
 */
package com.minonix.iportal.util;

import com.loopj.android.http.AsyncHttpClient;

public class SeuHttpClient {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static AsyncHttpClient getClient() {
        return client;
    }
}
