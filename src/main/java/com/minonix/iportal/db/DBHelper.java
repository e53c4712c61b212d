/*
 * Single SQLite helper for the app database, which holds one table of CacheApp rows and hands out
 * their DAO keyed by a long id.
 */
package com.minonix.iportal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.app.CacheApp;

import java.sql.SQLException;

public class DBHelper extends OrmLiteSqliteOpenHelper {
    private static DBHelper instance;

    private DBHelper(Context context) {
        super(context, "iportal.db", null, 1);
    }

    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the long-lived instance holds no activity; later
            // calls ignore their context argument.
            instance = new DBHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Runs only when the database file is first created.
            TableUtils.createTable(connectionSource, CacheApp.class);
        } catch (SQLException e) {
            // onCreate cannot throw SQLException, so it is wrapped and the open fails.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    public Dao<CacheApp, Long> getCacheAppDao() throws SQLException {
        return getDao(CacheApp.class);
    }
}
