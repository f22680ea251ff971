/*
 * Base for completion events: code and error default to 0 and null for success, or are copied from
 * an ApiResult, which must not be null.
 */
package com.syterex.assistant.model;

import com.syterex.assist.proto.ApiResult;

public abstract class BaseCompletedEvent {
    public String error;
    public int code;

    public BaseCompletedEvent() {
        this(null, 0);
    }

    public BaseCompletedEvent(ApiResult result) {
        this.code = result.getCode();
        this.error = result.getError();
    }

    private BaseCompletedEvent(String error, int code) {
        this.error = error;
        this.code = code;
    }
}
