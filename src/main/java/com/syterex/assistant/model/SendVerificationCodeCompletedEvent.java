/*
 * Completion event for sending a verification code. It is built either empty or with an ApiResult
 * passed to the base class.
 */
package com.syterex.assistant.model;

import com.syterex.assist.proto.ApiResult;

public class SendVerificationCodeCompletedEvent extends BaseCompletedEvent {
    public SendVerificationCodeCompletedEvent() {
    }

    public SendVerificationCodeCompletedEvent(ApiResult apiResult) {
        super(apiResult);
    }
}
