/*
 * Static helpers that forward the user id, named events, numeric metrics, severity-tagged traces
 * and single-attribute events to the Application Insights telemetry client. They keep no state of
 * their own.
 */
package com.syterex.assistant.utility;

import android.text.TextUtils;

import com.syterex.assistant.model.User;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsReporter {

    public static void trackUser(User user) {
        com.microsoft.applicationinsights.library.ApplicationInsights.getTelemetryContext().setUserId(userIdOrDefault(user));
    }

    public static void trackEvent(String eventName) {
        com.microsoft.applicationinsights.library.TelemetryClient.getInstance().trackEvent(eventName);
    }

    public static void trackValue(String eventName, double value) {
        com.microsoft.applicationinsights.library.TelemetryClient.getInstance().trackMetric(eventName, value);
    }

    /**
     * Sends a trace, not an event, and the severity is its only dimension.
     */
    public static void trackEventWithSeverity(String eventName, String severity) {
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("Severity", severity);
        com.microsoft.applicationinsights.library.TelemetryClient.getInstance().trackTrace(eventName, dimensions);
    }

    public static void trackEventWithAttribute(String eventName, String key, String value) {
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put(key, value);
        com.microsoft.applicationinsights.library.TelemetryClient.getInstance().trackEvent(eventName, attributes);
    }

    /**
     * Falls back to the fixed label "New User" when there is no user or its id is null or empty,
     * so the telemetry context gets a non-empty id.
     */
    private static String userIdOrDefault(User user) {
        if (user == null || TextUtils.isEmpty(user.getUserId())) {
            return "New User";
        }
        return user.getUserId();
    }
}
