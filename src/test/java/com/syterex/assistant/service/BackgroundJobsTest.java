/*
 * Checks the service's background ways of fetching messages against BackendStandIn: boot start,
 * the scheduled job and ping alarm, the ping service, the notification stream and both push
 * receivers. setUp signs up the app user and a friend directly over gRPC, so tests can send
 * messages as the friend through the blocking stub. start saves a prepared user into
 * LocalDataStore, starts VoiceCommandService and waits for its init. Most tests then have the
 * friend send, trigger one path and wait for the message notification with id 1.
 */
package com.syterex.assistant.service;

import static io.grpc.stub.ClientCalls.blockingUnaryCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.syterex.assist.proto.*;
import com.syterex.assistant.AppHost;
import com.syterex.assistant.activity.MainActivity;
import com.syterex.assistant.activity.MessageActivity;
import com.syterex.assistant.model.Contact;
import com.syterex.assistant.model.User;
import com.syterex.stubs.BackendStandIn;
import com.xiaomi.mipush.sdk.MiPushMessage;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** Background work against the backend stand-in: boot start, sync job, ping, notification stream, push. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private static final String ME = "+86-13800000001", FRIEND = "+86-13800000002";

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private ManagedChannel channel;
    private AssistGrpc.AssistBlockingStub stub;
    private String myToken, friendToken;
    private VoiceCommandService service;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start(0, 0, 1, "1.0", null, null, 0);
        AppHost.useServers("127.0.0.1:" + backend.getPort(), backend.getHttpBase());
        // usePlaintext: the local backend is reached without TLS.
        channel = ManagedChannelBuilder.forAddress("127.0.0.1", backend.getPort()).usePlaintext().build();
        stub = AssistGrpc.newBlockingStub(channel);
        myToken = signUp(ME);
        friendToken = signUp(FRIEND);
    }

    @After
    public void tearDown() {
        if (service != null) service.onDestroy();
        channel.shutdownNow();
        backend.stop();
    }

    /**
     * Calls SendVerificationCode, then CreateUser, through blockingUnaryCall. The code the backend
     * recorded for the phone goes in the request's security token field, and the token it returns
     * is what later requests use for that phone.
     */
    private String signUp(String phone) {
        blockingUnaryCall(channel, AssistGrpc.METHOD_SEND_VERIFICATION_CODE, CallOptions.DEFAULT,
                SendVerificationCodeRequest.newBuilder().setPhoneNumber(phone).build());
        return blockingUnaryCall(channel, AssistGrpc.METHOD_CREATE_USER, CallOptions.DEFAULT, CreateUserRequest
                .newBuilder().setPhoneNumber(phone).setSecurityToken(backend.lastCode(phone)).build()).getSecurityToken();
    }

    /** The app's user, signed in before (true) or after (false: no stream is open yet) the service starts. */
    private User start(boolean signedInFirst, boolean friendKnown) throws InterruptedException {
        // The user is prepared in a fresh LocalDataStore and saved before the service starts, so
        // the service finds it in the store at startup.
        LocalDataStore store = new LocalDataStore(app);
        User user = store.getData().user;
        user.setLastGetMessagesTimestamp(1);
        user.setupLookup(new HashMap<>());
        // With friendKnown, the friend is saved as a contact named "Friend", which
        // syncJobFetchesMessages expects in the title. Without it, the stream test expects the
        // friend's id in the title instead.
        if (friendKnown) user.addContact(new Contact(FRIEND, "Friend"));
        if (signedInFirst) signIn(user);
        store.saveData();
        AppHost.grantNotificationAccess();  // the service's init builds the contacts' name lookup
        service = AppHost.startService();
        // Same readiness test as AssistantClientTest: null or a NullPointerException means the
        // contact directory is not built yet.
        await(() -> {
            try {
                return service.getContactDirectory() != null;
            } catch (NullPointerException notYet) {
                return false;
            }
        });
        // Switches to the User held by the service's store, so signing in after start writes into
        // the object the service uses rather than the saved copy.
        user = service.getLocalDataStore().getData().user;
        if (!signedInFirst) signIn(user);
        return user;
    }

    private void signIn(User user) {
        user.setUserId(ME);
        user.setSecurityToken(myToken);
    }

    /**
     * Sends as the friend straight to ME over gRPC, bypassing the app.
     */
    private void send(String content) {
        stub.sendMessage(SendMessageRequest.newBuilder().setUserId(FRIEND).setSecurityToken(friendToken)
                .setReceiverId(ME).setContent(content).build());
    }

    /**
     * Uses a 20 s wall-clock deadline; the assert runs before each idle, so a timeout fails with
     * "timed out".
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Notification awaitNotification() throws InterruptedException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tests expect the message notification to be posted under id 1.
        await(() -> shadowOf(manager).getNotification(1) != null);
        return shadowOf(manager).getNotification(1);
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static Intent opens(Notification n) {
        // The intent saved in the notification's PendingIntent shows which activity a tap opens
        // and with which extras.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Runs a push handler's callback off the main thread, as the push SDKs do, while the main looper runs. */
    private void onWorker(Runnable callback) throws InterruptedException {
        Thread thread = new Thread(callback);
        thread.start();
        // Waiting through await instead of join keeps the main looper idling while the callback
        // thread runs, so work it posts to the main thread can proceed.
        await(() -> !thread.isAlive());
    }

    @Test
    public void bootBroadcastStartsTheVoiceService() {
        // Clears services started earlier, so the next started service can only come from the boot
        // broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VoiceCommandService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void signedInServiceSchedulesTheSyncJobAndThePingAlarm() throws Exception {
        start(true, false);

        // The sync job is expected under id 0 with a 15 * 60 * 1000 = 900000 ms period. The ping
        // alarm repeats every 240000 ms, which is 4 minutes.
        JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(0);
        assertEquals(MessageJobService.class.getName(), job.getService().getClassName());
        assertEquals(15 * 60 * 1000, job.getIntervalMillis());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(240000L, alarm.getIntervalMs());
        assertEquals(PingAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void syncJobFetchesMessages() throws Exception {
        // Sign-in happens after start and the friend is a known contact; onStartJob, called with
        // null parameters, must fetch the message and notify.
        start(false, true);
        send("hello");
        MessageJobService job = Robolectric.buildService(MessageJobService.class).create().get();

        job.onStartJob(null);

        Notification n = awaitNotification();
        assertTrue(title(n).contains("Friend"));
        assertEquals("hello", n.extras.getString(Notification.EXTRA_TEXT));
        // A tap must open MessageActivity with the friend's id in the "userId" extra.
        assertEquals(MessageActivity.class.getName(), opens(n).getComponent().getClassName());
        assertEquals(FRIEND, opens(n).getStringExtra("userId"));
        // The job must also report itself finished once the fetch is done.
        await(() -> shadowOf(job).getIsJobFinished());
    }

    @Test
    public void pingFetchesMessagesAndSendsThePushToken() throws Exception {
        start(false, true);
        send("hello");
        ServiceController<PingService> ping = Robolectric.buildService(PingService.class).create();

        ping.startCommand(0, 1);

        assertEquals("hello", awaitNotification().extras.getString(Notification.EXTRA_TEXT));
        // Besides fetching, the ping must register the push token: the backend's record for ME has
        // to equal the instance token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), backend.pushToken(ME));
    }

    @Test
    public void streamBringsAMessageFromAnUnknownSender() throws Exception {
        User user = start(true, false);
        // Because the user signed in before start, the stream is open, and the friend's AddFriend
        // must reach the app as a new contact.
        stub.addFriend(AddFriendRequest.newBuilder().setUserId(FRIEND).setSecurityToken(friendToken)
                .setFriendId(ME).build());
        await(() -> user.getContactById(FRIEND) != null);

        send("hi");

        Notification n = awaitNotification();
        assertEquals("hi", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(title(n).contains(FRIEND));
    }

    @Test
    public void firebasePushFetchesMessages() throws Exception {
        start(false, true);
        send("hello");
        send("again");
        GoogleFirebaseMessagingService push = Robolectric.buildService(GoogleFirebaseMessagingService.class).create().get();

        // Calls the handler with an empty RemoteMessage, so the fetch cannot depend on the
        // payload. With two messages waiting, the title must contain "2" and the tap must open
        // MainActivity with "tab" 1.
        onWorker(() -> push.onMessageReceived(new RemoteMessage()));
        // Also checks that the manifest resolves the messaging action to this service.
        assertEquals(GoogleFirebaseMessagingService.class.getName(), app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name);

        Notification n = awaitNotification();
        assertTrue(title(n).contains("2"));
        assertEquals(MainActivity.class.getName(), opens(n).getComponent().getClassName());
        assertEquals(1, opens(n).getIntExtra("tab", 0));
    }

    @Test
    public void miPushPassThroughMessageFetchesMessages() throws Exception {
        start(false, true);
        send("hello");

        onWorker(() -> new MiPushMessageReceiver().onReceivePassThroughMessage(app, new MiPushMessage()));
        // Likewise checks that the receive action resolves, in the manifest, to
        // MiPushMessageReceiver.
        assertEquals(MiPushMessageReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(
                new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName()), 0).get(0).activityInfo.name);

        assertEquals("hello", awaitNotification().extras.getString(Notification.EXTRA_TEXT));
    }
}
