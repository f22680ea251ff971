/*
 * Runs VoiceCommandService and its AssistantClient against BackendStandIn on local ports, and
 * observes results as events posted on the shared bus. setUp points AppHost at the backend, starts
 * the service and registers the test as a subscriber, so later events collect in the events list.
 * The await helpers poll that list or a condition while idling the main looper. Sign-in always
 * takes the verification-code then createUser steps, and a second AssistantClient signs in the
 * friend for two-user tests. The last group checks the client's retry, drop and shutdown
 * behaviour, and that calls without a signed-in user log no security token.
 */
package com.syterex.assistant.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;
import com.syterex.assistant.AppHost;
import com.syterex.assistant.R;
import com.syterex.assistant.activity.ArticleFragment;
import com.syterex.assistant.activity.BusHolder;
import com.syterex.assistant.activity.ContactFragment;
import com.syterex.assistant.model.*;
import com.syterex.assistant.ui.AppInfoViewModel;
import com.syterex.assistant.ui.PhoneVerificationViewModel;
import com.syterex.assistant.utility.AssistantUtils;
import com.syterex.assistant.utility.AudioSegment;
import com.syterex.stubs.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app's service and its AssistantClient against the backend stand-in; results come as bus events. */
@RunWith(RobolectricTestRunner.class)
public class AssistantClientTest {
    /**
     * A is the app's own user wherever a test signs in; B is the friend, signed in on the second
     * client.
     */
    private static final String A = "+86-13800000001", B = "+86-13800000002";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by onEvent; await(Class) removes each event it hands out.
     */
    private final List<Object> events = new ArrayList<>();
    private BackendStandIn standIn;
    private VoiceCommandService service;
    private AssistantClient client, other;
    private User user;

    @Before
    public void setUp() throws Exception {
        // 42 and "4.2" are the values aboutRefreshGetsTheLatestVersion expects back as the latest
        // version code and name.
        standIn = BackendStandIn.start(0, 0, 42, "4.2", null, null, 0);
        AppHost.useServers("127.0.0.1:" + standIn.getPort(), standIn.getHttpBase());
        // A fixed ANDROID_ID, so every run sees the same value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        AppHost.grantNotificationAccess();  // the voice session's init: the contacts' name lookup
        service = AppHost.startService();
        client = service.getAssistantClient();
        // This is the store's own User object. Sign-in writes the id and token into it, and later
        // checks read the contacts, messages and articles the service adds to it.
        user = service.getLocalDataStore().getData().user;
        // Registration comes after the service has started, so events posted during startup are
        // not recorded.
        BusHolder.getBus().register(this);
    }

    @After
    public void tearDown() {
        BusHolder.getBus().unregister(this);
        service.onDestroy();
        if (other != null) other.shutdown();
        standIn.stop();
    }

    /**
     * Otto delivers an event to handlers for its class and supertypes, so a handler taking Object
     * receives every event posted on this bus.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    /**
     * The contact directory is built during the service's init. Until then the lookup returns null
     * or throws a NullPointerException, and both count as not ready.
     */
    private boolean initialized() {
        try {
            return service.getContactDirectory() != null;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Polls up to 400 times at 50 ms each, about 20 s. It idles the main looper each round so work
     * posted there runs, and the final assert fails with "timed out" if the condition never held.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Takes the first recorded event of the type, removes it and returns it cast. A second await
     * for the same type therefore waits for a later event, and of two matching events the earlier
     * one is returned first.
     */
    private <T> T await(Class<T> type) throws InterruptedException {
        await(() -> events.stream().anyMatch(type::isInstance));
        Object event = events.stream().filter(type::isInstance).findFirst().get();
        events.remove(event);
        return type.cast(event);
    }

    /** Signs a user in as SignInActivity does: the code the stand-in sent, then CreateUser. */
    private void signIn(AssistantClient client, User user, String phone) throws InterruptedException {
        client.sendVerificationCode(phone);
        await(SendVerificationCodeCompletedEvent.class);
        // lastCode returns the code the backend recorded for this phone, standing in for what the
        // user would type.
        client.createUser(standIn.lastCode(phone), "zh-CN", phone, new HashMap<>());
        UserCreatedEvent created = await(UserCreatedEvent.class);
        // Copying the created id and token onto the User makes later calls from this client go out
        // as that user.
        user.setUserId(created.userId);
        user.setSecurityToken(created.securityToken);
    }

    /** A second user on its own client: the app signed in as A, the friend B. */
    private AssistantClient signInBoth() throws InterruptedException {
        // Sign-in of A starts only after the service's init has finished, as initialized defines
        // it.
        await(this::initialized);
        signIn(client, user, A);
        // The friend gets a fresh AppData user and its own client. The client is kept in other so
        // tearDown shuts it down.
        User friend = new AppData().user;
        other = new AssistantClient(app, friend);
        signIn(other, friend, B);
        return other;
    }

    /**
     * Drives sign-up through PhoneVerificationViewModel bound to the service: startCountdown sends
     * the code and sendCode submits it. A null code means the one the backend sent to A. The
     * UserCreatedEvent that follows is left for the caller to await.
     */
    private PhoneVerificationViewModel signUp(String code) throws InterruptedException {
        PhoneVerificationViewModel viewModel = new PhoneVerificationViewModel();
        viewModel.setService(service);
        viewModel.setCountryCode("+86");
        viewModel.setPhoneNumber("13800000001");
        viewModel.setName("Li");
        viewModel.startCountdown();
        // The code request must succeed with an empty error before any code is entered.
        assertTrue(TextUtils.isEmpty(await(SendVerificationCodeCompletedEvent.class).error));
        viewModel.setVerificationCode(code != null ? code : standIn.lastCode(A));
        viewModel.sendCode();
        return viewModel;
    }

    @Test
    public void signUpCreatesTheUserWithTheSentCode() throws Exception {
        signUp(null);
        UserCreatedEvent created = await(UserCreatedEvent.class);
        assertEquals(A, created.userId);
        assertFalse(created.securityToken.isEmpty());
    }

    @Test
    public void wrongCodeGivesTheBadCodeError() throws Exception {
        signUp("x");
        // Submitting "x" must end in a UserCreatedEvent whose code is 2.
        assertEquals(2, await(UserCreatedEvent.class).code);
    }

    @Test
    public void signUpWithTheServerDownEndsInErrors() throws Exception {
        // With the backend stopped, both requests fail. Each result must still arrive as its
        // event, carrying a non-empty error.
        standIn.stop();
        client.sendVerificationCode(A);
        assertFalse(TextUtils.isEmpty(await(SendVerificationCodeCompletedEvent.class).error));
        client.createUser("123456", "zh-CN", A, new HashMap<>());
        assertFalse(TextUtils.isEmpty(await(UserCreatedEvent.class).error));
    }

    @Test
    public void addFriendAnswersTheContact() throws Exception {
        signInBoth();
        client.addFriend(B, "Bob");
        Contact contact = await(AddFriendCompletedEvent.class).contact;
        assertEquals(B, contact.getUserId());
        assertEquals(2, contact.getRelation());
    }

    /**
     * Hosts the fragment in a bare activity, then posts ServiceBoundEvent so the fragment receives
     * the service. Idling the main looper delivers that event.
     */
    private void show(Fragment fragment) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        BusHolder.getBus().post(new ServiceBoundEvent(service));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contactsTabReceivesTheFriendAndItsMessage() throws Exception {
        // B adds A and sends one text message before A's contacts tab exists. Opening the tab must
        // then bring in contact B with exactly that message.
        signInBoth().addFriend(A, "Li");
        other.sendMessage(A, "hello", 1);
        await(AddFriendCompletedEvent.class);
        show(new ContactFragment());
        await(() -> user.getContactById(B) != null && user.getContactById(B).getMessages().size() == 1);
        assertEquals("hello", user.getContactById(B).getMessages().get(0).getTranscript());
    }

    @Test
    public void voiceMessageIsUploadedAndDownloadedByTheReceiver() throws Exception {
        signInBoth().addFriend(A, "Li");
        service.prepareConnection();    // the notification stream: each arrival makes the app get messages
        await(NewContactAddedEvent.class);
        // 44 leading zero bytes, then 48000 bytes of samples that are zero except a middle
        // stretch. There, i runs from 16044 to 32042 in steps of 2, so the second byte of each of
        // those 8000 pairs is 0x20 and only the middle third is non-silent.
        byte[] pcm = new byte[44 + 48000];
        for (int i = 44 + 16000; i < 44 + 32000; i += 2) pcm[i + 1] = 0x20;
        File recording = new File(app.getFilesDir(), "rec.wav");
        Files.write(recording.toPath(), pcm);
        other.queueAudioUpload(recording.getPath(), "v1.wav", true);
        other.sendMessage(A, "v1.wav", 0);
        await(() -> user.getContactById(B).getMessages().size() == 1
                && user.getContactById(B).getMessages().get(0).getLocalFile() != null);
        // The received file must equal the segment extractSpeechSegment finds in the same
        // recording, the bytes from start to end of its data, rather than the whole recording.
        AudioSegment sent = AssistantUtils.extractSpeechSegment(recording.getPath());
        assertArrayEquals(Arrays.copyOfRange(sent.getData(), sent.getStart(), sent.getEnd()),
                Files.readAllBytes(new File(user.getContactById(B).getMessages().get(0).getLocalFile()).toPath()));
    }

    @Test
    public void articlesAreAddedFetchedAndUpdated() throws Exception {
        // Serves a page titled "Spring" for addArticle. It is stopped once the added article has
        // been reported.
        HttpServer page = AppHost.serve("<html><head><title>Spring</title></head><body><p>Rain.</p></body></html>"
                .getBytes(StandardCharsets.UTF_8));
        signIn(client, user, A);
        client.addArticle("http://127.0.0.1:" + page.getAddress().getPort() + "/a");
        assertEquals("Spring", await(AddArticleCompletedEvent.class).article.getTitle());
        page.stop(0);
        service.onActivityReady();      // GetArticles into the data store
        await(GetArticlesCompletedEvent.class);
        Article article = user.getArticles().get(0);
        // A position set locally must survive onActivityPaused and a fresh GetArticles, so the
        // next GetArticlesCompletedEvent has to report 5.
        article.setPosition(5);
        service.onActivityPaused();     // UpdateArticles
        service.onActivityReady();
        // This await gets the second GetArticlesCompletedEvent, because the first was consumed
        // just after onActivityReady.
        assertEquals(5, await(GetArticlesCompletedEvent.class).articles.get(0).getPosition());
    }

    @Test
    public void articlePlayQueuesTheDownloadedArticles() throws Exception {
        // The article gets a local file, as a downloaded one would. The play action must then post
        // a GenreUpdatedEvent for "Articles" whose first entry is this article.
        Article article = new Article("h1", 1000L, 0, false, "u", "t", "c", "d", "a", null);
        article.setLocalFile("/tmp/h1.wav");
        user.setUserId(A);
        user.addArticle(article);
        ArticleFragment fragment = new ArticleFragment();
        show(fragment);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_play));
        GenreUpdatedEvent queued = await(GenreUpdatedEvent.class);
        assertEquals("Articles", queued.genre);
        assertEquals(article, queued.mediaList.get(0));
    }

    @Test
    public void aboutRefreshGetsTheLatestVersion() throws Exception {
        new AppInfoViewModel(app, service).refresh();
        GetLatestVersionReceivedEvent version = await(GetLatestVersionReceivedEvent.class);
        assertEquals(42, version.versionCode);
        assertEquals("4.2", version.versionNumber);
    }

    @Test
    public void weatherForACityAndDate() {
        // getWeather and getPlace return their answers directly rather than as bus events; the
        // expected strings are what the backend replies.
        GetWeatherCompletedEvent weather = client.getWeather("北京", 0, 0, LocalDate.now().toString());
        assertEquals("晴，气温12到25度，北风2级", weather.text);
    }

    @Test
    public void placeNearestTheDestination() {
        PlaceInfo place = client.getPlace(39.9, 116.4, "天安门");
        assertEquals("北京市东城区东长安街", place.address);
        // The latitude is compared within 1e-6.
        assertEquals(39.9087, place.latitude, 1e-6);
    }

    // ---- the rules the client rests on ----

    @Test
    public void messageToAUserNotYetSignedInIsRetriedUntilDelivered() throws Exception {
        signIn(client, user, A);
        client.sendMessage(B, "hi", 1);     // B is unknown: refused, retried after 2 s
        User friend = new AppData().user;
        other = new AssistantClient(app, friend);
        signIn(other, friend, B);
        // The ping makes B's client fetch messages. The "hi" sent before B existed must then
        // arrive, listed under A.
        other.sendReceiveNotificationPing();
        MessagesReceivedEvent received = await(MessagesReceivedEvent.class);
        assertEquals("hi", received.messages.get(A).get(0).getTranscript());
    }

    @Test
    public void failingRequestGivesUpAfterThreeTriesAndTheQueueMovesOn() throws Exception {
        signIn(client, user, A);
        // Asks about a number no user has, then queues getFriendStatus behind it. The status must
        // still arrive, and no AskMutualFriendCompletedEvent may have been recorded by then.
        client.askMutualFriend("+86-19999999999");
        client.getFriendStatus();
        await(GetFriendStatusReceivedEvent.class);
        assertFalse(events.stream().anyMatch(e -> e instanceof AskMutualFriendCompletedEvent));
    }

    @Test
    public void recordingThatIsGoneIsDroppedAndTheQueueMovesOn() throws Exception {
        signIn(client, user, A);
        // The file is never written, so there is nothing to upload. The getFriendStatus queued
        // behind it must still complete.
        client.queueAudioUpload(new File(app.getFilesDir(), "gone.wav").getPath(), "gone.wav", true);
        client.getFriendStatus();
        await(GetFriendStatusReceivedEvent.class);
    }

    @Test
    public void shutdownEndsTheRetries() throws Exception {
        signIn(client, user, A);
        client.askMutualFriend("+86-19999999999");     // refused: retried after a back-off
        // Waits until the first retry is logged, then shuts the client down. One second later, no
        // second retry may appear in the log.
        await(() -> logged("Retrying operation 1 "));
        client.shutdown();
        Thread.sleep(1000);
        assertFalse(logged("Retrying operation 2 "));
    }

    /**
     * Searches Robolectric's captured log lines for tag "assistant".
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("assistant").stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void callsWithoutASignedInUserDoNotGoOut() throws Exception {
        // No user is signed in here. getLatestVersion still gets its answer, and no log line may
        // mention a security token.
        client.getFriendStatus();
        client.getMessages();
        client.addFriend(B, "Bob");
        client.getLatestVersion();
        await(GetLatestVersionReceivedEvent.class);
        assertFalse(logged("security token"));
    }
}
