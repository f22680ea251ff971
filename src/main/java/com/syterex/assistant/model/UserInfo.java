package com.syterex.assistant.model;

/**
 * Plain holder of a user id and name, in public mutable fields.
 */
public class UserInfo {

    public String userId;
    public String nanme;

    public UserInfo(String userId, String nanme) {
        this.userId = userId;
        this.nanme = nanme;
    }

}
