/*
 * Two integer server constants, 0 and 1, and a public ttsEngine string.
 */
package com.syterex.assistant.model;

public class Setting {
    public static final int SERVER_CN = 0;
    public static final int SERVER_US = 1;

    public String ttsEngine;
}
