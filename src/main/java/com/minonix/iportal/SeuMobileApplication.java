/*
 * Sets up the process at start: it first hands the application context to SeuMobileUtil, then
 * creates the shared speech synthesizer in mSpeechSynthesizer and gives it the same context.
 */
package com.minonix.iportal;

import android.app.Application;

import com.baidu.tts.client.SpeechSynthesizer;
import com.minonix.iportal.util.SeuMobileUtil;

public class SeuMobileApplication extends Application {
    public static SpeechSynthesizer mSpeechSynthesizer;

    @Override
    public void onCreate() {
        super.onCreate();
        SeuMobileUtil.setContext(this);
        mSpeechSynthesizer = SpeechSynthesizer.getInstance();
        mSpeechSynthesizer.setContext(this);
    }
}
