/*
 * Supplies the phrase hints passed to each new recognition stream.
 */
package com.syterex.assistant.service;

import java.util.List;

public interface PhraseHintProvider {
    List<String> getHints();
}
