/*
 * Holds a setting's label and on/off state for data binding, and notifies listeners only on real
 * changes.
 */
package com.syterex.assistant.ui;

import android.databinding.BaseObservable;

import com.syterex.assistant.BR;
import com.syterex.assistant.utility.AssistantUtils;

public class SettingItem extends BaseObservable {

    private String text;
    private boolean enabled;


    public String getText() {
        return text;
    }

    public void setText(String text) {
        if (!AssistantUtils.equalsNullSafe(this.text, text)) {
            this.text = text;
            notifyPropertyChanged(BR.text);
        }
    }

    /**
     * The change is announced under BR.settingEnabled, not BR.enabled, so bindings must observe
     * that id.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            notifyPropertyChanged(BR.settingEnabled);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
