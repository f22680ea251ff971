/*
 * Event with no fields; it signals that news was added.
 */
package com.syterex.assistant.model;

public class NewsAdded {
}
