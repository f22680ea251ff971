/*
 * Sets up app-wide services once, when the process's Application is created: crash reporting, an
 * uncaught-exception logger that chains to the previous handler, notification channels, the voice
 * service and Application Insights telemetry.
 */
package com.syterex.assistant.application;

import android.app.Application;

import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;

/**
 * On start, sets up crash reporting, a logger for uncaught exceptions, the notification channels,
 * the voice service and telemetry.
 */
public class AssistApplication extends Application {

    private static final String TAG = AssistantLog.tagFor(AssistApplication.class);

    /**
     * Holds the handler that was the default before onCreate replaced it; crashHandler forwards
     * every uncaught exception to it after logging.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    // logs uncaught exceptions, then hands them on to the previous default handler
    private Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // A failure while logging is itself logged and swallowed, so the exception still
            // reaches the previous handler.
            try {
                AssistantLog.error(TAG, "Uncaught exception", throwable);
            } catch (Exception e) {
                AssistantLog.logException(TAG, e);
            }

            defaultHandler.uncaughtException(thread, throwable);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());

        // This is read before the next line installs crashHandler. Swapping the two lines would
        // make crashHandler forward to itself and recurse.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        AssistantUtils.createNotificationChannels(this);
        AssistantUtils.startVoiceService(this);

        com.microsoft.applicationinsights.library.ApplicationInsights.setup(getApplicationContext(), this);

        // These configuration calls come between setup and start, so telemetry begins with
        // automatic collection already off.
        com.microsoft.applicationinsights.library.ApplicationInsights.disableAutoCollection();
        com.microsoft.applicationinsights.library.ApplicationInsights.setDeveloperMode(false);
        com.microsoft.applicationinsights.library.ApplicationInsights.start();
    }
}
