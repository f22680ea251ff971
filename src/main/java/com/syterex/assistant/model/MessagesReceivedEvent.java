/*
 * Carries one batch of received messages, as lists keyed by a string, together with a list of
 * system messages.
 */
package com.syterex.assistant.model;

import java.util.List;
import java.util.Map;

public class MessagesReceivedEvent {
    public Map<String, List<Message>> messages;
    public List<SystemMessage> systemMessages;

    public MessagesReceivedEvent(Map<String, List<Message>> messages, List<SystemMessage> systemMessages) {
        this.messages = messages;
        this.systemMessages = systemMessages;
    }
}
