package com.syterex.assistant.model;

/**
 * The code and state of a WeChat sign-in response.
 */
public class WeixinSigninEvent {
    public String code;
    public String state;

    public WeixinSigninEvent(String authCode, String state) {
        code = authCode;
        this.state = state;
    }
}
