/*
 * Mutable holder for one parsed option: the option and value strings, a transcript and an integer
 * index. The constructor fills these four fields, and each has a plain getter and setter.
 */
package com.syterex.assistant.model;

public class ParsedOptionResult {
    private int index;
    private String option;
    private String transcript;
    private String value;
    /**
     * The constructor does not set this, so getWavFilename returns null until setWavFilename is
     * called.
     */
    private String wavFilename;

    public ParsedOptionResult(String option, String value, String transcript, int index) {
        this.option = option;
        this.value = value;
        this.transcript = transcript;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getOption() {
        return option;
    }

    public String getTranscript() {
        return transcript;
    }

    public String getValue() {
        return value;
    }

    public String getWavFilename() {
        return wavFilename;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public void setTranscript(String transcript) {
        this.transcript = transcript;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setWavFilename(String wavFilename) {
        this.wavFilename = wavFilename;
    }
}
