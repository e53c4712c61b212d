/*
 * Each getInstance builds a new wrapper, but Android hands back the same SharedPreferences object
 * for a file name within a process, so every wrapper sees the others' writes. Writes use apply:
 * visible to reads at once, written to disk in the background.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Two stores: persist (settings and state kept across launches) and cache (transient flags). */
public class PreferenceUtil {
    private final SharedPreferences persist;
    private final SharedPreferences cache;

    private PreferenceUtil(Context context) {
        persist = context.getSharedPreferences("persist", Context.MODE_PRIVATE);
        cache = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
    }

    public static PreferenceUtil getInstance(Context context) {
        return new PreferenceUtil(context);
    }

    public void savePersistSys(String key, boolean value) {
        persist.edit().putBoolean(key, value).apply();
    }

    public void savePersistSys(String key, String value) {
        persist.edit().putString(key, value).apply();
    }

    public boolean queryPersistSysBoolean(String key) {
        // An absent key reads as false.
        return persist.getBoolean(key, false);
    }

    public String queryPersistSysString(String key) {
        // An absent key reads as "", which callers test with isEmpty.
        return persist.getString(key, "");
    }

    public void saveCacheSys(String key, boolean value) {
        cache.edit().putBoolean(key, value).apply();
    }

    public void saveCacheSys(String key, String value) {
        cache.edit().putString(key, value).apply();
    }

    public boolean queryCacheSysBoolean(String key) {
        return cache.getBoolean(key, false);
    }

    public String queryCacheSysString(String key) {
        return cache.getString(key, "");
    }
}
