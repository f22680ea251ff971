/*
 * Lists three runtime permissions: recording audio, reading contacts and reading phone state.
 */
package com.syterex.assistant.service;

import android.Manifest;

public class Permissions {

    public static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
    };
}
