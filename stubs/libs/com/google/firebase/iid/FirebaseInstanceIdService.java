// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService of Firebase Instance ID
// (com.google.firebase:firebase-iid 17.x, not served here): the service the app extends. The stand-in token never
// changes, so onTokenRefresh is never called by itself.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
