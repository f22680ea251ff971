/*
 * Serializable record of a notification's package name, key, title and text, all public string
 * fields set by the constructor.
 */
package com.syterex.assistant.model;

import java.io.Serializable;

public class ReadableNotification implements Serializable {
    public String packageName;
    public String key;
    public String title;
    public String text;

    public ReadableNotification(String packageName, String key, String title, String text) {
        this.packageName = packageName;
        this.key = key;
        this.title = title;
        this.text = text;
    }
}
