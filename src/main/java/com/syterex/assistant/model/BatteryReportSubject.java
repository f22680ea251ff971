/*
 * Single shared channel for battery reports. post passes each event to the held mSubject, and
 * register attaches a consumer that is called with those events.
 */
package com.syterex.assistant.model;

import d.b.a.c.b_2;
import d.b.a.g.a_2;
import d.b.a.g.d_2;

import java.util.function.Consumer;

public class BatteryReportSubject {
    private final d_2<BatteryReportedEvent> mSubject = a_2.<BatteryReportedEvent>o().m();
    private static final BatteryReportSubject INSTANCE = new BatteryReportSubject();

    public static BatteryReportSubject getInstance() {
        return INSTANCE;
    }

    public void post(BatteryReportedEvent event) {
        mSubject.b(event);
    }

    /**
     * Returns the handle from the chain so the caller can keep it; each event reaches consumer
     * unchanged.
     */
    public b_2 register(Consumer<BatteryReportedEvent> consumer) {
        return mSubject
                .h(d.b.a.a.b.b_2.b())
                .j(evt -> consumer.accept(evt));
    }
}
