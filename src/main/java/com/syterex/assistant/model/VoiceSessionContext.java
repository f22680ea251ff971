/*
 * Mutable state of one voice session: the recognized intention code, the audio and transcript file
 * names, prompt and reply text, a success flag, a skip-resume flag, and a free-form key and value
 * map for anything else. Callers fill it through setters as the session proceeds and read it back
 * with the matching getters; hasIntent and hasPrompt answer whether an intention or a non-empty
 * prompt has been set.
 */
package com.syterex.assistant.model;

import android.text.TextUtils;

import java.util.HashMap;

public class VoiceSessionContext {
    /**
     * Codes are not in declaration order, so compare by constant. UNKNOWN (0) means no intent set.
     */
    public static final int UNKNOWN = 0;
    public static final int READ_MESSAGE = 3;
    public static final int SEND_MESSAGE = 2;
    public static final int CALL_PHONE = 1;

    public static final int READ_NOTIFICATION = 6;
    public static final int OPEN_APP = 5;
    public static final int CONTROL_MEDIA = 4;
    public static final int ADJUST_VOLUME = 7;

    public static final int READ_TIME = 8;
    public static final int READ_DATE = 9;
    public static final int READ_WEATHER = 10;
    public static final int NAVIGATE_PLACE = 11;

    public static final int READ_ARTICLE = 12;
    public static final int MARK_MEDIA = 13;

    /**
     * Starts as UNKNOWN, so hasIntent is false until setIntention stores another code.
     */
    private int intention = UNKNOWN;

    private boolean skipResume;

    public String getAudioFilename() {
        return audioFilename;
    }

    private String audioFilename;

    private String transcriptFilename;

    private String promptText;

    public int getIntention() {
        return intention;
    }

    public String getPromptText() {
        return promptText;
    }

    public boolean getSkipResume() {
        return skipResume;
    }

    private boolean success;

    public boolean getSuccess() {
        return success;
    }

    public String getTranscriptFilename() {
        return transcriptFilename;
    }

    public boolean hasIntent() {
        // True for any value other than UNKNOWN, including codes outside the listed constants.
        return intention != UNKNOWN;
    }

    public boolean hasPrompt() {
        // False for both a null and an empty prompt.
        return !TextUtils.isEmpty(promptText);
    }

    public void setAudioFilename(String value) {
        audioFilename = value;
    }

    public void setIntention(int value) {
        intention = value;
    }

    public void setPromptText(String value) {
        promptText = value;
    }

    public void setSkipResume(boolean value) {
        skipResume = value;
    }

    private String replyText;
    public void setReplyText(String value) {
        replyText = value;
    }
    public String getReplyText() {
        return this.replyText;
    }

    public void setSuccess(boolean value) {
        success = value;
    }

    public void setTranscriptFilename(String value) {
        transcriptFilename = value;
    }

    /**
     * Extra per-session values; setData with an existing key replaces the old value.
     */
    private HashMap<String, Object> data = new HashMap<>();

    public void setData(String key, Object value) {
        data.put(key, value);
    }

    public Object getData(String key) {
        // Returns null both for an absent key and for a key stored with null.
        return data.get(key);
    }
}
