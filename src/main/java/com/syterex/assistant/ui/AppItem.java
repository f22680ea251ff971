package com.syterex.assistant.ui;

import android.databinding.BaseObservable;
import android.graphics.drawable.Drawable;

import com.syterex.assistant.BR;
import com.syterex.assistant.utility.AssistantUtils;

public class AppItem extends BaseObservable {

    // these can be immutable
    private String packageName;
    private String appName;
    private Drawable icon;
    private boolean enabled;
    private String sortKey;

    // InstalledAppIndex passes the label as packageName and the package as appName, and the
    // readers (list rows, preferences, VoiceCommandParser) take them that way.
    public AppItem(String packageName, String appName, Drawable icon) {
        this.packageName = packageName;
        this.appName = appName;
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Changing enabled does not update sortKey, so call updateSortKey afterwards before sorting.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            notifyPropertyChanged(BR.enabled);
        }
    }

    public String getAppName() {
        return appName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getSortKey() {
        return sortKey;
    }

    // enabled items sort first
    public void updateSortKey() {
        // The key is built from the package name, not appName. A null from transliterate falls
        // back to the raw name. With transliterated text T, enabled gives 0T and disabled gives
        // 1T.
        String transliterated = AssistantUtils.transliterate(packageName);
        sortKey = String.format("%d%s", enabled ? 0 : 1,
                transliterated == null ? packageName : transliterated);
    }
}
