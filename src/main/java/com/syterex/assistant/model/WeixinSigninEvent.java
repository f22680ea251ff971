package com.syterex.assistant.model;

/**
 * The state field is filled from the token argument.
 */
public class WeixinSigninEvent {
    public String code;
    public String state;

    public WeixinSigninEvent(String authCode, String token) {
        code = authCode;
        state = token;
    }
}
