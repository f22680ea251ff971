/*
 * Signals an add-friend result: either the new Contact, with error null and code 0, or an
 * ApiResult's code and error.
 */
package com.syterex.assistant.model;

import com.syterex.assist.proto.ApiResult;

public class AddFriendCompletedEvent extends BaseCompletedEvent {

    public Contact contact;

    public AddFriendCompletedEvent(ApiResult error) {
        super(error);
    }

    public AddFriendCompletedEvent(Contact contact) {
        this.contact = contact;
    }
}
