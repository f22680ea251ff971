// Stand-in for com.microsoft.applicationinsights.library.TelemetryClient of Application Insights for Android
// (com.microsoft.azure:applicationinsights-android), which no registry here serves. It keeps the events, metrics and
// traces it is given, in order, and sends nothing.
package com.microsoft.applicationinsights.library;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TelemetryClient {
    private static final TelemetryClient instance = new TelemetryClient();

    /** Each tracked item: its kind ("event", "metric", "trace"), name, and value or properties. */
    private final List<Object[]> tracked = Collections.synchronizedList(new ArrayList<>());

    public static TelemetryClient getInstance() {
        return instance;
    }

    public void trackEvent(String eventName) {
        tracked.add(new Object[]{"event", eventName, null});
    }

    public void trackEvent(String eventName, Map<String, String> properties) {
        tracked.add(new Object[]{"event", eventName, properties});
    }

    public void trackMetric(String name, double value) {
        tracked.add(new Object[]{"metric", name, value});
    }

    public void trackTrace(String message, Map<String, String> properties) {
        tracked.add(new Object[]{"trace", message, properties});
    }
}
