/*
 * Lets the user add a friend through a CommandViewModel bound to the activity_addfriend layout.
 * When an AddFriendCompletedEvent arrives with no error, the returned contact is stamped, added to
 * the user's contacts and saved, and then the screen closes. An event carrying an error leaves the
 * screen open.
 */
package com.syterex.assistant.activity;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.syterex.assistant.R;
import com.syterex.assistant.binding.CredentialsBinding;
import com.syterex.assistant.model.AddFriendCompletedEvent;
import com.syterex.assistant.model.AppData;
import com.syterex.assistant.ui.CommandViewModel;
import com.syterex.assistant.utility.AssistantLog;
import com.squareup.otto.Subscribe;

public class AddFriendActivity extends VoiceServiceActivity {

  private static final String TAG = AssistantLog.tagFor(AddFriendActivity.class);
  private CredentialsBinding binding;

  private CommandViewModel presenter;

  @Override
  protected void onServiceReady() {
    this.presenter = new CommandViewModel(this.service);
    this.binding.setPresenter(this.presenter);
  }

  @Subscribe
  @Keep
  public void onAddFriendCompleted(AddFriendCompletedEvent event) {
    // TextUtils.isEmpty is true for both null and "", so either counts as success.
    if (TextUtils.isEmpty(event.error)) {
      AppData appData = this.service.getLocalDataStore().getData();
      // The new contact starts with the user's last get-messages timestamp as its last update
      // time.
      event.contact.setLastUpdateTime(appData.user.getLastGetMessagesTimestamp());
      appData.user.addContact(event.contact);
      // Saved before finish so the added contact is already stored when the screen closes.
      this.service.getLocalDataStore().saveData();
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.binding = DataBindingUtil.setContentView(this, R.layout.activity_addfriend);
  }
}
