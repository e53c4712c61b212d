/*
 * Checks with the portal that an app is still offered before it is opened. openAppMethod posts the
 * appId to the check endpoint. On result "1" it copies the app's display settings into
 * WebAppActivity's static fields and posts InitHtmlViewEvent("1") for a subscriber to act on. Any
 * other result calls the listener's onDelete, and a failed request calls onOpenFailure. The static
 * delete overloads remove stored CacheApp rows, by row id or by appId.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.event.InitHtmlViewEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.sql.SQLException;

/**
 * Opens an app in WebAppActivity once the portal confirms it still has it.
 */
public class AppCollectUtil {
    /**
     * Static, so it is shared by every instance: true from the start of a check until async-http
     * calls onFinish, which it does after success or failure alike.
     */
    public static boolean isOpening;
    /**
     * Must be set through setOpenListener before a check completes, since both the non-"1" branch
     * and onFailure call it without a null check.
     */
    private AppOpenListener listener;

    /**
     * The context is not used, and each call returns a new instance, so a listener set on one
     * instance is never seen by another.
     */
    public static AppCollectUtil getInstance(Context context) {
        return new AppCollectUtil();
    }

    public void setOpenListener(AppOpenListener listener) {
        this.listener = listener;
    }

    /**
     * This compiles only because CacheApp is a MicroApp subtype, so a cached app goes through the
     * same check.
     */
    public void open(CacheApp app) {
        openAppMethod(app);
    }

    public void openAppMethod(MicroApp app) {
        isOpening = true;
        RequestParams params = new RequestParams();
        params.put("appId", app.appId);
        SeuHttpClient.getClient().post(Urls.Check_App_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A missing "result" gives "" from optString, so it counts as deleted just like an
                // explicit other value.
                if (!"1".equals(response.optString("result"))) {
                    listener.onDelete();
                    return;
                }
                // These are statics, so each opened app overwrites the previous app's values; all
                // are assigned before the event is posted so its handler reads this app.
                WebAppActivity.AppUrl = app.url;
                WebAppActivity.Title = app.name;
                WebAppActivity.APP_ID = app.appId;
                WebAppActivity.NavBarColor = app.navBarColor;
                WebAppActivity.Orientation = app.orientation;
                WebAppActivity.AppDisplayBar = app.displayBar;
                WebAppActivity.HideStatusBar = app.hideStatusBar;
                WebAppActivity.HideCloseButton = app.hideCloseButton;
                WebAppActivity.HideBackButton = app.hideBackButton;
                WebAppActivity.RightButtonType = app.rightButtonType;
                EventBus.getDefault().post(new InitHtmlViewEvent("1"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                listener.onOpenFailure();
            }

            @Override
            public void onFinish() {
                isOpening = false;
            }
        });
    }

    /** Removes the app from the stored collection. */
    public static void delete(CacheApp app) {
        try {
            DBHelper.getInstance(SeuMobileUtil.getContext()).getCacheAppDao().deleteById(app.id);
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }

    /** Removes the stored rows of the app's appId. */
    public static void delete(MicroApp app) {
        try {
            // Every row whose appId column matches is removed, so duplicate cached entries for one
            // app all go; SelectArg passes the value as a bound argument.
            DeleteBuilder<CacheApp, Long> builder = DBHelper.getInstance(SeuMobileUtil.getContext()).getCacheAppDao().deleteBuilder();
            builder.where().eq("appId", new SelectArg(app.appId));
            builder.delete();
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }
}
