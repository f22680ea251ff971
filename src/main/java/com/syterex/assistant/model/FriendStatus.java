/*
 * Plain holder for one friend's user id, alias and relation value, as carried by
 * GetFriendStatusReceivedEvent.
 */
package com.syterex.assistant.model;

public class FriendStatus {

    public String userId;
    public String alias;
    public int relation;

    public FriendStatus(String userId, String alias, int relation) {
        this.userId = userId;
        this.alias = alias;
        this.relation = relation;
    }
}
