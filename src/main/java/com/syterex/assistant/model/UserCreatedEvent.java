/*
 * Reports the outcome of account creation: either an ApiResult handed to BaseCompletedEvent,
 * leaving the fields null, or the new user id, security token and friend contacts.
 */
package com.syterex.assistant.model;

import com.syterex.assist.proto.ApiResult;

import java.util.List;

public class UserCreatedEvent extends BaseCompletedEvent {
    public String securityToken;
    public String userId;
    public List<Contact> friends;

    public UserCreatedEvent(ApiResult ar) {
        super(ar);
    }

    public UserCreatedEvent(String userId, String securityToken, List<Contact> friends) {
        this.userId = userId;
        this.securityToken = securityToken;
        this.friends = friends;
    }


}
