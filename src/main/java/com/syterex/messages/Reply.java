/*
 * An immutable protocol buffer message on the lite runtime, with a title string (field 1), a
 * repeated ReplyItem list (field 2) and a body string (field 3). writeTo and getSerializedSize
 * walk the fields in the same order and skip empty strings, so an empty title or body costs no
 * bytes. dynamicMethod is the single entry point the runtime calls for creation, merging,
 * freezing, parsing and parser lookup, and parsing fills the fields tag by tag. The shared default
 * instance, made immutable when the class loads, backs getDefaultInstance, the Builder and the
 * parser.
 */
package com.syterex.messages;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.List;

public final class Reply extends
    GeneratedMessageLite<Reply, Reply.Builder> implements
    ReplyOrBuilder {
  private Reply() {
    title_ = "";
    // Starts as the shared empty list; parsing swaps in a mutable copy before the first add.
    items_ = emptyProtobufList();
    body_ = "";
  }
  private int bitField;
  private String title_;
  public String getTitle() {
    return title_;
  }
  private Internal.ProtobufList<ReplyItem> items_;
  public List<ReplyItem> getItemsList() {
    return items_;
  }
  public int getItemsCount() {
    return items_.size();
  }

  private String body_;
  public String getBody() {
    return body_;
  }

  /**
   * Fields are written in field-number order, and each step mirrors a step in getSerializedSize().
   * If the two disagree, the precomputed size no longer matches the bytes written.
   */
  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    if (!title_.isEmpty()) {
      output.writeString(1, getTitle());
    }
    // Each item is written as its own field-2 entry in list order, so three items produce three
    // length-delimited records.
    for (int i = 0; i < items_.size(); i++) {
      output.writeMessage(2, items_.get(i));
    }
    if (!body_.isEmpty()) {
      output.writeString(3, getBody());
    }
  }

  /**
   * Once memoizedSerializedSize holds anything but -1, that value is returned without recounting,
   * so the size is worked out only once.
   */
  @Override
  public int getSerializedSize() {
    int size = memoizedSerializedSize;
    if (size != -1) return size;

    size = 0;
    if (!title_.isEmpty()) {
      size += CodedOutputStream
        .computeStringSize(1, getTitle());
    }
    for (int i = 0; i < items_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(2, items_.get(i));
    }
    if (!body_.isEmpty()) {
      size += CodedOutputStream
        .computeStringSize(3, getBody());
    }
    memoizedSerializedSize = size;
    return size;
  }

  @Override
  protected final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new Reply();
      }
      case IS_INITIALIZED: {
        return defaultInstance;
      }
      case MAKE_IMMUTABLE: {
        // Freezes the item list; the two strings are already immutable.
        items_.makeImmutable();
        return null;
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case VISIT: {
        Visitor visitor = (Visitor) arg0;
        Reply other = (Reply) arg1;
        // visitString gets a presence flag for each side, true when the string is non-empty, so an
        // empty string counts as unset.
        title_ = visitor.visitString(
            !title_.isEmpty(), title_,
            !other.title_.isEmpty(), other.title_);
        items_= visitor.visitList(items_, other.items_);
        body_ = visitor.visitString(
            !body_.isEmpty(), body_,
            !other.body_.isEmpty(), other.body_);
        if (visitor ==
            MergeFromVisitor
              .INSTANCE) {
          // The other message's bits are ORed in only for a merge; other visitors leave bitField
          // unchanged.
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
            // A tag packs field number and wire type as number * 8 + type. 10 is field 1, 18 is
            // field 2 and 26 is field 3, all of type 2 (length-delimited), and 0 marks the end of
            // input.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              default: {
                // Any other tag goes to input.skipField(tag), and the loop stops when that returns
                // false.
                if (!input.skipField(tag)) {
                  done = true;
                }
                break;
              }
              case 10: {
                // The string must be valid UTF-8; otherwise InvalidProtocolBufferException is
                // thrown and wrapped below.
                title_ = input.readStringRequireUtf8();
                break;
              }
              case 18: {
                if (!items_.isModifiable()) {
                  items_ = GeneratedMessageLite.mutableCopy(items_);
                }
                items_.add(
                    input.readMessage(ReplyItem.parser(), extensionRegistry));
                break;
              }
              case 26: {
                body_ = input.readStringRequireUtf8();
                break;
              }
            }
          } catch (InvalidProtocolBufferException e) {
            // The partly filled message is attached to the exception before it is wrapped in an
            // unchecked RuntimeException.
            throw new RuntimeException(e.setUnfinishedMessage(this));
          } catch (IOException e) {
            throw new RuntimeException(
                new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
          }
        }
        // falls through to return the default instance
      }
      case GET_DEFAULT_INSTANCE: {
        return defaultInstance;
      }
      case GET_PARSER: {
        // Double-checked creation: the volatile field lets the fast path skip the lock, and the
        // second check inside the lock stops two threads from each building a parser.
        if (parser == null) {
          synchronized (Reply.class) {
            if (parser == null) {
              parser = new DefaultInstanceBasedParser<Reply>(defaultInstance);
            }
          }
        }
        return parser;
      }
    }
    throw new UnsupportedOperationException();
  }


  private static final Reply defaultInstance;
  static {
    defaultInstance = new Reply();
    // Made immutable once here, so every user of the shared instance sees a frozen item list.
    defaultInstance.makeImmutable();
  }

  public static Reply getDefaultInstance() {
    return defaultInstance;
  }

  private static volatile Parser<Reply> parser;

  public static final class Builder extends
      GeneratedMessageLite.Builder<
        Reply, Builder> implements
      ReplyOrBuilder {
    private Builder() {
      // A new builder starts from the default instance, so its title, items and body begin empty.
      super(defaultInstance);
    }
  }
}
