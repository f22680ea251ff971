/*
 * Event carrying a VoiceCommandService instance in a public field set by the constructor.
 */
package com.syterex.assistant.model;

import com.syterex.assistant.service.VoiceCommandService;

public class ServiceBoundEvent {
    public VoiceCommandService Service;

    public ServiceBoundEvent(
            VoiceCommandService service
    ) {
        Service = service;
    }
}
