/*
 * Carries the version code, version number string and download URL received for the latest
 * version.
 */
package com.syterex.assistant.model;

public class GetLatestVersionReceivedEvent {
    public int versionCode;
    public String versionNumber;
    public String downloadUrl;

    public GetLatestVersionReceivedEvent(int versionCode, String versionNumber, String downloadUrl) {
        this.versionCode = versionCode;
        this.versionNumber = versionNumber;
        this.downloadUrl = downloadUrl;
    }
}
