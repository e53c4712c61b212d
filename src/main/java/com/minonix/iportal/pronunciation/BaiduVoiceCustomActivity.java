/*
 * Runs a voice search screen: the recogniser's listener posts status messages to a handler,
 * handleMsg turns them into chat bubbles, and the final recognised text starts parallel searches
 * for articles, apps and, for logged-in users outside TargetType 901, contacts. Each search's
 * onFinish sets a flag and calls isAllloaded, which waits for every search of the current mode,
 * then opens the result screen or shows a no-results bubble. The status field is shared by button
 * taps in startVoice and by listener messages in handleMsg. handler must exist before initRecog
 * runs, and a permission grant rebuilds the recogniser and the list.
 */
package com.minonix.iportal.pronunciation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.search.SearchSimpleUser;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduVoiceCustomActivity extends SudyActivity implements IStatus {
    /**
     * Tag used when logging the server's reason for a failed search result.
     */
    private static final String TAG = "ActivityRecog";
    /**
     * Cache preference key, set true in onRequestPermissionsResult after a denial; while it reads
     * true, onCreate and showAudioDialog make no permission request.
     */
    private String notAllowPemissons = "Audio_Phone";
    /**
     * Persisted preference key: true after a grant and false after a denial. While it is true,
     * onCreate skips the explanation dialog.
     */
    private String notAllowAudioPemissons = "AUDIO";
    /**
     * Persisted preference key set when the explanation dialog is confirmed; once set, onCreate no
     * longer shows that dialog.
     */
    private String AlertAudioPermissions = "AlertAudioPermissions";
    /**
     * checkPermissions requests whichever of these two is not yet granted.
     */
    private String[] DANGEROUS_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
    /**
     * Receives the listener's messages and hands them to handleMsg; created in onCreate and again
     * after a permission grant.
     */
    protected Handler handler;
    /*
     * 识别参数
     */
    protected CommonRecogParams apiParams;
    //声音动画和播放器
    private GifMovieView startVoiceIv;
    private MediaPlayer startPlayer;
    private MediaPlayer searchOkPlayer;
    //数据适配器
    private DialogAdapter adapter;
    /**
     * Created and released in initRecog; start, stop and cancel act on it, and onDestroy releases
     * it.
     */
    protected MyRecognizer myRecognizer;
    /**
     * Shared recognition state: startVoice sets it on taps, handleMsg copies it from listener
     * messages, and initRecog resets it to STATUS_NONE.
     */
    protected int status;
    // 是否启用离线识别
    protected boolean enableOffline = false;
    private RecyclerView dialogRecyclerview;
    /**
     * Backing list of the adapter; bubbles are added, removed or edited here and the adapter is
     * refreshed with notifyDataSetChanged.
     */
    private List<DialogBean> dialogBeans;
    /**
     * The three result lists are cleared at each new query, filled by the search callbacks and
     * sent to the result screen as extras.
     */
    private List<SearchSimpleUser> searchUsers = new ArrayList<>();
    private List<Article> dataList = new ArrayList<>();
    private List<CacheApp> appRecyData = new ArrayList<>();
    /**
     * Bubble for the current utterance, created on "readied" and later filled with the recognised
     * text in handleMsg.
     */
    private DialogBean dialogUserBean;
    /**
     * Final recognised text of the last query, passed to the result screen under "key".
     */
    private String nextActivityKey;
    /**
     * "Searching" bubble added for each query and removed by isAllloaded once the awaited searches
     * have finished.
     */
    private DialogBean dialoSearchingBean;
    /**
     * Each flag is set by its search's onFinish; isAllloaded acts when all flags of the current
     * mode are set and then clears them.
     */
    private boolean loaded_con = false;
    private boolean loaded_art = false;
    private boolean loaded_app = false;
    /**
     * Article page to request; nothing here changes it, so each query asks for the first page.
     */
    private long pageIndex = 1;
    /**
     * The request handles are kept so onBackPressed and onDestroy can cancel pending searches.
     */
    private RequestHandle searchConHandler;
    private RequestHandle searchArtHandler;
    private RequestHandle searchAppHandler;
    /**
     * Own user id, set in searchAllData before the contact search so its callback can leave
     * oneself out.
     */
    private String myId;
    /**
     * Holds the cached denial flag; when true, no permission request is made.
     */
    private boolean isAllowPermissions = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_voice_custom);
        /**
         * 推送类型为4且未提示过时，先弹出权限说明，
         * 确定后再申请权限
         */
        boolean audioAllowed = PreferenceUtil.getInstance(activity).queryPersistSysBoolean(notAllowAudioPemissons);
        boolean audioAlertConfirmed = PreferenceUtil.getInstance(activity).queryPersistSysBoolean(AlertAudioPermissions);
        if (!audioAllowed && !audioAlertConfirmed && SeuMobileUtil.getPushType() == 4) {
            showAudioDialog();
        } else {
            // When the dialog isn't needed, the permissions are requested directly unless an
            // earlier denial was cached.
            isAllowPermissions = PreferenceUtil.getInstance(activity).queryCacheSysBoolean(notAllowPemissons);
            if (!isAllowPermissions) {
                checkPermissions();
            }
        }
        //处理语音识别结果的消息
        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                BaiduVoiceCustomActivity.this.handleMsg(msg);
            }
        };
        // Must follow the handler assignment above: initRecog passes handler to the listener,
        // which keeps it.
        initRecog();
        // Two short sounds: voice_start plays on "readied", search_ok when a search finds results.
        startPlayer = MediaPlayer.create(this, R.raw.voice_start);
        searchOkPlayer = MediaPlayer.create(this, R.raw.search_ok);
        dialogBeans = new ArrayList<>();
        startVoiceIv = findViewById(R.id.start_voice);
        // Closing only finishes the activity; pending searches are cancelled in onDestroy.
        findViewById(R.id.close_voice).setOnClickListener((v) -> finish());
        dialogRecyclerview = findViewById(R.id.dialog_list);
        dialogRecyclerview.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DialogAdapter(this, dialogBeans);
        dialogRecyclerview.setAdapter(adapter);
        startVoiceIv.setOnClickListener((v) -> startVoice());
        // Opening tips bubble, first in the list.
        DialogBean bean = new DialogBean("admin_tips", "");
        dialogBeans.add(bean);
        // Starts listening at once. status is STATUS_NONE after initRecog, so this call starts
        // the recogniser.
        startVoice();
    }

    @SuppressLint("InflateParams")
    private void showAudioDialog() {
        // Explains the audio request before the system prompt appears.
        AlertDialogUtil.dialog(activity, new AlertDialogConfirmListener() {

            @Override
            public void onConfirm() {
                // Marks the dialog as seen, then follows the same path as the else branch in
                // onCreate.
                PreferenceUtil.getInstance(activity).savePersistSys(AlertAudioPermissions, true);
                isAllowPermissions = PreferenceUtil.getInstance(activity).queryCacheSysBoolean(notAllowPemissons);
                if (!isAllowPermissions) {
                    checkPermissions();
                }
            }

            @Override
            public void onCancel() {
                super.onCancel();
                // Declining closes the screen without setting the flag, so the dialog appears
                // again on the next launch.
                finish();
            }
        }, false, false, "申请录音权限用于语音识别功能", "权限申请说明", "允许", "不允许");
    }

    /**
     * Drives the recogniser from the button. STATUS_NONE starts listening and moves to
     * STATUS_WAITING_READY, any active state (STATUS_WAITING_READY, STATUS_READY to
     * STATUS_FINISHED) stops and moves to STATUS_STOPPED, and STATUS_STOPPED cancels and returns
     * to STATUS_NONE. Any other status ignores the tap.
     */
    private void startVoice() {
        // Example from launch: onCreate's call moves NONE to WAITING_READY; a tap then stops
        // (STOPPED), another cancels (NONE), and a fourth starts again. Listener messages handled
        // in handleMsg can change status between taps.
        switch (status) {
            case STATUS_NONE:
                start();
                status = STATUS_WAITING_READY;
                break;
            case STATUS_WAITING_READY:
            case STATUS_READY:
            case STATUS_SPEAKING:
            case STATUS_RECOGNITION:
            case STATUS_FINISHED:
                stop();
                status = STATUS_STOPPED;
                break;
            case STATUS_STOPPED:
                cancel();
                status = STATUS_NONE;
                break;
            default:
                break;

        }
    }

    protected void handleMsg(Message msg) {

        // msg.obj is read as a String tag that drives the bubbles below, while msg.what carries
        // the recogniser status.
        String msgval = (String) msg.obj;
        // Only these statuses are copied from messages; WAITING_READY and STOPPED are set only by
        // startVoice.
        switch (msg.what) {   // 处理MessageStatusRecogListener中的状态回调
            case STATUS_FINISHED:
                status = msg.what;
                updateBtnTextByStatus();
                break;
            case STATUS_NONE:
                status = msg.what;
                updateBtnTextByStatus();
                break;
            case STATUS_READY:
            case STATUS_SPEAKING:
            case STATUS_RECOGNITION:
                status = msg.what;
                updateBtnTextByStatus();
                break;
            default:
                break;
        }
        //和自己的逻辑数据有关
        if (msgval.equals("readied")) {     //准备就绪，可以开始说话
            dialogUserBean = new DialogBean("user", "");
            dialogBeans.add(dialogUserBean);
            startVoiceIv.setMovieResource(R.drawable.bd_voice);
            startPlayer.start();
        } else if (msgval.equals("error")) {    //未识别到说话
            DialogBean noVoiceBean = new DialogBean("admin_no_voice", "");
            dialogBeans.add(noVoiceBean);
            // The empty user bubble made on "readied" is dropped and the no-voice reply takes its
            // place.
            dialogBeans.remove(dialogUserBean);
            // Without a synthesizer the reply is only shown.
            if (SeuMobileApplication.mSpeechSynthesizer != null) {
                SeuMobileApplication.mSpeechSynthesizer.speak("你好像没有说话");
            }
        } else if (msgval.equals("stoped")) {  //整个语音识别完成
        } else if (msgval.equals("speaking")) {
            // 正在说话时，不做任何事情
        } else if (msgval.equals("free")) {
            startVoiceIv.setMovieResource(R.drawable.voice);
        } else if (msgval.equals("current_over")) {
            //当前声音结束，暂不处理
        } else if (msgval.startsWith("message")) {
            // The text after the 7-letter "message" prefix goes into the current user bubble, e.g.
            // "message天气" gives "天气".
            String str = msgval.substring(7);
            dialogUserBean.setDialoginfo(str);
        } else {
            //搜索逻辑
            dialogUserBean.setDialoginfo(msgval);

            // Any unmatched string is taken as the final text: the user bubble shows it, a
            // searching bubble follows and the searches begin.
            dialoSearchingBean = new DialogBean("admin_voice_searching", "");
            dialogBeans.add(dialoSearchingBean);
            // Kept so isAllloaded can pass the query to the result screen.
            nextActivityKey = msgval;
            searchAllData(msgval);
        }
        //数据局的改变
        if (dialogBeans.size() != 0) {
            // The position passed is the list size, one past the last index, so the scroll aims at
            // the end of the list.
            dialogRecyclerview.smoothScrollToPosition(dialogBeans.size());
        }
        // Refreshed for every message, since the branches above may have added, removed or edited
        // bubbles.
        adapter.notifyDataSetChanged();
    }


    private void searchAllData(String keyword) {
        // A new query starts with no results, so a failed search shows none of the last query's.
        searchUsers.clear();
        dataList.clear();
        appRecyData.clear();
        // Contacts are searched only for a logged-in user when TargetType isn't 901; isAllloaded
        // uses the same two tests to decide whether to wait for loaded_con.
        if (SeuMobileUtil.getCurrentUser() != null) {
            User user = SeuMobileUtil.getCurrentUser();
            if (user == null) {
                finish();
                return;
            }
            // Set before searchContact so its callback can compare each uid with it.
            myId = String.valueOf(user.getId());
            if (Urls.TargetType != 901) {
                searchContact(keyword);
            }
        }
        // Articles and apps are searched in every mode; all requests run at once and their
        // onFinish callbacks meet in isAllloaded.
        searchArticle(keyword);
        searchApp(keyword);
    }

    /**
     * 搜索应用接口
     */
    private void searchApp(String keyword) {
        String url;
        RequestParams requestParams = new RequestParams();
        // A logged-in user searches through the login URL with the session; others use the
        // anonymous URL without login.
        if (SeuMobileUtil.getCurrentUser() != null) {
            url = Urls.Query_Apps_Like_URL;
            requestParams.setNeedLogin(true);
        } else {
            url = Urls.Query_Apps_Like_Anony_URL;
            requestParams.setNeedLogin(false);
        }
        requestParams.put("name", keyword);
        searchAppHandler = SeuHttpClient.getClient().post(url, requestParams, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONArray dataArray = response.getJSONArray("data");
                            List<CacheApp> listTmp = new ArrayList<>();
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject jsonObject = dataArray.getJSONObject(i);
                                CacheApp cacheApp = JSONObjectUtil.analysisCacheApp(jsonObject);
                                // Only apps whose canEnter is true are kept; a missing canEnter
                                // throws, ends the loop through the catch and leaves appRecyData
                                // empty.
                                if (jsonObject.getBoolean("canEnter"))
                                    listTmp.add(cacheApp);
                            }
                            // The list is filled only on result "1". Any other result or a parse
                            // error leaves it empty, as searchAllData cleared it.
                            appRecyData.clear();
                            if (listTmp.size() > 0) {
                                appRecyData.addAll(listTmp);
                            }
                        } else {
                            // A result other than "1" only logs the reason; getString throws if
                            // reason is missing, which the catch below logs.
                            String reason = response.getString("reason");
                            SeuLogUtil.error(TAG, reason);
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                // onFinish follows success and failure alike, so a failed request still sets its
                // flag and isAllloaded isn't left waiting.
                loaded_app = true;
                isAllloaded();
                super.onFinish();
            }
        });
    }

    private void searchArticle(String keyword) {
        String url;
        url = Urls.SEARCH_ARTICLE_URL;
        RequestParams requestParams = new RequestParams();
        // Asks for page pageIndex with SettingManager.rowCount rows matching the keyword.
        requestParams.put("pageIndex", this.pageIndex);
        requestParams.put("rowCount", SettingManager.rowCount);
        requestParams.put("keyword", keyword);

        searchArtHandler = SeuHttpClient.getClient().post(url, requestParams, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            // Articles sit under data.articles, while the app and contact lists
                            // sit directly under data.
                            JSONArray dataArray = response.getJSONObject("data").getJSONArray("articles");
                            List<Article> listTmp = new ArrayList<>();
                            for (int i = 0; i < dataArray.length(); i++) {
                                Article article = new Article();
                                JSONObject jsonObject = dataArray.getJSONObject(i);
                                // id, publishTimestamp and rowId arrive as strings and are parsed
                                // to long.
                                article.setId(Long.parseLong(jsonObject.getString("id")));

                                article.setArticleUrl(jsonObject.getString("articleUrl"));
                                article.setFrom(jsonObject.getString("from"));
                                article.setIconUrls(jsonObject.getString("iconUrls"));
                                String title = jsonObject.getString("title");
                                article.setKeyword(jsonObject.getString("keyword"));
                                SeuMobileUtil mUtil = new SeuMobileUtil();
                                title = mUtil.escapeCharacter(title);
                                article.setTitle(title);
                                article.setPublishTimestamp(Long.parseLong(jsonObject.getString("publishTimestamp")));
                                article.setRowId(Long.parseLong(jsonObject.getString("rowId")));
                                // commentState and isNeedConfirm default to 0 when the field is
                                // absent.
                                article.setCommentState(jsonObject.has("commentState") ? jsonObject.getInt("commentState") : 0);
                                article.setCommentNeedConfirm(jsonObject.has("isNeedConfirm") ? jsonObject.getInt("isNeedConfirm") : 0);
                                // Without dateFormat in the response, "yyyy-MM-dd HH:mm" is used.
                                if (jsonObject.has("dateFormat")) {
                                    article.setDateFormat(jsonObject.getString("dateFormat"));
                                } else {
                                    article.setDateFormat("yyyy-MM-dd HH:mm");
                                }
                                // iconUrls is itself a JSON array held in a string; each element
                                // is added to the article's icon list, and a malformed value is
                                // logged while the article is still kept.
                                String iconUrls = article.getIconUrls();
                                try {
                                    JSONArray icon_arr = new JSONArray(iconUrls);
                                    for (int j = 0; j < icon_arr.length(); j++) {
                                        article.getIconUrlList().add(icon_arr.get(j).toString());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    SeuLogUtil.error(e);
                                }
                                listTmp.add(article);
                            }
                            // dataList is filled only once the whole array has parsed; a
                            // JSONException part-way leaves it empty, as searchAllData cleared it.
                            dataList.clear();
                            dataList.addAll(listTmp);
                        } else {
                            String reason = response.getString("reason");
                            SeuLogUtil.error(TAG, reason);
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                // As with apps, the flag is set after success or failure before the join check.
                loaded_art = true;
                isAllloaded();
                super.onFinish();
            }
        });
    }

    private void searchContact(String keyword) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("keyword", keyword);
        // Always sent with login, as searchAllData calls this only when a user is logged in.
        requestParams.setNeedLogin(true);
        searchConHandler = SeuHttpClient.getClient().post(Urls.RemoteContactSearch, requestParams, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            searchUsers.clear();
                            JSONArray jsonArray = response.getJSONArray("data");
                            if (jsonArray != null) {
                                List<SearchSimpleUser> usersTemp = new ArrayList<>();
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject childJsonObject = jsonArray
                                            .getJSONObject(j);
                                    // uid, uname and oname must all be present; a missing one
                                    // throws before addAll, so searchUsers stays empty for this
                                    // query.
                                    String uid = childJsonObject.getString("uid");
                                    String userName = childJsonObject.getString("uname");
                                    String deptName = childJsonObject.getString("oname");
                                    SearchSimpleUser user = new SearchSimpleUser();
                                    user.userId = uid;
                                    // 搜索结果中排除自己
                                    if (!user.userId.equals(myId)) {
                                        user.userName = userName;
                                        user.deptName = deptName;
                                        usersTemp.add(user);
                                    }
                                }
                                // Added after the loop, so the list gets the whole filtered batch
                                // at once.
                                searchUsers.addAll(usersTemp);
                            }

                        } else {
                            String reason = response.getString("reason");
                            SeuLogUtil.error(TAG, reason);
                        }

                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                // Sets the contact flag, which only the non-901 logged-in branch of isAllloaded
                // waits for.
                loaded_con = true;
                isAllloaded();
                super.onFinish();
            }
        });
    }


    /**
     * Called from each search's onFinish; it does nothing until every search of the current mode
     * has finished, then ends the query once.
     */
    private void isAllloaded() {
        // Branches mirror searchAllData: a logged-in user with TargetType 901 waits for articles
        // and apps, other logged-in modes also for contacts, and anonymous use for articles and
        // apps.
        if (SeuMobileUtil.getCurrentUser() != null) {
            if (Urls.TargetType == 901) {
                if (loaded_app && loaded_art) {
                    if (dialoSearchingBean != null) {
                        dialogBeans.remove(dialoSearchingBean);
                        adapter.notifyDataSetChanged();
                    }
                    // With nothing found a failure bubble is added and, when a synthesizer exists,
                    // the apology is spoken.
                    if ((dataList.size() == 0) && (appRecyData.size() == 0)) {
                        DialogBean failBean = new DialogBean("admin_faile", "");
                        dialogBeans.add(failBean);
                        adapter.notifyDataSetChanged();
                        if (SeuMobileApplication.mSpeechSynthesizer != null)
                            SeuMobileApplication.mSpeechSynthesizer.speak("抱歉，搜不到结果");
                    } else {
                        searchOkPlayer.start();
                        Intent intent = new Intent(BaiduVoiceCustomActivity.this, BaiduVoiceSearchResultActivity.class);
                        // The lists are ArrayLists, so the Serializable casts hold; the result
                        // screen gets them under these keys together with the query.
                        intent.putExtra("article_data", (Serializable) dataList);
                        intent.putExtra("app_data", (Serializable) appRecyData);
                        intent.putExtra("key", nextActivityKey);
                        startActivity(intent);
                    }
                    // Clearing the flags makes the next query wait for its own callbacks.
                    loaded_art = false;
                    loaded_app = false;
                }
            } else {
                // Example: articles finish first and apps next, and both calls do nothing; only
                // the contacts callback finds all three flags true and continues.
                if (loaded_con && loaded_art && loaded_app) {
                    if (dialoSearchingBean != null) {
                        dialogBeans.remove(dialoSearchingBean);
                        adapter.notifyDataSetChanged();
                    }
                    if ((searchUsers.size() == 0) && (dataList.size() == 0) && (appRecyData.size() == 0)) {
                        DialogBean failBean = new DialogBean("admin_faile", "");
                        dialogBeans.add(failBean);
                        adapter.notifyDataSetChanged();
                        if (SeuMobileApplication.mSpeechSynthesizer != null)
                            SeuMobileApplication.mSpeechSynthesizer.speak("抱歉，搜不到结果");
                    } else {
                        searchOkPlayer.start();
                        Intent intent = new Intent(BaiduVoiceCustomActivity.this, BaiduVoiceSearchResultActivity.class);
                        // Only this branch sends contact_data, as only this mode searched
                        // contacts.
                        intent.putExtra("contact_data", (Serializable) searchUsers);
                        intent.putExtra("article_data", (Serializable) dataList);
                        intent.putExtra("app_data", (Serializable) appRecyData);
                        intent.putExtra("key", nextActivityKey);

                        startActivity(intent);
                    }
                    loaded_con = false;
                    loaded_art = false;
                    loaded_app = false;
                }
            }
        } else {
            // Anonymous use: no contact search was started, so articles and apps suffice.
            if (loaded_art && loaded_app) {
                if (dialoSearchingBean != null) {
                    dialogBeans.remove(dialoSearchingBean);
                    adapter.notifyDataSetChanged();
                }
                if ((dataList.size() == 0) && (appRecyData.size() == 0)) {
                    DialogBean failBean = new DialogBean("admin_faile", "");
                    dialogBeans.add(failBean);
                    adapter.notifyDataSetChanged();
                    if (SeuMobileApplication.mSpeechSynthesizer != null)
                        SeuMobileApplication.mSpeechSynthesizer.speak("抱歉，搜不到结果");
                } else {
                    searchOkPlayer.start();
                    Intent intent = new Intent(BaiduVoiceCustomActivity.this, BaiduVoiceSearchResultActivity.class);
                    intent.putExtra("article_data", (Serializable) dataList);
                    intent.putExtra("app_data", (Serializable) appRecyData);
                    intent.putExtra("key", nextActivityKey);
                    startActivity(intent);
                }
                loaded_art = false;
                loaded_app = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // cancel(false) asks each pending request to stop without interrupting work already in
        // progress.
        if (searchAppHandler != null) {
            searchAppHandler.cancel(false);
        }
        if (searchArtHandler != null) {
            searchArtHandler.cancel(false);
        }
        if (searchConHandler != null) {
            searchConHandler.cancel(false);
        }
        finish();
    }

    /**
     * STATUS_NONE, STATUS_WAITING_READY, STATUS_READY to STATUS_RECOGNITION and STATUS_STOPPED
     * enable the button. STATUS_FINISHED and any other status leave it as it is.
     */
    private void updateBtnTextByStatus() {
        // Every listed state enables the button, so it stays tappable for starting, stopping or
        // cancelling.
        switch (status) {
            case STATUS_NONE:
                startVoiceIv.setEnabled(true);
                break;
            case STATUS_WAITING_READY:
                startVoiceIv.setEnabled(true);
                break;
            case STATUS_READY:
            case STATUS_SPEAKING:
            case STATUS_RECOGNITION:
                startVoiceIv.setEnabled(true);
                break;
            case STATUS_STOPPED:
                startVoiceIv.setEnabled(true);
                break;
            default:
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    protected void start() {
        // Parameters come from the default shared preferences through apiParams, which initRecog
        // sets.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // 先预检测参数是否正确
        Map<String, Object> params = apiParams.fetch(preferences);

        // AutoCheck reports on this handler with what == 100; its message is only logged.
        final AutoCheck autoCheck = new AutoCheck(getApplicationContext(), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 100) {
                    AutoCheck autoCheck = (AutoCheck) msg.obj;
                    synchronized (autoCheck) {
                        String message = autoCheck.obtainErrorMessage();
                        Log.e("June", "检测结果: " + message + "\n");
                    }
                }
            }
        }, enableOffline);
        // start doesn't wait for the check's report; the recogniser starts right after the check
        // is begun.
        autoCheck.checkAsr(params);
        myRecognizer.start(params);
    }

    @Override
    protected void onDestroy() {
        // Released before the requests are cancelled and the sounds freed, then the base class is
        // destroyed last.
        if (myRecognizer != null) {
            myRecognizer.release();
        }
        // Pending searches are dropped, so no result screen opens after this one has closed.
        for (RequestHandle h : new RequestHandle[]{searchAppHandler, searchArtHandler, searchConHandler}) {
            if (h != null) h.cancel(false);
        }
        releasePlayers();
        super.onDestroy();
    }

    private void releasePlayers() {
        if (startPlayer != null) startPlayer.release();
        if (searchOkPlayer != null) searchOkPlayer.release();
    }

    private void stop() {
        myRecognizer.stop();
    }

    private void cancel() {
        myRecognizer.cancel();
    }

    protected void initRecog() {
        // The listener keeps the handler passed here, so handler must already be set when this
        // runs.
        CustomeMessageStatusRecogListener listener = new CustomeMessageStatusRecogListener(handler);
        // Releasing the old recogniser first means a second call, as from
        // onRequestPermissionsResult, leaves one live recogniser.
        if (myRecognizer != null) {
            myRecognizer.release();
        }
        myRecognizer = new MyRecognizer(this, listener);
        apiParams = getApiParams();
        // Resets to STATUS_NONE so the next startVoice call starts listening.
        status = STATUS_NONE;
        // 启用离线识别时加载离线引擎
        if (enableOffline) {
            myRecognizer.loadOfflineEngine(OfflineRecogParams.fetchOfflineParams());
        }

    }

    protected CommonRecogParams getApiParams() {
        return new AllRecogParams(this);

    }

    /**
     * Requests whichever of the two is missing with code 123; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void initPermission() {
        String permissions[] = {Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE,
        };

        ArrayList<String> toApplyList = new ArrayList<>();

        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
                toApplyList.add(perm);
                // 进入到这里代表没有权限.

            }
        }
        String tmpList[] = new String[toApplyList.size()];
        // When both are granted nothing is requested, so no result callback follows.
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 123);
        }

    }

    /**
     * android 6.0 以上需要动态申请权限
     */
    private void checkPermissions() {
        List<String> permissions = new ArrayList<>();
        for (int i = 0; i < DANGEROUS_PERMISSIONS.length; i++) {
            int state = ContextCompat.checkSelfPermission(this, DANGEROUS_PERMISSIONS[i]);
            // Only permissions still missing are requested.
            if (state != PackageManager.PERMISSION_GRANTED) {
                permissions.add(DANGEROUS_PERMISSIONS[i]);
            }
        }
        // Uses code 1000; with all granted no request is made and the setup from onCreate stays as
        // it is.
        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1000);
        }
    }

    /**
     * 申请权限返回的结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result decides. Any request code lands here, both the 1000 from
        // checkPermissions and the 123 from initPermission. An interrupted request delivers
        // empty arrays: it is a cancellation and changes nothing.
        if (grantResults.length == 0) {
            return;
        }
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {//未授予权限
            Log.e("jyang", "未开权限: ");
            // The cached flag makes later checks skip the request, and the persisted audio flag is
            // cleared.
            PreferenceUtil.getInstance(activity).saveCacheSys(notAllowPemissons, true);
            PreferenceUtil.getInstance(activity).savePersistSys(notAllowAudioPemissons, false);

        } else {//已授予权限
            Log.e("jyang", "已开权限: ");
            //处理语音识别结果的消息
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    BaiduVoiceCustomActivity.this.handleMsg(msg);
                }
            };
            // Persisted true, so later launches skip the explanation dialog.
            PreferenceUtil.getInstance(activity).savePersistSys(notAllowAudioPemissons, true);
            initRecog();
            // The players from onCreate are released before new ones replace them.
            releasePlayers();
            startPlayer = MediaPlayer.create(this, R.raw.voice_start);
            searchOkPlayer = MediaPlayer.create(this, R.raw.search_ok);
            dialogBeans = new ArrayList<>();
            startVoiceIv = findViewById(R.id.start_voice);
            findViewById(R.id.close_voice).setOnClickListener((v) -> finish());
            dialogRecyclerview = findViewById(R.id.dialog_list);
            dialogRecyclerview.setLayoutManager(new LinearLayoutManager(this));
            adapter = new DialogAdapter(this, dialogBeans);
            dialogRecyclerview.setAdapter(adapter);
            startVoiceIv.setOnClickListener((v) -> startVoice());
            DialogBean bean = new DialogBean("admin_tips", "");
            dialogBeans.add(bean);
            // initRecog reset status to STATUS_NONE, so this call starts listening again.
            startVoice();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key goes to the default handling unchanged.
        return super.onKeyDown(keyCode, event);
    }

}
