/*
 * Configures the H5 container's WebView once, in its constructor, and needs no further setup call.
 * Page finish posts WebloadCompleteEvent. A main-frame error loads the bundled error page.
 * Progress drives the optional progress bar, and titles go to the optional title view and to
 * HtmlTitleEvent. Console output is forwarded to ErrorLogCall. A long press on an image starts a
 * background QR check and passes the image address to the callback. callJs unwraps quoted string
 * results from evaluateJavascript.
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minonix.iportal.event.HtmlTitleEvent;
import com.minonix.iportal.event.WebloadCompleteEvent;
import com.minonix.iportal.service.js.ErrorLogCall;
import com.minonix.iportal.util.ImageUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.Collections;

/**
 * WebView of the H5 container: reports load, title, progress and console messages, shows the bundled
 * error page when a page fails, and hands a long-pressed image's address to its callback.
 */
public class SeuWebView extends WebView {

    public interface mCallBack {
        void onBack(String value);
    }

    /**
     * All four are optional; each use below is null-checked, except defaultTitle, which may be
     * passed on as null.
     */
    private mCallBack callBack;
    private ProgressBar progressBar;
    private TextView titleView;
    private String defaultTitle;

    @SuppressLint("SetJavaScriptEnabled")
    public SeuWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Also posted when the bundled error page finishes loading.
                EventBus.getDefault().post(new WebloadCompleteEvent());
            }

            // Called for the main frame only.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.loadUrl("file:///android_asset/www/error_app.html");
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar != null) {
                    progressBar.setProgress(newProgress);
                    // The bar stays visible until progress reaches 100.
                    progressBar.setVisibility(newProgress == 100 ? GONE : VISIBLE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // An empty title falls back to defaultTitle, which is null if setDefaultTitle was
                // never called.
                if (TextUtils.isEmpty(title)) title = defaultTitle;
                if (titleView != null) titleView.setText(title);
                EventBus.getDefault().post(new HtmlTitleEvent(title));
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                // Logged as level, message and source, for example "ERROR x is not defined
                // (app.js:12)".
                ErrorLogCall.log(getContext(), m.messageLevel() + " " + m.message() + " (" + m.sourceId() + ":" + m.lineNumber() + ")");
                // Returning true marks the message handled, so WebView does not also print it.
                return true;
            }
        });
        setOnLongClickListener(v -> {
            HitTestResult r = getHitTestResult();
            // Other hit types return false, so the long press keeps its normal behaviour.
            if (r == null || (r.getType() != HitTestResult.IMAGE_TYPE && r.getType() != HitTestResult.SRC_IMAGE_ANCHOR_TYPE))
                return false;
            String url = r.getExtra();
            // isQR is cleared before the thread starts, so a reader never sees a result left over
            // from an earlier image.
            ImageUtil.isQR = false;
            // checkQR downloads the image and blocks, so it runs off the main thread. The callback
            // below runs at once, before the check has finished.
            new Thread(() -> ImageUtil.checkQR(url)).start();
            if (callBack != null) callBack.onBack(url);
            return true;
        });
    }

    public void setmCallBack(mCallBack callBack) {
        this.callBack = callBack;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    public void setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    /** Loads url with the app's address (JSAddress text) in the "JSAddress" request header. */
    public void loadUrl(String url, String address) {
        // The address travels as the value of the "JSAddress" request header on this one load.
        loadUrl(url, Collections.singletonMap("JSAddress", address));
    }

    /** Runs js and hands callback its string result without the JSON quotes. */
    public void callJs(String js, ValueCallback<String> callback) {
        // A string result comes back as JSON text, so "\"abc\"" becomes abc; escapes inside it
        // stay as they are. Non-string results such as 42 or null pass through unchanged.
        evaluateJavascript(js, v -> callback.onReceiveValue(v != null && v.length() > 1 && v.startsWith("\"") ? v.substring(1, v.length() - 1) : v));
    }
}
