/*
 * The launch activity shows a privacy agreement when it has not yet been accepted, then runs one
 * shared setup path, processingNextSetUp. That path stores a WebView user agent, runs InitUtil,
 * uploads crash logs and rechecks the signed-in user's auth. The permission result and a return
 * from the system settings screen both lead back into that same path, or show the
 * manual-permission dialog again. The activity subscribes to EventBus while alive, so the
 * remote-config-ready event can start InitUtil.upgradeAdvert. NBS calls bracket the lifecycle
 * methods for tracing.
 */
package com.minonix.iportal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.RequestParams;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.minonix.iportal.event.InitClientConfigEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.PermissionsUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SignUtil;
import com.minonix.iportal.util.Urls;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.commonsdk.UMConfigure;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class WelcomeActivity extends SudyActivity {
	/**
	 * Set to true only when Urls.TargetType is 201 and some permissions were denied; nothing in
	 * this class resets it, so it stays true for the rest of the process.
	 */
	public static boolean notAllow = false;

	public NBSTraceUnit _nbs_trace;

	/**
	 * Set just before the settings screen opens and cleared by the next onResume, so each settings
	 * visit is checked once.
	 */
	private boolean isManualSetPermission = false; //权限是否被手动设置

	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI api;

	// APP_ID 替换为你的应用从官方网站申请到的合法appID
	private static final String APP_ID = "wx88888888";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(this.getClass().getName());

		Log.e("jyang", "wel onCreate");
		// On API 28 and above, short-edge cutout mode lets the window draw into the display cutout
		// area.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			//设置页面全屏显示
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
		}
		super.onCreate(savedInstanceState);
		if(Urls.TargetType == 201) {
			SignUtil.CheckSign(activity);
		}
		// The agreement dialog appears only while the stored privacy flag is not true; otherwise
		// setup starts at once.
		if (!PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.NEED_PRIVACY_TAG)) {
			AlertDialogUtil.agreeDialog(activity, new AlertDialogConfirmListener() {
				@Override
				public void onConfirm() {
					// The flag is read again when the user confirms, so cookie clearing and SDK
					// start run only if it is still false; processingNextSetUp runs either way.
					if(!PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SeuMobileUtil.NEED_PRIVACY_TAG)) {
						//清除cookie
						SeuMobileUtil.getCookieManager().removeExpiredCookie();// 移除
						SeuMobileUtil.getCookieManager().removeSessionCookie();// 移除
						LoginService.getInstance().clearAuth();

						// The manufacturer match ignores case, so "Xiaomi" matches "xiaomi" and
						// JPush is not started; UMeng setup and push registration below still run
						// on every device.
						if (Build.MANUFACTURER.equalsIgnoreCase("huawei")
								|| Build.MANUFACTURER.equalsIgnoreCase("vivo")
								|| Build.MANUFACTURER.equalsIgnoreCase("oppo")
								|| Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
							//这些厂商不初始化极光
						} else {
							// 极光初始化
							JPushInterface.setDebugMode(true);
							JPushInterface.init(activity);
						}
						UMConfigure.setLogEnabled(true);
						SeuMobileUtil.initUMengSDK(activity);
						SeuMobileUtil.toRegisterPush(activity);
					}
					processingNextSetUp();
				}

				@Override
				public void onCancel() {
					super.onCancel();
					// Cancelling closes the activity, so setup never runs.
					finish();
				}
			});
		} else {
			processingNextSetUp();
		}
		NBSAppInstrumentation.activityCreateEndIns();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (PermissionsUtil.REQUEST_DANGEROUS_PERMISSIONS == requestCode) {
			PermissionsUtil.checkPermissionsIsAllGranted(this, (List<String> nopermissions)-> {
				// A non-empty denied list with TargetType 201 still continues setup and records
				// the denial in notAllow and the persisted flag; setup runs before the flag is
				// saved. Other targets stop at the manual-settings dialog.
				if(nopermissions.size() > 0){
					if(Urls.TargetType == 201) {
						notAllow = true;
						processingNextSetUp();
						PreferenceUtil.getInstance(activity).savePersistSys(SettingManager.NOTALLOWPHONESTATTE, true);
						Log.e("jyang", "onRequestPermissionsResult:  NOTALLOWPHONESTATTE :" + PreferenceUtil.getInstance(activity).queryPersistSysBoolean(SettingManager.NOTALLOWPHONESTATTE) );
					}else {
						showManualSetAlert();
					}
				} else {
					if(Urls.TargetType == 201) {
						// When everything is granted, the persisted denial flag is cleared so a
						// later launch does not read an old denial.
						PreferenceUtil.getInstance(activity).savePersistSys(SettingManager.NOTALLOWPHONESTATTE, false);
					}
					processingNextSetUp();
				}

			});
		}
	}

	/**
	 * The dialog cannot be cancelled and has only one button, so the only way on is through the
	 * system settings.
	 */
	private void showManualSetAlert(){
		new AlertDialog.Builder(WelcomeActivity.this).setCancelable(false)
				.setMessage(getString(R.string.app_name) + "需要请求读取手机状态、内存读写权限,请允许。")
				.setPositiveButton("去允许", (DialogInterface dialog, int which) -> {
					//手动打开App权限
					Intent intent = new Intent();
					// API 9 and above opens this package's app-details settings page; API 8 and
					// below use the older InstalledAppDetails component with the package name as
					// an extra.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setData(Uri.fromParts("package", WelcomeActivity.this.getPackageName(), null));
					} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
						intent.setAction(Intent.ACTION_VIEW);
						intent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
						intent.putExtra("com.android.settings.ApplicationPkgName", WelcomeActivity.this.getPackageName());
					}
					//待从系统设置界面返回后再做判断能否进入APP
					isManualSetPermission = true;
					WelcomeActivity.this.startActivity(intent);
				}).create().show();
	}

	/**
	 * Reached from onCreate, the permission result and onResume; each call repeats every step
	 * below.
	 */
	private void processingNextSetUp(){
		//在主线程进行webview的初始化设置
		AsyncUtil.runOnMainThread(() -> {
			// A temporary WebView exists only to read the default user agent. For example, "...
			// Mobile Safari/537.36" is saved under "user-agent" as "... Mobile Safari/537.36
			// iPortal/43", and the view is then destroyed.
			WebView webView = new WebView(SeuMobileUtil.getContext());
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
			webView.removeJavascriptInterface("accessibility");
			webView.removeJavascriptInterface("accessibilityTraversal");
			WebSettings settings = webView.getSettings();
			settings.setSavePassword(false);// 禁掉保存密码
			String userAgent = settings.getUserAgentString();
			userAgent += " iPortal/43";
			PreferenceUtil.getInstance(SeuMobileUtil.getContext())
					.savePersistSys("user-agent", userAgent);
			webView.destroy();
		});
		new InitUtil(this).init();
		new MyInitTask().execute();
		saveErrorLogs();
		// The auth check and push registration run only when a current user exists.
		if (SeuMobileUtil.getCurrentUser() != null) {
			LoginService.getInstance().checkAuth(null);// 检查用户认证状态
			SeuMobileUtil.regApns();
		}
		//关闭登录检测的开关
		PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isNeedGetNet,false);
		// Both login-detection switches are written as false to the cache preferences each time
		// setup runs.
		PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isHfuNeedGetNet,false);
	}

	@Override
	protected void onResume() {
		NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
		super.onResume();
		Log.e("jyang", "wel onResume");
		// EventBus throws if the same subscriber registers twice, so registration is checked
		// first.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		//当从手机应用设置页面返回后，检测权限是否被手动设置上
		if(isManualSetPermission){
			isManualSetPermission = false;
			PermissionsUtil.checkPermissionsIsAllGranted(this,(List<String> nopermissions)-> {
					if(nopermissions.size() > 0){//仍有权限未授予
						showManualSetAlert();
					}else {
						processingNextSetUp();
					}
			});
		}
		NBSAppInstrumentation.activityResumeEndIns();
	}


	/**
	 * Runs on AsyncTask's executor; doInBackground yields an empty string that onPostExecute hands
	 * to the superclass.
	 */
	private class MyInitTask extends AsyncTask<Object, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(Object... params) {
			return "";
		}
	}


	@Override
	public void onStart() {
		NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
		super.onStart();
		Log.e("jyang", "wel onStart");
		NBSAppInstrumentation.activityStartEndIns();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e("jyang", "wel onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("jyang", "wel onDestroy");
		// Matches the conditional registration in onResume, so the destroyed activity receives no
		// more events.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public void onStop() {
		NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
		super.onStop();
		Log.e("jyang", "wel onStop");
	}

	/**
	 * Posts one form with fixed appId 0 and client version; the response callbacks only defer to
	 * the superclass.
	 */
	private void saveUserMobileStatistic() {
		RequestParams params = new RequestParams();

		String url = Urls.Save_Vistit_Statistic_URL;

		long userId = SeuMobileUtil.getCurrentUserId();
		String mobileId = SeuMobileUtil.getUserSerialNoMd5(getApplicationContext());
		String screenSize = SeuMobileUtil.getScreenSize(getApplicationContext());

		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// netType is the active network's type name, for example "WIFI" or "MOBILE", or empty when
		// no network is active.
		String netType = "";
		if (networkInfo != null) {
			netType = networkInfo.getTypeName();
		}

		params.put("userId", userId);
		params.put("mobileId", mobileId);
		params.put("netType", netType);
		params.put("appId", 0);
		params.put("mobileType", "android");
		params.put("screenSize", screenSize);
		params.put("clientVersion", "1.1.2");

		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});

	}

	/**
	 * Joins every file under the crash directory, in listFiles order and with no separator, into
	 * one "remark" field; files of 100 and 50 characters give a 150-character remark. A missing,
	 * unreadable or empty directory returns before any request.
	 */
	private void saveErrorLogs() {
		File dir = new File(FileUtil.PERSONAL_PATH + "/crash/");
		String totalString = "";
		File[] fs = dir.listFiles();
		if(fs==null || fs.length==0)
			return;
		for (File f : fs) {
			totalString += FileUtil.read(f);
		}
		Log.e("June","saveErrorLogs: totalString-->"+totalString);
		RequestParams params = new RequestParams();

		String url = Urls.SaveErrorLog_URL;
		params.put("remark", totalString);

		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// A null body sends nothing to delete. A body without "result", or with a non-"1"
				// result and no "reason", makes getString throw JSONException, which is logged,
				// and no file is removed.
				if (response != null) {
					try {
						// Only a result of "1" deletes files, and only those read for the upload:
						// files created after the upload read stay for the next launch.
						if (response.getString("result").equals("1")) {
							for (File f : fs) {
								if (f.exists()) {
									f.delete();
								}
							}
						} else {
							SeuLogUtil.error("TAG", response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * 远程配置数据初始化完成
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(InitClientConfigEvent event) {
		// With HasInitBar equal to 1, upgradeAdvert always runs; otherwise it runs only when
		// "Enter_App_Tag" is stored as true. Enter_Bottom_tag is used only in the log line.
		boolean enter_App_tag = PreferenceUtil.getInstance(activity).queryPersistSysBoolean("Enter_App_Tag");
		boolean Enter_Bottom_tag = PreferenceUtil.getInstance(activity).queryPersistSysBoolean(InitUtil.enter_bottom_tag);
		if(Urls.HasInitBar ==1){
			Log.e("jyang","初始化的回调：" + "Enter_Bottom_Tag" + Enter_Bottom_tag +"Enter_App_Tag:" + enter_App_tag);
			new InitUtil(activity).upgradeAdvert();
		}else {
			if(enter_App_tag){
				new InitUtil(activity).upgradeAdvert();
			}

		}
	}


	/**
	 * createWXAPI's third argument turns on signature checking. The app registers once now and
	 * again on each WeChat refresh broadcast; the receiver is tied to this activity's context.
	 */
	private void regToWx() {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        /*
            将应用的appId注册到微信
            最好放在注册界面或者应用初始化的界面执行
            建议每次启动应用程序时执行一次
        */
		api.registerApp(APP_ID);

		//建议动态监听微信启动广播进行注册到微信
		registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// 将该app注册到微信
				api.registerApp(APP_ID);
			}
		}, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRestart() {
		// Restart is wrapped in begin and end trace calls like the other lifecycle methods.
		NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
		super.onRestart();
		NBSAppInstrumentation.activityRestartEndIns();
	}


}
