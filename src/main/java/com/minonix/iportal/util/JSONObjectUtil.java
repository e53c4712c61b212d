/*
 * Copies the portal's app JSON fields onto a CacheApp, either in place or into a new one.
 */
package com.minonix.iportal.util;

import com.minonix.iportal.db.app.CacheApp;

import org.json.JSONObject;

public class JSONObjectUtil {
    /** Fills the app from the portal's app JSON. */
    public static void setApp(JSONObject json, CacheApp app) {
        // Missing numbers become 0 and missing strings "", so a partial JSON still yields a filled
        // object.
        app.id = json.optLong("id");
        app.appId = json.optString("appId");
        app.name = json.optString("name");
        app.url = json.optString("url");
        app.closeBar = json.optInt("closeBar");
        app.jsPermission = json.optString("jsPermission");
        // testVersion alone defaults to "{}" rather than "", so readers can parse it as JSON.
        app.testVersion = json.optString("testVersion", "{}");
        app.navBarColor = json.optString("navBarColor");
        app.orientation = json.optString("orientation");
        app.displayBar = json.optString("displayBar");
        app.hideStatusBar = json.optString("hideStatusBar");
        app.hideCloseButton = json.optString("hideCloseButton");
        app.hideBackButton = json.optString("hideBackButton");
        app.rightButtonType = json.optString("rightButtonType");
    }

    public static CacheApp analysisCacheApp(JSONObject json) {
        CacheApp app = new CacheApp();
        setApp(json, app);
        return app;
    }
}
