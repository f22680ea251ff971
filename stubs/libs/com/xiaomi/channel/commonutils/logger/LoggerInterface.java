// Stand-in for com.xiaomi.channel.commonutils.logger.LoggerInterface of the Xiaomi MiPush SDK (a jar from Xiaomi's
// developer site; no registry serves it): the log sink the app hands to Logger.setLogger.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void log(String content);

    void log(String content, Throwable t);
}
