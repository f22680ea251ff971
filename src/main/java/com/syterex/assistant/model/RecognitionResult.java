/*
 * Result of a recognition attempt: a success flag, an optional list of transcripts and a
 * transcript filename, with read-only getters.
 */
package com.syterex.assistant.model;

import java.util.List;

public class RecognitionResult {
    private boolean success;
    private List<Transcript> transcripts;
    private String transcriptFilename;

    /**
     * Leaves transcripts and transcriptFilename null, so callers must check for null before using
     * them.
     */
    public RecognitionResult(boolean success) {
        this(success, null, null);
    }

    public RecognitionResult(boolean success, List<Transcript> transcripts, String transcriptFilename) {
        this.success = success;
        this.transcripts = transcripts;
        this.transcriptFilename = transcriptFilename;
    }

    public boolean getSuccess() {
        return success;
    }

    public List<Transcript> getTranscripts() {
        return transcripts;
    }

    public String getTranscriptFilename() {
        return transcriptFilename;
    }
}
