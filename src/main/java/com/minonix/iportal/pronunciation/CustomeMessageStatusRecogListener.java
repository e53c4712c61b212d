/*
 * Bridges the platform recogniser to a screen handler. Each callback posts one message, or two for
 * a final result or an error, while the level, buffer and event callbacks post nothing.
 */
package com.minonix.iportal.pronunciation;

import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.List;

/**
 * Turns recogniser events into messages for the screen: what is the status code, obj the text
 * the screen reads ("readied", "speaking", "message" + partial text, the final text, "error",
 * "free", "current_over").
 */
public class CustomeMessageStatusRecogListener implements RecognitionListener, IStatus {
    private final Handler handler;

    public CustomeMessageStatusRecogListener(Handler handler) {
        this.handler = handler;
    }

    private void send(int what, String text) {
        // obtainMessage ties the message to the handler, so it is handled on that handler's
        // thread.
        handler.obtainMessage(what, text).sendToTarget();
    }

    /**
     * Takes the best guess only, since the platform lists results by falling confidence; a missing
     * or empty list gives an empty string.
     */
    private static String first(Bundle results) {
        List<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return texts == null || texts.isEmpty() ? "" : texts.get(0);
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        send(STATUS_READY, "readied");
    }

    @Override
    public void onBeginningOfSpeech() {
        send(STATUS_SPEAKING, "speaking");
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        send(STATUS_RECOGNITION, "current_over");
    }

    @Override
    public void onError(int error) {
        // The error code is dropped; both endings post FINISHED and then NONE, so the screen sees
        // the outcome before it returns to idle.
        send(STATUS_FINISHED, "error");
        send(STATUS_NONE, "free");
    }

    @Override
    public void onResults(Bundle results) {
        send(STATUS_FINISHED, first(results));
        send(STATUS_NONE, "free");
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        // Prefix and text are joined directly, so a partial result "ab" arrives as "messageab".
        send(STATUS_SPEAKING, "message" + first(partialResults));
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
