/*
 * Streams recorded audio to a gRPC speech recognition service and passes the transcripts it
 * returns to one listener. The constructor builds a channel to a server chosen from stored
 * preferences, and rebuilds it when the location preference changes. For each utterance a caller
 * calls startStream, which may rebuild the channel and sends a config request first, then calls
 * sendAudio repeatedly, then endStream. Replies arrive on a ResponseObserver made for that stream,
 * which turns results into Transcript lists. The ready and failed flags and lastActivity decide
 * whether startStream reuses the channel or replaces it.
 */
package com.syterex.assistant.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import io.grpc.ManagedChannel;
import io.grpc.internal.DnsNameResolverProvider;
import io.grpc.okhttp.OkHttpChannelProvider;
import io.grpc.stub.StreamObserver;

import com.syterex.assistant.model.AppData;
import com.syterex.assistant.model.Transcript;
import com.syterex.assistant.model.User;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.proto.messages.RecognitionConfig;
import com.syterex.messages.Reply;
import com.syterex.proto.messages.SpeechAlternative;
import com.syterex.proto.messages.SpeechRequest;
import com.syterex.proto.messages.SpeechResult;
import com.syterex.proto.messages.SpeechServiceGrpc;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SpeechStreamClient {
    private static final String logTag = AssistantLog.tagFor(SpeechStreamClient.class);
    /**
     * Set false when a stream starts, and true by recreateChannel or by any reply of the current
     * stream; still false at the next startStream means the last stream got no reply, so the
     * channel is rebuilt.
     */
    private boolean ready;
    /**
     * Set when sending a request throws; forces a new channel at the next startStream.
     */
    private boolean failed;
    /**
     * Time of the last channel build, reply or completion; a gap of more than ten whole minutes
     * makes startStream rebuild the channel.
     */
    private Date lastActivity;
    private Context context;
    private SpeechStreamListener listener;
    private SpeechServiceGrpc.SpeechServiceStub speechStub;
    private User user;

    /**
     * Sending side of the current stream; null before the first startStream and after endStream,
     * and sendAudio and endStream do nothing while it is null.
     */
    private StreamObserver<SpeechRequest> requestObserver;
    /**
     * The observer of the latest stream. Each stream gets its own, and the replies, completion and
     * error of an earlier stream are ignored, so they cannot close the new stream or reach the
     * listener.
     */
    private volatile ResponseObserver responseObserver;

    private class ResponseObserver implements StreamObserver<Reply> {
        @Override
        public void onNext(Reply response) {
            if (this != responseObserver) {
                return;
            }
            // Any reply, with results or empty, shows the channel works.
            ready = true;

            if (response.getItemsCount() > 0) {
                for (SpeechResult item : response.getItemsList()) {
                    boolean isFinal = item.getIsFinal();
                    // Each item gets its own list in server order, so the listener is called once
                    // per item; an item without alternatives gives an empty list.
                    List<Transcript> newTranscripts = new ArrayList<>();
                    if (item.getAlternativesCount() > 0) {
                        for (SpeechAlternative alternative : item.getAlternativesList()) {
                            newTranscripts.add(new Transcript(alternative.getTranscript(), alternative.getConfidence()));
                        }
                    }
                    if (listener != null) {
                        AssistantLog.verbose(logTag, String.format("Got result from server %s.", response.getBody()));
                        // The reply's body goes with every item, so a reply with two items passes
                        // the same body twice.
                        listener.onResult(newTranscripts, isFinal, response.getBody());
                    }
                }
            } else {
                AssistantLog.verbose(logTag, "Got ack from server");
            }

            lastActivity = new Date();
        }

        @Override
        public void onCompleted() {
            if (this != responseObserver) {
                return;
            }
            lastActivity = new Date();
            AssistantLog.verbose(logTag, "Session completed by server.");

            // Closes our side as well, so later sendAudio calls are ignored until the next
            // startStream.
            endStream();

            if (listener != null) {
                listener.onComplete();
            }
        }

        @Override
        public void onError(Throwable exc) {
            // Errors are only logged, and forwarded for the latest stream. If no reply arrived
            // before this, ready stays false, so the next startStream rebuilds the channel.
            AssistantLog.logException(logTag, exc);
            if (this == responseObserver && listener != null) {
                listener.onError(exc);
            }
        }
    }
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. Only the
     * location key triggers a rebuild; a change to setting_server takes effect at the next rebuild
     * for another reason.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            (sharedPreferences, key) -> {
                if ("setting_location".equals(key)) {
                    String value = sharedPreferences.getString(key, "0");
                    AssistantLog.verbose(logTag, String.format("sharedPreferences %s was changed to %s", key, value));
                    recreateChannel();
                }
            };

    public interface SpeechStreamListener {
        void onResult(List<Transcript> transcripts, boolean isFinal, String content);

        void onComplete();

        void onError(Throwable t);
    }

    /**
     * appData.user is read once here, and its id and token go into every config request; release
     * must be called to unregister the preference listener and shut the channel.
     */
    public SpeechStreamClient(Context context, AppData appData) {
        this.context = context;
        this.user = appData.user;

        recreateChannel();

        PreferenceManager.getDefaultSharedPreferences(this.context).registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Any index other than 1, including unknown values, falls to the default case, the same host
     * as 0.
     */
    private static String hostForLocation(int location) {
        switch (location) {
            default:
            case 0:
                return "203.0.113.10";
            case 1:
                return "203.0.113.20";
        }
    }

    /**
     * Starts an orderly shutdown that lets running calls finish, then drops the stub, which must
     * be rebuilt before the next stream.
     */
    private void closeChannel() {
        if (speechStub != null) {
            ManagedChannel channel = (ManagedChannel) speechStub.getChannel();
            if (channel != null && !channel.isShutdown()) {
                channel.shutdown();
            }

            speechStub = null;
        }
    }

    /**
     * With no stored value, stores 1 when the device locale's country is US and 0 otherwise, and
     * commits synchronously so the value is in place when it is read back below; a stored value
     * that is not an integer makes parseInt throw.
     */
    private int readLocation() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultString = String.valueOf(0);
        if (!defaultSharedPreferences.contains("setting_location")) {
            if ("US".equalsIgnoreCase(context.getResources().getConfiguration().locale.getCountry())) {
                defaultString = String.valueOf(1);
            }

            SharedPreferences.Editor edit = defaultSharedPreferences.edit();
            edit.putString("setting_location", defaultString);
            edit.commit();

            AssistantLog.verbose(logTag, String.format("Saved server location to %s", defaultString));
        }
        return Integer.parseInt(defaultSharedPreferences.getString("setting_location", defaultString));
    }

    private void recreateChannel() {
        closeChannel();

        int location = readLocation();
        // "setting_server" (host:port) replaces the address chosen by the location, e.g. for a local server.
        String[] server = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("setting_server", hostForLocation(location) + ":50051").split(":");
        // setting_server must be host and port split by a single colon, so server[0] is the host
        // and server[1] the port; the ten-minute keepalive matches the idle limit in startStream.
        speechStub = SpeechServiceGrpc.newStub(new OkHttpChannelProvider()
                .builderForAddress(server[0], Integer.parseInt(server[1]))
                .usePlaintext()
                .keepAliveTime(10L, TimeUnit.MINUTES)
                .nameResolverFactory(new DnsNameResolverProvider())
                .build());

        lastActivity = new Date();
        // A new channel counts as ready, so the next startStream does not rebuild it again.
        ready = true;
        failed = false;

        AssistantLog.verbose(logTag, "Recreated speech gRPC channel.");
    }

    public void release() {
        PreferenceManager.getDefaultSharedPreferences(this.context).unregisterOnSharedPreferenceChangeListener(preferenceListener);

        closeChannel();
        listener = null;
    }

    public void setListener(SpeechStreamListener listener) {
        this.listener = listener;
    }

    /**
     * Each stream has a 15-second deadline from its start, so speech and the final reply must fit
     * in it. Example of the idle check: last activity 10 minutes 59 seconds ago truncates to 10
     * and keeps the channel; 11 minutes gives 11 > 10 and a rebuild.
     */
    public void startStream(List<String> hints) {
        String language = "zh-CN";

        if (!ready || failed
                || TimeUnit.MILLISECONDS.toMinutes(new Date().getTime() - lastActivity.getTime()) > 10) {
            recreateChannel();
        }

        ready = false;
        failed = false;

        // Replacing the observer first makes late replies of any earlier stream be ignored.
        responseObserver = new ResponseObserver();
        requestObserver = speechStub.withDeadlineAfter(15, TimeUnit.SECONDS)
                .streamingRecognize(responseObserver);

        try {
            RecognitionConfig config = RecognitionConfig.newBuilder()
                    .setUserId(user.getUserId())
                    .setSecurityToken(user.getSecurityToken())
                    .setEncodingValue(RecognitionConfig.AudioEncoding.FLAC_VALUE)
                    .setLanguageCode(language)
                    .setSampleRateHertz(16000)
                    .addAllPhrases(hints)
                    .build();

            requestObserver.onNext(SpeechRequest.newBuilder().setConfig(config).build());
        } catch (Exception exc) {
            // The stream stays assigned, and sendAudio still tries it; the next startStream
            // rebuilds the channel.
            AssistantLog.logException(logTag, exc);
            failed = true;
        }
    }

    public void sendAudio(byte[] data, int size) {
        if (requestObserver == null) {
            return;
        }

        try {
            // Copies only the first size bytes, so the caller may reuse its buffer at once.
            requestObserver.onNext(SpeechRequest.newBuilder()
                    .setAudioContent(ByteString.copyFrom(data, 0, size))
                    .build());
        } catch (Exception exc) {
            AssistantLog.logException(logTag, exc);
            failed = true;
        }
    }

    /**
     * Half-closes the request stream so the server can send final results and complete; also
     * called from onCompleted, and a second call does nothing.
     */
    public void endStream() {
        if (requestObserver == null) {
            return;
        }

        try {
            requestObserver.onCompleted();
        } catch (Exception exc) {
            AssistantLog.logException(logTag, exc);
        }

        requestObserver = null;
    }
}
