/*
 * Event that carries a WeChat payment result code and its message.
 */
package com.syterex.assistant.model;

public class WechatPayNotifyEvent {
    public int code;
    public String message;

    public WechatPayNotifyEvent(int value, String msg) {
        code = value;
        message = msg;
    }
}
