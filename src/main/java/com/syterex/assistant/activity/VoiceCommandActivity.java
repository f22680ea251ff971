/*
 * Short-lived activity that starts a voice session on VoiceCommandService and closes when the
 * session completes. Each resume registers on the shared bus and binds to the service. When the
 * binding connects, a session starts unless the activity was launched with the LAUNCH_UI_ONLY
 * action. Any pause unregisters, unbinds and finishes the activity. Bus events either finish the
 * activity or show the progress bar.
 */
package com.syterex.assistant.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Keep;
import android.view.View;
import android.widget.ProgressBar;

import com.syterex.assistant.R;
import com.syterex.assistant.model.VoiceMessageEvent;
import com.syterex.assistant.model.VoiceSessionCompletedEvent;
import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assistant.utility.AssistantLog;
import com.squareup.otto.Subscribe;

public class VoiceCommandActivity
        extends Activity {

    private static final String TAG = AssistantLog.tagFor(VoiceCommandActivity.class);

    /**
     * Set only from the binder in onServiceConnected, so it stays null until the first connection.
     */
    private VoiceCommandService service;
    private MainThreadBus bus = BusHolder.getBus();
    private boolean bound = false;
    private final ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            AssistantLog.verbose(TAG, "service bound");
            bound = true;
            VoiceCommandService.LocalBinder binder = (VoiceCommandService.LocalBinder) service;
            VoiceCommandActivity.this.service = binder.getService();

            startVoiceCommand();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            bound = false;
        }
    };

    private ProgressBar progressBar;

    /**
     * Called only from onServiceConnected, so service is already set here.
     */
    private void startVoiceCommand() {
        AssistantLog.verbose(TAG, "starting voice command");
        if (!"LAUNCH_UI_ONLY".equals(getIntent().getAction())) {
            service.startSession();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voicecommand);

        progressBar = (ProgressBar) findViewById(R.id.barStatus);

    }

    @Override
    protected void onPause() {
        super.onPause();

        bus.unregister(this);
        if (bound) {
            unbindService(connection);
        }

        // Finishing on every pause means the activity never comes back to the foreground: leaving
        // it by any route ends it.
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        bus.register(this);

        AssistantLog.verbose(TAG, "onResume");
        Intent intent = new Intent(this, VoiceCommandService.class);
        intent.setAction("com.syterex.assistant.actions.VoiceCommandService");
        // Set here, so a pause before the connection arrives still unbinds.
        bound = bindService(intent, connection, Context.BIND_AUTO_CREATE);

    }

    @Keep
    @Subscribe
    public void onSessionCompleted(VoiceSessionCompletedEvent event) {
        this.finish();
    }

    @Keep
    @Subscribe
    public void onVoiceMessageCreated(VoiceMessageEvent event) {
        // The bar stays hidden until an event carries a non-null message, and nothing here hides
        // it again.
        if (event.message != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
