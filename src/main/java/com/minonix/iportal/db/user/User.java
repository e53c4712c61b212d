package com.minonix.iportal.db.user;

import org.json.JSONObject;

import java.io.Serializable;

/** The logged-in user, as a login persists it (JSON). */
public class User implements Serializable {
    private final long id;

    public User(JSONObject json) {
        id = json.optLong("id");
    }

    public long getId() {
        return id;
    }
}
