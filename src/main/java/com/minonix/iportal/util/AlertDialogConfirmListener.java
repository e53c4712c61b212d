/*
 * Dialog callback: onConfirm is required, and onCancel does nothing by default.
 */
package com.minonix.iportal.util;

public abstract class AlertDialogConfirmListener {
    public abstract void onConfirm();

    public void onCancel() {
    }
}
