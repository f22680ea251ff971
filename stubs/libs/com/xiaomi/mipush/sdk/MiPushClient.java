// Stand-in for com.xiaomi.mipush.sdk.MiPushClient of the Xiaomi MiPush SDK (a jar from Xiaomi's developer site; no
// registry serves it). Registration contacts no server: it hands back a registration id made on the device, which
// getRegId returns from then on (null before). No push message ever arrives by itself.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.UUID;

public class MiPushClient {
    private static volatile String regId;

    public static void registerPush(Context context, String appId, String appKey) {
        if (regId == null) {
            regId = UUID.randomUUID().toString();
        }
    }

    public static String getRegId(Context context) {
        return regId;
    }
}
