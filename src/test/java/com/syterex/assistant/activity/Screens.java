package com.syterex.assistant.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.protobuf.ByteString;
import com.syterex.assist.proto.*;
import com.syterex.assistant.AppHost;
import com.syterex.assistant.service.NotificationService;
import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.proto.assist.*;
import com.syterex.stubs.BackendStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.MethodDescriptor;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Shared setup of the screen tests: the backend stand-in, the app pointed at it, its service, a signed-in user. */
final class Screens {
    static final String ME = "+86-13800000001";
    private static BackendStandIn backend;

    private Screens() {
    }

    static synchronized BackendStandIn backend() throws Exception {
        if (backend == null) backend = BackendStandIn.start(0, 0, 1, "1.0", null, null, 0);
        return backend;
    }

    /** The app against the stand-in, with its voice service running. */
    static VoiceCommandService start() throws Exception {
        // A device has an id (Robolectric's has none)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The user has granted the notification-listener access the service starts its voice session with
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(RuntimeEnvironment.getApplication(), NotificationService.class).flattenToString());
        AppHost.useServers("127.0.0.1:" + backend().getPort(), backend().getHttpBase());
        VoiceCommandService service = AppHost.startService();
        // Waiting until the shared AsyncTask pool has no active or queued task keeps any startup
        // work from running on into the test.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        return service;
    }

    /** Runs the main looper until done holds (the app's server calls answer on their own threads). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // There is a 15-second limit: the assertion fails the test with "timed out" instead of
        // looping forever when the condition never holds.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass runs the pending main-looper messages and then sleeps 20 ms, so background
            // threads can progress before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static View form(SignInActivity activity, int index) {
        // The content view's first child is taken as the form layout, and index picks one of its
        // children. The callers therefore depend on the order of the layout's fields: 1 number, 2
        // code, 3 send-code, 4 name, 5 submit.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    /** Fills the sign-in form as a user does: number, "send code", the code (null: the one the stand-in sent), name. */
    static ActivityController<SignInActivity> signIn(String phone, String code) throws Exception {
        return signIn(backend(), phone, code);
    }

    /** The same against the given backend. */
    static ActivityController<SignInActivity> signIn(BackendStandIn backend, String phone, String code) throws Exception {
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class).setup();
        SignInActivity activity = controller.get();
        ((TextView) form(activity, 1)).setText(phone.substring(4));
        // The send-code button is only clicked once it is enabled, that is, after the screen has
        // accepted the number.
        waitFor(() -> form(activity, 3).isEnabled());
        form(activity, 3).performClick();
        waitFor(() -> backend.lastCode(phone) != null);
        ((TextView) form(activity, 2)).setText(code != null ? code : backend.lastCode(phone));
        ((TextView) form(activity, 4)).setText("Li");
        form(activity, 5).performClick();
        if (code == null) waitFor(activity::isFinishing);
        return controller;
    }

    /** Another user of the stand-in, on a phone of its own (its own channel, outside the app under test). */
    static final class Friend {
        final String id;
        final String token;
        private final ManagedChannel channel;

        Friend(String phone) throws Exception {
            id = phone;
            channel = ManagedChannelBuilder.forAddress("127.0.0.1", backend().getPort()).usePlaintext().build();
            call(AssistGrpc.METHOD_SEND_VERIFICATION_CODE, SendVerificationCodeRequest.newBuilder().setPhoneNumber(id).build());
            token = call(AssistGrpc.METHOD_CREATE_USER, CreateUserRequest.newBuilder().setPhoneNumber(id)
                    .setSecurityToken(backend.lastCode(id)).build()).getSecurityToken();
        }

        <Q, R> R call(MethodDescriptor<Q, R> method, Q request) {
            // The call blocks until the reply arrives. A failing call throws, which fails the
            // calling test.
            return ClientCalls.blockingUnaryCall(channel, method, CallOptions.DEFAULT, request);
        }

        void add(String friendId) {
            call(AssistGrpc.METHOD_ADD_FRIEND, AddFriendRequest.newBuilder().setUserId(id).setSecurityToken(token)
                    .setFriendId(friendId).build());
        }

        void send(String to, String content, int type) {
            call(AssistGrpc.METHOD_SEND_MESSAGE, SendMessageRequest.newBuilder().setUserId(id).setSecurityToken(token)
                    .setReceiverId(to).setContent(content).setMessageType(type).build());
        }

        void upload(String filename, byte[] audio) throws InterruptedException {
            // The latch is released on completion or on error. upload therefore returns once the
            // server has answered either way, or after at most 10 seconds.
            CountDownLatch done = new CountDownLatch(1);
            StreamObserver<UploadAudioRequest> out = ClientCalls.asyncClientStreamingCall(
                    channel.newCall(AssistGrpc.METHOD_UPLOAD_AUDIO, CallOptions.DEFAULT), new StreamObserver<Empty>() {
                        @Override public void onNext(Empty value) { }
                        @Override public void onError(Throwable t) { done.countDown(); }
                        @Override public void onCompleted() { done.countDown(); }
                    });
            // The first message carries only the config with the credentials and the file name.
            // The audio follows in a second message, and then the stream is closed.
            out.onNext(UploadAudioRequest.newBuilder().setConfig(AudioConfig.newBuilder().setUserId(id)
                    .setSecurityToken(token).setFilename(filename)).build());
            out.onNext(UploadAudioRequest.newBuilder().setAudioContent(ByteString.copyFrom(audio)).build());
            out.onCompleted();
            done.await(10, TimeUnit.SECONDS);
        }

        /** The transcripts of the messages a sender left for this user. */
        List<String> messagesFrom(String sender) {
            List<String> texts = new ArrayList<>();
            // The messages map is keyed by sender id. A sender with no bucket yields an empty list
            // instead of a null.
            MessageBucket bucket = call(AssistGrpc.METHOD_GET_MESSAGES, GetMessagesRequest.newBuilder().setUserId(id)
                    .setSecurityToken(token).build()).getMessagesMap().get(sender);
            for (MessageEntry m : bucket != null ? bucket.getMessagesList() : new ArrayList<MessageEntry>()) {
                texts.add(m.getTranscript());
            }
            return texts;
        }
    }
}
