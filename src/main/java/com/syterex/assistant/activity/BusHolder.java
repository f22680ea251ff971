/*
 * Holds the one process-wide MainThreadBus that each caller of getBus shares.
 */
package com.syterex.assistant.activity;

public final class BusHolder {

    private static final MainThreadBus BUS = new MainThreadBus();

    public static MainThreadBus getBus() {
        return BUS;
    }
}
