package com.minonix.iportal.service.js;

import org.json.JSONObject;

/** Address of the app a page belongs to, sent with its load as {"type":..,"id":..}. */
public class JSAddress {

    private final String type;
    private final String id;

    public JSAddress(String type, String id) {
        this.type = type;
        this.id = id;
    }

    @Override
    public String toString() {
        return "{\"type\":" + JSONObject.quote(type) + ",\"id\":" + JSONObject.quote(id) + "}";
    }
}
