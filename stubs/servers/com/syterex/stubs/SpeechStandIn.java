// A stand-in for the speech recogniser (speech.SpeechService, StreamingRecognize), not a recogniser: a plain gRPC
// server on 127.0.0.1 that answers each recognition stream when the client completes it, as a streaming recogniser
// gives its final result after the speech: the next transcript of the list it was given as one final result, or an
// acknowledgement carrying no result once the list is empty. Then it completes the stream.
package com.syterex.stubs;

import com.syterex.messages.Reply;
import com.syterex.proto.messages.SpeechAlternative;
import com.syterex.proto.messages.SpeechRequest;
import com.syterex.proto.messages.SpeechResult;
import com.syterex.proto.messages.SpeechServiceGrpc;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class SpeechStandIn extends SpeechServiceGrpc.SpeechServiceImplBase {
    private final Queue<String> transcripts;
    private final AtomicInteger streams = new AtomicInteger();
    private Server server;

    private SpeechStandIn(List<String> transcripts) {
        this.transcripts = new ConcurrentLinkedQueue<>(transcripts);
    }

    /** Port 0 takes a free port. */
    public static SpeechStandIn start(int port, List<String> transcripts) {
        SpeechStandIn standIn = new SpeechStandIn(transcripts);
        try {
            standIn.server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
                    .addService(standIn)
                    .build()
                    .start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return standIn;
    }

    public int getPort() {
        return server.getPort();
    }

    /** How many recognition streams it has answered or is answering. */
    public int getStreams() {
        return streams.get();
    }

    public void stop() {
        server.shutdownNow();
    }

    @Override
    public StreamObserver<SpeechRequest> streamingRecognize(StreamObserver<Reply> replies) {
        // The reply's body names the stream's audio, as the app keeps it for the transcript's file name.
        String audioName = "speech-" + streams.incrementAndGet() + ".flac";
        return new StreamObserver<SpeechRequest>() {
            private boolean configured;

            @Override
            public void onNext(SpeechRequest request) {
                configured |= request.hasConfig();
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onCompleted() {
                if (configured) {
                    Reply.Builder reply = Reply.newBuilder().setBody(audioName);
                    String transcript = transcripts.poll();
                    if (transcript != null) {
                        reply.addItems(SpeechResult.newBuilder()
                                .setIsFinal(true)
                                .addAlternatives(SpeechAlternative.newBuilder()
                                        .setTranscript(transcript)
                                        .setConfidence(0.9f)));
                    }
                    replies.onNext(reply.build());
                }
                replies.onCompleted();
            }
        };
    }
}
