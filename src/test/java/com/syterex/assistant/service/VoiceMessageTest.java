/*
 * Robolectric tests of voice messages sent through the app's gRPC backend. start() signs up two
 * users through the rig and makes them friends with three blocking calls (add, ask mutual,
 * accept). It then waits until the app's contact sync has added the friend. Each test records a
 * message, either by holding the push-to-talk button in MessageActivity or in a spoken session,
 * and reads what the friend received with a GetMessages call that is polled until it returns
 * messages. The test's own channel talks to the same backend as the app; tearDown shuts it down
 * and stops the rig, so every test must call start() first.
 */
package com.syterex.assistant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.syterex.assist.proto.AcceptMutualFriendRequest;
import com.syterex.assist.proto.AddFriendRequest;
import com.syterex.assist.proto.AskMutualFriendRequest;
import com.syterex.assist.proto.AssistGrpc;
import com.syterex.assist.proto.GetMessagesRequest;
import com.syterex.assistant.R;
import com.syterex.assistant.activity.MessageActivity;
import com.syterex.assistant.model.AppData;
import com.syterex.assistant.model.User;
import com.syterex.proto.assist.MessageBucket;
import com.syterex.proto.assist.MessageEntry;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.ClientCalls;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** Voice messages to a friend (a second user on the backend stand-in), recorded by push-to-talk or spoken. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {
    /**
     * The two user ids; the backend files the friend's incoming messages in a bucket under my id,
     * the key used in friendsMessages().
     */
    private static final String ME = "+86-13800000001", FRIEND = "+86-13800000002";
    private VoiceRig rig;
    private ManagedChannel channel;
    private AppData friend;
    private User user;

    @After
    public void tearDown() {
        // channel and rig are set only by start(), so a test that skips start() fails here.
        channel.shutdownNow();
        rig.stop();
    }

    /** Both users signed up and mutual friends ("Bob" in my list); the app has the friend as a contact. */
    private void start(String... transcripts) throws Exception {
        rig = VoiceRig.start(transcripts);
        // Connects to the rig's backend port on the loopback interface without TLS.
        channel = ManagedChannelBuilder.forAddress("127.0.0.1", rig.backend.getPort()).usePlaintext().build();
        // The friend's AppData is kept because later calls act as the friend; from my own sign-in
        // only the security token is needed.
        friend = rig.signIn(FRIEND, "Bob");
        String token = rig.signIn(ME, "Ann").user.getSecurityToken();
        ClientCalls.blockingUnaryCall(channel, AssistGrpc.METHOD_ADD_FRIEND, CallOptions.DEFAULT, AddFriendRequest
                .newBuilder().setUserId(ME).setSecurityToken(token).setFriendId(FRIEND).setRelation("Bob").build());
        ClientCalls.blockingUnaryCall(channel, AssistGrpc.METHOD_ASK_MUTUAL_FRIEND, CallOptions.DEFAULT,
                AskMutualFriendRequest.newBuilder().setUserId(ME).setSecurityToken(token).setFriendId(FRIEND).build());
        ClientCalls.blockingUnaryCall(channel, AssistGrpc.METHOD_ACCEPT_MUTUAL_FRIEND, CallOptions.DEFAULT,
                AcceptMutualFriendRequest.newBuilder().setUserId(FRIEND)
                        .setSecurityToken(friend.user.getSecurityToken()).setFriendId(ME).build());
        // refreshContacts starts the app's sync, and the loop below polls for up to 10 s until the
        // friend appears among the contacts.
        rig.startService().refreshContacts();
        user = rig.service.getLocalDataStore().getData().user;
        rig.loopUntil(() -> user.getContactById(FRIEND) != null, 10000);
    }

    /** The voice messages the friend gets from me, once the app has uploaded and sent one. */
    private List<MessageEntry> friendsMessages() {
        GetMessagesRequest request = GetMessagesRequest.newBuilder().setUserId(FRIEND)
                .setSecurityToken(friend.user.getSecurityToken()).build();
        // A one-element array lets the lambda store the list it fetched, since a lambda cannot
        // assign a local variable.
        List<MessageEntry>[] got = new List[1];
        // Each poll asks for the friend's messages and takes my bucket, or an empty default bucket
        // when there is none yet; the loop ends at the first non-empty list or after 30 s.
        rig.loopUntil(() -> !(got[0] = ClientCalls.blockingUnaryCall(channel, AssistGrpc.METHOD_GET_MESSAGES,
                CallOptions.DEFAULT, request).getMessagesOrDefault(ME, MessageBucket.getDefaultInstance())
                .getMessagesList()).isEmpty(), 30000);
        return got[0];
    }

    private static MotionEvent touch(int action) {
        // Builds a touch with the given action at the current uptime, at point 0,0, with no meta
        // state.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0);
    }

    @Test
    public void pushToTalkSendsTheRecordingToTheFriend() throws Exception {
        start();
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class,
                new Intent().putExtra("userId", FRIEND)).setup().get();

        // A condition that never holds makes loopUntil run the looper for the whole 2.5 s, so the
        // button is held that long before it is released.
        activity.findViewById(R.id.pushtalk).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        rig.loopUntil(() -> false, 2500);
        activity.findViewById(R.id.pushtalk).dispatchTouchEvent(touch(MotionEvent.ACTION_UP));

        List<MessageEntry> got = friendsMessages();
        assertEquals(1, got.size());
        String filename = got.get(0).getFilename();
        // My copy of the contact also stores the sent message under the same filename, marked
        // heard.
        assertTrue(user.getContactById(FRIEND).getMessage(filename).getHeard());
        // The backend serves uploaded audio over HTTP at conversation/ plus the filename; status
        // 200 shows the upload reached it.
        HttpURLConnection download = (HttpURLConnection)
                new URL(rig.backend.getHttpBase() + "conversation/" + filename).openConnection();
        assertEquals(200, download.getResponseCode());
    }

    @Test
    public void spokenMessageIsSentWithTheReply() throws Exception {
        start("发快信给Bob说hello");
        org.robolectric.Shadows.shadowOf(rig.app).grantPermissions(Manifest.permission.SEND_SMS);

        rig.session();

        // The assertion message is the whole list of spoken phrases, so a failure shows everything
        // the app said.
        assertTrue(rig.spoken().toString(), rig.spoken().contains(rig.app.getString(R.string.reply_send_message, "Bob")));
        // The spoken message is stored under speech-1.wav and reaches the friend under the same
        // name.
        assertTrue(user.getContactById(FRIEND).getMessage("speech-1.wav").getHeard());
        assertEquals("speech-1.wav", friendsMessages().get(0).getFilename());
        assertEquals(Integer.valueOf(0), rig.backend.vote("speech-1.flac"));
    }

    @Test
    public void aMessageCancelledWhileRecordingLeavesTheNextOneRecorded() throws Exception {
        // Two identical transcripts: the first session is cancelled while it records, and the
        // second must deliver its message.
        start("给Bob发快信", "给Bob发快信");
        org.robolectric.Shadows.shadowOf(rig.app).grantPermissions(Manifest.permission.SEND_SMS);
        // The user presses again while the message is being recorded: the session ends
        rig.session(() -> {
            rig.service.startSession();
            rig.loopUntil(() -> rig.spoken().contains("请说您想要发给Bob的快信"), 30000);
            // After the prompt has been spoken, 1.5 s of looper time pass so recording is under
            // way when the second startSession call ends the session.
            rig.loopUntil(() -> false, 1500);
            rig.service.startSession();
        });

        rig.session();

        // Exactly one message arrives: the cancelled recording was not sent, and it did not stop
        // the next one.
        assertEquals(1, friendsMessages().size());
    }
}
