/*
 * Collects utterances in the order added so they can be delivered together; getUtterances returns
 * the live list.
 */
package com.syterex.assistant.model;

import java.util.ArrayList;
import java.util.List;

public class UtteranceCompletedEvent {
    private List<Utterance> mUtterances = new ArrayList<>();

    public UtteranceCompletedEvent() {
    }

    public void addUtterance(Utterance u) {
        mUtterances.add(u);
    }

    public void clearUtterance() {
        mUtterances.clear();
    }

    public List<Utterance> getUtterances() {
        return mUtterances;
    }

    public boolean hasUtterance() {
        return mUtterances.size() > 0;
    }
}
