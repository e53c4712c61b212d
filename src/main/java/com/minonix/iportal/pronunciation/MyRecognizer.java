/*
 * Wraps one platform recogniser whose listener is fixed at construction. start turns a parameter
 * map into intent extras, and stop, cancel and release end the listening or the recogniser.
 */
package com.minonix.iportal.pronunciation;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.HashMap;
import java.util.Map;

/** Drives the platform SpeechRecognizer. */
public class MyRecognizer {
    private final SpeechRecognizer recognizer;
    private final Map<String, Object> offlineParams = new HashMap<>();

    public MyRecognizer(Context context, RecognitionListener listener) {
        // The platform requires this call to be made on the main thread.
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(listener);
    }

    public void loadOfflineEngine(Map<String, Object> params) {
        offlineParams.putAll(params);
    }

    public void start(Map<String, Object> params) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        Map<String, Object> all = new HashMap<>(params);
        // Stored offline entries override entries in params that have the same key.
        all.putAll(offlineParams);
        for (Map.Entry<String, Object> e : all.entrySet()) {
            // Booleans stay boolean extras, and every other value is sent as its string, so 5
            // becomes "5".
            if (e.getValue() instanceof Boolean) {
                intent.putExtra(e.getKey(), (Boolean) e.getValue());
            } else {
                intent.putExtra(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        // Set last, so partial results are on whatever the maps say.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognizer.startListening(intent);
    }

    public void stop() {
        recognizer.stopListening();
    }

    public void cancel() {
        recognizer.cancel();
    }

    public void release() {
        // The recogniser cannot be used after destroy.
        recognizer.destroy();
    }
}
