/*
 * Protobuf-lite message with four string fields (name, nickname, email, phone number as fields 1
 * to 4) and a repeated UserAttribute list as field 5. Fields change only while parsing or through
 * private setters, which CreateUserRequestBuilder calls after copying the instance. The library
 * drives creation, parsing, merging and freezing through dynamicMethod. writeTo and
 * getSerializedSize encode the same five fields in field order and skip empty strings. One frozen
 * default instance backs getDefaultInstance, new builders and the lazily created parser.
 */
package com.syterex.assist.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class CreateUserRequest extends
    GeneratedMessageLite<
        CreateUserRequest, CreateUserRequest.CreateUserRequestBuilder> implements
    CreateUserRequestOrBuilder {

  /**
   * Strings start as "" and the list as an empty protobuf list, so getters never return null and
   * writeTo can test isEmpty directly.
   */
  private CreateUserRequest() {
    name_ = "";
    nickname_ = "";
    email_ = "";
    phoneNumber_ = "";
    items_ = emptyProtobufList();
  }
  private int bitField;
  private String name_;
  /**
   * @return The name (field 1).
   */
  public String getName() {
    return name_;
  }
  private void setName(
      String value) {
    // Null is rejected to keep the non-null invariant that writeTo and getSerializedSize rely on.
    if (value == null) {
    throw new NullPointerException();
  }
  
    name_ = value;
  }
  private String nickname_;
  /**
   * @return The nickname (field 2).
   */
  public String getNickname() {
    return nickname_;
  }
  private void setNickname(
      String value) {
    if (value == null) {
    throw new NullPointerException();
  }
  
    nickname_ = value;
  }
  private String email_;
  /**
   * @return The email (field 3).
   */
  public String getEmail() {
    return email_;
  }
  private String phoneNumber_;
  /**
   * @return The phone number (field 4).
   */
  public String getPhoneNumber() {
    return phoneNumber_;
  }
  private void setPhoneNumber(
      String value) {
    if (value == null) {
    throw new NullPointerException();
  }
  
    phoneNumber_ = value;
  }
  private Internal.ProtobufList<UserAttribute> items_;
  /**
   * The list may be frozen, as it always is on the default instance after makeImmutable. It is
   * copied into a mutable list before the first add.
   */
  private void ensureItemsIsMutable() {
    if (!items_.isModifiable()) {
      items_ =
          GeneratedMessageLite.mutableCopy(items_);
     }
  }

  private void addItems(UserAttribute value) {
    if (value == null) {
      throw new NullPointerException();
    }
    ensureItemsIsMutable();
    items_.add(value);
  }

  public static CreateUserRequestBuilder newBuilder() {
    // Builders start from the shared default instance. copyOnWrite copies it before the first
    // change, so the default stays untouched.
    return DEFAULT_INSTANCE.toBuilder();
  }

  @Override
  protected final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new CreateUserRequest();
      }
      case IS_INITIALIZED: {
        return DEFAULT_INSTANCE;
      }
      // Freezes the repeated list. The string fields are already immutable Java strings.
      case MAKE_IMMUTABLE: {
        items_.makeImmutable();
        return null;
      }
      case NEW_BUILDER: {
        return new CreateUserRequestBuilder();
      }
      case VISIT: {
        Visitor visitor = (Visitor) arg0;
        CreateUserRequest other = (CreateUserRequest) arg1;
        // The isEmpty flags tell the visitor which side holds a value. When merging, a non-empty
        // value from other replaces this one.
        name_ = visitor.visitString(
            !name_.isEmpty(), name_,
            !other.name_.isEmpty(), other.name_);
        nickname_ = visitor.visitString(
            !nickname_.isEmpty(), nickname_,
            !other.nickname_.isEmpty(), other.nickname_);
        email_ = visitor.visitString(
            !email_.isEmpty(), email_,
            !other.email_.isEmpty(), other.email_);
        phoneNumber_ = visitor.visitString(
            !phoneNumber_.isEmpty(), phoneNumber_,
            !other.phoneNumber_.isEmpty(), other.phoneNumber_);
        items_= visitor.visitList(
            items_, other.items_);
        // Presence bits are combined only for a merge, not for other visitors.
        if (visitor == MergeFromVisitor.INSTANCE) {
          bitField |= other.bitField;
        }
        return this;
      }
      case MERGE_FROM_STREAM: {
        CodedInputStream input = (CodedInputStream) arg0;
        ExtensionRegistryLite extensionRegistry =
            (ExtensionRegistryLite) arg1;
        boolean done = false;
        while (!done) {
          try {
            // A tag combines field number and wire type. For example, field 1 with
            // length-delimited type 2 gives (1 << 3) | 2 = 10, and fields 2 to 5 give 18, 26, 34
            // and 42.
            int tag = input.readTag();
            switch (tag) {
              // tag 0 marks the end of the input
              case 0:
                done = true;
                break;
              default: {
                // Unknown fields are skipped and not kept. skipField returns false on an end-group
                // tag, which also stops the loop.
                if (!input.skipField(tag)) {
                  done = true;
                }
                break;
              }
              case 10: {
                // Throws InvalidProtocolBufferException on bytes that are not valid UTF-8. If the
                // same tag appears again, the later value overwrites the earlier one.
                String s = input.readStringRequireUtf8();

                name_ = s;
                break;
              }
              case 18: {
                String s = input.readStringRequireUtf8();

                nickname_ = s;
                break;
              }
              case 26: {
                String s = input.readStringRequireUtf8();

                email_ = s;
                break;
              }
              case 34: {
                String s = input.readStringRequireUtf8();

                phoneNumber_ = s;
                break;
              }
              case 42: {
                // Each tag-42 record appends one UserAttribute, so two records in the input yield
                // a list of size two.
                if (!items_.isModifiable()) {
                  items_ = GeneratedMessageLite.mutableCopy(items_);
                }
                items_.add(
                    input.readMessage(UserAttribute.parser(), extensionRegistry));
                break;
              }
            }
          } catch (InvalidProtocolBufferException e) {
            // Parse failures are wrapped in RuntimeException, with the partly filled message
            // attached.
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e) {
            // Plain I/O errors are first converted to InvalidProtocolBufferException, so the
            // wrapper always holds that one type.
            throw new RuntimeException(
                new InvalidProtocolBufferException(
                    e.getMessage()).setUnfinishedMessage(this));
          }
        }
      }
      // MERGE_FROM_STREAM has no return of its own. Once its loop ends it falls into this case and
      // also returns DEFAULT_INSTANCE.
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        // Double-checked creation of the parser, published through the volatile PARSER field.
        if (PARSER == null) {
          synchronized (CreateUserRequest.class) {
            if (PARSER == null) {
              PARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
            }
          }
        }

        return PARSER;
      }
    }
    // Reached for any method value not handled above.
    throw new UnsupportedOperationException();
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Empty strings are omitted. A message with all strings empty and no list items writes zero
    // bytes.
    if (!name_.isEmpty()) {
      output.writeString(1, getName());
    }
    if (!nickname_.isEmpty()) {
      output.writeString(2, getNickname());
    }
    if (!email_.isEmpty()) {
      output.writeString(3, getEmail());
    }
    if (!phoneNumber_.isEmpty()) {
      output.writeString(4, getPhoneNumber());
    }
    for (int i = 0; i < items_.size(); i++) {
      output.writeMessage(5, items_.get(i));
    }
  }

  @Override
  public int getSerializedSize() {
    // memoizedSerializedSize holds -1 until the first computation. Later calls return the cached
    // value without walking the fields again.
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    if (!name_.isEmpty()) {
      size += CodedOutputStream
        .computeStringSize(1, getName());
    }
    if (!nickname_.isEmpty()) {
      size += CodedOutputStream
        .computeStringSize(2, getNickname());
    }
    if (!email_.isEmpty()) {
      size += CodedOutputStream
        .computeStringSize(3, getEmail());
    }
    if (!phoneNumber_.isEmpty()) {
      size += CodedOutputStream
        .computeStringSize(4, getPhoneNumber());
    }
    for (int i = 0; i < items_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(5, items_.get(i));
    }
    memoizedSerializedSize = size;
    return size;
  }


  /**
   * Each setter calls copyOnWrite, then the instance's private setter, and returns this for
   * chaining.
   */
  public static final class CreateUserRequestBuilder extends
      GeneratedMessageLite.Builder<
        CreateUserRequest, CreateUserRequestBuilder> implements
      CreateUserRequestOrBuilder {
    private CreateUserRequestBuilder() {
      super(DEFAULT_INSTANCE);
    }

    public CreateUserRequestBuilder setName(
        String value) {
      copyOnWrite();
      ((CreateUserRequest) instance).setName(value);
      return this;
    }

    public CreateUserRequestBuilder setNickname(
        String value) {
      copyOnWrite();
      ((CreateUserRequest) instance).setNickname(value);
      return this;
    }

    public CreateUserRequestBuilder setPhoneNumber(
        String value) {
      copyOnWrite();
      ((CreateUserRequest) instance).setPhoneNumber(value);
      return this;
    }

    public CreateUserRequestBuilder addItems(
        UserAttribute value) {
      copyOnWrite();
      ((CreateUserRequest) instance).addItems(value);
      return this;
    }
  }
  private static final CreateUserRequest DEFAULT_INSTANCE;
  static {
    CreateUserRequest defaultInstance = new CreateUserRequest();
    DEFAULT_INSTANCE = defaultInstance;
    // Freezing the default instance makes its list unmodifiable, which is why ensureItemsIsMutable
    // copies before adding.
    DEFAULT_INSTANCE.makeImmutable();
  }

  public static CreateUserRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile Parser<CreateUserRequest> PARSER;
}
