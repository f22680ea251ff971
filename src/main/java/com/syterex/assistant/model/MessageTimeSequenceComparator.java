/*
 * Orders messages by ascending timestamp, oldest first. It compares instead of subtracting longs,
 * so large differences cannot overflow.
 */
package com.syterex.assistant.model;

import java.util.Comparator;

public class MessageTimeSequenceComparator implements Comparator<Message> {
    @Override
    public int compare(Message m1, Message m2) {
        if (m1.getTimestamp() > m2.getTimestamp()) {
            return 1;
        }
        if (m1.getTimestamp() < m2.getTimestamp()) {
            return -1;
        }
        return 0;
    }
}
