package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An app of the user's collection, stored by id.
 */
@DatabaseTable
public class CacheApp extends MicroApp {
    @DatabaseField(id = true)
    public long id;
    @DatabaseField
    public int closeBar;
    // JSON text; an "id" in it marks a test version
    @DatabaseField
    public String testVersion = "{}";

    public String getTestVersion() {
        return testVersion;
    }

    public int getCloseBar() {
        return closeBar;
    }
}
