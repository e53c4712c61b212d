/* Stand-in for the push service SDK (cn.jpush), which no registry serves. */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    /** An id made once for this install and kept. */
    public static String getRegistrationID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("push", Context.MODE_PRIVATE);
        String id = sp.getString("registrationId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("registrationId", id).apply();
        }
        return id;
    }
}
