/*
 * Base listener that adds three no-op synthesis callbacks and routes the one-argument error
 * callback to the two-argument form.
 */
package com.syterex.assistant.model;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

public abstract class TtsProgressListener extends  UtteranceProgressListener {

    public void onSynthesizeFinish(String utteranceId) {
        // nothing
    }

    public void onSynthesizeStart(String utteranceId) {
        // nothing
    }

    public void onSynthesizeDataArrived(String utteranceId, byte[] data, int length) {
        // nothing
    }

    @Override
    public void onError(String utteranceId) {
        // Passes the generic TextToSpeech.ERROR code, so subclasses handle both error callbacks in
        // one method.
        onError(utteranceId, TextToSpeech.ERROR);
    }
}
