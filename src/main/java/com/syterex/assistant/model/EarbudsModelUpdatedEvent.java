/*
 * Event that carries the updated earbud model code from Constant.
 */
package com.syterex.assistant.model;

public class EarbudsModelUpdatedEvent {
    public int model;

    public EarbudsModelUpdatedEvent(int value) {
        model = value;
    }
}
