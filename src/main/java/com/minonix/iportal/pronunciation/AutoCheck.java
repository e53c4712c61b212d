/*
 * Collects readable problems that would stop recognition, namely audio permission, a recognition
 * service and a language parameter, and then notifies the handler. Callers read the text through
 * obtainErrorMessage.
 */
package com.minonix.iportal.pronunciation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.Map;

/** Checks what recognition needs and posts message 100 with itself when done. */
public class AutoCheck {
    private final Context context;
    private final Handler handler;
    private final StringBuilder errors = new StringBuilder();

    public AutoCheck(Context context, Handler handler, boolean enableOffline) {
        this.context = context;
        this.handler = handler;
    }

    public void checkAsr(Map<String, Object> params) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            errors.append("缺少录音权限\n");
        }
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            errors.append("没有可用的语音识别服务\n");
        }
        if (params.get(RecognizerIntent.EXTRA_LANGUAGE) == null) {
            errors.append("识别参数缺少语言\n");
        }
        // Sent after all checks with this object as obj, so the handler can call
        // obtainErrorMessage on it.
        handler.obtainMessage(100, this).sendToTarget();
    }

    public synchronized String obtainErrorMessage() {
        // Messages build up over every checkAsr call on one instance; for example, a missing
        // permission and a missing language give two lines.
        return errors.length() == 0 ? "正常" : errors.toString();
    }
}
