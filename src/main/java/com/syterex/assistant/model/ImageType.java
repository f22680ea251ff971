/*
 * Image variant choices: LIGHT, DARK or THEME.
 */
package com.syterex.assistant.model;

public enum ImageType {
    LIGHT,
    DARK,
    THEME
}
