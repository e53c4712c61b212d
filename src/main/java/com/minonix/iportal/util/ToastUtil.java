/*
 * Shows a short toast through the context held by SeuMobileUtil.
 */
package com.minonix.iportal.util;

import android.widget.Toast;

public class ToastUtil {
    public static void show(String msg) {
        Toast.makeText(SeuMobileUtil.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
