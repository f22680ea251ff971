/*
 * Shows the about screen: onCreate binds the activity_about layout and keeps its CoordinatorLayout
 * root, onServiceReady attaches an AppInfoViewModel built on the inherited service, and each
 * latest-version event received through the Otto subscriber is handed to AppUpdater together with
 * that root layout.
 */
package com.syterex.assistant.activity;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.design.widget.CoordinatorLayout;

import com.syterex.assistant.R;
import com.syterex.assistant.binding.AppInfoBinding;
import com.syterex.assistant.model.GetLatestVersionReceivedEvent;
import com.syterex.assistant.ui.AppInfoViewModel;
import com.squareup.otto.Subscribe;

public class AboutActivity extends VoiceServiceActivity {

  private AppInfoBinding binding;
  private AppInfoViewModel presenter;
  private CoordinatorLayout rootLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    binding = DataBindingUtil.setContentView(this, R.layout.activity_about);
    // Looked up once here so later version events have a layout to pass to AppUpdater.
    rootLayout = (CoordinatorLayout)this.binding.getRoot().findViewById(R.id.rootLayout);
  }

  @Override
  protected void onServiceReady() {
    // Builds the presenter only here because it needs the inherited service field.
    this.presenter = new AppInfoViewModel(this, this.service);
    this.binding.setPresenter(presenter);
  }

  @Subscribe
  @Keep
  public void onGetLatestVersionReceived(GetLatestVersionReceivedEvent event) {
    AppUpdater.checkVersion(this, event, this.rootLayout);
  }
}
