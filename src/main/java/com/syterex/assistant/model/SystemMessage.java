/*
 * Plain record of a system message: a timestamp, an integer message type, and a friend's user id
 * and name, all public fields.
 */
package com.syterex.assistant.model;

public class SystemMessage {
    public long timestamp;
    public int messageType;
    public String friendUserId;
    public String friendName;

    public SystemMessage(long timestamp, int messageType, String friendUserId, String friendName) {
        this.timestamp = timestamp;
        this.messageType = messageType;
        this.friendUserId = friendUserId;
        this.friendName = friendName;
    }
}
