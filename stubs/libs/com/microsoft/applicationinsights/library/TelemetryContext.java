// Stand-in for com.microsoft.applicationinsights.library.TelemetryContext of Application Insights for Android
// (com.microsoft.azure:applicationinsights-android), which no registry here serves: it keeps the user id it is given.
package com.microsoft.applicationinsights.library;

public class TelemetryContext {
    private String userId;

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
