/*
 * Hosts one HTML5 app in a SeuWebView, starting from a cached app record, a micro-app record or a
 * bare URL taken from the launching intent. A bare URL is loaded at once. An app record first
 * passes a permission gate for the first permission named in its JS permission list, then is
 * handed to AppCollectUtil; a record that carries an id is first refreshed from the server. Page
 * progress arrives through EventBus: InitHtmlViewEvent runs initViews, which sets up toolbars,
 * colours and the debug overlay and loads AppUrl; WebloadCompleteEvent hides the loading view;
 * HtmlTitleEvent updates the title. Back, right and close actions first dispatch a DOM event to
 * the page and fall back to native history. Most launch settings sit in static fields that every
 * instance shares.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.amap.api.maps.MapsInitializer;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.minonix.iportal.customized.IntegralObtainUtil;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.event.DeleteComponentEvent;
import com.minonix.iportal.event.HtmlTitleEvent;
import com.minonix.iportal.event.InitHtmlViewEvent;
import com.minonix.iportal.event.WebloadCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.js.ErrorLogCall;
import com.minonix.iportal.service.js.JSAddress;
import com.minonix.iportal.skin.StatusBarUtil;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.AndroidBottomVirtualNav;
import com.minonix.iportal.util.AndroidBug5497Workaround;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.AppOpenListener;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.PermissionsUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.CustomDialog;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuWebView;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于加载HTML5应用的Activity
 */
@NBSInstrumented
public class WebAppActivity extends SudyActivity {

    /**
     * Trace unit kept public for the tracing agent; nothing in this class reads or writes it.
     */
    public NBSTraceUnit _nbs_trace;

    /**
     * Chooses the toolbar set: 1 uses mWebToolBar and shows full titles in mWebTitleTv, and any
     * other value uses mToolbar with centerTextView. It starts at 1. Bare-URL launches take it
     * from the "closeBar" extra, where a missing extra gives 0, and initViews resets it from the
     * app record.
     */
    private int CloseBar = 1;// 关闭按钮 1 有 0 不显示

    /**
     * Filled lazily by getDataFromNet through getHelper, so both stay null until a server refresh
     * succeeds.
     */
    private Dao<CacheApp, Long> cAppDao = null;
    private DBHelper dbHelper = null;
    CacheApp cacheApp;// 收藏库app
    /**
     * Set just before registerReceiver so onDestroy unregisters closeAll only when it was really
     * registered, and cleared there so a repeat unregister cannot happen.
     */
    private boolean mReceiverTag = false; //广播接受者标识

    /**
     * Request code for the overlay-permission settings screen; onActivityResult only acts on this
     * value.
     */
    private final int CREATE_FLOATING_WINDOW_CODE = 100;

    /**
     * Record rebuilt from the server details; the delete callback set in getDataFromNet reads it
     * later, so it must stay assigned while that listener can fire.
     */
    private CacheApp mTestApp;

    /**
     * Broadcast action; any instance alive at that moment receives it in closeAll and finishes.
     */
    public static String CLOSE_ACTIVITY = WebAppActivity.class.getName()
            + "_close";
    // 应用名称
    public static String AppName = "appName";
    // 应用启动类型
    public static String AppDisplayBar = "appDisplayBar";
    // 应用地址
    public static String AppUrl = "url";

    // 隐藏状态栏
    public static String HideStatusBar = "hideStatusBar";

    //隐藏关闭按钮
    public static String HideCloseButton = "hideCloseButton";

    //隐藏返回键
    public static String HideBackButton = "hideBackButton";

    //导航框颜色
    public static String NavBarColor;

    //app ID
    public static String APP_ID;

    //屏幕方向
    public static String Orientation;

    //标题
    public static String Title;

    /**
     * Null or empty leaves the right button as laid out; "addButton", "settingButton" and
     * "moreButton" pick an icon, and any other text is shown as the button label.
     */
    public static String RightButtonType;

    public static String OpenWindowTitle = "title";

    /**
     * Dispatches an "iPortalBack" DOM event whose cancelBehavior flag starts false. A page
     * listener that sets it to true makes the script return "true", which tells the back listeners
     * to skip native navigation. A dispatch error is swallowed and gives "false".
     */
    static String BACK_EVENT_JS = "(function(){var event = document.createEvent('HTMLEvents');event.initEvent(\"iPortalBack\", false, false); event.cancelBehavior = false;try{window.dispatchEvent(event);}catch(e){} return event.cancelBehavior? \"true\":\"false\";})()";
    /**
     * Same pattern for the right button, with event name "iPortalRight".
     */
    private static String RIGHT_EVENT_JS = "(function(){var event = document.createEvent('HTMLEvents');event.initEvent(\"iPortalRight\", false, false); event.cancelBehavior = false;try{window.dispatchEvent(event);}catch(e){} return event.cancelBehavior? \"true\":\"false\";})()";
    /**
     * Same pattern for closing, with event name "iPortalClose".
     */
    private static String CLOSE_EVENT_JS = "(function(){var event = document.createEvent('HTMLEvents');event.initEvent(\"iPortalClose\", false, false); event.cancelBehavior = false;try{window.dispatchEvent(event);}catch(e){} return event.cancelBehavior? \"true\":\"false\";})()";

    /**
     * Two toolbar sets share the screen: mToolbar with centerTextView, backIv, closeTv and
     * rightBtn, and mWebToolBar with mWebTitleTv, mWebBackIv and mWebCloseIv. CloseBar decides
     * which one is visible.
     */
    private Toolbar mToolbar;
    private Toolbar mWebToolBar;
    private TextView centerTextView;
    private ImageView backIv;
    private TextView mWebTitleTv;
    private ImageView mWebBackIv;
    private ImageView mWebCloseIv;
    protected SeuWebView webView;
    protected String title;
    private LinearLayout backLinear;
    TextView closeTv;
    private ImageView rightBtn;

    /**
     * The whole right area forwards its clicks to rightListener, so a tap beside the icon still
     * reaches the page.
     */
    private LinearLayout rightBaseLayout;
    private TextView right_actionbar_text_base;

    /**
     * When set, this takes precedence over cacheApp in onCreate and initViews.
     */
    MicroApp microApp;//微应用app
    // 以下为empty View相关
    private ProgressBar progressBar;
    /**
     * Visible with the loading animation from onCreate until a WebloadCompleteEvent arrives.
     */
    private LinearLayout emptyLayout;
    private GifMovieView emptyView;

    /**
     * Floating "调试模式" button added to the WindowManager only in debug mode; onPause and onDestroy
     * remove it only while it is attached.
     */
    private Button debugBtn;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams wmParams;
    /**
     * Screen size captured in createFloatView; the drag handler turns raw touch points into
     * right/bottom offsets with it.
     */
    private int widthPixels;
    private int heightPixels;

    /**
     * Once the first back press has scheduled the close button, this stays true for the life of
     * the activity, so the button is set up only once.
     */
    boolean hasShow;

    /**
     * Server id parsed from the cached app's test-version JSON; getDataFromNet posts it.
     */
    private long id;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (ImageUtil.isQR) {
                    adapter.add("识别二维码");
                }

                adapter.notifyDataSetChanged();
            }
        }

    };
    /**
     * Recreated by each showDialog; the handler appends to whichever adapter is current when its
     * message arrives.
     */
    ArrayAdapter<String> adapter;
    private CustomDialog mCustomDialog;
    TextView urlTv;

    /**
     * URL of the long-pressed image, set in the web view callback and downloaded by SaveImage.
     */
    String mImageUrl;

    /**
     * Debug info dialog; a new one is built only when none is showing.
     */
    Dialog dialog;

    /**
     * Lazy accessor, so the shared DBHelper is fetched only on the first server refresh.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(WebAppActivity.this);
        }
        return dbHelper;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the whole creation is measured;
        // activityCreateEndIns closes it at the end.
        NBSTraceEngine.startTracing(getClass().getName());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_app);
        // The map SDK's privacy notice is marked as shown and agreed before any page here can use
        // it.
        MapsInitializer.updatePrivacyShow(activity, true, true);
        MapsInitializer.updatePrivacyAgree(activity, true);
        Intent intent = getIntent();
        // Either record may be absent; when both are null the launch is a bare URL.
        cacheApp = (CacheApp) intent.getSerializableExtra("app");
        microApp = (MicroApp) intent.getSerializableExtra("microapp");
        // For a bare-URL launch, the "url"/appName extras are used when the URL is non-empty, else
        // the "urls"/"title" extras. The results go into the static AppUrl and Title that later
        // code reads.
        if (cacheApp == null) {
            if (intent.getStringExtra(AppUrl) != null && intent.getStringExtra(AppUrl).length() > 0) {
                AppUrl = intent.getStringExtra(AppUrl);
                Title = intent.getStringExtra(AppName);
            } else {
                Title = intent.getStringExtra("title");
                AppUrl = intent.getStringExtra("urls");
            }
            // Only bare-URL launches read this extra; app launches get CloseBar in initViews.
            CloseBar = intent.getIntExtra("closeBar", 0);
        }

        // 友盟统计
        Map<String, Object> map = new HashMap<>();
        // Analytics event recording that a URL app was opened, with its title when Title is set.
        map.put("className", "WebAppActivity");
        map.put("eventId","webActivity");
        map.put("value","URL应用打开");
        map.put("title",Title!=null? intent.getStringExtra(AppName):"");
        MobclickAgent.onEventObject(this, "webActivity", map);

        AndroidBottomVirtualNav.assistActivity (findViewById(android.R.id.content),this);
        AndroidBug5497Workaround.assistActivity(this);

        mWebBackIv = findViewById(R.id.back_iv);
        mWebToolBar = findViewById(R.id.web_toolbar);
        mWebTitleTv = findViewById(R.id.web_title_tv);
        mWebCloseIv = findViewById(R.id.close_iv);
        mToolbar = findViewById(R.id.html_toolbar);
        emptyLayout = findViewById(R.id.empty_layout);
        emptyView = findViewById(R.id.empty_gif_view);
        // Loading animation stays up until a WebloadCompleteEvent hides emptyLayout.
        emptyView.setMovieResource(R.drawable.loading);
        emptyLayout.setVisibility(View.VISIBLE);
        centerTextView = findViewById(R.id.html_title);
        webView = findViewById(R.id.app_html_webview);
        progressBar = findViewById(R.id.webview_progressbar);
        backIv = findViewById(R.id.back);
        backLinear = findViewById(R.id.back_linear);
        closeTv = findViewById(R.id.close_btn);
        rightBtn = findViewById(R.id.right_btn);

        rightBaseLayout = findViewById(R.id.right_actionbar_base);
        right_actionbar_text_base = findViewById(R.id.right_actionbar_text_base);

        rightBaseLayout.setOnClickListener(rightListener);
        IntentFilter intentFilter = new IntentFilter(CLOSE_ACTIVITY);
        mReceiverTag = true; //标识广播被注册了

        // Registered for the whole activity lifetime; onDestroy pairs the unregister through
        // mReceiverTag.
        registerReceiver(closeAll, intentFilter);

        mWebBackIv.setOnClickListener(mWebBackClickListener);
        mWebCloseIv.setOnClickListener(closeListener);

        // Called with the image URL when the page reports an image long-press. The URL is stored,
        // the options dialog is shown, and a message 500 ms later lets the handler add the QR
        // entry to the adapter that showDialog has just built.
        webView.setmCallBack(new SeuWebView.mCallBack() {
            @Override
            public void onBack(String value) {
                mImageUrl = value;
                new Thread() {
                    public void run() {
                        handler.sendEmptyMessageDelayed(0, 500);
                    }
                }.start();
                showDialog();
            }
        });
        // EventBus throws if the same subscriber registers twice, so this and onStart check first;
        // registering here lets page events arrive before onStart.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Each flag is true only when stored as such: the notAllow keys hold the last grant
        // result, and the Alert keys record that the explanation dialog was accepted.
        boolean cameraAllowed = PreferenceUtil.getInstance(activity).queryPersistSysBoolean(notAllowCameraPemissons);
        boolean AlertCameraPermissionReuslt = PreferenceUtil.getInstance(activity).queryPersistSysBoolean(AlertCameraPermissions);

        boolean locationAllowed = PreferenceUtil.getInstance(activity).queryPersistSysBoolean(notAllowLocationPemissons);
        boolean AlertLocationPermissionReuslt = PreferenceUtil.getInstance(activity).queryPersistSysBoolean(AlertLocationPermissions);

        boolean calendarAllowed = PreferenceUtil.getInstance(activity).queryPersistSysBoolean(notAllowCalendarPemissons);
        boolean AlertCalendarPermissionResult = PreferenceUtil.getInstance(activity).queryPersistSysBoolean(AlertCalenadrPermissions);

        // Bare URLs skip the permission gate and load at once with the classic toolbar setup.
        if (cacheApp == null && microApp == null) {
            loadToolbar();
            webView.loadUrl(AppUrl);
        } else if (microApp != null) {
            // The open-in-progress flag is cleared once the activity has started handling the
            // micro-app.
            AppCollectUtil.isOpening = false;
            // Only the first matching permission is handled, in the order location, calendar,
            // camera. For example, a list naming both Access_Location and Take_Photo only triggers
            // the location check.
            if (microApp.getJsPermission().contains("iapp.perm.Access_Location")) {
                if (SeuMobileUtil.getPushType() == 4) {
                    // With push type 4, the explanation dialog is shown first, unless the
                    // permission was granted before or the dialog was already accepted. Otherwise
                    // the system check runs directly and opens the app through its callback.
                    if (locationAllowed == false && AlertLocationPermissionReuslt == false && SeuMobileUtil.getPushType() == 4) {
                        showLocationDialog();
                    } else {
                        PermissionsUtil.checkLocationPermissions(activity, () -> openMicroApp());
                    }

                } else {
                    PermissionsUtil.checkLocationPermissions(activity, () -> openMicroApp());
                }

            } else if (microApp.getJsPermission().contains("iapp.perm.Calendar")) {
                if (SeuMobileUtil.getPushType() == 4) {
                    if (calendarAllowed == false && AlertCalendarPermissionResult == false && SeuMobileUtil.getPushType() == 4) {
                        showCalendarDialog();
                    } else {
                        PermissionsUtil.checkCalendarPermissions(activity, () -> openMicroApp());
                    }
                } else {
                    PermissionsUtil.checkCalendarPermissions(activity, () -> openMicroApp());
                }

            } else if (microApp.getJsPermission().contains("iapp.perm.Take_Photo")) {
                if (SeuMobileUtil.getPushType() == 4) {
                    if (cameraAllowed == false && AlertCameraPermissionReuslt == false && SeuMobileUtil.getPushType() == 4) {
                        showCameraDialog();
                    } else {
                        PermissionsUtil.checkCarmPermissions(activity, () -> openMicroApp());
                    }
                } else {
                    PermissionsUtil.checkCarmPermissions(activity, () -> openMicroApp());
                }

            } else {
                openMicroApp();
            }
        } else {
            // Same gate as above for a cached app, ending in openCollectApp instead of
            // openMicroApp.
            AppCollectUtil.isOpening = false;
            if (cacheApp.getJsPermission().contains("iapp.perm.Access_Location")) {
                if (SeuMobileUtil.getPushType() == 4) {
                    if (locationAllowed == false && AlertLocationPermissionReuslt == false && SeuMobileUtil.getPushType() == 4) {
                        showLocationDialog();
                    } else {
                        PermissionsUtil.checkLocationPermissions(activity, () -> openCollectApp());
                    }
                } else {
                    PermissionsUtil.checkLocationPermissions(activity, () -> openCollectApp());
                }
            } else if (cacheApp.getJsPermission().contains("iapp.perm.Calendar")) {
                if (SeuMobileUtil.getPushType() == 4) {
                    if (calendarAllowed == false && AlertCalendarPermissionResult == false && SeuMobileUtil.getPushType() == 4) {
                        showCalendarDialog();
                    } else {
                        PermissionsUtil.checkCalendarPermissions(activity, () -> openCollectApp());
                    }
                } else {
                    PermissionsUtil.checkCalendarPermissions(activity, () -> openCollectApp());
                }
            } else if (cacheApp.getJsPermission().contains("iapp.perm.Take_Photo")) {
                if (SeuMobileUtil.getPushType() == 4) {
                    if (cameraAllowed == false && AlertCameraPermissionReuslt == false && SeuMobileUtil.getPushType() == 4) {
                        showCameraDialog();
                    } else {
                        PermissionsUtil.checkCarmPermissions(activity, () -> openCollectApp());
                    }
                } else {
                    PermissionsUtil.checkCarmPermissions(activity, () -> openCollectApp());
                }

            } else {
                openCollectApp();
            }
        }
        // Ends the creation trace that startTracing began.
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Preference keys recording that the user accepted the matching explanation dialog, which
     * suppresses it on later launches with push type 4.
     */
    String AlertCameraPermissions = "AlertCameraPermissions";
    String AlertLocationPermissions = "AlertLocationPermissions";
    String AlertCalenadrPermissions = "AlertCalendarPermissions";

    @SuppressLint("InflateParams")
    private void showCameraDialog() {
        AlertDialogUtil.dialog(activity, new AlertDialogConfirmListener() {
            @Override
            public void onConfirm() {
                PreferenceUtil.getInstance(activity).savePersistSys(AlertCameraPermissions, true);
                if (cacheApp != null)
                    PermissionsUtil.checkCarmPermissions(activity, () -> openCollectApp());
                else if (microApp != null)
                    PermissionsUtil.checkCarmPermissions(activity, () -> openMicroApp());
            }

            @Override
            public void onCancel() {
                super.onCancel();
                finish();
            }
        }, false, false, "申请相机权限用于扫一扫，头像上传，图片上传功能", "权限申请说明", "允许", "不允许");
    }

    @SuppressLint("InflateParams")
    private void showLocationDialog() {
        AlertDialogUtil.dialog(activity, new AlertDialogConfirmListener() {
            @Override
            public void onConfirm() {
                PreferenceUtil.getInstance(activity).savePersistSys(AlertLocationPermissions, true);
                if (cacheApp != null)
                    PermissionsUtil.checkLocationPermissions(activity, () -> openCollectApp());
                else if (microApp != null)
                    PermissionsUtil.checkLocationPermissions(activity, () -> openMicroApp());
            }

            @Override
            public void onCancel() {
                super.onCancel();
                finish();
            }
        }, false, false, "申请位置权限用于应用中上传位置功能", "权限申请说明", "允许", "不允许");
    }

    @SuppressLint("InflateParams")
    private void showCalendarDialog() {
        AlertDialogUtil.dialog(activity, new AlertDialogConfirmListener() {
            @Override
            public void onConfirm() {
                PreferenceUtil.getInstance(activity).savePersistSys(AlertCalenadrPermissions, true);
                if (cacheApp != null)
                    PermissionsUtil.checkCalendarPermissions(activity, () -> openCollectApp());
                else if (microApp != null)
                    PermissionsUtil.checkCalendarPermissions(activity, () -> openMicroApp());
            }

            @Override
            public void onCancel() {
                super.onCancel();
                finish();
            }
        }, false, false, "申请日程权限用于应用内同步日程功能", "权限申请说明", "允许", "不允许");
    }

    /**
     * Preference keys that also serve as substrings matched against the requested permission name;
     * onRequestPermissionsResult stores the grant outcome under them.
     */
    private String notAllowCameraPemissons = "CAMERA"; // 相机
    private String notAllowLocationPemissons = "LOCATION"; // 位置
    private String notAllowCalendarPemissons = "CALENDAR"; // 日历


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result decides the outcome, and only the key of the asked permission is
        // written: true on grant, false on denial. An interrupted request delivers empty arrays,
        // which count as a denial and write no key.
        String asked = permissions.length > 0 ? permissions[0] : "";
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            toast("权限申请失败,请手动允许后重试");
            if (asked.contains(notAllowCalendarPemissons)) PreferenceUtil.getInstance(activity).savePersistSys(notAllowCalendarPemissons, false);
            if (asked.contains(notAllowCameraPemissons)) PreferenceUtil.getInstance(activity).savePersistSys(notAllowCameraPemissons, false);
            if (asked.contains(notAllowLocationPemissons)) PreferenceUtil.getInstance(activity).savePersistSys(notAllowLocationPemissons, false);
        } else {
            if (asked.contains(notAllowCalendarPemissons)) PreferenceUtil.getInstance(activity).savePersistSys(notAllowCalendarPemissons, true);
            if (asked.contains(notAllowCameraPemissons)) PreferenceUtil.getInstance(activity).savePersistSys(notAllowCameraPemissons, true);
            if (asked.contains(notAllowLocationPemissons)) PreferenceUtil.getInstance(activity).savePersistSys(notAllowLocationPemissons, true);
        }
        // Whatever the outcome, the app is opened afterwards, so a denial only loses the feature
        // and does not block the page.
        if (cacheApp != null)
            openCollectApp();
        else if (microApp != null)
            openMicroApp();
    }


    @Override
    public void onStart() {
        // The activity-started notice comes before super.onStart, and the start trace ends last.
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
        // Events are no longer delivered once the activity is stopped; onStart registers again on
        // return.
        EventBus.getDefault().unregister(this);
    }


    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        // "sensor" leaves the requested orientation as is, "landscape" forces landscape, and any
        // other value, null included, forces portrait. The current value is checked first to avoid
        // a needless orientation request.
        if ("sensor".equals(Orientation)) {
        } else if ("landscape".equals(Orientation)) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {// portrait
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WebloadCompleteEvent event) {
        emptyLayout.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(HtmlTitleEvent event) {
        if (event.htmlTitle != null)
            this.setTitle(event.htmlTitle);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReciveInitHtmlViewEvent(InitHtmlViewEvent event) {
        // Only the value "1" triggers setup; any other value is ignored.
        if (event.initView.equals("1")) {
            this.runOnUiThread(() -> this.initViews());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReciveWebloadCompleteEvent(WebloadCompleteEvent event) {
        emptyLayout.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReciveHtmlTitleEvent(HtmlTitleEvent event) {
        if (event.htmlTitle != null)
            this.setTitle(event.htmlTitle);
    }

    /**
     * The classic toolbar shows titles longer than one character and cuts any title over 8
     * characters to 8 plus "...": for example "Campus Library" (14 characters) becomes "Campus
     * L...". With CloseBar 1 the full title, even null, also goes to mWebTitleTv.
     */
    private void setTitle(String title) {
        if (title != null && title.length() > 1) {
            String ctitle = title;
            if (title.length() > 8)
                ctitle = title.substring(0, 8) + "...";
            centerTextView.setText(ctitle);
        }
        if (CloseBar == 1) {
            mWebTitleTv.setText(title);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The overlay button belongs to the window manager and not to this activity's window, so
        // it is removed when the activity leaves the foreground.
        if (mWindowManager != null && debugBtn != null && debugBtn.isAttachedToWindow()) {
            mWindowManager.removeView(debugBtn);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The tag guard keeps unregisterReceiver from running for a receiver that was never
        // registered or is already gone.
        if (mReceiverTag) {

            mReceiverTag = false; //广播标识清除
            unregisterReceiver(closeAll); //广播注销

        }
        if (mWindowManager != null && debugBtn != null && debugBtn.isAttachedToWindow()) {
            mWindowManager.removeView(debugBtn);
        }
        // The web view is destroyed last, after the receiver and overlay are released.
        if (this.webView != null)
            this.webView.destroy();
    }

    /**
     * Finishes this instance when a CLOSE_ACTIVITY broadcast arrives.
     */
    private BroadcastReceiver closeAll = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }

    };

    /**
     * Runs when the page asks for setup. It fixes CloseBar from the record, expecting cacheApp
     * whenever microApp is null, requests points, shows the debug overlay, sets the screen mode
     * and toolbars, binds the progress bar and title view, and finally loads AppUrl.
     */
    private void initViews() {

        if (microApp != null) {
            CloseBar = 1;
        } else {
            CloseBar = cacheApp.getCloseBar();
        }
        // 积分接口
        String isObainIntegral = PreferenceUtil.getInstance(this).queryPersistSysString("HasIntegral");

        // The stored "HasIntegral" flag must be "1" for points to be requested, using code 3 and
        // the current app id.
        if (isObainIntegral.equals("1")) {
            if (cacheApp != null)
                IntegralObtainUtil.obtainIntegral(this, 3, cacheApp.getAppId());
            else if (microApp != null)
                IntegralObtainUtil.obtainIntegral(this, 3, microApp.getAppId());
        }

        // 调试模式
        boolean debug = PreferenceUtil.getInstance(this).queryPersistSysBoolean("CLIENT_IN_DEBUG_MODEL");

        // From Android M on, the overlay needs the draw-over-apps permission; without it the
        // settings screen opens and onActivityResult creates the button if the user allows it.
        if (debug) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(getApplicationContext())) {
                    Intent intentOver = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intentOver.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intentOver, CREATE_FLOATING_WINDOW_CODE);
                } else {
                    createFloatView();
                }
            } else {
                createFloatView();
            }
        }

        // Empty or missing orientation is stored as "portrait", so onResume and later instances
        // see the same value.
        if (Orientation == null || Orientation.equals("")) {
            Orientation = "portrait";
        }
        // Without a title, the default title is empty.
        if (Title == null) {
            Title = "";
        }

        // Full screen with content under the cutout applies only when both static flags are "1";
        // the cutout mode needs Android P or later.
        if (HideStatusBar.equals("1") && AppDisplayBar.equals("1")) {
            // 全面屏设置
            // 设置是否在刘海上方显示应用内容
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // 全屏
        if (AppDisplayBar.equals("1")) {
            // AppDisplayBar "1" hides both toolbars, so the page fills the screen and only the
            // status colour is applied.
            mToolbar.setVisibility(View.GONE);
            mWebToolBar.setVisibility(View.GONE);
            setStatusColor();
        } else {
            loadToolbar();
            setStatusColor();
        }
        // The page title updates go to the title view of the visible toolbar, chosen by CloseBar.
        webView.setProgressBar(progressBar);
        if (CloseBar == 1) {
            webView.setTitleView(mWebTitleTv);
        } else {
            webView.setTitleView(centerTextView);
        }
        webView.setDefaultTitle(Title);
        // Nothing loads if AppUrl is null. With an APP_ID, the page is loaded together with the
        // JSAddress string built from "a" and that id.
        if (AppUrl != null) {
            if (APP_ID == null) {
                webView.loadUrl(AppUrl);
            } else {
                JSAddress address = new JSAddress("a", APP_ID);
                webView.loadUrl(AppUrl, address.toString());
            }
        }
    }

    /**
     * CloseBar 1 shows the web toolbar and hides the classic one; any other value does the
     * reverse. Right-button, back-button and title setup below apply to the classic toolbar views.
     */
    private void loadToolbar() {
        if (CloseBar == 1) {
            mToolbar.setVisibility(View.GONE);
            mWebToolBar.setVisibility(View.VISIBLE);
        } else {
            mToolbar.setVisibility(View.VISIBLE);
            mWebToolBar.setVisibility(View.GONE);
        }

        // All four branches attach rightListener, so the page receives the iPortalRight event
        // whatever the button shows.
        if (RightButtonType != null && !RightButtonType.equals("")) {
            if (RightButtonType.equals("addButton")) {
                rightBtn.setBackground(getResources().getDrawable(R.drawable.app_html_addbutton));
                rightBtn.setOnClickListener(rightListener);
            } else if (RightButtonType.equals("settingButton")) {
                rightBtn.setBackground(getResources().getDrawable(R.drawable.app_html_settingbutton));
                rightBtn.setOnClickListener(rightListener);
            } else if (RightButtonType.equals("moreButton")) {
                rightBtn.setBackground(getResources().getDrawable(R.drawable.app_html_morebutton));
                rightBtn.setOnClickListener(rightListener);
            } else {
                rightBtn.setBackground(getResources().getDrawable(R.drawable.app_bg));
                rightBtn.setOnClickListener(rightListener);
                right_actionbar_text_base.setText(RightButtonType);
                right_actionbar_text_base.setTextColor(getResources().getColor(R.color.black_bg));
            }
        }

        // The back control appears unless HideBackButton is "1". Its icon colour follows
        // SeuMobileUtil.isBlackBack, and setStatusColor may later switch it to white.
        if (!HideBackButton.equals("1")) {
            backIv.setVisibility(View.VISIBLE);
            backLinear.setVisibility(View.VISIBLE);
            if (SeuMobileUtil.isBlackBack) {//黑色
                backIv.setImageResource(R.drawable.nav_back_black);
            } else {
                backIv.setImageResource(R.drawable.nav_back_white);
            }
            backLinear.setOnClickListener(backListener);
        }
        setTitle(Title);
    }

    /**
     * Does nothing without a micro-app. Otherwise it sets a listener on the shared AppCollectUtil
     * and opens the app. A delete callback removes the user component, deletes the record, tells
     * listeners through DeleteComponentEvent and closes this screen. Any exception is logged and
     * the screen stays open.
     */
    final void openMicroApp() {
        if (microApp == null) {
           return;
        }

        try {
            AppCollectUtil appUtil = AppCollectUtil.getInstance(this);
            appUtil.setOpenListener(new AppOpenListener() {
                @Override
                public void onDelete() {
//                    用户删除组件，自动移除原来的位置
                    AppOperationUtil.onlyDeleteUserCom(microApp.getAppId());
                    AppCollectUtil.delete(microApp);
                    DeleteComponentEvent event = new DeleteComponentEvent();
                    EventBus.getDefault().post(event);
                    finish();
                }

                @Override
                public void onOpenFailure() {

                }
            });
            appUtil.openAppMethod(microApp);
        } catch (final Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }



    /**
     * The cached record's test-version text must be JSON. With an "id" the app details are fetched
     * from the server first; without one the cached record opens directly with the same delete
     * handling as openMicroApp. Bad JSON or a non-numeric id is caught and logged, and nothing
     * opens.
     */
    final void openCollectApp() {
        if (cacheApp == null)
            return;
        try {
            JSONObject jsonMyApp = new JSONObject(cacheApp.getTestVersion());
            if (jsonMyApp.has("id")) {
                id = Long.parseLong(jsonMyApp.getString("id"));
                getDataFromNet();

            } else {
                AppCollectUtil appUtil = AppCollectUtil.getInstance(this);
                appUtil.setOpenListener(new AppOpenListener() {
                    @Override
                    public void onDelete() {
                        //                    用户删除组件，自动移除原来的位置
                        AppOperationUtil.onlyDeleteUserCom(cacheApp.getAppId());
                        AppCollectUtil.delete(cacheApp);
                        DeleteComponentEvent event = new DeleteComponentEvent();
                        EventBus.getDefault().post(event);
                        finish();
                    }

                    @Override
                    public void onOpenFailure() {

                    }
                });
                appUtil.open(cacheApp);

            }
        } catch (final Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * Posts the stored id to the app-details endpoint; results arrive in the async handler below.
     */
    private void getDataFromNet() {

        RequestParams params = new RequestParams();
        params.put("id", id);
        SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject responseString) {
                super.onFailure(statusCode, headers, throwable, responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        // Only result "1" opens the app; any other result logs the server's
                        // "reason" and leaves the screen as it is.
                        if (response.getString("result").equals("1")) {
                            JSONObject jsonApp = response.getJSONObject("data");

                            try {
                                dbHelper = getHelper();
                                cAppDao = dbHelper.getCacheAppDao();
                                // A cached copy with the same id is reused so the server data
                                // updates it; if the query fails, mTestApp keeps its earlier
                                // value.
                                mTestApp = cAppDao.queryForId(id);
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            if (mTestApp == null) {
                                mTestApp = new CacheApp();
                            }
                            // The server fields are copied into the record before it is opened, so
                            // the opened app reflects the fresh details.
                            JSONObjectUtil.setApp(jsonApp, mTestApp);
                            AppCollectUtil appUtil = AppCollectUtil.getInstance(WebAppActivity.this);
                            appUtil.setOpenListener(new AppOpenListener() {
                                @Override
                                public void onDelete() {
//                    用户删除组件，自动移除原来的位置
                                    AppOperationUtil.onlyDeleteUserCom(mTestApp.getAppId());
                                    AppCollectUtil.delete(mTestApp);
                                    DeleteComponentEvent event = new DeleteComponentEvent();
                                    EventBus.getDefault().post(event);
                                    finish();
                                }

                                @Override
                                public void onOpenFailure() {

                                }
                            });
                            appUtil.open(mTestApp);
                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                // The base handler is still called after the local handling, including when the
                // response is null.
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }


    /**
     * Applies only for a non-empty colour other than "#ffffff", compared without case. The status
     * bar and the visible toolbars take the colour, with white icons and text for contrast. A
     * malformed colour string makes Color.parseColor throw.
     */
    private void setStatusColor() {
        if (NavBarColor != null && NavBarColor.length() > 0 && !NavBarColor.equalsIgnoreCase("#ffffff")) {
            StatusBarUtil.setColor(this, Color.parseColor(NavBarColor), 0);// 公共方法里边设置导航栏
            backIv.setImageResource(R.drawable.nav_back_white);
            mToolbar.setBackgroundColor(Color.parseColor(NavBarColor));
            centerTextView.setTextColor(Color.WHITE);
            closeTv.setTextColor(Color.WHITE);
            right_actionbar_text_base.setTextColor(Color.WHITE);
            if (CloseBar == 1) {
                mWebBackIv.setImageResource(R.drawable.nav_back_white);
                mWebToolBar.setBackgroundColor(Color.parseColor(NavBarColor));
                mWebTitleTv.setTextColor(Color.WHITE);
                mWebCloseIv.setImageResource(R.drawable.nav_close_white);
            }
        }
    }

    /**
     * Builds a fresh list holding "保存图片"; the handler may add a second QR entry about 500 ms
     * later.
     */
    private void showDialog() {
        adapter = new ArrayAdapter<>(this, R.layout.item_dialog1);
        adapter.add("保存图片");

        mCustomDialog = new CustomDialog(WebAppActivity.this, R.layout.custom_dialog) {

            @Override
            public void initViews() {
                ListView listView = findViewById(R.id.lv_dialog);
                listView.setAdapter(adapter);

                // Position 0 saves the image in the background; position 1, present only after the
                // QR entry was added, opens ImageUtil.result as a URI in another app.
                listView.setOnItemClickListener((parent, view, position, id) -> {
                    switch (position) {
                        case 0:
                            //保存图片
                            // SaveImage tells the user once the download has finished.
                            new SaveImage().execute();
                            closeDialog();
                            break;
                        case 1:
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(ImageUtil.result.toString()));
                            startActivity(intent);
                            closeDialog();
                            break;
                        default:
                            break;
                    }
                });
            }
        };
        mCustomDialog.show();

    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CREATE_FLOATING_WINDOW_CODE) {
            // Below Android M the permission is not needed, so no result handling is done.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    createFloatView();
                } else {
                    Toast.makeText(this, "ACTION_MANAGE_OVERLAY_PERMISSION权限已被拒绝", Toast.LENGTH_SHORT).show();
                }
            }

        }

    }

    /**
     * Creates the draggable debug button as a non-focusable overlay, so touches outside it still
     * reach the activity.
     */
    private void createFloatView() {
        wmParams = new WindowManager.LayoutParams();

        Context appContext = SeuMobileUtil.getContext();

        // The application context's window manager is used, so the overlay is not tied to this
        // activity's window; onPause and onDestroy remove it.
        mWindowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);

        // Android O and later need the application-overlay type; older versions use the
        // system-alert type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0版本
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With right/bottom gravity, x and y count from the right and bottom edges; the drag
        // handler keeps to this convention.
        wmParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;

        widthPixels = this.getResources().getDisplayMetrics().widthPixels;
        heightPixels = this.getResources().getDisplayMetrics().heightPixels;

        // Starting offsets are minus the screen width and height.
        wmParams.x = -widthPixels;
        wmParams.y = -heightPixels;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        debugBtn = new Button(this);
        debugBtn.setText("调试模式");

        mWindowManager.addView(debugBtn, wmParams);

        debugBtn.setOnTouchListener(mTouchListener);
        debugBtn.setOnClickListener(mOnClickListener);
    }

    // 调试悬浮按钮的拖动处理
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        // Overlay position at the moment of the press, and the press point inside the button.
        private float downWmParamsX;
        private float downWmParamsY;
        private float x;
        private float y;


        // Release point inside the button, compared with the press point to tell a tap from a
        // drag.
        private float x1;
        private float y1;

        //           判断悬浮球点击事件
        private boolean isTouch;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only DOWN, MOVE and UP are handled; other actions keep the previous return value.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downWmParamsX = wmParams.x;
                    downWmParamsY = wmParams.y;
                    y = event.getY();
                    x = event.getX();
                    isTouch = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    //鼠标变化的体现在move中，先用一个对象接收更改坐标的动作，在update一下
                    wmParams.x = widthPixels - (int) event.getRawX() - debugBtn.getMeasuredWidth() / 2;
                    wmParams.y = heightPixels - (int) event.getRawY() - debugBtn.getMeasuredHeight() / 2 - 25;
                    //防抖（0-20都算抖动，就不算为移动）
                    if (Math.abs(downWmParamsX - wmParams.x) > 20 || Math.abs(downWmParamsY - wmParams.y) > 20) {
                        // Reached once the button has moved more than 20 px on either axis from
                        // where the press began.
                        mWindowManager.updateViewLayout(debugBtn, wmParams);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    y1 = event.getY();
                    x1 = event.getX();
                    // Release within 3 px of the press on both axes counts as a tap: false is
                    // returned so the click listener fires. A larger move returns true and
                    // consumes the event.
                    if (Math.abs(x - x1) < 3 && Math.abs(y - y1) < 3) {
                        isTouch = false;
                    } else {
                        isTouch = true;
                    }
                    break;
            }
            // DOWN and MOVE return false, so a new press can still become a click.
            return isTouch;
        }
    };

    /**
     * Opens a bottom sheet showing the current URL and the cached console log; a long press copies
     * that text to the clipboard.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            // Skipped while a debug dialog is already showing, so repeated taps do not stack
            // dialogs.
            if (dialog == null || !dialog.isShowing()) {
                dialog = new Dialog(WebAppActivity.this, R.style.dialog);
                dialog.setContentView(R.layout.htmlactivity_dialog_layout);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                Window window = dialog.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.gravity = Gravity.BOTTOM;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.onWindowAttributesChanged(lp);

                urlTv = dialog.findViewById(R.id.url_tv);
                String ConsoleLog = PreferenceUtil.getInstance(activity).queryCacheSysString(ErrorLogCall.ConsoleLog);
                urlTv.setText(webView.getUrl()+"-----ConsoleLog:"+ConsoleLog);
                urlTv.setOnLongClickListener((view) -> {
                    //获取剪贴板管理器：
                    ClipboardManager cm = (ClipboardManager) SeuMobileUtil.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(urlTv.getText().toString());
                    ToastUtil.show("地址已复制到剪切板，快去粘贴吧!");
                    return false;
                });
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    };
    //    退出点击事件监听器
    View.OnClickListener closeListener = view -> finish();

    /**
     * The first back press also schedules the classic close button to appear 500 ms later, unless
     * HideCloseButton is "1". The page then gets the iPortalBack event; a "true" reply means the
     * page handled it, anything else runs goBack.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            NBSActionInstrumentation.onClickEventEnter(view, this);
            if (!HideCloseButton.equals("1") && hasShow == false) {
                hasShow = true;
                new Handler().postDelayed(() -> {
                    if (closeTv != null) {
                        closeTv.setVisibility(View.VISIBLE);
                        closeTv.setText("关闭");
                        closeTv.setOnClickListener(closeListener);
                    }
                }, 500);
            }
            webView.callJs(BACK_EVENT_JS, result -> {
                if ("true".equals(result)) {
                    // 由webView自己处理onBackEvent事件
                } else {
                    goBack();
                }
            });
            NBSActionInstrumentation.onClickEventExit();
        }
    };

    /**
     * Back for the web toolbar: it goes straight to the page event and goBack, with no
     * close-button setup.
     */
    private View.OnClickListener mWebBackClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            NBSActionInstrumentation.onClickEventEnter(view, this);
            webView.callJs(BACK_EVENT_JS, result -> {
                if ("true".equals(result)) {
                    // 由webView自己处理onBackEvent事件
                } else {
                    goBack();
                }
            });
            NBSActionInstrumentation.onClickEventExit();
        }
    };

    /**
     * The result is ignored, so the right button only notifies the page and does no native action.
     */
    private View.OnClickListener rightListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            NBSActionInstrumentation.onClickEventEnter(view, this);
            webView.callJs(RIGHT_EVENT_JS, result -> {
                // 右侧按钮事件交由页面处理
                if ("true".equals(result)) {
                } else {
                }
            });
            NBSActionInstrumentation.onClickEventExit();
        }
    };


    /**
     * The hardware back key takes the same path as the visible toolbar's back button, chosen by
     * CloseBar; the base class is not called, so the activity closes only through goBack or the
     * page.
     */
    @Override
    public void onBackPressed() {
        if (this.CloseBar != 1) {
            this.backListener.onClick(null);
        } else {
            this.mWebBackClickListener.onClick(null);
        }
    }

    /**
     * Finishes when there is no URL or no current history entry. The bundled error page moves two
     * entries back if it can; any other page goes back one entry. When no step is possible the
     * activity finishes.
     */
    final void goBack() {
        String url = this.webView.getUrl();
        if (url == null) {
            this.finish();
            return;
        }

        // A snapshot of the history; an empty list has no current item, so the screen closes
        // instead of navigating.
        WebBackForwardList historyList = this.webView.copyBackForwardList();
        if (historyList.getCurrentItem() == null) {
            this.finish();
            return;
        }
        if (url.startsWith("file:///android_asset/www/error_app.html")) {
            if (this.webView.canGoBackOrForward(-2)) {
                this.webView.goBackOrForward(-2);
            } else {
                this.finish();
            }
        } else {
            if (this.webView.canGoBack()) {
                this.webView.goBack();
            } else {
                this.finish();
            }
        }
    }

    /**
     * Defers to the base class; the back key itself is handled by onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Restart tracing wraps super.onRestart.
     */
    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());

        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    /**
     * Downloads mImageUrl into FileUtil.WEBVIEW_PICTURE_SOURCE off the main thread. Errors are
     * logged, and the result is the saved file's path, or null when nothing was saved.
     */
    @NBSInstrumented
    public class SaveImage extends AsyncTask<String, Void, String> {

        /**
         * Non-null means a file was written.
         */
        @Override
        protected void onPostExecute(String s) {
            ToastUtil.show(s != null ? "图片已保存到手机" : "图片保存失败");
        }

        /**
         * Creates the target folder if missing, then downloads mImageUrl over GET with a 20 s
         * connect timeout.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                // 创建保存目录
                File dir = new File(FileUtil.WEBVIEW_PICTURE_SOURCE);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The name is the current time in milliseconds plus ".jpg".
                File file = new File(FileUtil.WEBVIEW_PICTURE_SOURCE + "/" + new Date().getTime() + ".jpg");
                URL url = new URL(mImageUrl);
                // The connection goes through the tracing agent so the request is recorded.
                HttpURLConnection connection = (HttpURLConnection) NBSInstrumentation.openConnection(url.openConnection());
                // 设置连接超时为20秒
                connection.setConnectTimeout(20 * 1000);
                // 设置请求类型为Get类型
                connection.setRequestMethod("GET");
                // 判断请求Url是否成功
                // The body is read only after a 200 response; else nothing is written.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    return null;
                }
                // Copies in 4 KB chunks until read returns -1. A failed copy leaves no file.
                byte[] buff = new byte[1024 * 4];
                int len;
                try (InputStream inStream = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                    while ((len = inStream.read(buff)) != -1) {
                        out.write(buff, 0, len);
                    }
                } catch (Exception e) {
                    // The partial file is removed and the error rethrown to the outer catch, which
                    // logs it and returns null.
                    file.delete();
                    throw e;
                } finally {
                    connection.disconnect();
                }
                return file.getPath();
            } catch (Exception e) {
                SeuLogUtil.error(e);
            }
            return null;
        }
    }

}
