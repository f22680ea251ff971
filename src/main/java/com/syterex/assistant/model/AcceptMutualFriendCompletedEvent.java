/*
 * Signals that accepting a mutual friend finished, either cleanly or with an ApiResult's code and
 * error.
 */
package com.syterex.assistant.model;

import com.syterex.assist.proto.ApiResult;

public class AcceptMutualFriendCompletedEvent extends BaseCompletedEvent {
    public AcceptMutualFriendCompletedEvent() {
    }

    public AcceptMutualFriendCompletedEvent(ApiResult error) {
        super(error);
    }
}
