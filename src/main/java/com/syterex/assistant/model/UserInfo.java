/*
 * Pairs a user id with a display name.
 */
package com.syterex.assistant.model;

public class UserInfo {

    public String userId;
    public String name;

    public UserInfo(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

}
