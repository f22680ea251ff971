/*
 * Completion event for a user search. It is built either from an ApiResult passed to the base
 * class or from the found users; the users field stays null in the first case.
 */
package com.syterex.assistant.model;

import com.syterex.assist.proto.ApiResult;

import java.util.List;

public class SearchUserCompletedEvent extends BaseCompletedEvent{
    public List<UserInfo> users;

    public SearchUserCompletedEvent(ApiResult apiResult) {
        super(apiResult);
    }

    public SearchUserCompletedEvent(List<UserInfo> users) {
        this.users = users;
    }
}
