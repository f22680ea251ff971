/*
 * Root of the app's saved state, holding the dialogue utterances, the settings and the user. After
 * loading, migrate replaces missing parts and loadReferences hands on to the user, while shrink
 * caps the stored dialogue history.
 */
package com.syterex.assistant.model;

import java.util.ArrayList;
import java.util.List;

public class AppData {
    private static final int MAX_SAVED_DIALOGUE = 50;
    public List<Utterance> utterances = new ArrayList<>();
    public Setting setting = new Setting();
    public User user = new User();

    public void addUtterance(List<Utterance> utterance) {
        this.utterances.addAll(utterance);
    }

    public void loadReferences() {
        user.loadReferences();
    }

    /**
     * Replaces a null setting or user so later code can use both without null checks, and clears
     * the dirty flag of a user who is not signed in.
     */
    public void migrate() {
        if (this.setting == null) {
            this.setting = new Setting();
        }
        if (this.user == null) {
            this.user = new User();
        }
        if (!this.user.getIsSignedIn()) {
            this.user.setDirty(false);
        }
    }

    // keep only the most recent utterances
    public void shrink() {
        // Removes from the front, where the oldest entries sit because addUtterance appends; 53
        // entries lose their first 3.
        while (this.utterances.size() > MAX_SAVED_DIALOGUE) {
            this.utterances.remove(0);
        }
        this.user.shrink();
    }
}
