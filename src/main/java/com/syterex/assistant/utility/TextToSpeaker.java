/*
 * Wraps one TextToSpeech engine, chosen by package name, and keeps it set to Chinese. setEngine
 * starts an asynchronous init guarded by the initializing flag. The init callback either installs
 * the progress listener or shuts the engine down and retries. speak queues text and records its id
 * in pendingUtterances. The progress listener removes finished ids and clears speaking once the
 * list is empty, and waitUntilDone and speakAndWait poll that flag. synthesizeToFile reports its
 * result through a single pending callback matched by utterance id.
 */
package com.syterex.assistant.utility;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.syterex.assistant.service.VoiceSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

public class TextToSpeaker {
    private static final String logTag = AssistantLog.tagFor(TextToSpeaker.class);
    /**
     * Ids queued by speak and not yet finished; changed only under this object's lock.
     */
    private List<String> pendingUtterances = new ArrayList<>();
    private String engineName;
    private TextToSpeech tts;
    /**
     * Counts init attempts for the current engine; setEngine resets it to 0.
     */
    private int initAttempts;
    /**
     * True from setEngine until an init callback ends without scheduling a retry; while it is set,
     * setEngine and recheckLanguage do nothing.
     */
    private volatile boolean initializing;
    /**
     * Cleared when the pending list empties or stopSpeaking runs. Nothing calls notify, so the
     * wait loops see the change at their next 500 ms check.
     */
    private volatile boolean speaking;
    /**
     * Only one synthesis id and callback are held; each synthesizeToFile call replaces the
     * previous pair.
     */
    private String pendingUtteranceId;
    private SynthesisCallback pendingCallback;

    public interface SynthesisCallback {
        void onResult(boolean ok);
    }

    /**
     * Counts failed utterances across calls; a success does not reset it, and reaching 3 does.
     */
    private int errorCount = 0;
    private Context context;

    public TextToSpeaker(Context context) {
        this.context = context;
    }

    /**
     * Fires the stored callback once, for the id stored by synthesizeToFile, then clears it;
     * events for any other id are ignored.
     */
    private void completeUtterance(String utteranceId, boolean success) {
        if (pendingCallback == null
                || utteranceId == null
                || !utteranceId.equals(pendingUtteranceId))
            return;

        pendingCallback.onResult(success);
        pendingUtteranceId = null;
        pendingCallback = null;
    }

    private synchronized void removePendingUtterance(String utteranceId) {

        pendingUtterances.remove(utteranceId);
        if (pendingUtterances.size() == 0)
            speaking = false;
    }

    private void shutdownTts() {

        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
    }

    /**
     * The first language failure also starts the engine's data check. Retries wait 2000 * attempts
     * ms, so attempt 1 retries after 2000 ms and attempt 2 after 4000 ms; the third failure opens
     * the data install. initializing stays true across a scheduled retry because that path returns
     * before clearing it.
     */
    private void initTts() {
        initAttempts++;
        //assumes initializing has been locked
        tts = new TextToSpeech(context, status -> {
            if (status != TextToSpeech.ERROR) {

                if (tts.setLanguage(Locale.CHINESE) != TextToSpeech.LANG_AVAILABLE) {
                    shutdownTts();

                    if (initAttempts == 1)
                        checkTtsData();

                    if (initAttempts < 3) {
                        AssistantLog.warn(logTag, String.format("Retry init TTS (%d)", initAttempts));

                        new Handler(Looper.getMainLooper()).postDelayed(this::initTts,
                                2000 * initAttempts);

                        return;
                    }

                    AssistantLog.error(logTag, String.format(
                            "TTS %s failed %d times to set language %s",
                            engineName, initAttempts, Locale.CHINESE));

                    openTtsInstall();

                } else {
                    AssistantLog.verbose(logTag, String.format(
                            "TTS %s init successfully",
                            engineName));

                    tts.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());

                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                            AssistantLog.verbose(logTag, String.format("Speak onStart for %s", utteranceId));
                        }

                        @Override
                        @Deprecated
                        public void onError(String utteranceId) {
                            onError(utteranceId, TextToSpeech.ERROR);
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            AssistantLog.verbose(logTag, String.format("Completed speech for %s", utteranceId));
                            removePendingUtterance(utteranceId);
                            completeUtterance(utteranceId, true);
                        }

                        @Override
                        public void onError(String utteranceId, int errorCode) {
                            AssistantLog.error(logTag, String.format(
                                    "Speak failed %d for %s",
                                    errorCode, utteranceId));

                            removePendingUtterance(utteranceId);
                            completeUtterance(utteranceId, false);

                            errorCount++;
                            // After three errors the engine is dropped, so the next speak finds
                            // tts null and starts a fresh init.
                            if (errorCount >= 3) {
                                //may need to restart the engine!
                                shutdownTts();
                                errorCount = 0;
                                checkTtsData();
                            }
                        }
                    });
                }
            } else {
                AssistantLog.error(logTag, String.format("TTS %s failed to init %d", engineName, status));
                // An init error is not retried, and initializing is cleared below so a later
                // setEngine can start again.
                shutdownTts();
            }

            initializing = false;
        }, engineName);
    }

    public void useGoogleTts() {
        setEngine("com.google.android.tts");
    }

    public synchronized void waitUntilDone(VoiceSession.SessionTask task) {
        // Returns at once when nothing is queued or the engine is no longer talking; otherwise
        // waits up to 60 s or until the task is cancelled.
        if (tts == null || pendingUtterances.size() == 0 || !tts.isSpeaking()) {
            return;
        }
        speaking = true;
        try {
            long t0 = System.currentTimeMillis();
            long timeoutMillis = 60 * 1000;

            while (speaking && !task.isCancelled()) {
                if (System.currentTimeMillis() > t0 + timeoutMillis)
                    throw new TimeoutException();

                // wait releases the lock, so stopSpeaking and the engine's callbacks get through.
                wait(500);
            }
        } catch (Exception e) {
            AssistantLog.logException(logTag, e);
        }
    }

    /**
     * A null engine, or an init already in progress, makes this a no-op.
     */
    public void setEngine(String engine) {
        if (engine != null) {
            if (initializing)
                return;

            //init a new engine
            initializing = true;

            if (tts != null)
                tts.shutdown();

            this.engineName = engine;
            initAttempts = 0;
            initTts();
        }
    }

    /**
     * With no engine this starts an init and the text is not spoken. QUEUE_ADD plays the text
     * after anything already queued.
     */
    public synchronized void speak(String text, String utteranceId) {
        if (tts == null) {
            setEngine(engineName);
            return;
        }

        pendingUtterances.add(utteranceId);

        tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
    }

    public synchronized void speakAndWait(String text, String utteranceId, VoiceSession.SessionTask task) {
        if (tts == null) {
            setEngine(engineName);
            return;
        }

        speaking = true;
        speak(text, utteranceId);

        // Waits up to 30 s, checking every 500 ms; a timeout or a cancelled task ends the wait
        // without stopping the speech.
        try {
            long t0 = System.currentTimeMillis();
            long timeoutMillis = 30 * 1000;

            while (speaking && !task.isCancelled()) {
                if (System.currentTimeMillis() > t0 + timeoutMillis)
                    throw new TimeoutException();

                // wait releases the lock, so stopSpeaking and the engine's callbacks get through.
                wait(500);
            }
        } catch (Exception e) {
            AssistantLog.logException(logTag, e);
        }
    }

    /**
     * Returns false when there is no engine, the file cannot be created, or the engine rejects the
     * request; true only means the request was accepted, and the outcome arrives later through
     * callback.
     */
    public boolean synthesizeToFile(File outFile, String text, String utteranceId, SynthesisCallback callback) {
        if (tts == null)
            return false;

        try {
            outFile.createNewFile();
            // Stored before the request, as a short synthesis can finish before the call returns.
            pendingUtteranceId = utteranceId;
            pendingCallback = callback;
            int ret = tts.synthesizeToFile(text, null, outFile, utteranceId);

            if (ret == TextToSpeech.SUCCESS) {
                return true;
            }

        } catch (IOException e) {
            AssistantLog.logException(logTag, e);
        }

        return false;
    }

    /**
     * NEW_TASK is needed because context need not be an activity, and setPackage sends the intent
     * only to the current engine.
     */
    public void openTtsInstall() {
        Intent installIntent = new Intent();
        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setPackage(engineName);

        try {
            context.startActivity(installIntent);
        } catch (Exception e) {
            AssistantLog.logException(logTag, e);
        }
    }

    public void checkTtsData() {
        Intent checkTTSIntent = new Intent();
        checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        checkTTSIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        checkTTSIntent.setPackage(engineName);

        //in which we will know if the TTS data or voice data is currently installed
        try {
            context.startActivity(checkTTSIntent);
        } catch (Exception e) {
            AssistantLog.logException(logTag, e);
        }
    }

    /**
     * Re-initializes only when there is no engine or the language is no longer available.
     */
    public void recheckLanguage() {
        if (initializing)
            return;

        if (tts != null) {
            AssistantLog.verbose(logTag, "Checking tts data");
            int status = tts.setLanguage(Locale.CHINESE);
            if (status == TextToSpeech.LANG_AVAILABLE) {
                return;
            }

            AssistantLog.error(logTag, String.format("TTS %s failed to set language %s (%d) and try to init it again", engineName, Locale.CHINESE, status));
            shutdownTts();
        }

        setEngine(engineName);
    }

    /**
     * Clearing the pending ids and the flag ends any waiting speakAndWait or waitUntilDone at its
     * next 500 ms check.
     */
    public synchronized void stopSpeaking() {
        if (tts != null && tts.isSpeaking()) {
            tts.stop();
        }

        pendingUtterances.clear();
        speaking = false;
    }
}
