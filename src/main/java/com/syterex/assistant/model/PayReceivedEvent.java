package com.syterex.assistant.model;

import java.util.Date;

/**
 * On error, success stays false and expiration null. Both constructors set showResult.
 */
public class PayReceivedEvent extends BaseCompletedEvent {
    public boolean success;
    public Date expiration;
    public boolean showResult;

    public PayReceivedEvent(boolean payResult, Date expire, boolean show) {
        success = payResult;
        expiration = expire;
        showResult = show;
    }

    public PayReceivedEvent(int errorCode, String errorMessage, boolean show) {
        super(errorCode, errorMessage);

        showResult = show;
    }
}
