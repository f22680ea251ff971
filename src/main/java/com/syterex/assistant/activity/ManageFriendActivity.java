/*
 * Opens the detail screen for one contact, chosen by the "userId" extra, and answers two bus
 * events for that contact. When the service is ready, the contact is looked up in the signed-in
 * user's data and bound to the layout along with a FriendViewModel. A successful mutual-friend
 * request records and sends a message, and an invite request starts the invite flow; both close
 * the screen afterwards. Both handlers rely on onServiceReady having found the contact first.
 */
package com.syterex.assistant.activity;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.syterex.assistant.R;
import com.syterex.assistant.binding.ContactDetailBinding;
import com.syterex.assistant.model.AskMutualFriendCompletedEvent;
import com.syterex.assistant.model.Contact;
import com.syterex.assistant.model.InviteFriendEvent;
import com.syterex.assistant.model.Message;
import com.syterex.assistant.model.User;
import com.syterex.assistant.ui.FriendViewModel;
import com.syterex.assistant.utility.AssistantLog;
import com.squareup.otto.Subscribe;

public class ManageFriendActivity extends VoiceServiceActivity
{
    private static final String TAG = AssistantLog.tagFor(ManageFriendActivity.class);
    private ContactDetailBinding binding;
    private String userId;
    private Contact contact;
    private User user;
    private FriendViewModel presenter;

    @Override
    protected void onServiceReady()
    {
        // With no user id or no matching contact, the method returns before the presenter and
        // contact are bound, so the layout has no data.
        if (TextUtils.isEmpty(userId)){
            return;
        }

        user = service.getLocalDataStore().getData().user;
        contact = user.getContactById(userId);

        if (contact == null){
            return;
        }

        presenter = new FriendViewModel(this, service, userId);
        presenter.setName(contact.getAlias());
        binding.setPresenter(presenter);
        binding.setContact(contact);
    }

    @Subscribe
    @Keep
    public void onAskMutualFriendCompleted(AskMutualFriendCompletedEvent evt)
    {
        // A non-empty error does nothing, and the screen stays open. On success the request text
        // is stored in the contact's local history with type 2 and saved before the same text is
        // sent with type 2, and then the screen closes.
        if (TextUtils.isEmpty(evt.error)){
            String request = getString(R.string.ask_mutual_friend_request);
            Message message = new Message("", 0, System.currentTimeMillis(), true);
            message.setTranscript(request);
            message.setType(2);
            message.setHeard(true);
            contact.addMessage(message, this, true);
            service.getLocalDataStore().saveData();
            service.getAssistantClient().sendMessage(userId, request, 2);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_managefriend);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            userId = bundle.getString("userId");
        }
    }

    @Subscribe
    @Keep
    public void onInviteFriend(InviteFriendEvent evt)
    {
        // Uses the contact and user set in onServiceReady. The screen closes only when the invite
        // flow calls the supplied callback.
        AppUpdater.inviteContact(this, contact, user.getName(), () -> finish());
    }
}
