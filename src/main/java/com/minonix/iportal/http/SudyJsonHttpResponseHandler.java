/*
 * JSON response handler with no overrides; every callback keeps the library's behaviour.
 */
package com.minonix.iportal.http;

import com.loopj.android.http.JsonHttpResponseHandler;

public class SudyJsonHttpResponseHandler extends JsonHttpResponseHandler {
}
