/*
 * Records one utterance with a VoiceDetectingRecorder and writes the raw audio to a temp file in
 * the cache dir. When voice ends, it trims the file to its speech segment, saves it as a WAV file
 * in the files dir, and gives that path to the listener. The recorder's callbacks, and so
 * finishRecording through onEnd, run on the recording thread, while start, stop and cancel run on
 * the caller's. The listener gets null when no voice began, no speech segment was found, or
 * writing failed.
 */
package com.syterex.assistant.service;

import android.content.Context;

import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;
import com.syterex.assistant.utility.AudioSegment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class VoiceCaptureSession {
    private static final String logTag = AssistantLog.tagFor(VoiceCaptureSession.class);
    private Context context;
    /**
     * Makes start refuse a second session; cleared by stop, which finishRecording and cancel both
     * call.
     */
    private volatile boolean active;
    private VoiceDetectingRecorder recorder;
    private FileOutputStream outputStream;
    private File audioFile;
    private VoiceCaptureListener listener;
    private int speechTimeoutMillis;
    private int maxSpeechMillis;

    private final VoiceDetectingRecorder.RecorderCallback recorderCallback =
            new VoiceDetectingRecorder.RecorderCallback() {
                @Override
                public void onStart() {
                    try {
                        // The file is made only when the recorder confirms voice, so on silence
                        // audioFile stays null and finishRecording reports null.
                        audioFile = File.createTempFile("audio", null, context.getCacheDir());
                        outputStream = new FileOutputStream(audioFile);

                        AssistantLog.verbose(logTag, String.format("Creating %s", audioFile.getAbsolutePath()));
                    } catch (IOException exc) {
                        AssistantLog.logException(logTag, exc);
                        // With no stream, later audio is dropped, but audioFile may already be
                        // set, and the trim then runs on whatever was written.
                        outputStream = null;
                    }
                }

                @Override
                public void onAudio(byte[] data, int size) {
                    if (outputStream != null) {
                        try {
                            outputStream.write(data, 0, size);
                        } catch (IOException exc) {
                            AssistantLog.logException(logTag, exc);
                        }
                    }
                }

                @Override
                public void onEnd() {
                    finishRecording();
                }
            };

    public interface VoiceCaptureListener {
        void onResult(String audioPath);
    }

    public VoiceCaptureSession(Context context, VoiceCaptureListener listener, int speechTimeoutMillis, int maxSpeechMillis) {
        this.context = context;
        this.listener = listener;
        this.speechTimeoutMillis = speechTimeoutMillis;
        this.maxSpeechMillis = maxSpeechMillis;
    }

    /**
     * The raw file holds headerless 16 kHz mono 16-bit PCM as the recorder reads it, and the
     * header written here declares the same format. Returns the new path, or null when no segment
     * is found or writing fails.
     */
    private String saveTrimmedAudio() {
        String sourcePath = getAudioPath();
        AudioSegment segment = AssistantUtils.extractSpeechSegment(sourcePath);
        if (segment == null) {
            AssistantLog.error(logTag, String.format("Cannot trim silent on %s", sourcePath));
            return null;
        }

        String wavFile = UUID.randomUUID().toString() + ".wav";
        File path = context.getFilesDir();
        File audioFile = new File(path, wavFile);
        // The stream is closed even when a write throws, e.g. on a full disk.
        try (FileOutputStream outputStream = new FileOutputStream(audioFile)) {
            AssistantLog.verbose(logTag, String.format("Creating %s", audioFile.getAbsolutePath()));

            // Example: start 3200 and end 35200 write 32000 bytes, one second at 16 kHz, 16-bit
            // mono.
            int dataLength = segment.getEnd() - segment.getStart();
            byte[] wavHeader = AssistantUtils.createWavHeader(1, 16000, (byte) 16, dataLength);
            outputStream.write(wavHeader, 0, wavHeader.length);

            outputStream.write(segment.getData(), segment.getStart(), dataLength);

            return audioFile.getAbsolutePath();
        } catch (IOException exc) {
            AssistantLog.logException(logTag, exc);
            return null;
        }
    }

    /**
     * Removes only the raw temp file; the trimmed WAV is never deleted here.
     */
    private void deleteAudioFile() {
        try {
            if (audioFile == null) {
                return;
            }

            if (audioFile.exists()) {
                AssistantLog.verbose(logTag, String.format("Deleting %s", audioFile.getAbsolutePath()));
                audioFile.delete();
            }

            audioFile = null;
        } catch (Exception exc) {
            AssistantLog.logException(logTag, exc);
        }
    }

    private void closeOutputStream() {
        if (outputStream != null) {
            try {
                outputStream.close();
                AssistantLog.verbose(logTag, String.format("Closed %s", audioFile.getAbsolutePath()));

                outputStream = null;
            } catch (IOException exc) {
                AssistantLog.logException(logTag, exc);
            }
        }
    }

    private String getAudioPath() {
        return audioFile == null ? null : audioFile.getAbsolutePath();
    }

    /**
     * startRecording throws when no AudioRecord can be made, and that exception reaches the caller
     * of start.
     */
    private void startRecorder() {
        if (recorder != null) {
            recorder.stopRecording();
        }

        recorder = new VoiceDetectingRecorder(
                recorderCallback,
                speechTimeoutMillis,
                maxSpeechMillis);
        recorder.startRecording(null);
    }

    /**
     * stopRecording joins the recording thread unless called from it, so no onAudio write runs
     * while the stream is closed below.
     */
    private void stopRecorder() {
        if (recorder != null) {
            recorder.stopRecording();
            closeOutputStream();
            recorder = null;
        }
    }

    /**
     * Returns false and changes nothing while a session is active.
     */
    public boolean start() {
        if (active) {
            return false;
        }

        active = true;
        audioFile = null;
        outputStream = null;
        startRecorder();

        return true;
    }

    public void stop() {
        active = false;
        stopRecorder();
    }

    /**
     * The raw file is deleted after trimming whatever the outcome, and each path calls the
     * listener exactly once.
     */
    public void finishRecording() {
        stop();

        if (audioFile == null) {
            AssistantLog.debug(logTag, "no sound is detected");

            listener.onResult(null);
            return;
        }

        String audioPath = saveTrimmedAudio();
        deleteAudioFile();

        if (audioPath == null) {
            listener.onResult(null);
            return;
        }

        listener.onResult(audioPath);
    }

    public void cancel() {
        // Ends capture without calling the listener; the raw file is removed.
        stop();
        deleteAudioFile();
    }
}
