/*
 * Handles callbacks from the MiPush SDK: command and registration results, notification events and
 * pass-through messages. Command results update fields that remember the registration ID, alias,
 * account, topic and accepted time window, and build a localized status text from string
 * resources. A pass-through message binds to VoiceCommandService, whose connection starts a
 * message fetch through AssistantClient; the receiving call then polls mDone for up to 10 seconds
 * and unbinds. Notification arrivals and clicks only record the message's topic or alias.
 */
package com.syterex.assistant.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.syterex.assistant.R;
import com.syterex.assistant.utility.AssistantLog;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MiPushMessageReceiver extends PushMessageReceiver {
    private static final String TAG = AssistantLog.tagFor(MiPushMessageReceiver.class);

    /**
     * Set only when a register command succeeds, taken from its first argument.
     */
    private String mRegId;
    private String mAlias;
    private String mAccount;
    private String mTopic;
    /**
     * mStartTime and mEndTime hold the first and second arguments of a successful accept-time
     * command.
     */
    private String mStartTime;
    private String mEndTime;
    /**
     * The fetch listener writes this flag from the connection callback and the waiting loop reads
     * it, so it is volatile; it is reset before each bind.
     */
    private volatile boolean mDone = false;
    private VoiceCommandService mService;
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            AssistantLog.verbose(TAG, "service bound");
            // The cast expects the service's own LocalBinder, which only works for a binding
            // inside this process.
            VoiceCommandService.LocalBinder b = (VoiceCommandService.LocalBinder) binder;
            mService = b.getService();
            AssistantClient client = mService.getAssistantClient();
            client.setMessagesListener(() -> {
                AssistantLog.verbose(TAG, "done");
                mDone = true;
            });
            // The listener is set before getMessages so that a completion reported by the fetch
            // reaches mDone.
            client.getMessages();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // no-op
        }
    };

    @Override
    public void onCommandResult(android.content.Context context, MiPushCommandMessage message) {
        AssistantLog.verbose(TAG, "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // A missing or short argument list gives null; for example, arguments ["a"] give cmdArg1
        // "a" and cmdArg2 null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        String log;
        if ("register".equals(command)) {
            // In each branch a result code of 0 means success; only then is the argument stored,
            // while a failure formats the SDK's reason instead.
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1;
                log = context.getString(R.string.register_success);
            } else {
                log = context.getString(R.string.register_fail);
            }
        }
        else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
                log = context.getString(R.string.set_alias_success, mAlias);
            } else {
                log = context.getString(R.string.set_alias_fail, message.getReason());
            }
        }
        else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                // A successful unset also stores its argument in mAlias, just as set-alias does.
                mAlias = cmdArg1;
                log = context.getString(R.string.unset_alias_success, mAlias);
            } else {
                log = context.getString(R.string.unset_alias_fail, message.getReason());
            }
        }
        else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0) {
                mAccount = cmdArg1;
                log = context.getString(R.string.set_account_success, mAccount);
            } else {
                log = context.getString(R.string.set_account_fail, message.getReason());
            }
        }
        else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0) {
                mAccount = cmdArg1;
                log = context.getString(R.string.unset_account_success, mAccount);
            } else {
                log = context.getString(R.string.unset_account_fail, message.getReason());
            }
        }
        else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
                log = context.getString(R.string.subscribe_topic_success, mTopic);
            } else {
                log = context.getString(R.string.subscribe_topic_fail, message.getReason());
            }
        }
        else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
                log = context.getString(R.string.unsubscribe_topic_success, mTopic);
            } else {
                log = context.getString(R.string.unsubscribe_topic_fail, message.getReason());
            }
        }
        else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0) {
                // accept-time is the only command that reads a second argument, the end of the
                // window.
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
                log = context.getString(R.string.set_accept_time_success, mStartTime, mEndTime);
            } else {
                log = context.getString(R.string.set_accept_time_fail, message.getReason());
            }
        }
        else {
            // Commands not matched above keep no state; the text is just the SDK's reason.
            log = message.getReason();
        }
    }

    @Override
    public void onNotificationMessageArrived(android.content.Context context, MiPushMessage message) {
        String log = "onNotificationMessageArrived is called. " + message.toString();
        AssistantLog.verbose(TAG, log);
        // The topic takes precedence: the alias is recorded only when the message has no topic.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
    }

    @Override
    public void onNotificationMessageClicked(android.content.Context context, MiPushMessage message) {
        AssistantLog.verbose(TAG, "onNotificationMessageClicked is called. " +
                message.toString());
        if (!TextUtils.isEmpty(message.getTopic())) {
            // Uses the same precedence as onNotificationMessageArrived: the topic first, otherwise
            // the alias.
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }

    }

    @Override
    public void onReceivePassThroughMessage(android.content.Context context, MiPushMessage message) {
        String log = "onReceivePassThroughMessage is called. " + message.toString();
        AssistantLog.verbose(TAG, log);
        // Cleared before binding so that a true left by an earlier message cannot end this wait
        // early.
        mDone = false;
        Intent intent = new Intent(context, VoiceCommandService.class);
        intent.setAction("com.syterex.assistant.actions.VoiceCommandService");
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        String finalMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }
        // Polls every 500 ms; the current time minus the deadline stays negative until 10 s have
        // passed, and after that the loop stops even if no fetch completed.
        try {
            long timeoutMillis = System.currentTimeMillis() + 10000L;
            while (!mDone) {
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
            // Unbinds after success or timeout alike; a failing unbind, for instance when the bind
            // never took, is only logged.
            context.unbindService(mConnection);
        } catch (final Exception e1) {
            AssistantLog.logException(TAG, e1);
        }
    }

    @Override
    public void onReceiveRegisterResult(android.content.Context context, MiPushCommandMessage message) {
        AssistantLog.verbose(TAG, "onReceiveRegisterResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String log;
        if ("register".equals(command)) {
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1;
                log = context.getString(R.string.register_success);
            } else {
                log = context.getString(R.string.register_fail);
            }
        } else {
            log = message.getReason();
        }
    }
}
