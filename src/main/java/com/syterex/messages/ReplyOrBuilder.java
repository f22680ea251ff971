/*
 * Shared read-side type for Reply and its Builder; it declares nothing beyond
 * MessageLiteOrBuilder.
 */
package com.syterex.messages;

import com.google.protobuf.MessageLiteOrBuilder;

public interface ReplyOrBuilder extends
    MessageLiteOrBuilder {
}
