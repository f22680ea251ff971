/*
 * Client-side gRPC bindings for the "assist.Assist" service. Each remote method has a
 * MethodDescriptor, and the file adds an asynchronous stub and a blocking stub that issue calls
 * over a caller-supplied Channel. Each descriptor comes from a private getter that builds it once
 * under a lock on AssistGrpc.class and caches it in a volatile field. The deprecated public
 * constants and every stub method read descriptors only through those getters. A descriptor fixes
 * the call type (unary, client streaming or bidirectional streaming), the "service/method" path
 * and the protobuf-lite marshallers for its request and response. Stubs come from newStub or
 * newBlockingStub and are copied with new CallOptions through the library's build hook.
 */
package com.syterex.assist.proto;

/**
 * Cannot be instantiated. All its state is the static descriptor caches below, shared by every
 * stub created from this class in the class loader.
 */
public final class AssistGrpc {

  /**
   * A private constructor keeps the class a holder for static members and nested stub types only.
   */
  private AssistGrpc() {}

  /**
   * Static initializers run in textual order when the class is first used. So this call and the
   * ones after it build every descriptor during class initialization and store it in the cache
   * fields declared further down. Those cache fields have no initializers of their own, so the
   * values written here survive. Adding an explicit "= null" to a cache field would clear it after
   * these constants were set. The getters would then build a second, different descriptor object
   * for the same method.
   */
  @Deprecated
  public static final io.grpc.MethodDescriptor<CreateUserRequest,
      CreateUserResponse> METHOD_CREATE_USER = getCreateUserMethod();
  /**
   * Alias for the cached GetLatestAppVersion descriptor: the same object that the async stub's
   * getLatestAppVersion passes to newCall.
   */
  @Deprecated
  public static final io.grpc.MethodDescriptor<GetLatestAppVersionRequest,
      GetLatestAppVersionResponse> METHOD_GET_LATEST_APP_VERSION = getGetLatestAppVersionMethod();
  @Deprecated
  public static final io.grpc.MethodDescriptor<SendVerificationCodeRequest,
      Empty> METHOD_SEND_VERIFICATION_CODE = getSendVerificationCodeMethod();
  @Deprecated
  public static final io.grpc.MethodDescriptor<GetWeatherRequest,
      GetWeatherResponse> METHOD_GET_WEATHER = getGetWeatherMethod();
  @Deprecated
  public static final io.grpc.MethodDescriptor<GetLocationRequest,
      GetLocationResponse> METHOD_GET_LOCATION = getGetLocationMethod();
  @Deprecated
  public static final io.grpc.MethodDescriptor<SearchPlaceRequest,
      SearchPlaceResponse> METHOD_SEARCH_PLACE = getSearchPlaceMethod();
  @Deprecated
  public static final io.grpc.MethodDescriptor<SendTranscriptVoteRequest,
      Empty> METHOD_SEND_TRANSCRIPT_VOTE = getSendTranscriptVoteMethod();
  /**
   * UploadAudio is the only client-streaming method here. Callers send any number of
   * UploadAudioRequest messages on one call and receive a single Empty reply.
   */
  @Deprecated
  public static final io.grpc.MethodDescriptor<UploadAudioRequest,
      Empty> METHOD_UPLOAD_AUDIO = getUploadAudioMethod();
  @Deprecated
  public static final io.grpc.MethodDescriptor<SearchUserRequest,
      SearchUserResponse> METHOD_SEARCH_USER = getSearchUserMethod();
  @Deprecated
  public static final io.grpc.MethodDescriptor<AddFriendRequest,
      AddFriendResponse> METHOD_ADD_FRIEND = getAddFriendMethod();
  @Deprecated
  public static final io.grpc.MethodDescriptor<DeleteFriendRequest,
      Empty> METHOD_DELETE_FRIEND = getDeleteFriendMethod();
  @Deprecated
  public static final io.grpc.MethodDescriptor<AskMutualFriendRequest,
      Empty> METHOD_ASK_MUTUAL_FRIEND = getAskMutualFriendMethod();
  @Deprecated
  public static final io.grpc.MethodDescriptor<AcceptMutualFriendRequest,
      Empty> METHOD_ACCEPT_MUTUAL_FRIEND = getAcceptMutualFriendMethod();
  @Deprecated
  public static final io.grpc.MethodDescriptor<GetFriendStatusRequest,
      GetFriendStatusResponse> METHOD_GET_FRIEND_STATUS = getGetFriendStatusMethod();
  @Deprecated
  public static final io.grpc.MethodDescriptor<SendMessageRequest,
      Empty> METHOD_SEND_MESSAGE = getSendMessageMethod();
  @Deprecated
  public static final io.grpc.MethodDescriptor<GetMessagesRequest,
      GetMessagesResponse> METHOD_GET_MESSAGES = getGetMessagesMethod();
  /**
   * ReceiveNotification is the only bidirectional-streaming method. Both sides may send any number
   * of messages on one call, independently of each other.
   */
  @Deprecated
  public static final io.grpc.MethodDescriptor<ReceiveNotificationRequest,
      ReceiveNotificationResponse> METHOD_RECEIVE_NOTIFICATION = getReceiveNotificationMethod();
  @Deprecated
  public static final io.grpc.MethodDescriptor<AddArticleRequest,
      AddArticleResponse> METHOD_ADD_ARTICLE = getAddArticleMethod();
  @Deprecated
  public static final io.grpc.MethodDescriptor<GetArticlesRequest,
      GetArticlesResponse> METHOD_GET_ARTICLES = getGetArticlesMethod();
  @Deprecated
  public static final io.grpc.MethodDescriptor<UpdateArticlesRequest,
      Empty> METHOD_UPDATE_ARTICLES = getUpdateArticlesMethod();

  // Method descriptors are built lazily on first use.
  private static volatile io.grpc.MethodDescriptor<CreateUserRequest,
      CreateUserResponse> createUserMethod;

  /**
   * Returns the CreateUser descriptor, building it on the first call that finds the cache empty.
   * It uses double-checked locking: an unlocked volatile read serves the common case, and only
   * threads that see null take the class lock. Under the lock the field is read again, so two
   * threads racing past the first check still produce one descriptor. Every getter below follows
   * this sequence and differs only in cache field, message types, method name and call type.
   */
  private static io.grpc.MethodDescriptor<CreateUserRequest,
      CreateUserResponse> getCreateUserMethod() {
    // A local copy means the volatile field is read once per check, and the value returned is
    // exactly the one tested, even if another thread writes the field in between.
    io.grpc.MethodDescriptor<CreateUserRequest, CreateUserResponse> getCreateUserMethod;
    // Fast path: once the descriptor exists, callers return without locking.
    if ((getCreateUserMethod = createUserMethod) == null) {
      // All getters lock on the same class object, so at most one descriptor is built at a time
      // across the whole class.
      synchronized (AssistGrpc.class) {
        // Re-read under the lock, because another thread may have built and published the
        // descriptor while this one waited.
        if ((getCreateUserMethod = createUserMethod) == null) {
          // The builder sets the full name to "assist.Assist/CreateUser" and marks the call unary.
          // It makes protobuf-lite marshallers from the default instances of the request and
          // response types. The result is written to the volatile field only after build()
          // returns, so no thread can observe a half-built descriptor.
          createUserMethod = getCreateUserMethod =
              io.grpc.MethodDescriptor.<CreateUserRequest, CreateUserResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "assist.Assist", "CreateUser"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  CreateUserRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  CreateUserResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    // On both the fast path and the locked path the local copy holds a non-null descriptor by this
    // point.
    return getCreateUserMethod;
  }

  /**
   * Cache for the GetLatestAppVersion descriptor. It is null only until class initialization,
   * through the deprecated constant, or the getter below fills it.
   */
  private static volatile io.grpc.MethodDescriptor<GetLatestAppVersionRequest,
      GetLatestAppVersionResponse> getLatestAppVersionMethod;

  /**
   * Same double-checked build as getCreateUserMethod, for the unary
   * "assist.Assist/GetLatestAppVersion" call.
   */
  private static io.grpc.MethodDescriptor<GetLatestAppVersionRequest,
      GetLatestAppVersionResponse> getGetLatestAppVersionMethod() {
    io.grpc.MethodDescriptor<GetLatestAppVersionRequest, GetLatestAppVersionResponse> getGetLatestAppVersionMethod;
    if ((getGetLatestAppVersionMethod = getLatestAppVersionMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getGetLatestAppVersionMethod = getLatestAppVersionMethod) == null) {
          getLatestAppVersionMethod = getGetLatestAppVersionMethod =
              io.grpc.MethodDescriptor.<GetLatestAppVersionRequest, GetLatestAppVersionResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "assist.Assist", "GetLatestAppVersion"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  GetLatestAppVersionRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  GetLatestAppVersionResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetLatestAppVersionMethod;
  }

  /**
   * Cache for SendVerificationCode, whose reply type is Empty.
   */
  private static volatile io.grpc.MethodDescriptor<SendVerificationCodeRequest,
      Empty> sendVerificationCodeMethod;

  /**
   * Unary descriptor for "assist.Assist/SendVerificationCode". The response marshaller is built
   * from Empty's default instance, so replies decode into Empty.
   */
  private static io.grpc.MethodDescriptor<SendVerificationCodeRequest,
      Empty> getSendVerificationCodeMethod() {
    io.grpc.MethodDescriptor<SendVerificationCodeRequest, Empty> getSendVerificationCodeMethod;
    if ((getSendVerificationCodeMethod = sendVerificationCodeMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getSendVerificationCodeMethod = sendVerificationCodeMethod) == null) {
          sendVerificationCodeMethod = getSendVerificationCodeMethod =
              io.grpc.MethodDescriptor.<SendVerificationCodeRequest, Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "assist.Assist", "SendVerificationCode"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  SendVerificationCodeRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  Empty.getDefaultInstance()))
              .build();
        }
      }
    }
    return getSendVerificationCodeMethod;
  }

  private static volatile io.grpc.MethodDescriptor<GetWeatherRequest,
      GetWeatherResponse> getWeatherMethod;

  /**
   * Unary descriptor for "assist.Assist/GetWeather", used by the blocking stub's getWeather.
   */
  private static io.grpc.MethodDescriptor<GetWeatherRequest,
      GetWeatherResponse> getGetWeatherMethod() {
    io.grpc.MethodDescriptor<GetWeatherRequest, GetWeatherResponse> getGetWeatherMethod;
    if ((getGetWeatherMethod = getWeatherMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getGetWeatherMethod = getWeatherMethod) == null) {
          getWeatherMethod = getGetWeatherMethod =
              io.grpc.MethodDescriptor.<GetWeatherRequest, GetWeatherResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "assist.Assist", "GetWeather"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  GetWeatherRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  GetWeatherResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetWeatherMethod;
  }

  private static volatile io.grpc.MethodDescriptor<GetLocationRequest,
      GetLocationResponse> getLocationMethod;

  /**
   * Unary descriptor for "assist.Assist/GetLocation". Like the others, it is built during class
   * initialization through METHOD_GET_LOCATION.
   */
  private static io.grpc.MethodDescriptor<GetLocationRequest,
      GetLocationResponse> getGetLocationMethod() {
    io.grpc.MethodDescriptor<GetLocationRequest, GetLocationResponse> getGetLocationMethod;
    if ((getGetLocationMethod = getLocationMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getGetLocationMethod = getLocationMethod) == null) {
          getLocationMethod = getGetLocationMethod =
              io.grpc.MethodDescriptor.<GetLocationRequest, GetLocationResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "assist.Assist", "GetLocation"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  GetLocationRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  GetLocationResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetLocationMethod;
  }

  private static volatile io.grpc.MethodDescriptor<SearchPlaceRequest,
      SearchPlaceResponse> searchPlaceMethod;

  /**
   * Unary descriptor for "assist.Assist/SearchPlace", used by the blocking stub's searchPlace.
   */
  private static io.grpc.MethodDescriptor<SearchPlaceRequest,
      SearchPlaceResponse> getSearchPlaceMethod() {
    io.grpc.MethodDescriptor<SearchPlaceRequest, SearchPlaceResponse> getSearchPlaceMethod;
    if ((getSearchPlaceMethod = searchPlaceMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getSearchPlaceMethod = searchPlaceMethod) == null) {
          searchPlaceMethod = getSearchPlaceMethod =
              io.grpc.MethodDescriptor.<SearchPlaceRequest, SearchPlaceResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "assist.Assist", "SearchPlace"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  SearchPlaceRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  SearchPlaceResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getSearchPlaceMethod;
  }

  private static volatile io.grpc.MethodDescriptor<SendTranscriptVoteRequest,
      Empty> sendTranscriptVoteMethod;

  /**
   * Unary descriptor for "assist.Assist/SendTranscriptVote" with an Empty reply, used by the
   * blocking stub.
   */
  private static io.grpc.MethodDescriptor<SendTranscriptVoteRequest,
      Empty> getSendTranscriptVoteMethod() {
    io.grpc.MethodDescriptor<SendTranscriptVoteRequest, Empty> getSendTranscriptVoteMethod;
    if ((getSendTranscriptVoteMethod = sendTranscriptVoteMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getSendTranscriptVoteMethod = sendTranscriptVoteMethod) == null) {
          sendTranscriptVoteMethod = getSendTranscriptVoteMethod =
              io.grpc.MethodDescriptor.<SendTranscriptVoteRequest, Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "assist.Assist", "SendTranscriptVote"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  SendTranscriptVoteRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  Empty.getDefaultInstance()))
              .build();
        }
      }
    }
    return getSendTranscriptVoteMethod;
  }

  private static volatile io.grpc.MethodDescriptor<UploadAudioRequest,
      Empty> uploadAudioMethod;

  /**
   * Descriptor for "assist.Assist/UploadAudio", typed CLIENT_STREAMING. That type makes the
   * library accept many request messages and expect exactly one response. The async stub's
   * uploadAudio depends on it, because it pairs this descriptor with asyncClientStreamingCall.
   */
  private static io.grpc.MethodDescriptor<UploadAudioRequest,
      Empty> getUploadAudioMethod() {
    io.grpc.MethodDescriptor<UploadAudioRequest, Empty> getUploadAudioMethod;
    if ((getUploadAudioMethod = uploadAudioMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getUploadAudioMethod = uploadAudioMethod) == null) {
          // Same assignment pattern as the unary getters. Only the setType argument differs.
          uploadAudioMethod = getUploadAudioMethod =
              io.grpc.MethodDescriptor.<UploadAudioRequest, Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.CLIENT_STREAMING)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "assist.Assist", "UploadAudio"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  UploadAudioRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  Empty.getDefaultInstance()))
              .build();
        }
      }
    }
    return getUploadAudioMethod;
  }

  private static volatile io.grpc.MethodDescriptor<SearchUserRequest,
      SearchUserResponse> searchUserMethod;

  /**
   * Unary descriptor for "assist.Assist/SearchUser", used by the blocking stub's searchUser.
   */
  private static io.grpc.MethodDescriptor<SearchUserRequest,
      SearchUserResponse> getSearchUserMethod() {
    io.grpc.MethodDescriptor<SearchUserRequest, SearchUserResponse> getSearchUserMethod;
    if ((getSearchUserMethod = searchUserMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getSearchUserMethod = searchUserMethod) == null) {
          searchUserMethod = getSearchUserMethod =
              io.grpc.MethodDescriptor.<SearchUserRequest, SearchUserResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "assist.Assist", "SearchUser"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  SearchUserRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  SearchUserResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getSearchUserMethod;
  }

  private static volatile io.grpc.MethodDescriptor<AddFriendRequest,
      AddFriendResponse> addFriendMethod;

  /**
   * Unary descriptor for "assist.Assist/AddFriend". Its response marshaller decodes
   * AddFriendResponse for the blocking stub's addFriend.
   */
  private static io.grpc.MethodDescriptor<AddFriendRequest,
      AddFriendResponse> getAddFriendMethod() {
    io.grpc.MethodDescriptor<AddFriendRequest, AddFriendResponse> getAddFriendMethod;
    if ((getAddFriendMethod = addFriendMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getAddFriendMethod = addFriendMethod) == null) {
          addFriendMethod = getAddFriendMethod =
              io.grpc.MethodDescriptor.<AddFriendRequest, AddFriendResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "assist.Assist", "AddFriend"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  AddFriendRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  AddFriendResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getAddFriendMethod;
  }

  private static volatile io.grpc.MethodDescriptor<DeleteFriendRequest,
      Empty> deleteFriendMethod;

  /**
   * Unary descriptor for "assist.Assist/DeleteFriend" with an Empty reply, used by the blocking
   * stub.
   */
  private static io.grpc.MethodDescriptor<DeleteFriendRequest,
      Empty> getDeleteFriendMethod() {
    io.grpc.MethodDescriptor<DeleteFriendRequest, Empty> getDeleteFriendMethod;
    if ((getDeleteFriendMethod = deleteFriendMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getDeleteFriendMethod = deleteFriendMethod) == null) {
          deleteFriendMethod = getDeleteFriendMethod =
              io.grpc.MethodDescriptor.<DeleteFriendRequest, Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "assist.Assist", "DeleteFriend"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  DeleteFriendRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  Empty.getDefaultInstance()))
              .build();
        }
      }
    }
    return getDeleteFriendMethod;
  }

  private static volatile io.grpc.MethodDescriptor<AskMutualFriendRequest,
      Empty> askMutualFriendMethod;

  /**
   * Unary descriptor for "assist.Assist/AskMutualFriend" with an Empty reply, used by the blocking
   * stub.
   */
  private static io.grpc.MethodDescriptor<AskMutualFriendRequest,
      Empty> getAskMutualFriendMethod() {
    io.grpc.MethodDescriptor<AskMutualFriendRequest, Empty> getAskMutualFriendMethod;
    if ((getAskMutualFriendMethod = askMutualFriendMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getAskMutualFriendMethod = askMutualFriendMethod) == null) {
          askMutualFriendMethod = getAskMutualFriendMethod =
              io.grpc.MethodDescriptor.<AskMutualFriendRequest, Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "assist.Assist", "AskMutualFriend"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  AskMutualFriendRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  Empty.getDefaultInstance()))
              .build();
        }
      }
    }
    return getAskMutualFriendMethod;
  }

  private static volatile io.grpc.MethodDescriptor<AcceptMutualFriendRequest,
      Empty> acceptMutualFriendMethod;

  /**
   * Unary descriptor for "assist.Assist/AcceptMutualFriend" with an Empty reply, used by the
   * blocking stub.
   */
  private static io.grpc.MethodDescriptor<AcceptMutualFriendRequest,
      Empty> getAcceptMutualFriendMethod() {
    io.grpc.MethodDescriptor<AcceptMutualFriendRequest, Empty> getAcceptMutualFriendMethod;
    if ((getAcceptMutualFriendMethod = acceptMutualFriendMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getAcceptMutualFriendMethod = acceptMutualFriendMethod) == null) {
          acceptMutualFriendMethod = getAcceptMutualFriendMethod =
              io.grpc.MethodDescriptor.<AcceptMutualFriendRequest, Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "assist.Assist", "AcceptMutualFriend"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  AcceptMutualFriendRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  Empty.getDefaultInstance()))
              .build();
        }
      }
    }
    return getAcceptMutualFriendMethod;
  }

  private static volatile io.grpc.MethodDescriptor<GetFriendStatusRequest,
      GetFriendStatusResponse> getFriendStatusMethod;

  /**
   * Unary descriptor for "assist.Assist/GetFriendStatus", decoding GetFriendStatusResponse for the
   * blocking stub.
   */
  private static io.grpc.MethodDescriptor<GetFriendStatusRequest,
      GetFriendStatusResponse> getGetFriendStatusMethod() {
    io.grpc.MethodDescriptor<GetFriendStatusRequest, GetFriendStatusResponse> getGetFriendStatusMethod;
    if ((getGetFriendStatusMethod = getFriendStatusMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getGetFriendStatusMethod = getFriendStatusMethod) == null) {
          getFriendStatusMethod = getGetFriendStatusMethod =
              io.grpc.MethodDescriptor.<GetFriendStatusRequest, GetFriendStatusResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "assist.Assist", "GetFriendStatus"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  GetFriendStatusRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  GetFriendStatusResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetFriendStatusMethod;
  }

  private static volatile io.grpc.MethodDescriptor<SendMessageRequest,
      Empty> sendMessageMethod;

  /**
   * Unary descriptor for "assist.Assist/SendMessage" with an Empty reply, used by the blocking
   * stub.
   */
  private static io.grpc.MethodDescriptor<SendMessageRequest,
      Empty> getSendMessageMethod() {
    io.grpc.MethodDescriptor<SendMessageRequest, Empty> getSendMessageMethod;
    if ((getSendMessageMethod = sendMessageMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getSendMessageMethod = sendMessageMethod) == null) {
          sendMessageMethod = getSendMessageMethod =
              io.grpc.MethodDescriptor.<SendMessageRequest, Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "assist.Assist", "SendMessage"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  SendMessageRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  Empty.getDefaultInstance()))
              .build();
        }
      }
    }
    return getSendMessageMethod;
  }

  private static volatile io.grpc.MethodDescriptor<GetMessagesRequest,
      GetMessagesResponse> getMessagesMethod;

  /**
   * Unary descriptor for "assist.Assist/GetMessages", decoding GetMessagesResponse for the
   * blocking stub.
   */
  private static io.grpc.MethodDescriptor<GetMessagesRequest,
      GetMessagesResponse> getGetMessagesMethod() {
    io.grpc.MethodDescriptor<GetMessagesRequest, GetMessagesResponse> getGetMessagesMethod;
    if ((getGetMessagesMethod = getMessagesMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getGetMessagesMethod = getMessagesMethod) == null) {
          getMessagesMethod = getGetMessagesMethod =
              io.grpc.MethodDescriptor.<GetMessagesRequest, GetMessagesResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "assist.Assist", "GetMessages"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  GetMessagesRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  GetMessagesResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetMessagesMethod;
  }

  private static volatile io.grpc.MethodDescriptor<ReceiveNotificationRequest,
      ReceiveNotificationResponse> receiveNotificationMethod;

  /**
   * Descriptor for "assist.Assist/ReceiveNotification", typed BIDI_STREAMING. One call carries a
   * stream of ReceiveNotificationRequest messages out and a stream of ReceiveNotificationResponse
   * messages back. The async stub's receiveNotification pairs it with asyncBidiStreamingCall.
   */
  private static io.grpc.MethodDescriptor<ReceiveNotificationRequest,
      ReceiveNotificationResponse> getReceiveNotificationMethod() {
    io.grpc.MethodDescriptor<ReceiveNotificationRequest, ReceiveNotificationResponse> getReceiveNotificationMethod;
    if ((getReceiveNotificationMethod = receiveNotificationMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getReceiveNotificationMethod = receiveNotificationMethod) == null) {
          receiveNotificationMethod = getReceiveNotificationMethod =
              io.grpc.MethodDescriptor.<ReceiveNotificationRequest, ReceiveNotificationResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "assist.Assist", "ReceiveNotification"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ReceiveNotificationRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ReceiveNotificationResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getReceiveNotificationMethod;
  }

  private static volatile io.grpc.MethodDescriptor<AddArticleRequest,
      AddArticleResponse> addArticleMethod;

  /**
   * Unary descriptor for "assist.Assist/AddArticle", used by the async stub's addArticle.
   */
  private static io.grpc.MethodDescriptor<AddArticleRequest,
      AddArticleResponse> getAddArticleMethod() {
    io.grpc.MethodDescriptor<AddArticleRequest, AddArticleResponse> getAddArticleMethod;
    if ((getAddArticleMethod = addArticleMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getAddArticleMethod = addArticleMethod) == null) {
          addArticleMethod = getAddArticleMethod =
              io.grpc.MethodDescriptor.<AddArticleRequest, AddArticleResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "assist.Assist", "AddArticle"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  AddArticleRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  AddArticleResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getAddArticleMethod;
  }

  private static volatile io.grpc.MethodDescriptor<GetArticlesRequest,
      GetArticlesResponse> getArticlesMethod;

  /**
   * Unary descriptor for "assist.Assist/GetArticles", decoding GetArticlesResponse for the
   * blocking stub.
   */
  private static io.grpc.MethodDescriptor<GetArticlesRequest,
      GetArticlesResponse> getGetArticlesMethod() {
    io.grpc.MethodDescriptor<GetArticlesRequest, GetArticlesResponse> getGetArticlesMethod;
    if ((getGetArticlesMethod = getArticlesMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getGetArticlesMethod = getArticlesMethod) == null) {
          getArticlesMethod = getGetArticlesMethod =
              io.grpc.MethodDescriptor.<GetArticlesRequest, GetArticlesResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "assist.Assist", "GetArticles"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  GetArticlesRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  GetArticlesResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetArticlesMethod;
  }

  private static volatile io.grpc.MethodDescriptor<UpdateArticlesRequest,
      Empty> updateArticlesMethod;

  /**
   * Unary descriptor for "assist.Assist/UpdateArticles" with an Empty reply, used by the blocking
   * stub.
   */
  private static io.grpc.MethodDescriptor<UpdateArticlesRequest,
      Empty> getUpdateArticlesMethod() {
    io.grpc.MethodDescriptor<UpdateArticlesRequest, Empty> getUpdateArticlesMethod;
    if ((getUpdateArticlesMethod = updateArticlesMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getUpdateArticlesMethod = updateArticlesMethod) == null) {
          updateArticlesMethod = getUpdateArticlesMethod =
              io.grpc.MethodDescriptor.<UpdateArticlesRequest, Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "assist.Assist", "UpdateArticles"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  UpdateArticlesRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  Empty.getDefaultInstance()))
              .build();
        }
      }
    }
    return getUpdateArticlesMethod;
  }

  /**
   * Creates a new asynchronous stub for the service
   */
  public static AssistStub newStub(io.grpc.Channel channel) {
    // Each call returns a fresh stub bound to the given channel with default CallOptions. The stub
    // does not shut the channel down; that stays with the caller.
    return new AssistStub(channel);
  }

  /**
   * Creates a new blocking stub for the unary calls of the service
   */
  public static AssistBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Same as newStub but returns the blocking variant. Both stub kinds can share one channel.
    return new AssistBlockingStub(channel);
  }

  /**
   * Each method starts a call and returns at once, and results are delivered later to the caller's
   * StreamObserver. It exposes four unary methods plus the two streaming ones.
   */
  public static final class AssistStub extends io.grpc.stub.AbstractStub<AssistStub> {
    /**
     * Private, so instances come only from AssistGrpc.newStub or from build().
     */
    private AssistStub(io.grpc.Channel channel) {
      super(channel);
    }

    /**
     * Used by build() to carry modified CallOptions, such as a deadline, onto a new stub over the
     * same channel.
     */
    private AssistStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Hook that AbstractStub's with... methods call to produce a copy. It returns this concrete
     * type so that a stub derived with, say, withDeadlineAfter keeps the async methods.
     */
    @Override
    protected AssistStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new AssistStub(channel, callOptions);
    }

    /**
     * Starts a unary CreateUser call. The observer receives one CreateUserResponse and then
     * onCompleted, or onError if the call fails.
     */
    public void createUser(CreateUserRequest request,
        io.grpc.stub.StreamObserver<CreateUserResponse> responseObserver) {
      // newCall creates a fresh ClientCall for each invocation, using the cached descriptor and
      // this stub's current CallOptions.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCreateUserMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Unary GetLatestAppVersion call with the same delivery contract as createUser.
     */
    public void getLatestAppVersion(GetLatestAppVersionRequest request,
        io.grpc.stub.StreamObserver<GetLatestAppVersionResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetLatestAppVersionMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Unary SendVerificationCode call, whose success value is an Empty message.
     */
    public void sendVerificationCode(SendVerificationCodeRequest request,
        io.grpc.stub.StreamObserver<Empty> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getSendVerificationCodeMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Opens the client-streaming UploadAudio call and returns the observer the caller writes into.
     * Send each UploadAudioRequest with onNext, then onCompleted to end the upload, or onError to
     * cancel. The single Empty reply, or a failure status, arrives on responseObserver.
     */
    public io.grpc.stub.StreamObserver<UploadAudioRequest> uploadAudio(
        io.grpc.stub.StreamObserver<Empty> responseObserver) {
      return io.grpc.stub.ClientCalls.asyncClientStreamingCall(
          getChannel().newCall(getUploadAudioMethod(), getCallOptions()), responseObserver);
    }

    /**
     * Opens the bidirectional ReceiveNotification stream. The returned observer sends requests,
     * and responseObserver receives each ReceiveNotificationResponse as it arrives. The two
     * directions run independently until each side completes.
     */
    public io.grpc.stub.StreamObserver<ReceiveNotificationRequest> receiveNotification(
        io.grpc.stub.StreamObserver<ReceiveNotificationResponse> responseObserver) {
      return io.grpc.stub.ClientCalls.asyncBidiStreamingCall(
          getChannel().newCall(getReceiveNotificationMethod(), getCallOptions()), responseObserver);
    }

    /**
     * Unary AddArticle call that delivers one AddArticleResponse to the observer.
     */
    public void addArticle(AddArticleRequest request,
        io.grpc.stub.StreamObserver<AddArticleResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getAddArticleMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * Each method sends one unary request and waits on the calling thread for the reply. Failures
   * surface as StatusRuntimeException thrown from the method rather than through an observer.
   */
  public static final class AssistBlockingStub extends io.grpc.stub.AbstractStub<AssistBlockingStub> {
    /**
     * Private, so instances come only from AssistGrpc.newBlockingStub or build().
     */
    private AssistBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    /**
     * Carries CallOptions set through the with... methods onto the copy.
     */
    private AssistBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Copy hook for AbstractStub. Returning the blocking type keeps the blocking methods available
     * on stubs derived with a deadline or other options.
     */
    @Override
    protected AssistBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new AssistBlockingStub(channel, callOptions);
    }

    /**
     * Blocks until AcceptMutualFriend completes and returns its Empty reply. A non-OK status is
     * thrown instead of returned.
     */
    public Empty acceptMutualFriend(AcceptMutualFriendRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getAcceptMutualFriendMethod(), getCallOptions(), request);
    }

    /**
     * Blocking SendMessage. Returning normally means the call ended with OK status.
     */
    public Empty sendMessage(SendMessageRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getSendMessageMethod(), getCallOptions(), request);
    }

    /**
     * Blocking SendTranscriptVote with the same Empty-or-throw contract.
     */
    public Empty sendTranscriptVote(SendTranscriptVoteRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getSendTranscriptVoteMethod(), getCallOptions(), request);
    }

    /**
     * Blocking UpdateArticles with the same Empty-or-throw contract.
     */
    public Empty updateArticles(UpdateArticlesRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getUpdateArticlesMethod(), getCallOptions(), request);
    }

    /**
     * Blocking AskMutualFriend with the same Empty-or-throw contract.
     */
    public Empty askMutualFriend(AskMutualFriendRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getAskMutualFriendMethod(), getCallOptions(), request);
    }

    /**
     * Blocking DeleteFriend with the same Empty-or-throw contract.
     */
    public Empty deleteFriend(DeleteFriendRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getDeleteFriendMethod(), getCallOptions(), request);
    }

    /**
     * Blocking GetArticles. The reply is decoded by the descriptor's response marshaller into
     * GetArticlesResponse.
     */
    public GetArticlesResponse getArticles(GetArticlesRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetArticlesMethod(), getCallOptions(), request);
    }

    /**
     * Blocking GetFriendStatus, returning the decoded GetFriendStatusResponse.
     */
    public GetFriendStatusResponse getFriendStatus(GetFriendStatusRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetFriendStatusMethod(), getCallOptions(), request);
    }

    /**
     * Blocking GetMessages, returning the decoded GetMessagesResponse.
     */
    public GetMessagesResponse getMessages(GetMessagesRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetMessagesMethod(), getCallOptions(), request);
    }

    /**
     * Blocking GetWeather, returning the decoded GetWeatherResponse.
     */
    public GetWeatherResponse getWeather(GetWeatherRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetWeatherMethod(), getCallOptions(), request);
    }

    /**
     * Blocking SearchPlace, returning the decoded SearchPlaceResponse.
     */
    public SearchPlaceResponse searchPlace(SearchPlaceRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getSearchPlaceMethod(), getCallOptions(), request);
    }

    /**
     * Blocking SearchUser, returning the decoded SearchUserResponse.
     */
    public SearchUserResponse searchUser(SearchUserRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getSearchUserMethod(), getCallOptions(), request);
    }

    /**
     * Blocking AddFriend, returning the decoded AddFriendResponse or throwing on a failed status.
     */
    public AddFriendResponse addFriend(AddFriendRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getAddFriendMethod(), getCallOptions(), request);
    }
  }
}
