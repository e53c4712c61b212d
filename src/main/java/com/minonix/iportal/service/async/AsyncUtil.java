/*
 * Queues the runnable on the main thread; it never runs inline.
 */
package com.minonix.iportal.service.async;

import android.os.Handler;
import android.os.Looper;

public class AsyncUtil {
    public static void runOnMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
