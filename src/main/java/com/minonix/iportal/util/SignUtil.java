package com.minonix.iportal.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

public class SignUtil {
    /**
     * SHA-1 fingerprint (AA:BB:...) of the release signing certificate. It is not part of this
     * source, so no build passes the check.
     */
    private static final String RELEASE_SHA1 = "";

    /** Finishes the activity unless the app is signed with the release certificate. */
    public static void CheckSign(Activity activity) {
        try {
            byte[] cert = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
            StringBuilder sha1 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(cert)) {
                sha1.append(String.format(":%02X", b));
            }
            if (sha1.substring(1).equals(RELEASE_SHA1)) {
                return;
            }
        } catch (Exception e) {
            SeuLogUtil.error(e);
        }
        ToastUtil.show("应用签名校验失败");
        activity.finish();
    }
}
