package com.minonix.iportal.util;

public class SettingManager {
    /** Persisted: the dangerous permissions were denied (target 201 goes on without them). */
    public static final String NOTALLOWPHONESTATTE = "NOTALLOWPHONESTATTE";
    public static int rowCount = 20;
}
