// Stand-in for com.xiaomi.mipush.sdk.Logger of the Xiaomi MiPush SDK (a jar from Xiaomi's developer site; no registry
// serves it): it keeps the logger it is given; the stand-in push client has nothing to log.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {
    private static LoggerInterface logger;

    public static void setLogger(Context context, LoggerInterface newLogger) {
        logger = newLogger;
    }
}
