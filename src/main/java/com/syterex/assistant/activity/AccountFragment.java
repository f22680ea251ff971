/*
 * Shows the account screen and embeds the settings screen inside it. onCreateView inflates
 * fragment_account and places a SettingsFragment in its frameSetting frame. The fragment listens
 * on the shared Otto bus only between onResume and onPause. When a ServiceBoundEvent arrives, it
 * stores the service and binds a SignOutViewModel and the stored user to the layout.
 */
package com.syterex.assistant.activity;

import android.app.Fragment;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syterex.assistant.R;
import com.syterex.assistant.binding.UserBinding;
import com.syterex.assistant.model.AppData;
import com.syterex.assistant.model.ServiceBoundEvent;
import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assistant.ui.SignOutViewModel;
import com.syterex.assistant.utility.AssistantLog;
import com.squareup.otto.Subscribe;

public class AccountFragment extends Fragment {

  private static final String TAG = AssistantLog.tagFor(AccountFragment.class);
  private UserBinding binding;
  private VoiceCommandService voiceCommandService;
  private SignOutViewModel presenter;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * Needs both the binding from onCreateView and the service field, so it is called only from
   * onServiceBound, after the service has been stored.
   */
  protected void setupPresenter() {
    this.presenter = new SignOutViewModel(this.voiceCommandService, this.getContext());
    AppData appData = this.voiceCommandService.getLocalDataStore().getData();
    this.binding.setListener(this.presenter);
    // The user shown comes from the service's local data store, not from the event.
    this.binding.setUser(appData.user);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    //inflate and return the layout
    binding = DataBindingUtil.inflate(inflater, R.layout.fragment_account, container, false);
    View view = binding.getRoot();

    // The child fragment manager ties the settings fragment to this fragment, and replace swaps
    // out any fragment already in the frame when the view is created again.
    SettingsFragment settingsPreferenceFragment = new SettingsFragment();
    // Display the settings fragment in its frame.
    getChildFragmentManager().beginTransaction()
                             .replace(R.id.frameSetting, settingsPreferenceFragment)
                             .commit();

    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Unregistering here balances the register in onResume, so ServiceBoundEvents posted while
    // paused are not delivered to this fragment.
    BusHolder.getBus().unregister(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    BusHolder.getBus().register(this);
  }

  @Subscribe
  @Keep
  public void onServiceBound(ServiceBoundEvent event) {
    AssistantLog.verbose(TAG, "onServiceBound");
    this.voiceCommandService = event.Service;
    setupPresenter();
  }
}
