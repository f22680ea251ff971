/*
 * Event that names, by address, the earbud that has reached Gaia-ready.
 */
package com.syterex.assistant.model;

public class EarbudGaiaReady {
    public String address;

    public EarbudGaiaReady(String value) {
        address = value;
    }
}
