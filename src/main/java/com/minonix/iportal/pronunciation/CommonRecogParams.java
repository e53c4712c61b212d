/*
 * Builds a fresh map of extras from shared preferences on each call.
 */
package com.minonix.iportal.pronunciation;

import android.content.SharedPreferences;
import android.speech.RecognizerIntent;

import java.util.HashMap;
import java.util.Map;

/** Recognition parameters, keyed by RecognizerIntent extras. */
public class CommonRecogParams {
    public Map<String, Object> fetch(SharedPreferences sp) {
        Map<String, Object> params = new HashMap<>();
        // The stored "language" preference, or "zh-CN" when it is unset.
        params.put(RecognizerIntent.EXTRA_LANGUAGE, sp.getString("language", "zh-CN"));
        // Free-form model, for open speech rather than fixed phrases.
        params.put(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        return params;
    }
}
