/*
 * Listens for posted and removed status bar notifications and republishes each one as a
 * NotificationEvent on the app's main-thread bus, with true for posted and false for removed. It
 * also registers CommandReceiver for the NLS_CONTROL broadcast, through which notifications can be
 * dismissed by key. The receiver is registered in onCreate and unregistered in onDestroy. That
 * pairing must hold, because unregistering a receiver that was never registered throws.
 */
package com.syterex.assistant.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.syterex.assistant.activity.BusHolder;
import com.syterex.assistant.activity.MainThreadBus;
import com.syterex.assistant.model.NotificationEvent;
import com.syterex.assistant.utility.AssistantLog;

public class NotificationService extends NotificationListenerService {
    private static final String TAG = AssistantLog.tagFor(NotificationService.class);

    private CommandReceiver commandReceiver = new CommandReceiver();
    /**
     * Taken once when the service object is built, so events go to whichever bus BusHolder
     * returned at that point.
     */
    private MainThreadBus eventBus = BusHolder.getBus();

    @Override
    public void onCreate() {
        super.onCreate();
        AssistantLog.verbose(TAG, "onCreate");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syterex.assistant.service.NLS_CONTROL");
        // From Android 13 the export flag can be passed; not exported keeps broadcasts from other
        // apps away from this receiver. Before that, the app's own signature permission does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(commandReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, intentFilter, "com.syterex.assistant.permission.NLS_CONTROL", null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(commandReceiver);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null)
            return;

        eventBus.post(new NotificationEvent(true, sbn));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn == null)
            return;

        eventBus.post(new NotificationEvent(false, sbn));
    }

    /**
     * Accepts only the NLS_CONTROL action with a command extra. The one handled command, cancel,
     * reads the notificationkeys string array and dismisses those notifications through
     * cancelNotifications. Null intents, other actions, missing or unknown commands and a missing
     * key array are all ignored.
     */
    class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null)
                return;

            String action = intent.getAction();
            if (action != null) {
                if (!action.equals("com.syterex.assistant.service.NLS_CONTROL"))
                    return;

                String command = intent.getStringExtra("command");
                if (command == null)
                    return;

                switch (command) {
                    case "cancel":
                        String[] keys = intent.getStringArrayExtra("notificationkeys");
                        if (keys != null) {
                            cancelNotifications(keys);
                        }

                        break;
                }
            }
        }
    };
}
