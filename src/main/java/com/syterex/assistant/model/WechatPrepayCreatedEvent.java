/*
 * Result of creating a WeChat prepay order: either the five values needed to start the payment, or
 * an error code and message.
 */
package com.syterex.assistant.model;

public class WechatPrepayCreatedEvent extends BaseCompletedEvent {
    public String prepayId;
    public String merchantId;
    public String nonceStr;
    public String timeStamp;
    public String sign;

    public WechatPrepayCreatedEvent(String id, String partnerId, String nonce, String time, String signature) {
        prepayId = id;
        merchantId = partnerId;
        nonceStr = nonce;
        timeStamp = time;
        sign = signature;
    }

    /**
     * In the error case, all five payment fields stay null.
     */
    public WechatPrepayCreatedEvent(int errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }
}
