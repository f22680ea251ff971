/*
 * Empty marker event; its type alone signals that getting messages finished.
 */
package com.syterex.assistant.model;

public class GetMessageCompletedEvent {
}
