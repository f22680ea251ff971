/*
 * Integer codes for widget backgrounds, earbud models and battery themes.
 */
package com.syterex.assistant.model;

public class Constant {
    public @interface WidgetBackground {
        int DARK = 0;
        int LIGHT = 1;
        int TRANSPARENT = 2;
    }

    /**
     * Model codes run from 0 to 5, with AUTO at 0.
     */
    public static final int EARBUDS_MODEL_AUTO = 0;
    public static final int EARBUDS_MODEL_GEN1 = 1;
    public static final int EARBUDS_MODEL_GEN2 = 2;
    public static final int EARBUDS_MODEL_BEATS = 3;
    public static final int EARBUDS_MODEL_PRO = 4;
    public static final int EARBUDS_MODEL_MAX = 5;

    public static final int BATTERY_THEME_3D = 0;
    public static final int BATTERY_THEME_FLAT = 1;
}
