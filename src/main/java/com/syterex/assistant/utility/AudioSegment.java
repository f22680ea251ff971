package com.syterex.assistant.utility;

/**
 * The speech part of a PCM buffer: bytes from start (inclusive) to end (exclusive) of data.
 */
public class AudioSegment {
    private final byte[] data;
    private final int start;
    private final int end;

    public AudioSegment(byte[] data, int start, int end) {
        this.data = data;
        this.start = start;
        this.end = end;
    }

    public byte[] getData() {
        return data;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
