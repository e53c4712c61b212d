/* Stand-in for the app's customised android-async-http client: form POSTs answered with JSON. */
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AsyncHttpClient {
    /**
     * Requests run on four daemon worker threads, while the public android-async-http client uses
     * a cached thread pool by default.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "http");
        t.setDaemon(true);
        return t;
    });

    /** Sends the parameters form-encoded on a worker thread; the handler hears the answer on the main thread. */
    public RequestHandle post(String url, RequestParams params, JsonHttpResponseHandler handler) {
        String cookie = params.needLogin ? CookieManager.getInstance().getCookie(url) : null;
        RequestHandle handle = new RequestHandle();
        handle.future = pool.submit(() -> {
            int status = 0;
            List<Header> headers = new ArrayList<>();
            JSONObject json = null;
            Throwable error = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(params.encode().getBytes(StandardCharsets.UTF_8));
                }
                status = c.getResponseCode();
                for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
                    if (e.getKey() != null) for (String v : e.getValue()) headers.add(new BasicHeader(e.getKey(), v));
                }
                InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                if (in != null) try (in) {
                    for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                }
                try {
                    json = new JSONObject(body.toString("UTF-8"));
                } catch (Exception e) {
                    error = e;
                }
                if (status / 100 != 2 && error == null) error = new IOException("HTTP " + status);
            } catch (IOException e) {
                error = e;
            }
            int code = status;
            Header[] hs = headers.toArray(new Header[0]);
            JSONObject answer = json;
            Throwable failure = error;
            // The handler is always answered on the main looper. The public library's handler
            // answers on the looper of the thread that created it, or on the worker thread when
            // that thread has no looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!handle.state.compareAndSet(0, 1)) return;
                if (failure == null) handler.onSuccess(code, hs, answer);
                else handler.onFailure(code, hs, failure, answer);
                handler.onFinish();
            });
        });
        return handle;
    }
}
