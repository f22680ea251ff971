/*
 * Pairs a StatusBarNotification with a posted flag. Both are public fields that the constructor
 * sets.
 */
package com.syterex.assistant.model;

import android.service.notification.StatusBarNotification;

public class NotificationEvent {
    public StatusBarNotification notification;
    public boolean posted;

    public NotificationEvent(boolean posted, StatusBarNotification notification) {
        this.posted = posted;
        this.notification = notification;
    }
}
