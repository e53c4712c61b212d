/*
 * Supplies the one extra that asks the recogniser to prefer offline recognition, in an immutable
 * map.
 */
package com.minonix.iportal.pronunciation;

import android.speech.RecognizerIntent;

import java.util.Collections;
import java.util.Map;

public class OfflineRecogParams {
    public static Map<String, Object> fetchOfflineParams() {
        return Collections.singletonMap(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
    }
}
