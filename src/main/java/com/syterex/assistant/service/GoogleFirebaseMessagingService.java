/*
 * Turns each incoming Firebase message into a message fetch. It binds to VoiceCommandService, and
 * when the binding arrives the connection asks the service's AssistantClient for messages. The
 * receiving call then polls the shared done flag every 500 ms for up to 10 seconds and unbinds,
 * whether or not the fetch finished. The message payload is only logged and does not steer the
 * fetch.
 */
package com.syterex.assistant.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.syterex.assistant.utility.AssistantLog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class GoogleFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = AssistantLog.tagFor(GoogleFirebaseMessagingService.class);

    /**
     * The client's listener callback writes this flag and the polling loop reads it from another
     * thread, so it is volatile.
     */
    private volatile boolean done = false;
    private VoiceCommandService service;
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            AssistantLog.verbose(TAG, "service bound");
            VoiceCommandService.LocalBinder b = (VoiceCommandService.LocalBinder) binder;
            service = b.getService();

            AssistantClient client = service.getAssistantClient();
            client.setMessagesListener(() -> {
                AssistantLog.verbose(TAG, "done");
                done = true;
            });
            client.getMessages();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // no-op
        }
    };

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AssistantLog.verbose(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            AssistantLog.verbose(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Cleared before binding so that a true left from an earlier message cannot end this wait
        // at once.
        done = false;
        Intent intent = new Intent(this, VoiceCommandService.class);
        intent.setAction("com.syterex.assistant.actions.VoiceCommandService");
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        try {
            long timeoutMillis = System.currentTimeMillis() + 10000L;
            while (!done) {
                // This is the current time minus the deadline, so it stays negative until 10 s
                // have passed; with 3 s left it is -3000, and the loop exits once it reaches zero.
                long timeRemain = System.currentTimeMillis() - timeoutMillis;
                if (timeRemain >= 0) {
                    break;
                }

                Thread.sleep(500);

            }
        } catch (final Exception e) {
            AssistantLog.logException(TAG, e);
        }

        try {
            // Also runs after a timeout; an unbind that fails, for instance because the bind never
            // took, is only logged.
            unbindService(connection);
        } catch (final Exception e1) {
            AssistantLog.logException(TAG, e1);
        }
    }
}
