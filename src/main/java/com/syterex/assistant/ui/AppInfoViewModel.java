/*
 * Exposes the installed package's version name to data binding and forwards refresh requests to
 * the voice service's assistant client.
 */
package com.syterex.assistant.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.databinding.BaseObservable;

import com.syterex.assistant.BR;
import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;

public class AppInfoViewModel extends BaseObservable {

    private static final String TAG = AssistantLog.tagFor(AppInfoViewModel.class);
    private VoiceCommandService service;

    private String versionName;

    public AppInfoViewModel(Context c, VoiceCommandService service) {
        this.service = service;
        // Flags of 0 ask for no extra package data. If the package is not found, the error is
        // logged and versionName stays null.
        try {
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            setVersionName(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            AssistantLog.logException(TAG, e);
        }
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        // Listeners hear of a change only when the value differs, with null values compared
        // safely.
        if (!AssistantUtils.equalsNullSafe(this.versionName, versionName)) {
            this.versionName = versionName;
            notifyPropertyChanged(BR.versionName);
        }
    }

    /**
     * Only starts the request: refresh returns nothing and does not itself change versionName. The
     * service must be non-null.
     */
    public void refresh() {
        service.getAssistantClient().getLatestVersion();
    }
}
