/*
 * Converts article text into WAV files with text-to-speech on an AsyncTask, one pending article
 * after another. start launches the task only when Google TTS is installed and no run is active.
 * The task posts a progress event, then synthesizes articles until none are pending, one fails or
 * a stop is requested, and finally clears running and posts the end event. Long text is split into
 * chunks under the engine's input limit, and each chunk is synthesized, awaited through a callback
 * and appended to the article's first file.
 */
package com.syterex.assistant.service;

import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.syterex.assistant.activity.BusHolder;
import com.syterex.assistant.activity.MainThreadBus;
import com.syterex.assistant.model.Article;
import com.syterex.assistant.model.VoiceSynthesizeJobProgressEvent;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;
import com.syterex.assistant.utility.TextToSpeaker;

import java.io.File;
import java.util.concurrent.TimeoutException;

public class VoiceSynthesizeJob {
    private static final String TAG = AssistantLog.tagFor(VoiceSynthesizeJob.class);

    private VoiceCommandService service;
    private TextToSpeaker synthesizer;
    /**
     * Guards against a second concurrent task; start sets it and the task clears it when it
     * finishes.
     */
    private volatile boolean running = false;
    private volatile boolean stopRequested;

    public VoiceSynthesizeJob(VoiceCommandService parentService) {
        service = parentService;
    }

    /**
     * Returns the first article, in stored order, that has no audio file yet, was not played and
     * has text, or null when none qualifies.
     */
    private Article findPendingArticle() {
        for (Article article : service.getLocalDataStore().getData().user.getArticles()) {
            if (article.getLocalFile() == null
                    && !article.getPlayed()
                    && !TextUtils.isEmpty(article.getContent())) {
                return article;
            }
        }
        return null;
    }

    public void start() {
        if (! AssistantUtils.isGoogleTtsInstalled(service)) {
            AssistantLog.warn(TAG, "Google TTS not installed");
            return;
        }

        if (running)
            return;
        running = true;
        new SynthesizeTask().execute();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Only requests a stop: the task sees the flag after its next one-second sleep and treats the
     * current chunk as failed.
     */
    public void stop() {
        stopRequested = true;
        if (synthesizer != null) {
            synthesizer.stopSpeaking();
        }
    }

    /**
     * Creates the TTS wrapper once, set to Google's engine; later calls only make it recheck its
     * language.
     */
    public void startOrResumeSynthesizer() {
        if (synthesizer == null) {
            synthesizer = new TextToSpeaker(service);
            synthesizer.useGoogleTts();
        } else {
            synthesizer.recheckLanguage();
        }
    }

    private class SynthesizeTask extends AsyncTask<Void, Void, Void> {

        private boolean success;
        private volatile boolean callbackReceived;

        private void synthesizeAll() {
            // Cleared at the start of each run so that a stop from a previous run does not end
            // this one.
            stopRequested = false;

            startOrResumeSynthesizer();

            Article article = findPendingArticle();

            while (article != null) {
                Article nextArticle;
                // One below the engine's input limit; with a limit of 4000, chunks hold at most
                // 3999 characters.
                int maxSplit = TextToSpeech.getMaxSpeechInputLength() - 1;
                String content = article.getContent();
                int contentSize = content.length();
                int startPos = 0;

                success = true;
                String sourceFile = null;
                while (startPos < contentSize && success) {
                    String partial;
                    if ((contentSize - startPos) >= maxSplit) {
                        partial = article.getContent().substring(startPos, startPos + maxSplit);

                        String[] terminators = new String[] {
                                "。",
                                "."
                        };

                        // Prefer cutting at a sentence end near the end of the chunk
                        boolean found = false;
                        for (String term : terminators) {
                            int pos = partial.lastIndexOf(term);
                            // A terminator counts only within the last 100 characters of the
                            // chunk. For example, a '.' at index 3950 of a 3999-character chunk
                            // ends the chunk at 3951, period included, and the next chunk starts
                            // there. '。' is tried first, so it wins even when a later '.' exists.
                            if (pos > (maxSplit - 100)) {
                                partial = article.getContent().substring(startPos, startPos + pos + 1);
                                startPos += (pos + 1);
                                found = true;
                                break;
                            }
                        }

                        if (! found) {
                            // No terminator is close enough, so the chunk is cut hard at maxSplit,
                            // possibly inside a word.
                            startPos += maxSplit;
                        }

                    } else {
                        partial = article.getContent().substring(startPos, contentSize);
                        startPos = contentSize;
                    }

                    // The first chunk writes <hashId>.wav and becomes sourceFile; every later
                    // chunk reuses <hashId>2.wav, which on success is appended and deleted before
                    // the next chunk.
                    String destFile = String.format("%s%s.wav", article.getHashId(), ((sourceFile == null) ? "" : "2"));
                    File toFile = new File(service.getFilesDir(), destFile);

                    if (sourceFile == null) {
                        sourceFile = toFile.getAbsolutePath();
                    }

                    AssistantLog.verbose(TAG, String.format("Generating '%s'", toFile.getAbsoluteFile()));
                    // Reset before each request so that the wait below reacts only to this chunk's
                    // callback.
                    callbackReceived = false;

                    if (synthesizer.synthesizeToFile(toFile,
                            partial,
                            article.getHashId(),
                            result -> {
                                success = result;
                                callbackReceived = true;
                            })) {
                        try {
                            // Allows up to 120 s per chunk, checked once a second; passing the
                            // deadline throws TimeoutException, which is caught below as a failure
                            // that ends the chunk loop.
                            long timeoutMillis = System.currentTimeMillis() + 120000;
                            while (!callbackReceived) {
                                long timeRemain = System.currentTimeMillis() - timeoutMillis;
                                if (timeRemain > 0) {
                                    throw new TimeoutException();
                                }

                                Thread.sleep(1000);

                                if (stopRequested) {
                                    AssistantLog.verbose(TAG, "Stopped synthesize due to request");
                                    // Leaves the wait as a failure, so the chunk and article loops
                                    // end and the storage save below keeps the articles done.
                                    success = false;
                                    break;
                                }
                            }

                            AssistantLog.verbose(TAG, String.format("Result for creating '%s' (%b)", toFile.getAbsoluteFile(), success));
                        } catch (Exception ex) {
                            success = false;
                            AssistantLog.logException(TAG, ex);
                            break;
                        }

                        // Later chunks are appended to the first chunk's file
                        if (success && !toFile.getAbsolutePath().equals(sourceFile)) {
                            AssistantUtils.appendWavFile(sourceFile, toFile.getAbsolutePath());
                            toFile.delete();
                        }
                    } else {
                        success = false;
                        break;
                    }
                }

                if (success) {
                    AssistantLog.verbose(TAG, String.format("Completed audio file '%s'", sourceFile));

                    // Setting the local file takes the article out of findPendingArticle's
                    // results, which moves the loop on to the next article.
                    article.setLocalFile(sourceFile);

                    try {
                        // A failed duration read is only logged; the article keeps its file either
                        // way.
                        article.setTotalTime(AssistantUtils.getDurationMillis(sourceFile));
                    } catch (Exception ex) {
                        AssistantLog.logException(TAG, ex);
                    }
                }

                if (success) {
                    nextArticle = findPendingArticle();

                    // If the same article is still pending, the loop stops rather than
                    // synthesizing it again.
                    if (article == nextArticle) {
                        break;
                    }

                    article = nextArticle;
                } else {
                    break;
                }
            }

            // Runs on every exit from the loop and persists the local files and durations set
            // above.
            service.getLocalDataStore().saveData();
        }

        @Override
        protected Void doInBackground(Void... params) {
            AssistantLog.verbose(TAG, "VoiceSynthesizeJob started");

            MainThreadBus bus = BusHolder.getBus();
            bus.post(new VoiceSynthesizeJobProgressEvent(true));

            synthesizeAll();

            // Cleared before the end event is posted, so a listener reacting to that event can
            // start a new run.
            running = false;

            AssistantLog.verbose(TAG, "VoiceSynthesizeJob finished");

            bus.post(new VoiceSynthesizeJobProgressEvent(false));

            return null;
        }
    }
}
