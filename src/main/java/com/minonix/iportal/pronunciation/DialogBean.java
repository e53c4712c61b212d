package com.minonix.iportal.pronunciation;

/** One bubble: type "user" (info is what was said) or one of the fixed "admin_*" replies. */
public class DialogBean {
    private final String dialogType;
    private String dialoginfo;

    public DialogBean(String dialogType, String dialoginfo) {
        this.dialogType = dialogType;
        this.dialoginfo = dialoginfo;
    }

    public String getDialogType() {
        return dialogType;
    }

    public String getDialoginfo() {
        return dialoginfo;
    }

    public void setDialoginfo(String dialoginfo) {
        this.dialoginfo = dialoginfo;
    }
}
