/*
 * Drives WebAppActivity under Robolectric with a History shadow on WebView. It feeds the page
 * callbacks (title, page finished, errors, progress, console messages, long presses) by hand
 * through ShadowWebView and checks the views, started intents and history that result. The open
 * and back helpers build the activity from a URL intent and answer the page's back hook, and
 * longPressImage walks the image menu until its QR entry appears. Tests that need fetched content
 * start a PortalServer on the host taken from the iportal.host system property, and stop() shuts
 * it after each test.
 */
package com.minonix.iportal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.minonix.iportal.portal.PortalServer;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.view.SeuWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebAppActivityTest.History.class)
public class WebAppActivityTest {
    /**
     * PAGE and B are two pages on that host, so the tests can tell history moves apart by URL.
     */
    static final String HOST = System.getProperty("iportal.host"), PAGE = HOST + "/a.html", B = HOST + "/b.html";

    /** The stock WebView shadow answers canGoBackOrForward with false; this one checks its history. */
    @Implements(WebView.class)
    public static class History extends ShadowWebView {
        /**
         * The target index is the current index moved by steps, and it must fall inside the list.
         * With history [PAGE, B] at index 1, steps -1 gives 0 and true, while steps +1 gives 2,
         * equal to the size, and false.
         */
        @Implementation
        protected boolean canGoBackOrForward(int steps) {
            WebBackForwardList l = copyBackForwardList();
            int i = l.getCurrentIndex() + steps;
            return i >= 0 && i < l.getSize();
        }
    }

    /**
     * Only the tests that need served files or app data start a server. JUnit makes a new instance
     * for each test, so the field is null in the others and the check in stop() skips them.
     */
    private PortalServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * closeBar is passed through as an int extra; the tests use 0 and 1 and expect a different
     * toolbar and back behaviour for each. setup() runs the activity through create, start and
     * resume, so the WebView has already been asked to load PAGE when this returns.
     */
    private static WebAppActivity open(int closeBar) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebAppActivity.class)
                .putExtra(WebAppActivity.AppUrl, PAGE).putExtra(WebAppActivity.AppName, "办事大厅").putExtra("closeBar", closeBar);
        return Robolectric.buildActivity(WebAppActivity.class, i).setup().get();
    }

    /**
     * Reaches the Robolectric shadow of the activity's WebView, which records loaded URLs,
     * evaluated scripts, headers and the clients the activity installed.
     */
    private static ShadowWebView web(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.app_html_webview));
    }

    @Test
    public void opensPageFollowsItsTitleAndClosesOnBroadcast() {
        WebAppActivity a = open(0);
        WebView wv = a.findViewById(R.id.app_html_webview);
        TextView title = a.findViewById(R.id.html_title);
        assertEquals(PAGE, web(a).getLastLoadedUrl());
        assertEquals("办事大厅", title.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.html_toolbar).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_layout).getVisibility());

        // The title is cut for display: this ten-character title shows as its first eight
        // characters followed by "...". The empty layout stays visible until onPageFinished.
        web(a).getWebChromeClient().onReceivedTitle(wv, "学生事务服务中心首页");
        web(a).getWebViewClient().onPageFinished(wv, PAGE);
        assertEquals("学生事务服务中心...", title.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.empty_layout).getVisibility());

        // The second activity checks that the close broadcast reaches every open instance, not
        // only the sender; idling the main looper delivers it.
        WebAppActivity b = open(1);
        a.sendBroadcast(new Intent(WebAppActivity.CLOSE_ACTIVITY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing() && b.isFinishing());
    }

    /**
     * A back press is first offered to the page, so the activity must evaluate BACK_EVENT_JS. The
     * callback is fed the JSON-quoted string that evaluateJavascript returns: "\"true\"" means the
     * page took the press, and "\"false\"" lets the activity act on it.
     */
    private static void back(WebAppActivity a, String pageAnswer) {
        a.onBackPressed();
        assertEquals(WebAppActivity.BACK_EVENT_JS, web(a).getLastEvaluatedJavascript());
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void backIsClaimedByThePageOrWalksTheHistoryOverTheErrorPageOrCloses() {
        WebAppActivity a = open(0);
        ShadowWebView sw = web(a);
        WebView wv = a.findViewById(R.id.app_html_webview);
        sw.pushEntryToHistory(PAGE);
        sw.pushEntryToHistory(B);
        // The page claims the first press, so the WebView stays on B; the second press, refused by
        // the page, goes back one step to PAGE.
        back(a, "\"true\"");
        assertEquals(B, wv.getUrl());
        back(a, "\"false\"");
        assertEquals(PAGE, wv.getUrl());

        sw.pushEntryToHistory(B);
        // A load failure must replace the page with the bundled error page. Pushing that page into
        // the history mimics the WebView recording the load, and one refused back press must then
        // land on PAGE rather than on the error page or the failed URL.
        sw.getWebViewClient().onReceivedError(wv, -2, "net::ERR_NAME_NOT_RESOLVED", B);
        String error = "file:///android_asset/www/error_app.html";
        assertEquals(error, sw.getLastLoadedUrl());
        sw.pushEntryToHistory(error);
        back(a, "\"false\"");
        assertEquals(PAGE, wv.getUrl());
        assertFalse(a.isFinishing());

        // The close button starts hidden and is expected to appear only after 500 ms of
        // main-looper time; clicking it finishes the activity.
        TextView close = a.findViewById(R.id.close_btn);
        assertEquals(View.GONE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals("关闭", close.getText().toString());
        close.performClick();
        assertTrue(a.isFinishing());

        // With closeBar 1 the other toolbar shows, and a back press the page refuses, with no
        // history to walk, finishes the activity.
        WebAppActivity b = open(1);
        assertEquals(View.VISIBLE, b.findViewById(R.id.web_toolbar).getVisibility());
        back(b, "\"false\"");
        assertTrue(b.isFinishing());
    }

    /**
     * Simulates a long press on an image and returns the menu list. The first item is there at
     * once, but ImageUtil.isQR has to be polled first. The second entry appears only after more
     * main-looper time, so each poll moves the clock on by 500 ms until the adapter holds two
     * items.
     */
    private static ListView longPressImage(WebAppActivity a, String url) {
        WebView wv = a.findViewById(R.id.app_html_webview);
        web(a).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        assertTrue(shadowOf(wv).getOnLongClickListener().onLongClick(wv));
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog);
        assertEquals("保存图片", lv.getAdapter().getItem(0));
        Wait.until(() -> ImageUtil.isQR);
        Wait.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return lv.getAdapter().getCount() == 2;
        });
        assertEquals("识别二维码", lv.getAdapter().getItem(1));
        return lv;
    }

    @Test
    public void longPressedImageIsSavedAndItsQrCodeOpened() throws Exception {
        String text = "https://m.minonix.com/card?no=7";
        // Draws the QR code module by module into a 120 by 120 bitmap, black where the matrix bit
        // is set. It is served as a base64 PNG under /img/qr.png, so the activity downloads a real
        // image it can decode.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
        Bitmap bmp = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 120; x++)
            for (int y = 0; y < 120; y++) bmp.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        server = PortalServer.start(new JSONObject().put("files", new JSONObject()
                .put("/img/qr.png", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))).toString());
        WebAppActivity a = open(0);

        // Item 0 saves the image. The wait ends only when the picture directory holds exactly one
        // file whose length equals the served PNG bytes, so a partial write or a second copy keeps
        // it waiting until Wait fails.
        longPressImage(a, HOST + "/img/qr.png").performItemClick(null, 0, 0);
        File dir = new File(FileUtil.WEBVIEW_PICTURE_SOURCE);
        Wait.until(() -> {
            File[] f = dir.listFiles();
            return f != null && f.length == 1 && f[0].length() == png.size();
        });

        // Item 1 decodes the code and must open its text with ACTION_VIEW.
        longPressImage(a, HOST + "/img/qr.png").performItemClick(null, 1, 1);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(text, view.getDataString());
    }

    @Test
    public void debugModeButtonShowsTheUrlAndConsoleLog() throws Exception {
        // The app record mirrors a server entry; analysisCacheApp turns it into the object passed
        // as the "app" extra, and the same record is also served under apps.
        String app = "{\"id\":3,\"appId\":\"news\",\"name\":\"校园新闻\",\"url\":\"" + B + "\",\"closeBar\":1,\"jsPermission\":\"\","
                + "\"testVersion\":\"{}\",\"navBarColor\":\"#1E90FF\",\"orientation\":\"portrait\",\"displayBar\":\"0\",\"hideStatusBar\":\"0\","
                + "\"hideCloseButton\":\"0\",\"hideBackButton\":\"0\",\"rightButtonType\":\"\",\"canEnter\":true}";
        server = PortalServer.start("{\"apps\":[" + app + "]}");
        Context ctx = RuntimeEnvironment.getApplication();
        // With debug mode stored, the activity is expected to start the overlay-permission screen
        // for a result, which is polled for with Wait rather than checked at once.
        PreferenceUtil.getInstance(ctx).savePersistSys("CLIENT_IN_DEBUG_MODEL", true);
        Intent i = new Intent(ctx, WebAppActivity.class).putExtra("app", JSONObjectUtil.analysisCacheApp(new JSONObject(app)));
        WebAppActivity a = Robolectric.buildActivity(WebAppActivity.class, i).setup().get();
        ShadowActivity sa = shadowOf(a);
        Wait.until(() -> sa.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult overlay = sa.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        // The load must carry a JSAddress header naming the app type and appId, and navBarColor
        // must become the status-bar colour.
        assertEquals("{\"type\":\"a\",\"id\":\"news\"}", web(a).getLastAdditionalHttpHeaders().get("JSAddress"));
        assertEquals(Color.parseColor("#1E90FF"), a.getWindow().getStatusBarColor());

        WebView wv = a.findViewById(R.id.app_html_webview);
        // The progress bar shows while loading is below 100 and hides at 100. The console error is
        // kept for the debug dialog checked below.
        web(a).getWebChromeClient().onProgressChanged(wv, 40);
        assertEquals(View.VISIBLE, a.findViewById(R.id.webview_progressbar).getVisibility());
        web(a).getWebChromeClient().onProgressChanged(wv, 100);
        assertEquals(View.GONE, a.findViewById(R.id.webview_progressbar).getVisibility());
        web(a).getWebChromeClient().onConsoleMessage(new ConsoleMessage("x is not defined", B, 3, ConsoleMessage.MessageLevel.ERROR));

        // Granting the overlay and delivering RESULT_OK must add a floating Button to the window
        // manager. Its click opens a dialog whose text is the current URL, the "-----ConsoleLog:"
        // marker and the logged messages, and a long press copies that whole text to the
        // clipboard.
        ShadowSettings.setCanDrawOverlays(true);
        sa.receiveResult(overlay.intent, Activity.RESULT_OK, null);
        ShadowWindowManagerImpl wm = Shadow.extract(ctx.getSystemService(Context.WINDOW_SERVICE));
        Button debug = (Button) wm.getViews().stream().filter(v -> v instanceof Button).findFirst().get();
        assertEquals("调试模式", debug.getText().toString());
        debug.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        TextView url = d.findViewById(R.id.url_tv);
        assertTrue(url.getText().toString().startsWith(B + "-----ConsoleLog:"));
        assertTrue(url.getText().toString().contains("x is not defined"));
        url.performLongClick();
        assertEquals(url.getText().toString(), ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }
}
