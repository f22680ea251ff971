/*
 * Tests VoiceRecognizer and SpeechStreamClient under Robolectric against a local SpeechStandIn
 * whose address is written to the app's preferences. The shadowed AudioRecord reads a synthetic 16
 * kHz signal at real-time pace, and the recognizer's result comes through a callback into a
 * blocking queue that the test thread waits on. tearDown clears the audio source and stops any
 * server a test started.
 */
package com.syterex.assistant.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.syterex.assistant.model.AppData;
import com.syterex.assistant.model.RecognitionResult;
import com.syterex.assistant.model.Transcript;
import com.syterex.stubs.SpeechStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecognizerTest {
    private SpeechStandIn standIn;
    private VoiceRecognizer recognizer;

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        if (standIn != null) standIn.stop();
    }

    /** Recorded audio, 16 kHz 16-bit mono: 0.5 s of silence, 1 s of a loud 440 Hz tone, then silence. */
    public static ShadowAudioRecord.AudioRecordSource recording() {
        return new ShadowAudioRecord.AudioRecordSource() {
            // Index of the next sample, carried across reads so the signal continues where the
            // last read stopped.
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                sample = samples(data, offset, size, sample);
                // Read at the pace of a microphone: the recorder times speech and silence by the clock.
                try {
                    // size / 32 is milliseconds at 32000 bytes a second, so a 3200-byte read
                    // sleeps 100 ms.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        };
    }

    /** Writes the recording's 16-bit samples from this one on into data; returns the next sample. */
    private static long samples(byte[] data, int offset, int size, long sample) {
        // Each sample takes two bytes, low byte first, and an odd last byte is left alone. Samples
        // 8000 to 23999 (0.5 s to 1.5 s) carry the tone and all the others are zero.
        for (int i = 0; i + 1 < size; i += 2, sample++) {
            short value = sample >= 8000 && sample < 24000
                    ? (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000)) : 0;
            data[offset + i] = (byte) value;
            data[offset + i + 1] = (byte) (value >> 8);
        }
        return sample;
    }

    /** Starts the recogniser stand-in with these transcripts as the app's server; a signed-in user. */
    private AppData serve(String... transcripts) {
        standIn = SpeechStandIn.start(0, Arrays.asList(transcripts));
        // commit writes synchronously, so the recognizer built next reads this address.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("setting_server", "127.0.0.1:" + standIn.getPort()).commit();
        AppData data = new AppData();
        data.user.setUserId("user-1");
        data.user.setSecurityToken("token-1");
        return data;
    }

    private RecognitionResult recognize(String... transcripts) throws InterruptedException {
        AppData data = serve(transcripts);
        Context context = RuntimeEnvironment.getApplication();
        ShadowAudioRecord.setSource(recording());

        LinkedBlockingQueue<RecognitionResult> results = new LinkedBlockingQueue<>();
        recognizer = new VoiceRecognizer(context,
                () -> Collections.singletonList("打电话"), data, results::add);
        // poll then waits up to 30 s for the callback and returns null if none came.
        assertTrue(recognizer.start());
        RecognitionResult result = results.poll(30, TimeUnit.SECONDS);
        recognizer.release();
        return result;
    }

    @Test
    public void recordedSpeechGetsTheRecognisersTranscript() throws InterruptedException, IOException {
        RecognitionResult result = recognize("给妈妈打电话");

        assertTrue(result.getSuccess());
        assertEquals(1, result.getTranscripts().size());
        assertEquals("给妈妈打电话", result.getTranscripts().get(0).text);
        assertEquals("speech-1.flac", result.getTranscriptFilename());
        // The audio kept for a resend is the microphone's from the tone on, each read once
        byte[] saved = Files.readAllBytes(Paths.get(recognizer.getAudioPath()));
        // The sine is 0 at sample 8000, so the first nonzero byte here belongs to sample 8001, at
        // byte 16002. The extra 32000 bytes keep tone + saved.length - from inside heard.
        byte[] heard = new byte[saved.length + 32000];
        samples(heard, 0, heard.length, 0);
        int from = firstSound(saved), tone = firstSound(heard);
        // Equal bytes from each first sound mean that no read after the tone began was repeated or
        // dropped.
        assertArrayEquals(Arrays.copyOfRange(heard, tone, tone + saved.length - from),
                Arrays.copyOfRange(saved, from, saved.length));
    }

    private static int firstSound(byte[] audio) {
        int i = 0;
        while (audio[i] == 0) i++;
        return i;
    }

    @Test
    public void anEarlierStreamsAnswerDoesNotReachTheNextStream() throws InterruptedException {
        SpeechStreamClient client = new SpeechStreamClient(RuntimeEnvironment.getApplication(), serve("给妈妈打电话"));
        // Synchronized because the listener callbacks may come from other threads.
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        client.setListener(new SpeechStreamClient.SpeechStreamListener() {
            public void onResult(List<Transcript> transcripts, boolean isFinal, String content) { heard.add(content); }
            public void onComplete() { heard.add("completed"); }
            public void onError(Throwable t) { heard.add(t.toString()); }
        });
        // As a resend does: a stream ends and the next starts before the recogniser has answered the first
        client.startStream(Collections.emptyList());
        client.endStream();
        client.startStream(Collections.emptyList());
        client.endStream();
        // Gives the server time to answer both streams before the count is taken.
        Thread.sleep(3000);
        client.release();

        // The first stream's answer must not reach the listener again once the second stream has
        // started. The message lists every callback seen.
        assertEquals(heard.toString(), 1, Collections.frequency(heard, "completed"));
    }

    @Test
    public void noResultFromTheRecogniserEvenOnResendFails() throws InterruptedException {
        // With no transcripts, the server answers neither the first send nor the resend.
        RecognitionResult result = recognize();

        assertFalse(result.getSuccess());
        // Speech was heard and kept for the resend, so the failure is the recogniser's.
        assertNotNull(recognizer.getAudioPath());
    }

    @Test
    public void audioIsSentAsFlacOf16kHzMono16Bit() {
        recognizer = new VoiceRecognizer(RuntimeEnvironment.getApplication(), Collections::emptyList, new AppData(), r -> { });
        // encodeAudio is called by reflection and needs no server; 3200 zero bytes are 0.1 s of
        // silence.
        byte[] flac = ReflectionHelpers.callInstanceMethod(recognizer, "encodeAudio",
                ClassParameter.from(byte[].class, new byte[3200]));

        assertEquals("fLaC", new String(flac, 0, 4, java.nio.charset.StandardCharsets.US_ASCII));
        // The low 7 bits of byte 4 give the first block's type, 0 for STREAMINFO, and the top bit
        // is the last-block flag.
        assertEquals(0, flac[4] & 0x7f); // STREAMINFO first
        // STREAMINFO starts at byte 8. Bytes 18 to 21 pack a 20-bit sample rate, 3 bits of channel
        // count minus one and 5 bits of sample size minus one. 16000 is 0x03E80, which gives 3 <<
        // 12 + 0xE8 << 4 = 12288 + 3712.
        int sampleRate = (flac[18] & 0xff) << 12 | (flac[19] & 0xff) << 4 | (flac[20] & 0xff) >> 4;
        assertEquals("16000 Hz, 1 channel, 16 bits", sampleRate + " Hz, " + ((flac[20] >> 1 & 7) + 1)
                + " channel, " + (((flac[20] & 1) << 4 | (flac[21] & 0xff) >> 4) + 1) + " bits");
    }
}
