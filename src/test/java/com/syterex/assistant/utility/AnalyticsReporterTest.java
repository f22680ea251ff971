/*
 * Checks, through reflection, what AnalyticsReporter hands to Application Insights: the telemetry
 * context's userId field after trackUser, and the last call in the TelemetryClient's tracked list
 * after trackEventWithSeverity.
 */
package com.syterex.assistant.utility;

import static org.junit.Assert.assertEquals;

import com.microsoft.applicationinsights.library.ApplicationInsights;
import com.microsoft.applicationinsights.library.TelemetryClient;
import com.syterex.assistant.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

/** The user id and the "Severity" dimension AnalyticsReporter gives Application Insights. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsReporterTest {
    @Test
    public void noUserIsNewUserAndSeverityIsADimension() {
        // A null user is reported as "New User", and a user with an id then replaces that value
        // with the id.
        AnalyticsReporter.trackUser(null);
        assertEquals("New User", ReflectionHelpers.getField(ApplicationInsights.getTelemetryContext(), "userId"));
        User user = new User();
        user.setUserId("+86-13800000001");
        AnalyticsReporter.trackUser(user);
        assertEquals("+86-13800000001", ReflectionHelpers.getField(ApplicationInsights.getTelemetryContext(), "userId"));

        AnalyticsReporter.trackEventWithSeverity("disk full", "error");
        List<Object[]> tracked = ReflectionHelpers.getField(TelemetryClient.getInstance(), "tracked");
        Object[] last = tracked.get(tracked.size() - 1);
        // The first three items of each tracked entry are kind, name and properties. The event
        // goes out as a trace, with Severity as a property and not as part of the name.
        assertEquals("trace disk full {Severity=error}", last[0] + " " + last[1] + " " + last[2]);
    }
}
