/*
 * Robolectric tests of spoken queries and the answers the app speaks. Each test primes a VoiceRig
 * with transcripts and sets up the state the query reads (a location, articles, a map app, a
 * friend on the backend). It then starts the service, runs a session, and checks rig.spoken()
 * together with effects such as the playback state, a started intent or a sent SMS. Location setup
 * comes before startService and clears AssistantUtils' static location manager. Articles are added
 * after startService, because they go into the running service's local data store. Times and dates
 * are checked against a pattern or the current clock, not against fixed text.
 */
package com.syterex.assistant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.syterex.assist.proto.AddFriendRequest;
import com.syterex.assist.proto.AssistGrpc;
import com.syterex.assistant.AppHost;
import com.syterex.assistant.AppLauncher;
import com.syterex.assistant.R;
import com.syterex.assistant.model.Article;
import com.syterex.assistant.model.Contact;
import com.syterex.assistant.model.Media;
import com.syterex.assistant.model.User;
import com.syterex.assistant.utility.AssistantUtils;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.ClientCalls;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Time, date, weather, articles, mark/skip, navigation and the yes/no/always answers, each from a transcript. */
@RunWith(RobolectricTestRunner.class)
public class VoiceQueriesTest {
    private VoiceRig rig;

    @After
    public void tearDown() {
        rig.stop();
    }

    /**
     * Primes the rig with the transcripts, runs one session, and returns everything spoken, in
     * order.
     */
    private List<String> say(String... transcripts) throws Exception {
        rig = VoiceRig.start(transcripts);
        rig.startService();
        rig.session();
        return rig.spoken();
    }

    /** The app may read the device's location; its location manager. */
    private LocationManager locationAllowed() {
        // Fine and coarse location are both granted before the service reads a position.
        shadowOf(rig.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ReflectionHelpers.setStaticField(AssistantUtils.class, "locationManager", null);   // each test has a new device
        return (LocationManager) rig.app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device is in Beijing (GPS fix) and the app may read it. */
    private void inBeijing() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9042);
        here.setLongitude(116.4074);
        // simulateLocation delivers this fix through the GPS provider to any listener the app has
        // registered.
        shadowOf(locationAllowed()).simulateLocation(here);
    }

    /** Two articles the app has synthesised; the first (newest) is "a2". */
    private void articles() {
        User user = rig.service.getLocalDataStore().getData().user;
        for (int i = 1; i <= 2; i++) {
            // Each article gets the hash id a1 or a2 and a local .wav path; the skip test checks
            // those hash ids.
            Article a = new Article("a" + i, i, 0, false, "http://a/" + i, "title" + i, "text", "", "", null);
            a.setLocalFile("/sdcard/a" + i + ".wav");
            user.addArticle(a);
        }
    }

    private PlaybackStateCompat playback() {
        // Reads the service's private MediaSessionCompat by field name; the playback state can be
        // null before anything has played, which is why the articles test checks for null first.
        MediaSessionCompat session = ReflectionHelpers.getField(rig.service, "mediaSession");
        return session.getController().getPlaybackState();
    }

    @Test
    public void timeIsSpoken() throws Exception {
        String reply = say("现在几点").get(0);
        // The hour is spoken with a period-of-day word and one or two digits, and the minutes
        // always with two digits, for example 现在是下午3点05分; the regex keeps the test independent of
        // the time it runs.
        assertTrue(reply, reply.matches("现在是(半夜|凌晨|早上|中午|下午|晚上)\\d{1,2}点\\d\\d分"));
    }

    @Test
    public void historyTabShowsTheTurnAsItHappens() throws Exception {
        rig = VoiceRig.start("几点了");
        rig.startService();
        AppHost.grantUserPermissions();
        // commit() writes the first-run flag synchronously, so the launcher activity started next
        // already reads it.
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("PREF_KEY_NOT_FIRST_TIME", true).commit();
        ActivityController<? extends Activity> main = AppLauncher.startLauncherActivity();
        RecyclerView history = main.get().findViewById(R.id.roundList);
        // The adapter is attached only after the activity has loaded, so the test waits for it
        // before taking the starting count.
        rig.loopUntil(() -> history.getAdapter() != null, 5000);
        int shown = history.getAdapter().getItemCount();

        rig.session(() -> rig.headsetKey(KeyEvent.KEYCODE_MEDIA_PLAY));
        // Waits for the list to grow past the starting count; the assertion below then requires it
        // to grow by exactly two.
        rig.loopUntil(() -> history.getAdapter().getItemCount() > shown, 2000);
        main.pause().stop().destroy();   // the bus outlives the test

        assertEquals(shown + 2, history.getAdapter().getItemCount());   // the question and the reply
    }

    @Test
    public void dateIsSpoken() throws Exception {
        String reply = say("今天几号").get(0);
        // The expected text is built with the same M月d号EEEE pattern in the Chinese locale; for a
        // Tuesday, the 5th of March, that gives 今天是3月5号星期二.
        assertEquals("今天是" + new java.text.SimpleDateFormat("M月d号EEEE", java.util.Locale.CHINESE)
                .format(new java.util.Date()), reply);
    }

    @Test
    public void weatherOfTomorrowComesFromTheBackend() throws Exception {
        rig = VoiceRig.start("明天天气怎么样");
        // The fix is set before startService, so it is in place when the service starts.
        inBeijing();
        rig.startService();
        rig.session();
        // The whole sentence is compared, so the backend's forecast values and their order in the
        // reply are both checked.
        assertEquals("明天天气多云转阴，气温10到21度，东北风3级", rig.spoken().get(0));
    }

    @Test
    public void weatherWithoutAFixSaysSoAndStopsAskingForOne() throws Exception {
        rig = VoiceRig.start("明天天气怎么样");
        // Only the permission is set up and no location is simulated, so the lookup never gets a
        // fix.
        LocationManager gps = locationAllowed();   // and no fix comes
        rig.startService();
        rig.session();
        assertEquals("查不到您现在的地点", rig.spoken().get(0));
        // After the failure no GPS listener is left registered, which shows the app stopped asking
        // for a fix.
        assertTrue(shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void articlesArePlayed() throws Exception {
        rig = VoiceRig.start("听文章");
        rig.startService();
        // Articles go into the running service's data store, so they can only be added after
        // startService.
        articles();
        rig.session();
        // Playback starts asynchronously; the loop waits up to 10 s for the state to become
        // playing and guards against the null state that comes before it.
        rig.loopUntil(() -> playback() != null && playback().getState() == PlaybackStateCompat.STATE_PLAYING, 10000);
        assertEquals("朗读文章", rig.spoken().get(0));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, playback().getState());
    }

    @Test
    public void markingTheArticleSkipsToTheNext() throws Exception {
        rig = VoiceRig.start("不要听了");
        rig.startService();
        articles();
        // Every media source reports a length of 60 s with no preparation delay, so the first
        // article is still playing when the session interrupts it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));   // long articles
        // playArticles is called directly, so the only transcript, 不要听了, is heard while an article
        // is already selected.
        rig.service.playArticles();
        rig.loopUntil(() -> rig.service.getSelectedMedia() != null, 10000);
        Media first = rig.service.getSelectedMedia();
        rig.session();
        // The comparison is by identity: the loop ends once the selected Media is a different
        // object.
        rig.loopUntil(() -> rig.service.getSelectedMedia() != first, 10000);
        assertTrue(first.getPlayed());
        // The skipped article is marked played, and the next one selected is a1, since a2 played
        // first.
        assertEquals("a1", rig.service.getSelectedMedia().getHashId());
    }

    @Test
    public void navigationOpensTheMapAtThePlace() throws Exception {
        rig = VoiceRig.start("去天安门");
        inBeijing();
        // A map activity that answers VIEW intents with the androidamap scheme is registered, so
        // the app finds a map app to open.
        ComponentName amap = new ComponentName("com.autonavi.minimap", "com.autonavi.map.activity.NewMapActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("androidamap");
        shadowOf(rig.app.getPackageManager()).addActivityIfNotPresent(amap);
        shadowOf(rig.app.getPackageManager()).addIntentFilterForActivity(amap, filter);
        rig.startService();
        rig.session();
        Intent[] map = new Intent[1];
        // Other activities may be started first, so the loop takes started intents until one uses
        // the androidamap scheme, for up to 5 s.
        rig.loopUntil(() -> {
            Intent i = shadowOf(rig.app).getNextStartedActivity();
            if (i != null && i.getData() != null && "androidamap".equals(i.getData().getScheme())) map[0] = i;
            return map[0] != null;
        }, 5000);
        assertEquals("打开高德地图开车去天安门", rig.spoken().get(0));
        // The coordinates in the intent belong to the destination, not to the device's fix, and
        // are written with six decimals.
        assertEquals("39.908700", map[0].getData().getQueryParameter("lat"));
        assertEquals("116.397500", map[0].getData().getQueryParameter("lon"));
    }

    @Test
    public void alwaysAllowsTextMessagesToAFriendWithoutTheApp() throws Exception {
        // Two transcripts: the command, then 始终 as the answer to the question whether text
        // messages to Bob are allowed.
        rig = VoiceRig.start("发快信给Bob说hello", "始终");
        String friend = "+86-13800000002";
        rig.signIn(friend, "Bob");
        String token = rig.signIn("+86-13800000001", "Ann").user.getSecurityToken();
        ManagedChannel channel = ManagedChannelBuilder.forAddress("127.0.0.1", rig.backend.getPort()).usePlaintext().build();
        // Only the add-friend call is made, without the mutual steps, which leaves Bob a friend
        // without the app, reached by SMS.
        ClientCalls.blockingUnaryCall(channel, AssistGrpc.METHOD_ADD_FRIEND, CallOptions.DEFAULT, AddFriendRequest
                .newBuilder().setUserId("+86-13800000001").setSecurityToken(token).setFriendId(friend).setRelation("Bob").build());
        // The channel is shut down at once, because nothing else in the test calls the backend
        // directly.
        channel.shutdownNow();
        shadowOf(rig.app).grantPermissions(Manifest.permission.SEND_SMS);
        rig.startService().refreshContacts();
        User user = rig.service.getLocalDataStore().getData().user;
        rig.loopUntil(() -> user.getContactById(friend) != null, 10000);
        rig.session();
        Contact bob = user.getContactById(friend);
        assertEquals(rig.app.getString(R.string.ask_allow_textmessage_spokenformat, "Bob"), rig.spoken().get(0));
        assertEquals(rig.app.getString(R.string.reply_send_textmessage, "Bob"), rig.spoken().get(1));
        // The "always" answer is stored on the contact, and the SMS goes to the contact's
        // cellphone number.
        assertTrue(bob.getAllowTextMessage());
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(bob.getCellphone(), sms.getDestinationAddress());
    }
}
