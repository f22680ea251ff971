/*
 * Shows the conversation with one contact and lets the user record and send voice messages to it.
 * onCreate takes the userId from the intent. Once the voice service is ready, onServiceReady looks
 * up the contact, fills items with its last ten messages plus a trailing null slot, and attaches
 * the adapter. A swipe-to-refresh then prepends older messages twenty at a time. New messages
 * arrive through onMessageAdded, and bus events drive sending an uploaded recording and the reply
 * after a mutual-friend accept. onPause detaches the contact callbacks and marks the shown text
 * messages heard, and onDestroy releases the audio player and view models.
 */
package com.syterex.assistant.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.syterex.assistant.BR;
import com.syterex.assistant.R;
import com.syterex.assistant.binding.MessageListBinding;
import com.syterex.assistant.model.AcceptMutualFriendCompletedEvent;
import com.syterex.assistant.model.AppData;
import com.syterex.assistant.model.Contact;
import com.syterex.assistant.model.Message;
import com.syterex.assistant.model.VoiceRecordingUploadedEvent;
import com.syterex.assistant.ui.AudioPlayer;
import com.syterex.assistant.ui.CallViewModel;
import com.syterex.assistant.ui.MessageAdapter;
import com.syterex.assistant.ui.MessageViewModel;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends VoiceServiceActivity
{
    private static final String TAG = AssistantLog.tagFor(MessageActivity.class);

    private MessageListBinding binding;
    private RecyclerView recyclerView;
    private RelativeLayout rippleLayout;
    private ImageButton rippleButton;
    private RippleDrawable rippleDrawable;
    private String userId;
    private String filename;
    private Contact contact;
    private FloatingActionButton pushTalkButton;
    private FloatingActionButton inviteButton;
    private AppData appData;
    /**
     * Index into contact.getMessages() of the oldest message now in items; 0 means nothing older
     * is left to load.
     */
    private int messageOffset;
    /**
     * Message view models in display order, ending with one null slot that every insert keeps
     * last; null until onServiceReady finds a contact.
     */
    private List<MessageViewModel> items;
    private AudioPlayer audioPlayer;
    private MessageAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Created in onServiceReady; while it is null the push-to-talk touch handler ignores touches.
     */
    private CallViewModel recorder;

    /**
     * Set on the contact in onServiceReady and cleared in onPause. It inserts the new message just
     * above the trailing null slot and scrolls to it, so with items of size 11 the message lands
     * at index 10.
     */
    private Contact.OnMessageAdded onMessageAdded = (message) ->
    {
        final int index = addMessageItem(message);
        adapter.notifyItemInserted(index);
        recyclerView.scrollToPosition(index);
    };

    // Refreshes the whole list when the contact's unheard message count changes
    private Observable.OnPropertyChangedCallback propertyCallback = new Observable.OnPropertyChangedCallback()
    {
        @Override
        public void onPropertyChanged(final Observable sender, final int propertyId)
        {
            if (propertyId == BR.unHeardMessageCount)
            {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private void addPropertyCallback(final Contact contact)
    {
        contact.addOnPropertyChangedCallback(propertyCallback);
    }

    private void sendVoiceRecording(final VoiceRecordingUploadedEvent event)
    {
        service.sendAudioMessage(contact, event.wavFilename);
    }

    /**
     * Inserts before the trailing null slot and returns that position. With items = [m1, m2,
     * null], the new model goes to index 2 and null moves to 3. Items must already hold the null
     * slot, or the index would be -1.
     */
    private int addMessageItem(final Message message)
    {
        final int index = items.size() - 1;

        items.add(index, new MessageViewModel(message, audioPlayer));

        return index;
    }

    private void removePropertyCallback(final Contact contact)
    {
        if (contact != null)
        {
            contact.removeOnPropertyChangedCallback(propertyCallback);
        }
    }

    /**
     * True for a message that is not yet heard, is a text message, has type value 2 and has
     * getLeftToRight false; onServiceReady uses it to decide whether to raise the mutual-friend
     * dialog.
     */
    private boolean isUnheardTextMessage(final Message message)
    {
        return !message.getHeard() &&
            message.isTextMessage() &&
            2 == message.getType() &&
            !message.getLeftToRight();
    }

    /**
     * Asks for SEND_SMS only when it is not already granted; it is called on every invite click
     * and on every push-to-talk touch event.
     */
    private void requestSmsPermission()
    {
        if (!AssistantUtils.hasPermissions(this, new String[]{Manifest.permission.SEND_SMS}))
        {
            AssistantUtils.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS});
        }
    }

    /**
     * Prepends up to 20 older messages and always stops the refresh spinner. With 25 messages,
     * onServiceReady leaves messageOffset at 15; a refresh sets end to 15, clamps the offset to 0
     * and inserts messages 0..14. A second refresh finds the offset at 0 and only stops the
     * spinner.
     */
    private void loadOlderMessages()
    {
        if (messageOffset > 0)
        {
            final int end = messageOffset;
            final List<Message> messages = contact.getMessages();
            messageOffset -= 20;

            if (messageOffset < 0) messageOffset = 0;

            // index rises with each insert so the batch keeps its chronological order above the
            // rows already shown, instead of being reversed.
            int index = 0;
            for (Message message : messages.subList(messageOffset, end))
            {
                items.add(index, new MessageViewModel(message, audioPlayer));
                adapter.notifyItemInserted(index++);
            }
        }

        swipeRefresh.setRefreshing(false);
    }


    /**
     * Yes asks the server to accept the friendship, and the result comes back through
     * onAcceptMutualFriendCompleted. No sends a rejection text as message type 3, removes the
     * contact locally and on the server, and closes the screen.
     */
    private void askMutualFriend()
    {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getString(R.string.ask_mutual_friend));
        alertDialogBuilder.setMessage(String.format(getString(R.string.ask_mutual_friend_messageformat), contact.getAlias(), userId));

        alertDialogBuilder.setPositiveButton(getString(R.string.yes),
            (dialog, id) -> service.getAssistantClient().acceptMutualFriend(userId))
            .setNegativeButton(getString(R.string.no),
                (dialog, id) ->
                {
                    dialog.dismiss();

                    final String alert = String.format(getString(R.string.ask_mutual_friend_reject), appData.user.getName());

                    service.getAssistantClient().sendMessage(userId, alert, 3);
                    service.getLocalDataStore().getData().user.deleteContact(userId);
                    service.getAssistantClient().deleteFriend(userId);
                    finish();
                })
            .create()
            .show();
    }

    @Override
    protected void onServiceReady()
    {
        // appData is loaded before either early return because the invite handler and both
        // mutual-friend replies read the user's name from it.
        appData = service.getLocalDataStore().getData();

        // Without a userId or a matching contact the screen stays empty: items, adapter and
        // recorder remain null.
        if (TextUtils.isEmpty(userId))
        {
            return;
        }

        // Its result is not used here; the list below is built from the messages already stored on
        // the contact.
        service.getAssistantClient().getMessages();
        contact = service.getLocalDataStore().getData().user.getContactById(userId);

        if (contact == null)
        {
            return;
        }

        recorder = new CallViewModel(service, contact);
        binding.setViewModel(recorder);
        setTitle(contact.getAlias());
        addPropertyCallback(contact);

        items = new ArrayList<>();
        // This null entry is the trailing slot that addMessageItem and onMessageAdded keep at the
        // end.
        items.add(null);

        final List<Message> messages = contact.getMessages();
        contact.setOnMessageAdded(onMessageAdded);

        // Shows at most the last ten messages. With 25 stored, an offset of 15 selects indexes
        // 15..24; with 4 stored, the offset clamps to 0 and all four show.
        messageOffset = messages.size() - 10;

        if (messageOffset < 0) messageOffset = 0;

        boolean asked = false;

        for (Message message : messages.subList(messageOffset, messages.size()))
        {
            addMessageItem(message);

            // The dialog is raised once, for the first matching message in the shown range.
            if (!asked && isUnheardTextMessage(message))
            {
                askMutualFriend();
                asked = true;
            }
        }

        adapter = new MessageAdapter(items);
        recyclerView.setAdapter(adapter);

        // When the activity is opened with a filename extra, the matching message is downloaded
        // and played at once and all of this app's notifications are cleared.
        final Message message = filename == null ? null : contact.getMessage(filename);

        if (message != null)
        {
            message.downloadAndPlay(this, null);
            ((NotificationManager)getSystemService(Context.
                NOTIFICATION_SERVICE)).cancelAll();
        }
    }

    /**
     * On success this records a local, already-heard message of type 3 carrying the acceptance
     * text, saves the data store and sends the same text to the contact; on error it does nothing.
     */
    @Keep
    @Subscribe
    public void onAcceptMutualFriendCompleted(final AcceptMutualFriendCompletedEvent event)
    {
        if (TextUtils.isEmpty(event.error))
        {
            final Message message = new Message("", 0, System.currentTimeMillis(), true);
            final String alert = String.format(getString(R.string.ask_mutual_friend_accept), appData.user.getName());

            message.setTranscript(alert);
            message.setType(3);
            message.setHeard(true);
            contact.addMessage(message, this, true);
            service.getLocalDataStore().saveData();
            service.getAssistantClient().sendMessage(userId, alert, 3);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_message);
        recyclerView = (RecyclerView)findViewById(R.id.messageList);
        rippleLayout = (RelativeLayout)findViewById(R.id.rippleLayout);
        rippleButton = (ImageButton)findViewById(R.id.rippleButton);
        // The button's background must be a RippleDrawable, because the touch handler sets its
        // state by hand to show the press effect.
        rippleDrawable = (RippleDrawable)rippleButton.getBackground();

        inviteButton = (FloatingActionButton)findViewById(R.id.invite);
        inviteButton.setOnClickListener((view) ->
        {
            requestSmsPermission();
            AppUpdater.inviteContact(this, contact, appData.user.getName(), null);
        });

        pushTalkButton = (FloatingActionButton)findViewById(R.id.pushtalk);

        // Returning false leaves the touch unconsumed. A touch is ignored until onServiceReady has
        // made the recorder, and a press while the recorder is busy. Release, or a cancelled
        // press, clears the ripple state, hides its layout 500 ms later and stops recording.
        pushTalkButton.setOnTouchListener((view, motionEvent) ->
        {
            requestSmsPermission();

            if (recorder == null) return false;

            switch (motionEvent.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    if (recorder.isConnected()) return false;

                    rippleLayout.setVisibility(View.VISIBLE);

                    rippleDrawable.setState(new int[]{
                        android.R.attr.state_pressed,
                        android.R.attr.state_enabled,
                    });

                    recorder.startCall();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    rippleDrawable.setState(new int[]{});

                    new Handler().postDelayed(() ->
                    {
                        rippleLayout.setVisibility(View.GONE);
                    }, 500);

                    recorder.stopCall();
                    break;
            }

            return false;
        });

        audioPlayer = new AudioPlayer();

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        // Stacking from the end keeps the newest messages, at the bottom, in view when the list
        // opens.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(this::loadOlderMessages);

        // The feedback action opens a fixed conversation. Any other launch reads userId and the
        // optional filename from the extras, and with no extras userId stays null, so
        // onServiceReady returns early.
        if ("com.syterex.assistant.actions.Feedback".equals(getIntent().getAction()))
        {
            userId = "+86-00000000001";
        }
        else
        {
            final Bundle bundle = getIntent().getExtras();

            if (bundle != null)
            {
                userId = bundle.getString("userId");
                filename = bundle.getString("filename", null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.message, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Each view model is disposed except the trailing null slot; items is null if
        // onServiceReady never built the list.
        audioPlayer.release();

        if (items != null)
        {
            for (MessageViewModel item : items)
            {
                if (item != null) item.dispose();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // The profile action opens ManageFriendActivity for this same userId.
        if (item.getItemId() == R.id.action_userprofile)
        {
            final Intent intent = new Intent(this, ManageFriendActivity.class);

            intent.putExtra("userId", userId);
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Detaching stops list inserts and unheard-count refreshes while the screen is paused.
        if (contact != null)
        {
            contact.setOnMessageAdded(null);
            removePropertyCallback(contact);
        }

        // On leaving, every text message in the shown list is marked heard, whether or not it was
        // opened; voice messages are left as they are.
        if (items != null)
        {
            for (MessageViewModel item : items)
            {
                if (item != null &&
                    item.getMessage().isTextMessage())
                {
                    item.getMessage().setHeard(true);
                }
            }
        }
    }

    /**
     * When the contact allows text messages, the recording is sent at once. Otherwise a dialog
     * offers sending once (yes), not sending (no), or always allowing it, which also saves the
     * setting before sending.
     */
    @Keep
    @Subscribe
    public void onVoiceRecordingUploaded(final VoiceRecordingUploadedEvent event)
    {
        if (contact.getAllowTextMessage())
        {
            sendVoiceRecording(event);
            return;
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getString(R.string.ask_allow_textmessage));
        alertDialogBuilder.setMessage(String.format(getString(R.string.ask_allow_textmessage_messageformat),
            contact.getAlias(),
            userId,
            contact.getAlias()));

        alertDialogBuilder.setPositiveButton(getString(R.string.yes), (dialog, id) ->
        {
            dialog.dismiss();
            sendVoiceRecording(event);
        }).setNegativeButton(getString(R.string.no),
            (dialog, id) ->
            {
                dialog.dismiss();
            }).setNeutralButton(getString(R.string.always),
            (dialog, id) ->
            {
                dialog.dismiss();
                contact.setAllowTextMessage(true);
                service.getLocalDataStore().saveData();
                sendVoiceRecording(event);
            })
            .create()
            .show();
    }
}
