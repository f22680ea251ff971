package com.syterex.assistant.model;

/**
 * Posted when a media's played state or position changes.
 * */
public class MediaPropertyUpdatedEvent {
}
