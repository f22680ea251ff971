package com.syterex.assistant.utility;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

/**
 * Observes the contacts table and forwards every change to a listener, which reloads the
 * hot-word list.
 */
public class ContactsObserver extends ContentObserver {
    public interface ContactsChangeListener {
        void onChange(boolean selfChange, Uri uri);
    }

    private final ContactsChangeListener listener;

    public ContactsObserver(Handler handler, ContactsChangeListener listener) {
        super(handler);
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        if (listener != null) {
            listener.onChange(selfChange, uri);
        }
    }
}
