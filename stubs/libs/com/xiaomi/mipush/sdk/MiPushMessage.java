// Stand-in for com.xiaomi.mipush.sdk.MiPushMessage of the Xiaomi MiPush SDK (a jar from Xiaomi's developer site; no
// registry serves it): a pushed message as PushMessageReceiver's callbacks read it.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private String content;
    private String topic;
    private String alias;

    public String getContent() {
        return content;
    }

    public String getTopic() {
        return topic;
    }

    public String getAlias() {
        return alias;
    }
}
