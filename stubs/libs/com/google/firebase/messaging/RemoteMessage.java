// Stand-in for com.google.firebase.messaging.RemoteMessage of Firebase Cloud Messaging
// (com.google.firebase:firebase-messaging 17.x, not served here): a received message as onMessageReceived reads it.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private String from;
    private final Map<String, String> data = new HashMap<>();

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
