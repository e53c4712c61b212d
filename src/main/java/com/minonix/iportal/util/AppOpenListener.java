package com.minonix.iportal.util;

public interface AppOpenListener {
    /** The portal no longer has the app. */
    void onDelete();

    void onOpenFailure();
}
