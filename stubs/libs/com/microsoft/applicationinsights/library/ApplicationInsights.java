// Stand-in for com.microsoft.applicationinsights.library.ApplicationInsights of Application Insights for Android
// (com.microsoft.azure:applicationinsights-android), which no registry here serves. It keeps the settings it is given
// and sends nothing.
package com.microsoft.applicationinsights.library;

import android.app.Application;
import android.content.Context;

public class ApplicationInsights {
    private static final TelemetryContext telemetryContext = new TelemetryContext();
    private static Context context;
    private static Application application;
    private static boolean autoCollection = true;
    private static boolean developerMode;
    private static boolean started;

    public static void setup(Context context, Application application) {
        ApplicationInsights.context = context;
        ApplicationInsights.application = application;
    }

    public static void disableAutoCollection() {
        autoCollection = false;
    }

    public static void setDeveloperMode(boolean developerMode) {
        ApplicationInsights.developerMode = developerMode;
    }

    public static void start() {
        started = true;
    }

    public static TelemetryContext getTelemetryContext() {
        return telemetryContext;
    }
}
