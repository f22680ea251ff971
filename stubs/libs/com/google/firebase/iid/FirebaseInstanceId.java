// Stand-in for com.google.firebase.iid.FirebaseInstanceId of Firebase Instance ID (com.google.firebase:firebase-iid
// 17.x, not served here). It contacts no server: getToken hands back a token made once on the device.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
