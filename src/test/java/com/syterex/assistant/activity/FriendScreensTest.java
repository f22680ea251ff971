package com.syterex.assistant.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.syterex.assistant.AppHost;
import com.syterex.assistant.AppLauncher;
import com.syterex.assistant.R;
import com.syterex.assistant.binding.MessageItemLeftBinding;
import com.syterex.assistant.model.AddFriendCompletedEvent;
import com.syterex.assistant.model.Contact;
import com.syterex.assistant.model.Message;
import com.syterex.assistant.model.User;
import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assistant.service.VoiceRecognizerTest;
import com.syterex.assistant.ui.CallViewModel;
import com.syterex.assistant.ui.SignOutViewModel;
import com.syterex.stubs.BackendStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Add a friend, the friend's profile, the chat with a friend (mutual-friend request, voice message) and the SMS invite. */
@RunWith(RobolectricTestRunner.class)
public class FriendScreensTest {
    /**
     * The service from Screens.start; tests call refreshContacts on it to make the app fetch what
     * friends did at the backend.
     */
    private VoiceCommandService service;
    /**
     * Read once in setUp, after sign-in; later checks read contacts and messages from this same
     * object.
     */
    private User me;

    @Before
    public void setUp() throws Exception {
        service = Screens.start();
        // The service must exist before sign-in, and the user is read only afterwards, so it is
        // the signed-in user's record.
        Screens.signIn(Screens.ME, null);
        me = service.getLocalDataStore().getData().user;
    }

    /** The friend adds me on its phone; my app learns it as the contacts tab refreshes. */
    private Contact befriend(Screens.Friend friend) throws Exception {
        // The friend acts at the backend on its own side; nothing reaches the app until it asks.
        friend.add(Screens.ME);
        // Time of the next allowed refresh, held in an array so the lambda can change it; starting
        // at 0 makes the first poll refresh at once.
        long[] next = {0};
        Screens.waitFor(() -> {     // each second, as a sync after sign-in may still be on its way
            if (System.currentTimeMillis() > next[0]) {
                // Throttled: the first poll refreshes and sets next to now+1000, so the polls in
                // the following second only re-check the condition.
                service.refreshContacts();
                next[0] = System.currentTimeMillis() + 1000;
            }
            // The contact alone is not enough: a nonzero last-get-messages time shows a message
            // fetch has also run.
            return me.getContactById(friend.id) != null && me.getLastGetMessagesTimestamp() > 0;
        });
        return me.getContactById(friend.id);
    }

    /** The friend records and sends me a voice message; my app learns it. */
    private Message voiceMessage(Screens.Friend friend, String filename, byte[] audio) throws Exception {
        // The friend must be a contact first, so the message has a Contact to land in.
        Contact contact = befriend(friend);
        // Upload comes before send, so the file is at the backend by the time the message names
        // it.
        friend.upload(filename, audio);
        friend.send(Screens.ME, filename, 0);
        service.refreshContacts();
        // Messages are found by filename, so each test uses its own name (v14.wav, v15.wav,
        // v16.wav).
        Screens.waitFor(() -> contact.getMessage(filename) != null);
        return contact.getMessage(filename);
    }

    /**
     * ManageFriendActivity is built with this same intent too, for its userId extra.
     */
    private Intent chat(String userId) {
        return new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("userId", userId);
    }

    /**
     * The cast assumes the latest dialog is a support AlertDialog.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void addFriendStoresTheNewContact() throws Exception {
        Screens.Friend friend = new Screens.Friend("+86-13800000011");
        // The form's children are reached by position: 0 the id field, 1 the alias field, 2 the
        // submit button.
        AddFriendActivity activity = Robolectric.buildActivity(AddFriendActivity.class).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        List<AddFriendCompletedEvent> answers = new ArrayList<>();
        // Collects add-friend results posted on the bus, so the first, empty submission can be
        // seen to finish even though the screen stays open.
        Object listener = new Object() {
            @Subscribe
            public void on(AddFriendCompletedEvent event) {
                answers.add(event);
            }
        };
        // Registered before the first click so its answer is not missed.
        BusHolder.getBus().register(listener);
        form.getChildAt(2).performClick();   // nothing filled in: the backend refuses and the screen stays
        // Exactly one answer, the refusal, must arrive before the screen is checked.
        Screens.waitFor(() -> answers.size() == 1);
        assertFalse(activity.isFinishing());

        ((TextView) form.getChildAt(0)).setText(friend.id);
        ((TextView) form.getChildAt(1)).setText("Wang");
        form.getChildAt(2).performClick();
        // Finishing is the sign of success; the listener is dropped afterwards because the bus
        // outlives the test.
        Screens.waitFor(activity::isFinishing);
        BusHolder.getBus().unregister(listener);

        // The alias typed into the form is the one stored with the new contact.
        assertEquals("Wang", me.getContactById(friend.id).getAlias());
    }

    @Test
    public void deletingAFriendKeepsTheOtherFriendOfTheSameAlias() throws Exception {
        // Two contacts share the alias Zhao; only the second, chosen by id, is deleted.
        Contact first = new Contact("+86-13900000001", "Zhao");
        me.addContact(first);
        me.addContact(new Contact("+86-13900000002", "Zhao"));
        ManageFriendActivity activity = Robolectric.buildActivity(ManageFriendActivity.class, chat("+86-13900000002")).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        form.getChildAt(6).performClick();   // delete
        // Confirms the deletion prompt.
        yes();
        Screens.waitFor(() -> me.getContactById("+86-13900000002") == null);

        // assertSame, not just an equal alias: the surviving contact must be the very object added
        // first.
        assertSame(first, me.getContact("Zhao"));
    }

    @Test
    public void profileAsksTheFriendForMutualFriendship() throws Exception {
        Screens.Friend friend = new Screens.Friend("+86-13800000012");
        befriend(friend);
        ManageFriendActivity activity = Robolectric.buildActivity(ManageFriendActivity.class, chat(friend.id)).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        // Child 5 of the profile form sends the request; the screen finishes once it has.
        form.getChildAt(5).performClick();
        Screens.waitFor(activity::isFinishing);

        // The request reaches the friend as a chat message holding the ask_mutual_friend_request
        // text.
        Screens.waitFor(() -> friend.messagesFrom(Screens.ME).contains(activity.getString(R.string.ask_mutual_friend_request)));
    }

    @Test
    public void acceptingAFriendRequestTellsTheFriend() throws Exception {
        Screens.Friend friend = new Screens.Friend("+86-13800000013");
        Contact contact = befriend(friend);
        // The friend asks for mutual friendship straight at the backend with its own token, then
        // writes its question with third argument 2.
        friend.call(com.syterex.assist.proto.AssistGrpc.METHOD_ASK_MUTUAL_FRIEND, com.syterex.assist.proto.AskMutualFriendRequest
                .newBuilder().setUserId(friend.id).setSecurityToken(friend.token).setFriendId(Screens.ME).build());
        friend.send(Screens.ME, "be friends?", 2);
        service.refreshContacts();
        // The message must reach the contact before the chat is opened.
        Screens.waitFor(() -> contact.getMessages().size() > 0);

        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, chat(friend.id)).setup().get();
        // Opening the chat shows a dialog about the request; yes() accepts it.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        yes();

        // The expected reply fills the accept template with the name Li.
        String accept = String.format(activity.getString(R.string.ask_mutual_friend_accept), "Li");
        Screens.waitFor(() -> friend.messagesFrom(Screens.ME).contains(accept));
    }

    @Test
    public void receivedVoiceMessageIsDownloadedAndPlayed() throws Exception {
        Screens.Friend friend = new Screens.Friend("+86-13800000014");
        // A few bytes starting with the RIFF tag; only their exact round trip is checked.
        byte[] audio = {'R', 'I', 'F', 'F', 1, 2, 3, 4};
        Message message = voiceMessage(friend, "v14.wav", audio);

        // The filename extra names the message; the test then waits for it to get a local file.
        Robolectric.buildActivity(MessageActivity.class, chat(friend.id).putExtra("filename", "v14.wav")).setup();
        Screens.waitFor(() -> message.getLocalFile() != null);

        // The downloaded file must hold the uploaded bytes exactly.
        assertArrayEquals(audio, Files.readAllBytes(Paths.get(message.getLocalFile())));
    }

    @Test
    public void voiceMessageWhoseDownloadFailsNoLongerShowsDownloading() throws Exception {
        AppHost.useServers("127.0.0.1:" + Screens.backend().getPort(), "http://127.0.0.1:1/");   // no file server answers
        Message message = voiceMessage(new Screens.Friend("+86-13800000015"), "v15.wav", new byte[] {'R', 'I', 'F', 'F'});

        // Passing means the failed fetch cleared the downloading flag instead of leaving the
        // message stuck.
        Screens.waitFor(() -> !message.getDownloading());   // an unheard message downloads as it arrives
    }

    @Test
    public void voiceMessageThePlayerCannotOpenEndsItsPlayback() throws Exception {
        Screens.Friend friend = new Screens.Friend("+86-13800000016");
        Message message = voiceMessage(friend, "v16.wav", new byte[] {'R', 'I', 'F', 'F'});
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, chat(friend.id)).setup().get();
        // The first row of the list, the voice message just received; its binding exposes the play
        // button.
        View row = ((RecyclerView) activity.findViewById(R.id.messageList)).findViewHolderForAdapterPosition(0).itemView;
        ImageView play = ((MessageItemLeftBinding) DataBindingUtil.getBinding(row)).playButton;
        // Waits for the download so the exception below is keyed to the real local path.
        Screens.waitFor(() -> message.getLocalFile() != null);
        // The file is gone by the time it is played
        ShadowMediaPlayer.addException(DataSource.toDataSource(message.getLocalFile()), new IOException("gone"));

        play.performClick();
        // Idling runs the click's playback attempt and its failure before the icon is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // The icon back on play shows the failed start ended playback.
        assertEquals(R.drawable.play_circle_outline_black, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void inviteSendsTheInstallSms() throws Exception {
        // SEND_SMS is granted up front so sending needs no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // A contact added only to the local data.
        me.addContact(new Contact("+86-13900000000", "Zhao"));
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, chat("+86-13900000000")).setup().get();

        activity.findViewById(R.id.invite).performClick();
        yes();
        // Sending may not happen at once, so the test waits for the shadow SmsManager to record
        // it.
        Screens.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);

        // The destination is the contact id without its +86- prefix: +86-13900000000 becomes
        // 13900000000.
        assertEquals("13900000000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    private static void touch(View view, int action) {
        // A synthetic touch at (0,0) with zero times; only the action matters to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void pushToTalkInAChatWithNoSuchContactDoesNothing() throws Exception {
        // No contact with this id exists in ME's data.
        ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class, chat("+86-13900000001")).setup();
        View talk = chat.get().findViewById(R.id.pushtalk);

        touch(talk, MotionEvent.ACTION_DOWN);
        touch(talk, MotionEvent.ACTION_UP);

        // The recording ripple stays hidden after the press and release.
        assertEquals(View.GONE, chat.get().findViewById(R.id.rippleLayout).getVisibility());
        chat.pause().stop().destroy();   // the bus outlives a test
    }

    @Test
    public void pushToTalkPressTakenByTheListEndsTheRecording() throws Exception {
        me.addContact(new Contact("+86-13900000000", "Zhao"));
        ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class, chat("+86-13900000000")).setup();
        View talk = chat.get().findViewById(R.id.pushtalk);

        touch(talk, MotionEvent.ACTION_DOWN);
        touch(talk, MotionEvent.ACTION_CANCEL);   // the pull-to-refresh list intercepts the gesture
        // 1.5 s covers the one-second delay before a recording ends, noted in the support test
        // below.
        AppLauncher.run(Duration.ofMillis(1500));

        assertEquals(View.GONE, chat.get().findViewById(R.id.rippleLayout).getVisibility());
        // The private recorder field is read by reflection; it must be disconnected once the
        // cancel is handled.
        assertFalse(((CallViewModel) ReflectionHelpers.getField(chat.get(), "recorder")).isConnected());
        chat.pause().stop().destroy();
    }

    @Test
    public void supportChatOfANewUserShowsSupportsMessageAndReachesSupport() throws Exception {
        // RECORD_AUDIO is granted so push-to-talk can open the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Screens.Friend support = new Screens.Friend(BackendStandIn.SUPPORT);   // support signs in with the app
        // Support's greeting is sent with third argument 4.
        support.send(Screens.ME, "hello", 4);
        service.refreshContacts();
        // Waits for both the support contact and its message, since the chat's item count is
        // checked below.
        Screens.waitFor(() -> me.getContactById(support.id) != null && me.getContactById(support.id).getMessages().size() > 0);
        // A plain activity to start from, so the intent openSupport starts can be read from its
        // shadow.
        android.app.Activity account = Robolectric.buildActivity(android.app.Activity.class).setup().get();

        new SignOutViewModel(service, account).openSupport();
        Intent intent = shadowOf(account).getNextStartedActivity();
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        // The support chat must list exactly two items once it opens with support's one message.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.messageList)).getAdapter().getItemCount());

        ShadowAudioRecord.setSource(VoiceRecognizerTest.recording());   // the microphone hears a word
        View talk = activity.findViewById(R.id.pushtalk);   // held while speaking, then let go
        touch(talk, MotionEvent.ACTION_DOWN);
        // 2.5 s of looper time while held, so the recording gets the shadow source's audio.
        AppLauncher.run(Duration.ofMillis(2500));
        touch(talk, MotionEvent.ACTION_UP);
        AppLauncher.run(Duration.ofMillis(1500));   // the recording ends a second after the release
        // The spoken word must reach support as a message from ME.
        Screens.waitFor(() -> !support.messagesFrom(Screens.ME).isEmpty());
        // Cleared so later tests do not inherit this microphone input.
        ShadowAudioRecord.clearSource();
    }
}
