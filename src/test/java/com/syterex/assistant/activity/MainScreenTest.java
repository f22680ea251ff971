package com.syterex.assistant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static io.grpc.stub.ClientCalls.blockingUnaryCall;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.syterex.assist.proto.AssistGrpc;
import com.syterex.assist.proto.CreateUserRequest;
import com.syterex.assist.proto.CreateUserResponse;
import com.syterex.assist.proto.SendVerificationCodeRequest;
import com.syterex.assist.proto.UserAttribute;
import com.syterex.assistant.AppHost;
import com.syterex.assistant.AppLauncher;
import com.syterex.assistant.R;
import com.syterex.assistant.model.User;
import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assist.proto.AddArticleRequest;
import com.syterex.assist.proto.AddFriendRequest;
import com.syterex.stubs.BackendStandIn;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The main screen's tabs and what it does on start, launched as a user does against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static final String ME = "+86-13800000001", FRIEND = "+86-13800000002";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    BackendStandIn backend;
    VoiceCommandService service;
    ActivityController<? extends Activity> main;

    @Before
    public void setUp() throws Exception {
        File apk = folder.newFile("app.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        backend = BackendStandIn.start(0, 0, 2, "1.1", apk, null, 0);
        service = AppLauncher.prepare("127.0.0.1:" + backend.getPort(), backend.getHttpBase());
    }

    @After
    public void tearDown() throws Exception {
        if (main != null) main.pause().stop().destroy();   // the bus outlives a test
        service.onDestroy();
        backend.stop();
        // FileProvider keeps its roots for the process; each test here has directories of its own
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Signs ME (a friend of FRIEND, with one saved article) up at the backend and into the app's data. */
    void signIn() throws Exception {
        HttpServer page = AppHost.serve("<title>Page One</title><p>Text</p>".getBytes(StandardCharsets.UTF_8));
        ManagedChannel channel = ManagedChannelBuilder.forAddress("127.0.0.1", backend.getPort()).usePlaintext().build();
        CreateUserResponse me = null;
        for (String phone : new String[]{FRIEND, ME}) {
            blockingUnaryCall(channel, AssistGrpc.METHOD_SEND_VERIFICATION_CODE, CallOptions.DEFAULT,
                    SendVerificationCodeRequest.newBuilder().setPhoneNumber(phone).build());
            me = blockingUnaryCall(channel, AssistGrpc.METHOD_CREATE_USER, CallOptions.DEFAULT, CreateUserRequest.newBuilder().setPhoneNumber(phone).setSecurityToken(backend.lastCode(phone))
                    .addAttributes(UserAttribute.newBuilder().setKey("name").setValue(phone == ME ? "Li" : "Wang")).build());
        }
        AssistGrpc.newBlockingStub(channel).addFriend(AddFriendRequest.newBuilder().setUserId(ME).setSecurityToken(me.getSecurityToken()).setFriendId(FRIEND).build());
        blockingUnaryCall(channel, AssistGrpc.METHOD_ADD_ARTICLE, CallOptions.DEFAULT, AddArticleRequest.newBuilder().setUserId(ME).setSecurityToken(me.getSecurityToken())
                .setArticleId("http://127.0.0.1:" + page.getAddress().getPort() + "/a").build());
        channel.shutdownNow();
        page.stop(0);
        User user = service.getLocalDataStore().getData().user;
        user.setUserId(ME);
        user.setName("Li");
        user.setSecurityToken(me.getSecurityToken());
    }

    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder s = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) AppLauncher.run(Duration.ofMillis(100));
        assertTrue(condition.getAsBoolean());
    }

    static String screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    Activity launchOnTab(int tab) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("PREF_KEY_TABINDEX", tab)
                .putBoolean("PREF_KEY_NOT_FIRST_TIME", tab != 0).commit();
        main = AppLauncher.startLauncherActivity();
        AppLauncher.run(Duration.ofMillis(300));
        return main.get();
    }

    @Test
    public void firstStartShowsHistoryWithHelpCardsUnderFourTabs() throws Exception {
        Activity activity = launchOnTab(0);

        assertTrue(screen(activity).contains("打电话|"));
        assertTrue(screen(activity).contains("助手|好友|文章|我的|"));
        RecyclerView history = activity.findViewById(R.id.roundList);
        int shown = history.getAdapter().getItemCount();
        activity.findViewById(R.id.action_help).performClick();
        AppLauncher.run(Duration.ofMillis(200));
        assertEquals(shown + 1, history.getAdapter().getItemCount());
    }

    @Test
    public void firstStartAsksTheLauncherForAShortcut() throws Exception {
        launchOnTab(0);

        Intent shortcut = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(app.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    @Test
    public void contactsTabShowsTheFriendsTheBackendKnows() throws Exception {
        signIn();
        Activity activity = launchOnTab(1);

        waitFor(() -> screen(activity).contains("Wang"));
    }

    /** The articles tab showing ME's saved article, fetched from its page. */
    Activity articlesTab() throws Exception {
        signIn();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_KEY_START_USING_ARTICLE", true).commit();
        Activity activity = launchOnTab(1);
        waitFor(() -> service.getLocalDataStore().getData().user.getArticles().size() == 1);   // fetched on start
        find(activity.getWindow().getDecorView(), "文章").performClick();
        waitFor(() -> screen(activity).contains("Page One"));
        return activity;
    }

    @Test
    public void articlesTabListsSavedArticlesFiltersAndSelects() throws Exception {
        Activity activity = articlesTab();

        RecyclerView list = activity.findViewById(R.id.articleList);
        list.getChildAt(0).performLongClick();
        AppLauncher.run(Duration.ofMillis(200));
        assertNotNull(activity.findViewById(R.id.action_delete));

        shadowOf(activity).clickMenuItem(R.id.action_showArchived);
        AppLauncher.run(Duration.ofMillis(200));
        assertFalse(screen(activity).contains("Page One"));
    }

    @Test
    @Config(shadows = {com.syterex.assistant.AppHost.SessionShadow.class, com.syterex.assistant.AppHost.ControllerShadow.class,
            com.syterex.assistant.AppHost.TransportShadow.class})
    public void playingSavedArticlesShowsThePlaybackCard() throws Exception {
        Activity activity = articlesTab();

        shadowOf(activity).clickMenuItem(R.id.action_play);
        View card = activity.findViewById(R.id.playbackControl);
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        // the service plays its silence item, titled with the app's name, while the article's audio is prepared
        assertEquals(app.getString(R.string.app_name), ((TextView) card.findViewById(R.id.title)).getText().toString());
        android.widget.ImageView button = card.findViewById(R.id.play_pause);
        assertEquals(R.drawable.pause_circle_outline_black, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        waitFor(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.play_circle_outline_black);
    }

    @Test
    public void accountTabShowsTheUserAndTheSettings() throws Exception {
        signIn();
        Activity activity = launchOnTab(3);

        waitFor(() -> screen(activity).contains(ME));
        assertTrue(screen(activity).contains("Li|"));
        assertTrue(screen(activity).contains(app.getString(R.string.setting_location_title)));
    }

    @Test
    public void aboutOffersTheNewerVersionDownloadsAndInstallsIt() throws Exception {
        Activity about = org.robolectric.Robolectric.buildActivity(AboutActivity.class).setup().get();
        AppLauncher.run(Duration.ofMillis(200));
        find(about.getWindow().getDecorView(), app.getString(R.string.about_check_update)).performClick();
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("1.1"));

        System.setSecurityManager(new SecurityManager() {   // the app exits after starting the installer
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            ((android.support.v7.app.AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> shadowOf(about).peekNextStartedActivity() != null);
        } catch (SecurityException exited) {
            assertEquals("exit 0", exited.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.syterex.assistant.provider", install.getData().getAuthority());
    }

    /** The bind sets up text-to-speech when the hourly version check is not due. */
    Activity launchForTts() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("PREF_KEY_CHECK_VERSION", System.currentTimeMillis()).commit();
        Activity activity = launchOnTab(1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);   // what the engine's service does on a device
        return activity;
    }

    @Test
    public void ttsSetupChoosesAPreferredEngine() throws Exception {
        ComponentName engine = new ComponentName("com.iflytek.speechsuite", "com.iflytek.speechsuite.TtsService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(engine);
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForService(engine, filter);
        launchForTts();

        waitFor(() -> "com.iflytek.speechsuite".equals(service.getLocalDataStore().getData().setting.ttsEngine));
    }

    @Test
    public void withoutGoogleTtsTheAppDownloadsAndInstallsIt() throws Exception {
        Activity activity = launchForTts();
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(app.getString(R.string.ask_install_googletts)));

        ((android.support.v7.app.AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith(".apk"));
    }
}
