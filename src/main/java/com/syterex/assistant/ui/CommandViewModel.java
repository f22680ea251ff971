package com.syterex.assistant.ui;

import android.databinding.BaseObservable;

import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assistant.utility.AssistantUtils;

public class CommandViewModel extends BaseObservable {

    private VoiceCommandService service;
    private String keyword;
    private String label;

    public CommandViewModel(VoiceCommandService service) {
        this.service = service;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        if (!AssistantUtils.equalsNullSafe(this.keyword, keyword)) {
            this.keyword = keyword;
            notifyPropertyChanged(8);
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        if (!AssistantUtils.equalsNullSafe(this.label, label)) {
            this.label = label;
            notifyPropertyChanged(35);
        }
    }

    /**
     * This sends keyword and label as they stand; one still null because its setter was never
     * called goes as empty (an empty label means the friend's own name). The service must be
     * non-null.
     */
    public void submit() {
        service.getAssistantClient().addFriend(keyword != null ? keyword : "", label != null ? label : "");
    }
}
