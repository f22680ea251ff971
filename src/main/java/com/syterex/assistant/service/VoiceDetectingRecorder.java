/*
 * Captures 16 kHz mono 16-bit PCM from the microphone on a background thread and finds one stretch
 * of speech by sample amplitude. Until voice is confirmed, reads go into a ring buffer. After that
 * the callback gets onStart, then the buffered pre-roll, then every later read. This continues
 * until silence outlasts the speech timeout or speech passes its maximum length; if no voice
 * starts, recording ends five seconds after it began. These three ends call onEnd and stop the
 * thread; an interrupt from stopRecording or a failed read stops it without onEnd.
 */
package com.syterex.assistant.service;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;

public class VoiceDetectingRecorder {
    private static final String logTag = AssistantLog.tagFor(VoiceDetectingRecorder.class);
    /**
     * Only one rate is tried; the WAV header written from this audio declares the same 16000 Hz.
     */
    private static final int[] sampleRates = { 16000 };

    private AudioRecord audioRecord;
    private int speechTimeoutMillis;
    private int maxSpeechMillis;
    private byte[] readBuffer;
    private int minBufferSize;
    private long voiceStartMillis;
    private long recordStartMillis;
    /**
     * Long.MAX_VALUE means no voice confirmed yet; otherwise the time of the latest voiced read.
     */
    private long lastVoiceMillis = Long.MAX_VALUE;
    private Thread recordThread;
    private byte[] ringBuffer;

    private final RecorderCallback callback;

    /**
     * Every method runs on the recording thread and does nothing by default; the array given to
     * onAudio may be the read buffer, reused by the next read, so its data must be used before
     * returning.
     */
    public static abstract class RecorderCallback {
        public void onStart() {
        }

        public void onAudio(byte[] data, int size) {
        }

        public void onEnd() {
        }
    }

    public VoiceDetectingRecorder(RecorderCallback callback) {
        // Defaults: four seconds of silence end speech, and fifteen seconds is the longest speech.
        this(callback, 4000, 15000);
    }

    public VoiceDetectingRecorder(
            RecorderCallback callback,
            int speechTimeoutMillis,
            int maxSpeechMillis) {
        this.callback = callback;
        this.speechTimeoutMillis = speechTimeoutMillis;
        this.maxSpeechMillis = maxSpeechMillis;
    }

    /**
     * Stores the rate's minimum buffer size in minBufferSize, which also sizes the ring at 20
     * reads; e.g. a minimum of 1280 bytes gives a 25600-byte ring, 0.8 s at 32000 bytes per
     * second. Returns null when no rate works.
     */
    private AudioRecord createAudioRecord(AudioDeviceInfo device) {
        for (int sampleRate : sampleRates) {
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                continue;
            }
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                readBuffer = new byte[minBufferSize];
                ringBuffer = new byte[minBufferSize * 20];

                if (device != null) {
                    AudioDeviceInfo preferredDevice = audioRecord.getPreferredDevice();
                    if (preferredDevice != null) {
                        AssistantLog.debug(logTag, "Current preferred device: " + preferredDevice.getType());
                    }
                    audioRecord.setPreferredDevice(device);
                    AssistantLog.debug(logTag, "Set new preferred device to: " + device.getType());
                }
                return audioRecord;
            } else {
                audioRecord.release();
            }
        }

        return null;
    }

    public void stopRecording() {
        // The loop checks the interrupt flag only at the top of each pass, between reads, so this
        // waits for it to leave its pass before the recorder and buffers go. A callback that stops
        // the recording runs on that thread itself, which then ends after the callback.
        Thread thread = recordThread;
        if (thread != null) {
            thread.interrupt();
            if (thread != Thread.currentThread()) {
                try {
                    thread.join();
                } catch (InterruptedException exc) {
                    Thread.currentThread().interrupt();
                }
            }
            recordThread = null;
        }
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;

            AssistantLog.verbose(logTag, "Stopped audio record");
        }
        readBuffer = null;
        ringBuffer = null;
    }

    /**
     * Stops any earlier recording first; throws when no AudioRecord could be created.
     */
    public void startRecording(AudioDeviceInfo preferredDevice) {
        stopRecording();
        audioRecord = createAudioRecord(preferredDevice);
        if (audioRecord == null) {
            throw new RuntimeException("Cannot instantiate VoiceRecorder");
        }
        audioRecord.startRecording();

        recordThread = new Thread(new RecordingLoop());
        recordThread.start();

        AudioDeviceInfo routedDevice = audioRecord.getRoutedDevice();
        if (routedDevice != null) {
            AssistantLog.verbose(logTag, "audioRecord routed device: " + routedDevice.getType());
        }
    }

    private class RecordingLoop implements Runnable {
        private void resetVoice() {
            lastVoiceMillis = Long.MAX_VALUE;
            callback.onEnd();
        }

        /**
         * Takes two bytes per 16-bit sample and reports voice on the first sample isSampleAbove
         * accepts; a trailing odd byte is skipped, and a size of zero or a negative error code
         * finds no voice.
         */
        private boolean hasVoice(final byte[] data, final int size, int amplitudeThreshold) {
            for (int index = 0; index < size - 1; index += 2) {
                if (AssistantUtils.isSampleAbove(data[index], data[index + 1], amplitudeThreshold)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public void run() {
            // Audio priority helps the reads keep pace with capture.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

            int amplitudeThreshold = 1300;
            // Counts voiced reads; the first is only noted and voice is confirmed on the second,
            // so one loud read alone cannot start speech.
            int audioFeedCount = 0;
            long lastVoiceAmplitudeMillis = 0;

            int ringBufferPosition = 0;
            boolean ringFilled = false;
            boolean preRollSent = false;
            // The five-second cold timeout counts from here.
            recordStartMillis = System.currentTimeMillis();
            voiceStartMillis = Long.MAX_VALUE;
            lastVoiceMillis = Long.MAX_VALUE;
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    long now = System.currentTimeMillis();
                    // A negative result is an error code; it is neither copied into the ring nor
                    // counted as voice.
                    final int size = audioRecord.read(readBuffer, 0, readBuffer.length);

                    int ringBufferSize = minBufferSize * 20;

                    if (size > 0 && !preRollSent) {
                        System.arraycopy(readBuffer, 0, ringBuffer, ringBufferPosition, size);
                        ringBufferPosition += size;
                        if (ringBufferPosition == ringBufferSize) {
                            AssistantLog.verbose(logTag ,"Move buffer point to 0");
                            ringBufferPosition = 0;
                            ringFilled = true;
                        }
                    }

                    // Once voice has lasted more than two seconds, bump the amplitude threshold up to 3000
                    if (voiceStartMillis != Long.MAX_VALUE) {
                        if (now - voiceStartMillis > 2000) {

                            // Raised at most once; where isGoogleDevice holds, the threshold stays
                            // 1300.
                            if (amplitudeThreshold == 1300 && !AssistantUtils.isGoogleDevice()) {
                                amplitudeThreshold = 3000;
                                AssistantLog.verbose(logTag, "Switched to AMPLITUDE_THRESHOLD");
                            }
                        }
                    }

                    if (hasVoice(readBuffer, size, amplitudeThreshold)) {
                        if (++audioFeedCount < 2) {
                            lastVoiceAmplitudeMillis = now;
                            continue;
                        }

                        // Second voiced read with no speech yet, so speech starts now.
                        if (lastVoiceMillis == Long.MAX_VALUE) {
                            voiceStartMillis = now;

                            callback.onStart();

                            // Send the buffered audio preceding the voice, oldest part first; the
                            // part after the position holds audio only once the ring has wrapped
                            if (ringFilled) {
                                byte[] ringBufferFirst = new byte[ringBufferSize - ringBufferPosition];
                                System.arraycopy(ringBuffer, ringBufferPosition, ringBufferFirst, 0, ringBufferSize - ringBufferPosition);
                                callback.onAudio(ringBufferFirst, ringBufferFirst.length);
                                AssistantLog.verbose(logTag, String.format("Sent %d bytes", ringBufferFirst.length));
                            }
                            // Example: ring 25600 with position 6400 after a wrap sends bytes 6400
                            // to 25599, then 0 to 6399.
                            callback.onAudio(ringBuffer, ringBufferPosition);
                            AssistantLog.verbose(logTag ,String.format("Sent %d bytes", ringBufferPosition));
                            preRollSent = true;
                        } else {
                            // The read that confirmed the voice went out with the ring above
                            callback.onAudio(readBuffer, size);
                            AssistantLog.verbose(logTag, String.format("%d: sent %d bytes", now, size));
                        }

                        // Each voiced read moves the silence deadline forward.
                        lastVoiceMillis = now;

                        // Limit max speech length
                        if (now - voiceStartMillis > maxSpeechMillis) {
                            AssistantLog.verbose(logTag, "Voice end due to MAX_SPEECH_LENGTH_MILLIS");

                            // With maxSpeechMillis 15000, a voiced read 15001 ms after voice start
                            // ends speech even in mid-word.
                            resetVoice();
                            break;
                        }

                        lastVoiceAmplitudeMillis = now;
                        continue;
                    } else {
                        if (lastVoiceMillis != Long.MAX_VALUE) {
                            // After speech starts, silent reads are still forwarded so the tail
                            // reaches the callback. Example: timeout 4000 and last voice at 10000
                            // ms; a silent read at 14000 continues, and one at 14001 ends speech.
                            callback.onAudio(readBuffer, size);
                            if (now - lastVoiceMillis <= speechTimeoutMillis) {
                                continue;
                            }
                            AssistantLog.verbose(logTag, "Voice end due to SPEECH_TIMEOUT_MILLIS");

                            resetVoice();
                            break;
                        }

                        // An unconfirmed voiced read is forgotten after a second of silence, so
                        // two blips far apart do not start speech.
                        if (audioFeedCount > 0) {
                            if (now - lastVoiceAmplitudeMillis > 1000) {
                                AssistantLog.verbose(logTag, "Reset voice count");

                                audioFeedCount = 0;
                            }
                        }

                        // Give up when no voice has started within the cold timeout
                        if (now - recordStartMillis > 5000) {
                            // Reached only before speech starts, since after it the branch above
                            // always continues or breaks.
                            AssistantLog.verbose(logTag, "Voice end due to COLD_SPEECH_TIMEOUT_MILLIS");

                            resetVoice();
                            break;
                        }
                        continue;
                    }

                } catch (Exception exc) {
                    // An exception from a read or a callback is logged and ends the loop without
                    // onEnd.
                    AssistantLog.logException(logTag, exc);
                }

                // Reached only after an exception, since every other path continues or breaks.
                break;
            }

            AssistantLog.verbose(logTag, "Audio recording thread quit");
        }
    }
}
