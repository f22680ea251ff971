/*
 * Pairs a name with an array of phone numbers and has no setters. getPhoneNumbers returns the
 * stored array itself, not a copy.
 */
package com.syterex.assistant.model;

public class PhoneInfo {
    private String mName;
    private String[] mPhoneNumbers;

    public PhoneInfo(String name, String[] phoneNumbers) {
        mName = name;
        mPhoneNumbers = phoneNumbers;
    }

    public String getName() {
        return mName;
    }

    public String[] getPhoneNumbers() {
        return mPhoneNumbers;
    }
}
