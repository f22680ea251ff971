/*
 * Holds parseDuration's result; fields stay default unless parsed is true.
 */
package com.syterex.assistant.utility;

public class ParsedDuration {
    public long amount;
    public String unit;
    public long millis;
    public boolean parsed = false;
}
