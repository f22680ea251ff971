/*
 * Sends a notification ping for each intent it handles. IntentService runs onHandleIntent on its
 * worker thread, one intent at a time, and that method binds to VoiceCommandService. The
 * connection callback sets a completion listener on AssistantClient and sends the ping, and the
 * listener sets the finished flag. The worker waits up to 10 seconds for that flag, polling every
 * 500 ms, then unbinds.
 */
package com.syterex.assistant.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.syterex.assistant.utility.AnalyticsReporter;
import com.syterex.assistant.utility.AssistantLog;

public class PingService extends IntentService {

    private static final String TAG = AssistantLog.tagFor(PingService.class);

    /**
     * Volatile because the completion listener writes it on another thread while the worker thread
     * polls it.
     */
    private volatile boolean finished = false;
    private VoiceCommandService service;
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            AssistantLog.verbose(TAG, "service bound");
            VoiceCommandService.LocalBinder b = (VoiceCommandService.LocalBinder) binder;
            service = b.getService();
            AnalyticsReporter.trackEvent("PingService Start");

            AssistantClient client = service.getAssistantClient();
            client.setCompletionListener(() -> finished = true );
            client.sendReceiveNotificationPing();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            AssistantLog.verbose(TAG, "unbound");
        }
    };

    public PingService() {
        super("PingService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent){
        // Reset for each intent so that a true from the previous ping cannot skip this wait.
        finished = false;
        Intent intent = new Intent(this, VoiceCommandService.class);
        intent.setAction("com.syterex.assistant.actions.VoiceCommandService");
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        try {
            long timeoutMillis = System.currentTimeMillis() + 10000L;
            while (!finished) {
                long timeRemain = System.currentTimeMillis() - timeoutMillis;
                if (timeRemain >= 0) {
                    break;
                }

                Thread.sleep(500);
            }
        } catch (final Exception e) {
            AssistantLog.logException(TAG, e);
        }

        AssistantLog.verbose(TAG, "done");
        AnalyticsReporter.trackEvent("PingService Stop");

        // Runs after success or timeout alike.
        unbindService(connection);
    }
}
