/*
 * Drives the main screen's four tabs, the About screen and text-to-speech setup against a
 * BackendStandIn started afresh for each test. setUp starts the backend with a small APK file
 * offered as the update, opens a gRPC channel through which tests act as any user at the backend,
 * and prepares the app with AppLauncher.prepare; tearDown destroys the activity, stops the
 * service, channel and backend, and clears FileProvider's cache. A test typically signs users up
 * over the channel, writes ME's session into the app's User, chooses a tab through shared
 * preferences, launches the launcher activity, then polls with waitFor, which pumps the main
 * looper, until the screen or data shows the outcome. Screens are read through texts, which
 * flattens visible text views into one string.
 */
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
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
import com.syterex.assist.proto.GetArticlesRequest;
import com.syterex.assist.proto.SendVerificationCodeRequest;
import com.syterex.assist.proto.UserAttribute;
import com.syterex.assistant.AppHost;
import com.syterex.assistant.AppLauncher;
import com.syterex.assistant.R;
import com.syterex.assistant.model.Article;
import com.syterex.assistant.model.User;
import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assistant.utility.AssistantUtils;
import com.syterex.assist.proto.AddArticleRequest;
import com.syterex.assist.proto.AcceptMutualFriendRequest;
import com.syterex.assist.proto.AddFriendRequest;
import com.syterex.assist.proto.AskMutualFriendRequest;
import com.syterex.assist.proto.SendMessageRequest;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The main screen's tabs and what it does on start, launched as a user does against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * ME is the app's user; FRIEND and, later, ZHAO are other accounts created at the backend.
     */
    static final String ME = "+86-13800000001", FRIEND = "+86-13800000002";

    /**
     * Holds the APK file the backend offers as the update; a new folder for each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started in setUp and stopped in tearDown, so no user or article carries over between tests.
     */
    BackendStandIn backend;
    /**
     * A plain-text gRPC channel of the test's own, for calls as ME, FRIEND or Zhao.
     */
    ManagedChannel channel;
    AssistGrpc.AssistBlockingStub stub;
    /**
     * ME's security token, set by signUp.
     */
    String myToken;
    VoiceCommandService service;
    /**
     * The launched main activity, kept so tearDown can destroy it; stays null if a test never
     * launches it.
     */
    ActivityController<? extends Activity> main;

    @Before
    public void setUp() throws Exception {
        File apk = folder.newFile("app.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        // The backend gets version 1.1 and this file; the About test expects 1.1 in its dialog.
        backend = BackendStandIn.start(0, 0, 2, "1.1", apk, null, 0);
        channel = ManagedChannelBuilder.forAddress("127.0.0.1", backend.getPort()).usePlaintext().build();
        stub = AssistGrpc.newBlockingStub(channel);
        // Points the app at this backend and starts the service as the launcher does.
        service = AppLauncher.prepare("127.0.0.1:" + backend.getPort(), backend.getHttpBase());
    }

    @After
    public void tearDown() throws Exception {
        if (main != null) main.pause().stop().destroy();   // the bus outlives a test
        // Stops the service this test prepared, before its backend goes away.
        service.onDestroy();
        channel.shutdownNow();
        backend.stop();
        // FileProvider keeps its roots for the process; each test here has directories of its own
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so it is reached by reflection.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Signs a user up at the backend (its name the attribute "name"). */
    CreateUserResponse register(String phone, String name) {
        // A code must be requested first; the backend records it, and lastCode reads it back in
        // place of the SMS.
        blockingUnaryCall(channel, AssistGrpc.METHOD_SEND_VERIFICATION_CODE, CallOptions.DEFAULT,
                SendVerificationCodeRequest.newBuilder().setPhoneNumber(phone).build());
        // The verification code goes in as the security token for account creation; the response
        // carries the session token.
        return blockingUnaryCall(channel, AssistGrpc.METHOD_CREATE_USER, CallOptions.DEFAULT, CreateUserRequest.newBuilder().setPhoneNumber(phone).setSecurityToken(backend.lastCode(phone))
                .addAttributes(UserAttribute.newBuilder().setKey("name").setValue(name)).build());
    }

    /** Signs ME (a friend of FRIEND, with one saved article) up at the backend. */
    void signUp() throws Exception {
        // A local HTTP page gives the article a real URL; its title, Page One, is what the tabs
        // later show.
        HttpServer page = AppHost.serve("<title>Page One</title><p>Text</p>".getBytes(StandardCharsets.UTF_8));
        // FRIEND is registered first so ME's addFriend names an existing user.
        register(FRIEND, "Wang");
        CreateUserResponse me = register(ME, "Li");
        stub.addFriend(AddFriendRequest.newBuilder().setUserId(ME).setSecurityToken(me.getSecurityToken()).setFriendId(FRIEND).build());
        // The article id is the page's URL, path /a on the page server's port.
        blockingUnaryCall(channel, AssistGrpc.METHOD_ADD_ARTICLE, CallOptions.DEFAULT, AddArticleRequest.newBuilder().setUserId(ME).setSecurityToken(me.getSecurityToken())
                .setArticleId("http://127.0.0.1:" + page.getAddress().getPort() + "/a").build());
        page.stop(0);
        myToken = me.getSecurityToken();
    }

    /** ME signed up and in the app's data. */
    void signIn() throws Exception {
        signUp();
        // Writes id, name and token straight into the app's user, so the app acts as ME without
        // the sign-in screen.
        User user = service.getLocalDataStore().getData().user;
        user.setUserId(ME);
        user.setName("Li");
        user.setSecurityToken(myToken);
    }

    /**
     * Depth-first join of visible text views, each followed by |; hidden views and all beneath
     * them are skipped, so tab labels 助手 then 好友 give "助手|好友|". The bar lets a check such as "Li|"
     * require the text to end there.
     */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder s = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    /**
     * Returns the first text view, depth first, whose text equals the string exactly; visibility
     * is not checked.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Polls up to 100 times, pumping 100 ms of looper and wall time between checks, about 10 s at
     * most; the final assert re-evaluates and fails the test if still false.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) AppLauncher.run(Duration.ofMillis(100));
        assertTrue(condition.getAsBoolean());
    }

    static String screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /**
     * The latest dialog created, possibly already dismissed, so callers also check isShowing.
     */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    Activity launchOnTab(int tab) throws Exception {
        // Committed before launch, so the activity finds them on creation; NOT_FIRST_TIME is false
        // only for tab 0, which the first-start tests rely on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("PREF_KEY_TABINDEX", tab)
                .putBoolean("PREF_KEY_NOT_FIRST_TIME", tab != 0).commit();
        main = AppLauncher.startLauncherActivity();
        // 300 ms lets work posted during start run.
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
        // The help action must add exactly one card to the history list.
        activity.findViewById(R.id.action_help).performClick();
        AppLauncher.run(Duration.ofMillis(200));
        assertEquals(shown + 1, history.getAdapter().getItemCount());
    }

    @Test
    public void firstStartAsksTheLauncherForAShortcut() throws Exception {
        launchOnTab(0);

        // get() fails the test if no broadcast with this action was sent.
        Intent shortcut = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
        Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(app.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    /** The list's row that shows the text, or null. */
    static View row(RecyclerView list, String text) {
        // Only attached children are searched, so an off-screen row counts as absent; the row view
        // returned is compared by identity with getChildAt(0).
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    static final String ZHAO = "+86-13800000003";
    /**
     * Zhao's session token, set by contactsTab.
     */
    String zhaoToken;

    /** ME's contacts tab, listing FRIEND (Wang) and Zhao, whom ME has added. */
    RecyclerView contactsTab() throws Exception {
        // ME is signed in, already a friend of FRIEND, before Zhao is added.
        signIn();
        zhaoToken = register(ZHAO, "Zhao").getSecurityToken();
        stub.addFriend(AddFriendRequest.newBuilder().setUserId(ME).setSecurityToken(myToken).setFriendId(ZHAO).build());
        // Tab 1 holds the contacts list R.id.contact.
        RecyclerView list = launchOnTab(1).findViewById(R.id.contact);
        // Both rows must be on screen before the test acts.
        waitFor(() -> row(list, "Wang") != null && row(list, "Zhao") != null);
        return list;
    }

    @Test
    public void contactsTabShowsTheFriendsAndATapOpensTheChatOfTheRowAfterItMoves() throws Exception {
        RecyclerView list = contactsTab();

        // Zhao writes: as the app fetches it, his row moves to the top
        stub.sendMessage(SendMessageRequest.newBuilder().setUserId(ZHAO).setSecurityToken(zhaoToken).setReceiverId(ME)
                .setContent("hello").build());
        // Makes the app fetch Zhao's message now.
        service.requestMessages();
        // View identity: Zhao's row must be the first child once the list has moved it.
        waitFor(() -> list.getChildAt(0) == row(list, "Zhao"));
        // Clicking after the move must open Zhao's chat, not the chat of whoever held that
        // position before.
        row(list, "Zhao").performClick();

        assertEquals(ZHAO, shadowOf(main.get()).getNextStartedActivity().getStringExtra("userId"));
    }

    @Test
    public void aFriendWhoAcceptsIsListedWithTheMutualFriendsNewestFirst() throws Exception {
        RecyclerView list = contactsTab();
        // Stopped but not destroyed, so restart().resume() later returns to the same list.
        main.pause().stop();

        // Zhao accepts ME's request for mutual friendship and writes; the app learns it while away
        stub.askMutualFriend(AskMutualFriendRequest.newBuilder().setUserId(ME).setSecurityToken(myToken).setFriendId(ZHAO).build());
        // Zhao accepts the request ME made just above.
        stub.acceptMutualFriend(AcceptMutualFriendRequest.newBuilder().setUserId(ZHAO).setSecurityToken(zhaoToken)
                .setFriendId(ME).build());
        stub.sendMessage(SendMessageRequest.newBuilder().setUserId(ZHAO).setSecurityToken(zhaoToken).setReceiverId(ME)
                .setContent("hello").build());
        service.refreshContacts();
        User user = service.getLocalDataStore().getData().user;
        // Waits for both the relation value and a set update time before going back to the screen.
        waitFor(() -> user.getContactById(ZHAO).getRelation() == 3 && user.getContactById(ZHAO).getLastUpdateTime() > 0);
        // Back in the foreground, the list must reflect what changed while away.
        main.restart().resume();

        waitFor(() -> list.getChildAt(0) == row(list, "Zhao"));   // mutual now, and the newest
    }

    @Test
    public void newMessagesNotificationOpensTheContactsTab() throws Exception {
        signIn();
        User user = service.getLocalDataStore().getData().user;
        user.setLastGetMessagesTimestamp(1);   // synced before
        launchOnTab(0);
        service.refreshContacts();
        // FRIEND must be a contact before the user leaves.
        waitFor(() -> user.getContactById(FRIEND) != null);
        main.pause().stop();   // the user leaves the app on 助手

        // signUp kept no token for FRIEND, so FRIEND registers again for one.
        String wang = register(FRIEND, "Wang").getSecurityToken();
        // Two messages, so the title's count reads 2.
        for (String text : new String[] {"one", "two"}) {
            stub.sendMessage(SendMessageRequest.newBuilder().setUserId(FRIEND).setSecurityToken(wang).setReceiverId(ME)
                    .setContent(text).build());
        }
        service.requestMessages();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for notification 1, which carries the new-messages title.
        waitFor(() -> shadowOf(manager).getNotification(1) != null);
        assertEquals(String.format(app.getString(R.string.notification_newmessages_title), 2),
                shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        // main is replaced by the controller deliver returns for the notification's saved intent.
        main = AppHost.deliver(main, shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent());
        AppLauncher.run(Duration.ofMillis(300));

        // The tab switched from 助手 to contacts, shown as a ContactFragment in R.id.content.
        assertTrue(main.get().getFragmentManager().findFragmentById(R.id.content) instanceof ContactFragment);
    }

    @Test
    public void articlesThatArriveAfterSigningInFromTheTabAreListed() throws Exception {
        // Signed up at the backend, but not in the app.
        signUp();
        Activity activity = launchOnTab(2);
        activity.findViewById(R.id.btnSignin).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        main.pause().stop();
        // Sign-in happens while the main screen is stopped, against this test's backend.
        Screens.signIn(backend, ME, null);
        main.restart().resume();

        // The one article signUp saved must arrive after the sign-in.
        waitFor(() -> service.getLocalDataStore().getData().user.getArticles().size() == 1);
        activity.findViewById(R.id.start).performClick();
        waitFor(() -> screen(activity).contains("Page One"));
    }

    @Test
    public void articlesTabMenuWorksWhileSignedOut() throws Exception {
        Activity activity = launchOnTab(2);

        ((android.widget.ToggleButton) shadowOf(activity).getOptionsMenu().findItem(R.id.action_toggle_newold)
                .getActionView().findViewById(R.id.toggleOldFirst)).setChecked(true);
        // Toggling order and archive view without a user must leave the sign-in prompt visible.
        shadowOf(activity).clickMenuItem(R.id.action_showArchived);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.askToSignin).getVisibility());
    }

    /** The articles tab showing ME's saved article, fetched from its page. */
    Activity articlesTab() throws Exception {
        signIn();
        // Committed before launch, when the activity reads preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREF_KEY_START_USING_ARTICLE", true).commit();
        Activity activity = launchOnTab(1);
        waitFor(() -> service.getLocalDataStore().getData().user.getArticles().size() == 1);   // fetched on start
        // Switches tabs by tapping the 文章 label, found by its text.
        find(activity.getWindow().getDecorView(), "文章").performClick();
        waitFor(() -> screen(activity).contains("Page One"));
        return activity;
    }

    /** How many articles the backend holds for ME. */
    int articlesAtBackend() {
        // Read from the backend, so checks see what the app has sent rather than its local list.
        return stub.getArticles(GetArticlesRequest.newBuilder().setUserId(ME).setSecurityToken(myToken).build()).getArticlesCount();
    }

    @Test
    public void articlesTabListsFiltersAndDeletesSavedArticles() throws Exception {
        Activity activity = articlesTab();

        // Showing archived hides the unarchived article; the second click returns to the normal
        // list.
        shadowOf(activity).clickMenuItem(R.id.action_showArchived);
        AppLauncher.run(Duration.ofMillis(200));
        assertFalse(screen(activity).contains("Page One"));
        shadowOf(activity).clickMenuItem(R.id.action_showArchived);
        AppLauncher.run(Duration.ofMillis(200));

        RecyclerView list = activity.findViewById(R.id.articleList);
        // Long-presses the first row, then deletes it with action_delete.
        list.getChildAt(0).performLongClick();
        AppLauncher.run(Duration.ofMillis(200));
        activity.findViewById(R.id.action_delete).performClick();
        AppLauncher.run(Duration.ofMillis(200));
        assertFalse(screen(activity).contains("Page One"));
        main.pause().stop().destroy();   // leaving the app sends the remaining articles
        // Cleared so tearDown does not destroy it a second time.
        main = null;
        // The deletion only has to reach the backend after the app is left, hence the wait.
        waitFor(() -> articlesAtBackend() == 0);
    }

    @Test
    public void articleDeletedInTheReaderStaysGoneOnTheTabAndAtTheBackend() throws Exception {
        Activity activity = articlesTab();
        ((RecyclerView) activity.findViewById(R.id.articleList)).getChildAt(0).performClick();
        // The intent the tap started is replayed into a real ArticleDetailActivity.
        Intent reader = shadowOf(activity).getNextStartedActivity();
        main.pause().stop();

        ActivityController<ArticleDetailActivity> detail = Robolectric.buildActivity(ArticleDetailActivity.class, reader).setup();
        AppLauncher.run(Duration.ofMillis(300));
        shadowOf(detail.get()).clickMenuItem(R.id.action_delete);
        // The reader is gone before the main screen resumes, so the tab is checked afterwards.
        detail.pause().stop().destroy();
        main.restart().resume();

        waitFor(() -> articlesAtBackend() == 0);
        // Once the backend is empty, another half second lets the app's own list update before
        // both data and screen are checked.
        AppLauncher.run(Duration.ofMillis(500));
        assertTrue(service.getLocalDataStore().getData().user.getArticles().isEmpty());
        assertFalse(screen(activity).contains("Page One"));
    }

    @Test
    @Config(shadows = {com.syterex.assistant.AppHost.SessionShadow.class, com.syterex.assistant.AppHost.ControllerShadow.class,
            com.syterex.assistant.AppHost.TransportShadow.class})
    public void playingSavedArticlesShowsThePlaybackCard() throws Exception {
        // Google's engine, known to the app, speaks Chinese; an article plays for a minute
        installTtsEngine(new ComponentName("com.google.android.tts", "com.google.android.tts.Service"));
        // Chinese is made available in the TTS shadow.
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.CHINA);
        // Marked installed so the app does not ask to install Google TTS, as it does in the last
        // test.
        AssistantUtils.setGoogleTtsInstalled(app, true);
        // Every media source reports 60000 ms, so playback lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity activity = articlesTab();

        // The engine's part: it binds, and tells when the article's audio file is written
        Object synthesizer = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "synthesizeJob"), "synthesizer");
        // The synthesizer and its TextToSpeech are private fields of the service's synthesize job,
        // reached by reflection.
        TextToSpeech tts = ReflectionHelpers.getField(synthesizer, "tts");
        // Reports a successful engine start, as the bound engine would.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // A pending callback shows the synthesizer has queued the article.
        waitFor(() -> ReflectionHelpers.getField(synthesizer, "pendingCallback") != null);
        Article article = service.getLocalDataStore().getData().user.getArticles().get(0);
        // Completes the utterance whose id is the article's hash id, as the engine does once the
        // file is written.
        shadowOf(tts).getUtteranceProgressListener().onDone(article.getHashId());
        waitFor(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.action_play).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_play);
        View card = activity.findViewById(R.id.playbackControl);
        TextView title = card.findViewById(R.id.title);
        // The card must be visible and titled with the article.
        waitFor(() -> card.getVisibility() == View.VISIBLE && "Page One".contentEquals(title.getText()));
        android.widget.ImageView button = card.findViewById(R.id.play_pause);
        // The pause icon shows while playing; the click must switch it back to play.
        waitFor(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.pause_circle_outline_black);
        button.performClick();
        waitFor(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.play_circle_outline_black);
    }

    @Test
    public void accountTabShowsTheUserAndTheSettings() throws Exception {
        signIn();
        Activity activity = launchOnTab(3);

        // ME's phone number shows once the tab has loaded the user.
        waitFor(() -> screen(activity).contains(ME));
        assertTrue(screen(activity).contains("Li|"));
        // The settings appear on the same tab, checked by the location setting's title.
        assertTrue(screen(activity).contains(app.getString(R.string.setting_location_title)));
    }

    @Test
    public void aboutOffersTheNewerVersionDownloadsAndInstallsIt() throws Exception {
        // The About screen is built on its own, without the main screen.
        Activity about = org.robolectric.Robolectric.buildActivity(AboutActivity.class).setup().get();
        AppLauncher.run(Duration.ofMillis(200));
        find(about.getWindow().getDecorView(), app.getString(R.string.about_check_update)).performClick();
        // The update check finds version 1.1, the one setUp gave the backend.
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("1.1"));

        System.setSecurityManager(new SecurityManager() {   // the app exits after starting the installer
            // Everything is allowed except System.exit, which becomes a SecurityException carrying
            // the status.
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        // Either the exit is caught with status 0 or the installer start is seen; both paths lead
        // to the same intent checks.
        try {
            ((android.support.v7.app.AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> shadowOf(about).peekNextStartedActivity() != null);
        } catch (SecurityException exited) {
            assertEquals("exit 0", exited.getMessage());
        } finally {
            // Always removed, so later tests run with no security manager.
            System.setSecurityManager(null);
        }
        // The install intent must view the APK as a package archive through the app's FileProvider
        // authority.
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.syterex.assistant.provider", install.getData().getAuthority());
    }

    /** A text-to-speech engine installed on the device: its service answers the engines' intent. */
    void installTtsEngine(ComponentName engine) {
        // Registers the engine's service, then a filter for the TTS service action with the
        // default category, so the engine can be found by that intent.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(engine);
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForService(engine, filter);
    }

    /** The bind sets up text-to-speech when the hourly version check is not due. */
    Activity launchForTts() throws Exception {
        // A check time of now means the hourly version check is not due.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("PREF_KEY_CHECK_VERSION", System.currentTimeMillis()).commit();
        Activity activity = launchOnTab(1);
        // The TextToSpeech the app created while binding.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);   // what the engine's service does on a device
        return activity;
    }

    @Test
    public void ttsSetupChoosesAPreferredEngine() throws Exception {
        // Only this engine is installed; the app must choose it.
        installTtsEngine(new ComponentName("com.iflytek.speechsuite", "com.iflytek.speechsuite.TtsService"));
        launchForTts();

        // The chosen engine's package is saved in the settings.
        waitFor(() -> "com.iflytek.speechsuite".equals(service.getLocalDataStore().getData().setting.ttsEngine));
    }

    @Test
    public void withoutGoogleTtsTheAppDownloadsAndInstallsIt() throws Exception {
        Activity activity = launchForTts();
        // Google TTS is neither installed nor marked installed here, so the app asks.
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(app.getString(R.string.ask_install_googletts)));

        ((android.support.v7.app.AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Accepting must lead to an install intent for a downloaded .apk.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith(".apk"));
    }
}
