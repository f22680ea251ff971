/*
 * Takes text shared from another app, extracts a web URL from it and submits it as an article
 * through VoiceCommandService. onCreate finds the URL, and onResume registers for bus events and
 * binds the service. The connection callback then submits the URL, or closes the activity when
 * none was found. The AddArticleCompletedEvent shows success or failure, stores the article on
 * success and closes the screen two seconds later. onPause unregisters from the bus and unbinds.
 */
package com.syterex.assistant.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.syterex.assistant.R;
import com.syterex.assistant.binding.ProgressBinding;
import com.syterex.assistant.model.AddArticleCompletedEvent;
import com.syterex.assistant.model.Article;
import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assistant.ui.SettingItem;
import com.syterex.assistant.utility.AssistantLog;
import com.squareup.otto.Subscribe;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReceiveTextActivity extends Activity
{
    private static final String TAG = AssistantLog.tagFor(ReceiveTextActivity.class);

    private MainThreadBus bus = BusHolder.getBus();
    private boolean serviceBound = false;
    private ProgressBinding binding;
    private String sharedUrl;
    private SettingItem progressViewModel;
    private VoiceCommandService voiceCommandService;
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service)
        {
            AssistantLog.verbose(TAG, "service bound");

            serviceBound = true;

            final VoiceCommandService.LocalBinder binder = (VoiceCommandService.LocalBinder)service;

            voiceCommandService = binder.getService();

            submitUrl();
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Runs on each service connection; it needs binding, set in onCreate, and voiceCommandService,
     * set just before in onServiceConnected.
     */
    private void submitUrl()
    {
        if (sharedUrl != null)
        {
            progressViewModel = new SettingItem();
            binding.setViewModel(progressViewModel);
            voiceCommandService.getAssistantClient().addArticle(sharedUrl);
        }
        else
        {
            finish();
        }
    }

    @Keep
    @Subscribe
    public void onAddArticleCompleted(final AddArticleCompletedEvent event)
    {
        // The failure text is set first and replaced only when there is no error and an article
        // came back.
        progressViewModel.setText(getString(R.string.recieve_text_failed));

        final Article article = event.article;

        if (TextUtils.isEmpty(event.error) && article != null)
        {
            progressViewModel.setText(getString(R.string.recieve_text_added));
            voiceCommandService.getLocalDataStore().getData().user.addArticle(article);
            voiceCommandService.getLocalDataStore().saveData();
            voiceCommandService.startSynthesizer();
        }

        progressViewModel.setEnabled(true);
        // A new Handler on the calling thread delays closing by 2000 ms so the result text stays
        // visible.
        new Handler().postDelayed(() -> finish(), 2000);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_receive_text);

        final Intent intent = getIntent();
        final String action = intent.getAction();
        final String type = intent.getType();

        // Only plain-text ACTION_SEND shares are read; anything else leaves sharedUrl null, so the
        // activity closes once the service connects.
        if (Intent.ACTION_SEND.equals(action) && type != null)
        {
            if ("text/plain".equals(type))
            {
                final String url = intent.getStringExtra("com.miui.share.extra.url");

                if (!TextUtils.isEmpty(url)) // MIUI Browser
                {
                    sharedUrl = url;
                }
                else
                {
                    final String text = intent.getStringExtra(Intent.EXTRA_TEXT);

                    // (?s): shared text is often a title line with the URL on the next line.
                    if ((text != null) && Pattern.matches("(?s).*(https?://[^\\s]+).*?", text))
                    {
                        // Without DOTALL, find settles on the first line holding a URL and,
                        // because the leading .* is greedy, takes the last URL on that line. For a
                        // title line followed by a line with a URL and more words, group 1 is the
                        // URL alone, ending at the first whitespace.
                        final Matcher matcher = Pattern.compile(".*(https?://[^\\s]+).*?").matcher(text);

                        if (matcher.find())
                        {
                            sharedUrl = matcher.group(1);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        bus.unregister(this);

        // Unbinds only while connected; serviceBound turns false again if the service disconnects.
        if (serviceBound)
        {
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        bus.register(this);

        AssistantLog.verbose(TAG, "onResume");

        final Intent intent = new Intent(this, VoiceCommandService.class);

        intent.setAction("com.syterex.assistant.actions.VoiceCommandService");
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
