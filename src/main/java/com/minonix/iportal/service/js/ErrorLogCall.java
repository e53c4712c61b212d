package com.minonix.iportal.service.js;

import android.content.Context;

import com.minonix.iportal.util.PreferenceUtil;

/** Keeps the pages' console messages in the cache preferences under ConsoleLog. */
public class ErrorLogCall {

    public static final String ConsoleLog = "ConsoleLog";

    public static void log(Context context, String message) {
        PreferenceUtil p = PreferenceUtil.getInstance(context);
        p.saveCacheSys(ConsoleLog, p.queryCacheSysString(ConsoleLog) + message + "\n");
    }
}
