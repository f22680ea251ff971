package com.syterex.assistant.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import com.squareup.otto.Subscribe;
import com.syterex.assist.proto.AssistGrpc;
import com.syterex.assist.proto.CreateUserRequest;
import com.syterex.assist.proto.CreateUserResponse;
import com.syterex.assist.proto.SendVerificationCodeRequest;
import com.syterex.assistant.AppHost;
import com.syterex.assistant.activity.BusHolder;
import com.syterex.assistant.model.AppData;
import com.syterex.assistant.model.VoiceSessionCompletedEvent;
import com.syterex.stubs.BackendStandIn;
import com.syterex.stubs.SpeechStandIn;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.ClientCalls;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Shared set-up for voice-session tests: the recogniser stand-in answering the given transcripts, the backend
 * stand-in forwarding to it, and the device a session needs (a connected AirPods headset, SCO off call, a Chinese
 * TTS engine, notification-listener access, a microphone hearing one second of speech per recording) and a
 * signed-in user "+86-13800000001" (the recogniser's requests carry the user).
 * Use: {@code rig = VoiceRig.start("打开Foo"); rig.startService(); rig.session(); rig.spoken()}; then {@code stop()}.
 */
public final class VoiceRig {
    public final SpeechStandIn speech;
    public final BackendStandIn backend;
    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    public final BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
    public final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    public VoiceCommandService service;
    private volatile int sessionsDone;

    private VoiceRig(List<String> transcripts) throws IOException {
        // Robolectric keeps static fields between tests: the singleton must not hold an earlier test's application
        ReflectionHelpers.setStaticField(com.syterex.assistant.utility.PermissionManager.class, "instance", null);
        speech = SpeechStandIn.start(0, transcripts);
        backend = BackendStandIn.start(0, 0, 1, "1.0", null, null, speech.getPort());
        AppHost.useServers("127.0.0.1:" + backend.getPort(), backend.getHttpBase());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.POST_NOTIFICATIONS);
        // The user gave the app notification-listener access (the service's InitTask waits for it)
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationService.class.getName());
        // A connected AirPods headset; SCO usable off call
        shadowOf(device).setName("AirPods");
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        // A zh-CN voice: the engine reports plain Chinese as LANG_AVAILABLE
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        // Every recording: 0.5 s of silence, 1 s of a loud tone, then silence, at a microphone's pace
        // (the shadow asks the provider on each read: one source per AudioRecord)
        java.util.Map<Object, ShadowAudioRecord.AudioRecordSource> sources =
                java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(r -> sources.computeIfAbsent(r, k -> VoiceRecognizerTest.recording()));
        // The TTS engine the user picked, as MainActivity stores it
        LocalDataStore store = new LocalDataStore(app);
        store.getData().setting.ttsEngine = "com.svox.pico";
        store.saveData();
        signIn("+86-13800000001", "Me");
    }

    /** Starts the stand-ins (the recogniser answers these transcripts in turn) and sets up the device. */
    public static VoiceRig start(String... transcripts) throws IOException {
        return new VoiceRig(Arrays.asList(transcripts));
    }

    /** Signs a user up at the backend stand-in; returns its user id and security token. */
    public String[] register(String phone) {
        ManagedChannel channel = ManagedChannelBuilder.forAddress("127.0.0.1", backend.getPort()).usePlaintext().build();
        ClientCalls.blockingUnaryCall(channel, AssistGrpc.METHOD_SEND_VERIFICATION_CODE, io.grpc.CallOptions.DEFAULT,
                SendVerificationCodeRequest.newBuilder().setPhoneNumber(phone).build());
        CreateUserResponse r = ClientCalls.blockingUnaryCall(channel, AssistGrpc.METHOD_CREATE_USER,
                io.grpc.CallOptions.DEFAULT, CreateUserRequest.newBuilder().setPhoneNumber(phone)
                        .setSecurityToken(backend.lastCode(phone)).build());
        channel.shutdownNow();
        return new String[] {r.getUserId(), r.getSecurityToken()};
    }

    /** What the backend stand-in holds for a registered user: its messages by sender. */
    public com.syterex.assist.proto.GetMessagesResponse messagesOf(String[] user) {
        ManagedChannel channel = ManagedChannelBuilder.forAddress("127.0.0.1", backend.getPort()).usePlaintext().build();
        try {
            return ClientCalls.blockingUnaryCall(channel, AssistGrpc.METHOD_GET_MESSAGES, io.grpc.CallOptions.DEFAULT,
                    com.syterex.assist.proto.GetMessagesRequest.newBuilder().setUserId(user[0])
                            .setSecurityToken(user[1]).build());
        } finally {
            channel.shutdownNow();
        }
    }

    /** Signs a user up and stores it as the sign-in screen does. */
    public AppData signIn(String phone, String name) {
        String[] user = register(phone);
        LocalDataStore store = new LocalDataStore(app);
        AppData data = store.getData();
        data.user.setUserId(user[0]);
        data.user.setSecurityToken(user[1]);
        data.user.setName(name);
        store.saveData();
        return data;
    }

    /** Installs an app with a launcher activity, before startService (the session indexes apps at start). */
    public void installApp(String packageName, String label) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        addActivity(packageName, android.content.Intent.ACTION_MAIN);
    }

    /** Gives the app's activity an intent filter for this action (MAIN comes with the launcher category). */
    public void addActivity(String packageName, String action) {
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(app.getPackageManager());
        android.content.ComponentName main = new android.content.ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        android.content.IntentFilter filter = new android.content.IntentFilter(action);
        filter.addCategory(action.equals(android.content.Intent.ACTION_MAIN)
                ? android.content.Intent.CATEGORY_LAUNCHER : android.content.Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Creates the service and waits until its InitTask has made the voice session. */
    public VoiceCommandService startService() {
        service = AppHost.startService();
        BusHolder.getBus().register(this);
        loopUntil(() -> ReflectionHelpers.getField(service, "initialized"), 20000);
        // The TTS engine binds: Robolectric's TextToSpeech never calls its init listener by itself
        shadowOf(engine()).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        return service;
    }

    @Subscribe
    public void onSessionDone(VoiceSessionCompletedEvent event) {
        sessionsDone++;
    }

    /** Starts a session as the UI does and runs the main looper until the session has ended. */
    public void session() {
        session(service::startSession);
    }

    /** A headset key as Android hands it to the app's media session (MediaButtonReceiver's dispatch). */
    public void headsetKey(int keyCode) {
        Object controller = ReflectionHelpers.getField(service, "playbackController");
        android.support.v4.media.session.MediaSessionCompat.Callback callback =
                ReflectionHelpers.callInstanceMethod(controller, "getCallback");
        callback.onMediaButtonEvent(new android.content.Intent(android.content.Intent.ACTION_MEDIA_BUTTON)
                .putExtra(android.content.Intent.EXTRA_KEY_EVENT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode)));
    }

    /** Runs a trigger (a headset key, an activity...) and the main looper until a session has ended. */
    public void session(Runnable trigger) {
        int before = sessionsDone;
        trigger.run();
        loopUntil(() -> sessionsDone > before, 90000);
    }

    /** Runs the main looper, its clock in step with real time, until done or the time limit. */
    public void loopUntil(java.util.function.Supplier<Boolean> done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Everything the app spoke through TTS, in order. */
    public List<String> spoken() {
        return shadowOf(engine()).getSpokenTextList();
    }

    /** The voice session's TTS engine. */
    android.speech.tts.TextToSpeech engine() {
        Object speaker = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "voiceSession"), "ttsSpeaker");
        return ReflectionHelpers.getField(speaker, "tts");
    }

    public void stop() {
        BusHolder.getBus().unregister(this);
        if (service != null) BusHolder.getBus().unregister(service);   // the bus outlives the test
        ShadowAudioRecord.clearSource();
        backend.stop();
        speech.stop();
    }
}
