/*
 * One recognized text with its float score, both public fields.
 */
package com.syterex.assistant.model;

public class Transcript {
    public String text;
    public float score;

    public Transcript(String text, float score) {
        this.text = text;
        this.score = score;
    }
}
