/*
 * Marker interface implemented by CreateUserRequest and its builder; adds no methods.
 */
package com.syterex.assist.proto;

import com.google.protobuf.MessageLiteOrBuilder;

public interface CreateUserRequestOrBuilder extends
    MessageLiteOrBuilder {

}
