/*
 * Signals that asking a mutual friend finished, cleanly or with an ApiResult's code and error.
 */
package com.syterex.assistant.model;

import com.syterex.assist.proto.ApiResult;

public class AskMutualFriendCompletedEvent extends BaseCompletedEvent {
    public AskMutualFriendCompletedEvent() {
    }

    public AskMutualFriendCompletedEvent(ApiResult error) {
        super(error);
    }
}
