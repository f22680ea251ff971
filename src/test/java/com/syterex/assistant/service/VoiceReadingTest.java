/*
 * Robolectric tests of the reading, calling and media-control commands. Each test primes a
 * VoiceRig with transcripts and prepares what the command reads: a voice message uploaded over
 * gRPC by a registered user, a contacts provider built inside the test, a posted notification, or
 * an external media session whose binder records each command it receives into player. The service
 * is then started and one session run. The test checks the spoken replies, the started call
 * intent, or the exact order of commands the player received. The media tests depend on PLAYING, a
 * state at 5 s, being set both on the external controller and on every controller the service
 * keeps for it.
 */
package com.syterex.assistant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.speech.tts.UtteranceProgressListener;
import android.view.KeyEvent;

import com.google.protobuf.ByteString;
import com.syterex.assist.proto.AssistGrpc;
import com.syterex.assist.proto.SendMessageRequest;
import com.syterex.assist.proto.UploadAudioRequest;
import com.syterex.assistant.model.Contact;
import com.syterex.proto.assist.AudioConfig;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.StreamObserver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Reading messages and notifications aloud, calls and media keys, each from a transcript of the recogniser stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VoiceReadingTest {
    private VoiceRig rig;
    /** What the external player's session received. */
    private final List<String> player = new ArrayList<>();

    @After
    public void tearDown() {
        rig.stop();
    }

    private String reply() {
        return rig.spoken().get(rig.spoken().size() - 1);
    }

    @Test
    public void readMessagesPlaysTheFriendsMessage() throws Exception {
        // The later two transcripts answer the session's follow-up questions with no.
        rig = VoiceRig.start("读快信", "不想", "不");
        // register returns the new user's id at index 0 and security token at index 1, and the
        // upload and send calls below use both.
        String[] bob = rig.register("+86-13800000002");
        // Bob records a voice message for me at the backend
        ManagedChannel channel = ManagedChannelBuilder.forAddress("127.0.0.1", rig.backend.getPort()).usePlaintext().build();
        // The upload is a client stream: the first request carries only the config with the sender
        // and filename, the next the audio bytes, and the observer ignores the server's reply.
        StreamObserver<UploadAudioRequest> upload = ClientCalls.asyncClientStreamingCall(
                channel.newCall(AssistGrpc.METHOD_UPLOAD_AUDIO, CallOptions.DEFAULT), new StreamObserver<com.syterex.assist.proto.Empty>() {
                    public void onNext(com.syterex.assist.proto.Empty o) { }
                    public void onError(Throwable t) { }
                    public void onCompleted() { }
                });
        upload.onNext(UploadAudioRequest.newBuilder().setConfig(AudioConfig.newBuilder().setUserId(bob[0])
                .setSecurityToken(bob[1]).setFilename("bob-1.wav")).build());
        // The audio body is 64 zero bytes.
        upload.onNext(UploadAudioRequest.newBuilder().setAudioContent(ByteString.copyFrom(new byte[64])).build());
        upload.onCompleted();
        // The stream finishes asynchronously, so the test sleeps before sending a message that
        // refers to the file.
        Thread.sleep(500);
        // The message content is the uploaded filename, addressed to my user id.
        ClientCalls.blockingUnaryCall(channel, AssistGrpc.METHOD_SEND_MESSAGE, CallOptions.DEFAULT, SendMessageRequest
                .newBuilder().setUserId(bob[0]).setSecurityToken(bob[1]).setReceiverId("+86-13800000001")
                .setContent("bob-1.wav").build());
        channel.shutdownNow();
        rig.startService();
        // The contact goes into the running service's data before the sync, so refreshContacts
        // fetches Bob's messages into it.
        Contact contact = new Contact(bob[0], "Bob");
        contact.setRelation(3);
        rig.service.getLocalDataStore().getData().user.addContact(contact);
        rig.service.refreshContacts();
        // Waits up to 10 s for the sync to fill the contact's messages.
        rig.loopUntil(() -> !contact.getMessages().isEmpty(), 10000);
        // The first sync stores what it finds as heard: this one the user has not heard yet
        contact.getMessages().get(0).setHeard(false);
        rig.session();
        // The first reply gives the count of unheard messages, and after the session the message
        // is marked heard.
        assertEquals("您有1个快信", rig.spoken().get(0));
        assertTrue(contact.getMessages().get(0).getHeard());
        // 不想 to replying: no reply is recorded
        assertFalse(rig.spoken().toString(), rig.spoken().contains("请说您想要发给Bob的快信"));
    }

    /** Says the transcripts in turn to a phone book holding one contact with its numbers (number, type, ...); the call it placed. */
    private Intent call(String name, Object[] numbers, String... transcripts) throws Exception {
        rig = VoiceRig.start(transcripts);
        shadowOf(rig.app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        // The provider registered under the contacts authority answers every query: a URI whose
        // path contains "phones" gets the given numbers, and any other gets one contact with id 1,
        // the given name and a phone flag of 1.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                MatrixCursor c;
                if (uri.getPath().contains("phones")) {
                    c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE});
                    // numbers is read as number and type pairs; two pairs give two rows, and then
                    // the app asks which number to dial.
                    for (int i = 0; i < numbers.length; i += 2) c.addRow(new Object[] {numbers[i], numbers[i + 1]});
                } else {
                    c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                    c.addRow(new Object[] {"1", name, "1"});
                }
                return c;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues v) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        rig.startService();
        rig.session();
        // Only the next started activity is returned, which the callers treat as the call intent.
        return shadowOf(rig.app).getNextStartedActivity();
    }

    @Test
    public void callDialsThePhoneBooksNumber() throws Exception {
        Intent call = call("Bob", new Object[] {"13800000009", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE}, "打电话给Bob");
        assertEquals("打电话给Bob", reply());
        // ACTION_CALL dials straight away and needs CALL_PHONE, which call() granted.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000009", call.getDataString());
    }

    @Test
    public void callAsksWhichNumberAndDialsTheAnswer() throws Exception {
        // With a mobile and a home number the app asks which one to dial, and the second
        // transcript, 手机, picks the mobile.
        Intent call = call("Zhang", new Object[] {"13800000009", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                "02100000009", ContactsContract.CommonDataKinds.Phone.TYPE_HOME}, "打电话给Zhang", "手机");
        assertTrue(rig.spoken().contains("Zhang有手机，住宅电话，您是要打哪一个？"));
        assertEquals("打手机给Zhang", reply());
        assertEquals("tel:13800000009", call.getDataString());
        rig.loopUntil(() -> false, 2500);   // a final result ends each recognition: nothing is re-sent
        // Exactly two recognition streams were opened: one for the command and one for the answer.
        assertEquals(2, rig.speech.getStreams());
    }

    @Test
    public void postedNotificationIsReadAloud() throws Exception {
        rig = VoiceRig.start("读通知");
        rig.installApp("com.example.chat", "Chat");
        rig.startService();
        // The listener service is built directly and handed the notification, so no system binding
        // is involved.
        NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();
        Notification n = new Notification.Builder(rig.app, "c").setContentTitle("Bob").setContentText("hello").build();
        // The notification comes from the installed package com.example.chat, and the reply names
        // it by its label, Chat.
        listener.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 1, null,
                1000, 0, 0, n, Process.myUserHandle(), 0));
        rig.loopUntil(() -> true, 0);
        rig.session();
        assertEquals("朗读一下通知", rig.spoken().get(0));
        assertEquals("从Chat发来的通知：Bob hello", reply());
    }

    /** An external player's session, playing at 5 s, that the app sees as the active one (its binder notes what it gets). */
    private void playing() {
        // ISessionController.Default gives a default answer to every call; only the overrides
        // below record what arrives, and a key is logged on ACTION_DOWN only, so one press makes
        // one entry.
        android.media.session.ISessionController session = new android.media.session.ISessionController.Default() {
            // One binder per session object, so the token built from it refers to this session.
            private final android.os.Binder binder = new android.os.Binder();
            @Override public android.os.IBinder asBinder() { return binder; }
            @Override public String getPackageName() { return "com.example.player"; }
            @Override public boolean sendMediaButton(String from, KeyEvent key) {
                if (key.getAction() == KeyEvent.ACTION_DOWN) player.add("key " + key.getKeyCode());
                return true;
            }
            @Override public void next(String from) { player.add("next"); }
            @Override public void seekTo(String from, long pos) { player.add("seek " + pos); }
        };
        // A platform MediaController over a token that wraps the session above, with this
        // process's uid.
        MediaController controller = new MediaController(rig.app, new MediaSession.Token(Process.myUid(), session));
        shadowOf(controller).setPackageName("com.example.player");
        shadowOf(controller).setPlaybackState(PLAYING);
        // Adding the controller to the session manager's shadow makes it appear among the active
        // sessions the app reads.
        shadowOf((MediaSessionManager) rig.app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);
    }

    /**
     * Playing at position 5000 ms at speed 1; seek targets are computed from this position.
     */
    private static final PlaybackState PLAYING = new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 5000, 1f).build();

    private void sayWhilePlaying(String transcript) throws Exception {
        rig = VoiceRig.start(transcript);
        rig.startService();
        playing();
        // Robolectric's controllers keep their own state: the app's controller of the session plays too
        Map<String, MediaController> controllers = ReflectionHelpers.getField(rig.service, "controllers");
        rig.loopUntil(() -> !controllers.isEmpty(), 5000);
        for (MediaController c : controllers.values()) shadowOf(c).setPlaybackState(PLAYING);
        rig.session();
        // Waits until the player has at least two entries: the play key and the command after it.
        rig.loopUntil(() -> player.size() > 1, 5000);
    }

    @Test
    public void skipSendsPlayThenNext() throws Exception {
        sayWhilePlaying("下一首");
        assertEquals("跳到下一曲", reply());
        // The play key has to come before next, so the order is checked along with the contents.
        assertEquals(List.of("key " + KeyEvent.KEYCODE_MEDIA_PLAY, "next"), player);
    }

    /** Says the transcript while the player plays at 5 s: the reply, then play and a seek to the position. */
    private void seeks(String transcript, String reply, long position) throws Exception {
        sayWhilePlaying(transcript);
        assertEquals(reply, reply());
        // Expects play followed by a seek; for 跳30秒 at 5 s the target is 5000 + 30000 = 35000.
        assertEquals(List.of("key " + KeyEvent.KEYCODE_MEDIA_PLAY, "seek " + position), player);
    }

    @Test
    public void seekSendsPlayThenSeeksFromThePosition() throws Exception {
        seeks("跳30秒", "跳跃30秒", 35000);
    }

    @Test
    public void rewindTakesAnAmountSpokenWithAUnitCharacter() throws Exception {
        // The amount is written as a Chinese numeral; from 5 s, 5000 − 10000 is negative, and the
        // expected seek is to 0, the start of the track.
        seeks("倒退十秒", "回放10秒", 0);
    }

    @Test
    public void secondStartWhileTheReplyIsSpokenStopsItAtOnce() throws Exception {
        rig = VoiceRig.start("现在几点");
        rig.startService();
        // The engine is still speaking the reply: it reports no end
        rig.engine().setOnUtteranceProgressListener(new UtteranceProgressListener() {
            public void onStart(String id) { }
            public void onDone(String id) { }
            public void onError(String id) { }
        });
        rig.session(() -> {
            rig.service.startSession();
            rig.loopUntil(() -> !rig.spoken().isEmpty(), 20000);
            // The second start must return within 2 s of the press, measured by the wall clock, so
            // it stops the speech instead of waiting for it to end.
            long pressed = System.currentTimeMillis();
            rig.service.startSession();
            assertTrue(System.currentTimeMillis() - pressed < 2000);
        });
    }
}
