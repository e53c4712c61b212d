/* Stand-in for the speech synthesis SDK (com.baidu.tts), which no registry serves: hands on to TextToSpeech. */
package com.baidu.tts.client;

import android.content.Context;
import android.speech.tts.TextToSpeech;

public class SpeechSynthesizer {
    private static final SpeechSynthesizer INSTANCE = new SpeechSynthesizer();
    private TextToSpeech tts;

    public static SpeechSynthesizer getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        tts = new TextToSpeech(context, status -> { });
    }

    public void speak(String text) {
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "speak");
    }
}
