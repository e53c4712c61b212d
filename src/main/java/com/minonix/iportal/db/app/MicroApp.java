package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * An app opened in WebAppActivity: what opening reads. CacheApp adds what the collection stores.
 */
public class MicroApp implements Serializable {
    @DatabaseField
    public String appId, name, url, navBarColor, orientation, rightButtonType;
    @DatabaseField
    public String displayBar = "0", hideStatusBar = "0", hideCloseButton = "0", hideBackButton = "0";
    @DatabaseField
    public String jsPermission = "";

    public String getAppId() {
        return appId;
    }

    public String getJsPermission() {
        return jsPermission;
    }
}
