/*
 * Event holding only a package name string, set at construction.
 */
package com.syterex.assistant.model;

public class NewNotificationEvent {
    public String packageName;

    public NewNotificationEvent(String packageName) {
        this.packageName = packageName;
    }
}
