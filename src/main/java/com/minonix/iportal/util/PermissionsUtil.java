/*
 * Checks runtime permissions. The startup check reports the missing ones to a listener and leaves
 * the request to the caller. The feature checks run their callback at once when everything is
 * granted, and otherwise request the set and return.
 */
package com.minonix.iportal.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtil {
    /**
     * Request code used by InitUtil for the startup permissions, kept distinct so an activity can
     * tell the two kinds of result apart.
     */
    public static final int REQUEST_DANGEROUS_PERMISSIONS = 1;
    /**
     * Used for every feature check; the granted callback is not run by the result, so the caller
     * must check again.
     */
    private static final int REQUEST_APP_PERMISSIONS = 2;

    public interface Listener {
        void onResult(List<String> noPermissions);
    }

    /** Hands the listener the dangerous permissions (phone state, storage) not granted yet. */
    public static void checkPermissionsIsAllGranted(Activity activity, Listener listener) {
        List<String> missing = new ArrayList<>();
        // Exactly two permissions are checked; the listener gets them in this order.
        for (String p : new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        // Called synchronously with an empty list when both are granted.
        listener.onResult(missing);
    }

    public static void checkLocationPermissions(Activity activity, Runnable granted) {
        check(activity, granted, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static void checkCalendarPermissions(Activity activity, Runnable granted) {
        check(activity, granted, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * Requests only the camera permission.
     */
    public static void checkCarmPermissions(Activity activity, Runnable granted) {
        check(activity, granted, Manifest.permission.CAMERA);
    }

    /** Runs granted when all are granted, else requests them (the activity's result handler goes on). */
    private static void check(Activity activity, Runnable granted, String... permissions) {
        // If any one permission is missing, the whole group is requested, so location asks for
        // both fine and coarse access together.
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_APP_PERMISSIONS);
                return;
            }
        }
        granted.run();
    }
}
