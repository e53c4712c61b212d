/*
 * Builds and shows two-button alert dialogs whose buttons call back an AlertDialogConfirmListener,
 * including the privacy consent prompt.
 */
package com.minonix.iportal.util;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

public class AlertDialogUtil {
    /** Privacy consent: agreeing runs onConfirm, then persists the consent flag. */
    public static void agreeDialog(Activity activity, AlertDialogConfirmListener listener) {
        // Not cancelable and not closed by outside touches, so only the two buttons close the
        // prompt.
        dialog(activity, new AlertDialogConfirmListener() {
            @Override
            public void onConfirm() {
                // The caller's action runs first, so if it throws, the consent flag is not stored.
                listener.onConfirm();
                PreferenceUtil.getInstance(activity).savePersistSys(SeuMobileUtil.NEED_PRIVACY_TAG, true);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        }, false, false, "请阅读并同意《用户协议》与《隐私政策》。我们仅为提供服务收集必要的信息，不同意将无法使用本应用。",
                "用户协议与隐私政策", "同意", "不同意");
    }

    public static void dialog(Activity activity, AlertDialogConfirmListener listener, boolean cancelable,
                              boolean cancelOnTouchOutside, String message, String title, String positive, String negative) {
        // Either button also dismisses the dialog, as AlertDialog does by default.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positive, (d, which) -> listener.onConfirm())
                .setNegativeButton(negative, (d, which) -> listener.onCancel())
                .create();
        // Set on the dialog itself, apart from setCancelable, to govern touches outside the
        // window.
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.show();
    }
}
