/*
 * Binds a context to VoiceCommandService and passes the service object to a listener once the
 * connection arrives. bind starts the binding and records whether bindService succeeded. unbind
 * releases the binding only when that bind succeeded, so each bind call should be paired with one
 * unbind.
 */
package com.syterex.assistant.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assistant.utility.AssistantLog;

public class ServiceBinding {
    private static final String TAG = AssistantLog.tagFor(ServiceBinding.class);

    public interface ServiceBoundListener {
        public void onServiceBound(VoiceCommandService service);
    }

    private Context context;

    private ServiceBoundListener listener;

    /**
     * Becomes true as soon as bindService succeeds, before any connection callback, and false when
     * the service disconnects.
     */
    private boolean bound = false;
    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            AssistantLog.verbose(TAG, "service bound");
            bound = true;
            // The cast requires the binder to be VoiceCommandService's LocalBinder. The listener
            // is optional and is skipped when null.
            VoiceCommandService.LocalBinder binder = (VoiceCommandService.LocalBinder) serviceBinder;
            VoiceCommandService service = binder.getService();
            if (listener != null) {
                listener.onServiceBound(service);
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            bound = false;
        }
    };

    public ServiceBinding(Context context, ServiceBoundListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void bind() {
        Intent intent = new Intent(context, VoiceCommandService.class);
        intent.setAction("com.syterex.assistant.actions.VoiceCommandService");
        // Set here, so a pause before the connection arrives still unbinds.
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        if (bound) {
            context.unbindService(connection);
        }
    }
}
