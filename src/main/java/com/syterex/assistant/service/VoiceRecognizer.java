/*
 * Runs one speech recognition session at a time. A voice-detecting recorder delivers audio, which
 * is FLAC-encoded in fixed-size chunks and streamed to SpeechStreamClient while the raw bytes are
 * also saved to a temp file. A final transcript ends the session with a success result. If the
 * stream completes or fails without one, or no final result arrives within two seconds of the end
 * of speech, the saved file is trimmed and sent again once, and a second miss reports failure.
 * start begins a session and is refused while busy, stop ends it, and release tears the object
 * down; finished, processing and resendCount coordinate the stream, recorder and timeout paths.
 */
package com.syterex.assistant.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.syterex.assistant.model.AppData;
import com.syterex.assistant.model.RecognitionResult;
import com.syterex.assistant.model.Transcript;
import com.syterex.assistant.utility.AnalyticsReporter;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;
import com.syterex.assistant.utility.AudioSegment;

import net.sourceforge.javaflacencoder.FLACStreamOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class VoiceRecognizer {
    private static final String TAG = AssistantLog.tagFor(VoiceRecognizer.class);

    /**
     * Receives the session outcome: success with the transcripts and content, or a failure result.
     */
    public interface RecognitionCallback {
        void onResult(final RecognitionResult result);
    }

    private SpeechStreamClient recognizer;
    /**
     * Set by a final result; it stops the completion and error paths from resending afterwards.
     */
    private boolean finished;
    /**
     * True once the recorder has reported the start of speech in this session. Without it, onEnd
     * reports failure at once instead of waiting.
     */
    private boolean speechDetected;
    private RecognitionCallback callback;

    private long startTime;
    /**
     * Both stay zero until speech starts or ends in this session, and the success timings are
     * skipped while they are zero.
     */
    private long recordStartTime;
    private long speechEndTime;
    /**
     * Set by start and cleared by stop or by a failure in processRecording; while it is true,
     * start refuses to begin a new session.
     */
    private volatile boolean busy;


    public VoiceRecognizer(final Context context, final PhraseHintProvider hintProvider,
                           final AppData data, final RecognitionCallback callback) {
        // recognizerListener is already set at this point, because field initializers run before
        // the constructor body even though the field is declared further down.
        this.recognizer = new SpeechStreamClient(context, data);
        this.recognizer.setListener(recognizerListener);
        this.hintProvider = hintProvider;
        this.context = context;
        this.callback = callback;
    }

    private final SpeechStreamClient.SpeechStreamListener recognizerListener = new SpeechStreamClient.SpeechStreamListener() {
        @Override
        public void onComplete() {
            // Completion without a final result takes the resend path; after a final result it is
            // ignored.
            if (!finished)
                processRecording();
        }

        @Override
        public void onError(Throwable e) {
            AssistantLog.logException(TAG, e);
            if (!finished) {
                processRecording();
            }
        }

        @Override
        public void onResult(List<Transcript> transcript, boolean isFinal, String content) {
            // Only final results are used; partial transcripts are dropped.
            if (isFinal) {
                // This is set before stop(), so any onComplete or onError that follows skips the
                // resend path, and the pending timeout is cancelled: a final result ends the session.
                finished = true;
                handler.removeMessages(MSG_TIMEOUT);
                AssistantLog.debug(TAG, "isFinal is true.");
                // recordStartTime is non-zero only if speech started in this session, because
                // start resets it.
                if (recordStartTime > 0) {
                    AnalyticsReporter.trackValue("Speech recognition success decoded time", System.currentTimeMillis() - recordStartTime);
                }
                if (speechEndTime > 0) {
                    AnalyticsReporter.trackValue("Speech recognition overhead time after speech end", System.currentTimeMillis() - speechEndTime);
                }
                stop();
                callback.onResult(new RecognitionResult(true, transcript, content));
            }
        }
    };

    private PhraseHintProvider hintProvider;
    private Context context;

    /**
     * 16384 bytes hold 8192 16-bit samples, about 0.512 s at the encoder's 16 kHz, so a chunk goes
     * to the stream roughly every half second of audio.
     */
    private byte[] buffer = new byte[16384];
    /**
     * Count of bytes held in buffer; it stays below the buffer length between onAudio calls.
     */
    private int bufferedBytes;
    private File audioFile;
    private FileOutputStream audioOutput;
    /**
     * Number of resends in this session, which is only ever 0 or 1.
     */
    private int resendCount;

    // Encodes 16 kHz, 16-bit, mono little-endian PCM into a byte array.
    private byte[] encodeAudio(byte[] rawAudio) throws IOException {
        AssistantLog.verbose(TAG, "Encoding...");
        net.sourceforge.javaflacencoder.FLACEncoder encoder = new net.sourceforge.javaflacencoder.FLACEncoder();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        FLACStreamOutputStream broadcaster = new FLACStreamOutputStream(output);
        net.sourceforge.javaflacencoder.StreamConfiguration configuration = new net.sourceforge.javaflacencoder.StreamConfiguration();
        configuration.setSampleRate(16000);
        configuration.setBitsPerSample(16);
        configuration.setChannelCount(1);
        encoder.setStreamConfiguration(configuration);
        encoder.setOutputStream(broadcaster);
        encoder.openFLACStream();
        // An odd trailing byte, if there is one, is dropped.
        int[] data = new int[rawAudio.length / 2];
        for (int i = 0; i < rawAudio.length - 1; i += 2) {
            // The low byte is made unsigned and the high byte keeps its sign. Bytes 0x34, 0x12
            // give 52 + 18*256 = 4660, and bytes 0x00, 0xFF give 0 + (-1)*256 = -256.
            data[i / 2] = (rawAudio[i] >= 0 ? rawAudio[i] : rawAudio[i] + 256) + (rawAudio[i + 1]) * 256;
        }
        encoder.addSamples(data, data.length);
        // Passing true ends the stream, so each call returns a complete FLAC stream with its own
        // header.
        encoder.encodeSamples(data.length, true);
        broadcaster.close();
        AssistantLog.verbose(TAG, "Encoded");
        return output.toByteArray();
    }

    // Without a final result, resends the recorded audio once with silence trimmed.
    private void processRecording() {
        // Drops any pending timeout first, so a completion and the timeout do not both resend. The
        // processing flag also blocks reentry while a resend is being set up.
        handler.removeCallbacksAndMessages(null);
        if (processing)
            return;
        processing = true;
        recognizer.endStream();
        stopRecorder();
        String audio = getAudioPath();
        // A second miss, or having no saved file, ends the session as a failure and lets start run
        // again.
        if (resendCount == 1 || TextUtils.isEmpty(audio)) {
            busy = false;
            callback.onResult(new RecognitionResult(false));
            processing = false;
            return;
        }

        AssistantLog.debug(TAG, String.format("resending voice %s to recog", audio));
        AudioSegment segment = AssistantUtils.extractSpeechSegment(audio);
        if (segment == null) {
            AssistantLog.error(TAG, String.format("Cannot trim silent on %s", audio));
            busy = false;
            callback.onResult(new RecognitionResult(false));
            processing = false;
            return;
        }

        // Counted before sending, so if this resend also ends without a final result, the next
        // call takes the failure branch.
        resendCount++;
        recognizer.startStream(hintProvider.getHints());
        try {
            // Example: a segment with start 3200 and end 19200 copies 16000 bytes, which is 8000
            // samples or 0.5 s at 16 kHz.
            byte[] extracted = new byte[segment.getEnd() - segment.getStart()];
            System.arraycopy(segment.getData(), segment.getStart(), extracted, 0, extracted.length);
            byte[] encodedData = encodeAudio(extracted);
            // The whole trimmed clip goes out as one FLAC stream, and its result comes back
            // through recognizerListener just like a live result.
            recognizer.sendAudio(encodedData, encodedData.length);
            recognizer.endStream();
            AnalyticsReporter.trackEvent("Speech Recognition Resend");
        } catch (IOException e) {
            AssistantLog.logException(TAG, e);
        }

        // busy stays true here, because the session continues until the resend's result arrives.
        processing = false;
    }

    private volatile boolean processing = false;

    private final VoiceDetectingRecorder.RecorderCallback recorderListener =
            new VoiceDetectingRecorder.RecorderCallback() {
                @Override
                public void onStart() {
                    if (recognizer == null)
                        return;
                    recognizer.startStream(hintProvider.getHints());
                    // onEnd uses this flag to choose between starting the timeout and failing at
                    // once.
                    speechDetected = true;
                    recordStartTime = System.currentTimeMillis();
                    bufferedBytes = 0;
                    try {
                        // If this fails, audioOutput is null, so onAudio still streams the audio
                        // but saves nothing.
                        audioFile = File.createTempFile("audio", null, context.getCacheDir());
                        audioOutput = new FileOutputStream(audioFile);
                        AssistantLog.verbose(TAG, String.format("Creating %s", audioFile.getAbsolutePath()));
                    } catch (IOException e) {
                        AssistantLog.logException(TAG, e);
                        audioOutput = null;
                    }
                }

                @Override
                public void onAudio(byte[] buffer, int length) {
                    if (recognizer == null)
                        return;
                    int offset = 0;
                    int unprocessed = length;

                    // Sends audio in full buffer-sized encoded chunks.
                    while (unprocessed > 0) {
                        // The test is strict less-than, so a chunk that exactly fills the buffer
                        // is sent at once. Example: with 16000 bytes buffered and 1000 arriving,
                        // 384 bytes fill and send the buffer, and the other 616 start the next
                        // one.
                        if (bufferedBytes + unprocessed < VoiceRecognizer.this.buffer.length) {
                            System.arraycopy(buffer, offset, VoiceRecognizer.this.buffer, bufferedBytes, unprocessed);
                            bufferedBytes += unprocessed;
                            unprocessed = 0;
                        } else {
                            int fillBytes = (VoiceRecognizer.this.buffer.length - bufferedBytes);
                            System.arraycopy(buffer, offset, VoiceRecognizer.this.buffer, bufferedBytes, fillBytes);
                            try {
                                byte[] encodedData = encodeAudio(VoiceRecognizer.this.buffer);
                                recognizer.sendAudio(encodedData, encodedData.length);
                            } catch (IOException e) {
                                AssistantLog.logException(TAG, e);
                            }
                            bufferedBytes = 0;
                            offset += fillBytes;
                            unprocessed -= fillBytes;
                        }
                    }

                    if (audioOutput != null) {
                        try {
                            // The file gets every byte as received, regardless of chunking, so a
                            // resend has the full recording.
                            audioOutput.write(buffer, 0, length);
                        } catch (IOException e) {
                            AssistantLog.logException(TAG, e);
                        }
                    }
                }

                @Override
                public void onEnd() {
                    if (recognizer == null)
                        return;
                    closeAudioFile();
                    speechEndTime = System.currentTimeMillis();
                    // Bytes still in the buffer are not streamed, but the saved file holds them.
                    bufferedBytes = 0;
                    recognizer.endStream();
                    if (!speechDetected) {
                        AssistantLog.debug(TAG, "no sound is detected");
                        stop();
                        callback.onResult(new RecognitionResult(false));
                    } else {
                        // Gives the stream 2000 ms to deliver a final result before
                        // processRecording resends the saved audio.
                        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 2000);
                    }
                }
            };

    private void closeAudioFile() {
        if (audioOutput != null) {
            try {
                audioOutput.close();
                AssistantLog.verbose(TAG, String.format("Closed %s", audioFile.getAbsolutePath()));
                audioOutput = null;
            } catch (IOException e) {
                AssistantLog.logException(TAG, e);
            }
        }
    }

    private VoiceDetectingRecorder recorder;

    private void startRecorder() {
        // Any previous recorder is stopped first, so two recorders never run at once.
        if (recorder != null) {
            recorder.stopRecording();
        }
        recorder = new VoiceDetectingRecorder(recorderListener);
        recorder.startRecording(null);
    }

    private void stopRecorder() {
        if (recorder != null) {
            recorder.stopRecording();
            closeAudioFile();
            recorder = null;
        }
    }

    private static final int MSG_TIMEOUT = 1;
    /**
     * Bound to the main looper, so the timeout runs processRecording on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMEOUT:
                    processRecording();
                    break;
            }
        }
    };

    public boolean start() {
        if (busy)
            return false;

        busy = true;
        // Resets per-session state but leaves audioFile alone, so getAudioPath returns the
        // previous recording until speech starts again or deleteAudioFile runs.
        resendCount = 0;
        finished = false;
        speechDetected = false;
        startTime = System.currentTimeMillis();
        recordStartTime = 0;
        speechEndTime = 0;

        startRecorder();
        return true;
    }

    /**
     * End-to-end time is measured from the last start(). A timeout still pending is cancelled
     * once the recorder has stopped, so it cannot resend after the session has ended, even when
     * the recorder posted it just after a final result.
     */
    public void stop() {
        busy = false;
        recognizer.endStream();
        stopRecorder();
        handler.removeMessages(MSG_TIMEOUT);
        AnalyticsReporter.trackValue("Speech recognition end to end time", System.currentTimeMillis() - startTime);
    }

    public String getAudioPath() {
        return audioFile == null ? null : audioFile.getAbsolutePath();
    }

    public void deleteAudioFile() {
        try {
            if (audioFile == null) {
                return;
            }
            if (audioFile.exists()) {
                AssistantLog.verbose(TAG, String.format("Deleting %s", audioFile.getAbsolutePath()));
                audioFile.delete();
            }
            // Cleared even when the file was already gone, so getAudioPath returns null
            // afterwards.
            audioFile = null;
        } catch (Exception e) {
            AssistantLog.logException(TAG, e);
        }
    }

    public void release() {
        stopRecorder();
        // Drops the pending timeout and detaches the listener, so no further callback reaches this
        // object after release.
        handler.removeCallbacksAndMessages(null);
        recognizer.setListener(null);
        recognizer.release();
    }
}
