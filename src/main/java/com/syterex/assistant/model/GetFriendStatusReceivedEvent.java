/*
 * Carries the list of friend statuses received in one response.
 */
package com.syterex.assistant.model;

import java.util.List;

public class GetFriendStatusReceivedEvent {
    public List<FriendStatus> statuses;

    public GetFriendStatusReceivedEvent(List<FriendStatus> statuses) {
        this.statuses = statuses;
    }
}
