/* Stand-in for the app's customised android-async-http client: a handle on a running request. */
package com.loopj.android.http;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestHandle {
    /** 0 waiting, 1 delivered, 2 cancelled. */
    final AtomicInteger state = new AtomicInteger();
    Future<?> future;

    /** Stops the delivery of a request not yet delivered; returns whether it did. */
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (!state.compareAndSet(0, 2)) return false;
        if (mayInterruptIfRunning) future.cancel(true);
        return true;
    }
}
