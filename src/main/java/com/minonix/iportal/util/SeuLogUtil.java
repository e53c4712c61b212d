/*
 * Logs errors to logcat, either a throwable with its stack trace or a tagged message.
 */
package com.minonix.iportal.util;

import android.util.Log;

public class SeuLogUtil {
    public static void error(Throwable t) {
        Log.e("SeuLogUtil", String.valueOf(t), t);
    }

    public static void error(String tag, String msg) {
        // String.valueOf makes a null message log as "null".
        Log.e(tag, String.valueOf(msg));
    }
}
