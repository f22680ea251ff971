/*
 * Reacts to Firebase instance ID token refreshes by fetching the current token and writing it to
 * the debug log; the token is not stored or sent anywhere by this code.
 */
package com.syterex.assistant.service;

import com.syterex.assistant.utility.AssistantLog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class GoogleFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = AssistantLog.tagFor(GoogleFirebaseInstanceIdService.class);

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AssistantLog.debug(TAG, "Refreshed token: " + refreshedToken);
    }
}
