package com.syterex.assist.proto;

/**
 * Client-side definitions for the "assist.Assist" service: one lazily built descriptor per remote
 * method, plus an asynchronous and a blocking stub. Only UploadAudio (client streaming) and
 * ReceiveNotification (bidirectional) are not unary.
 */
public final class AssistGrpc {

  /**
   * No instances; everything is reached through the static members.
   */
  private AssistGrpc() {}

  /**
   * These constants are built during class initialization by calling the lazy getters. The getters
   * also store the result in the volatile fields declared further down. Those fields have no
   * initializer, so later initialization does not reset them, and each constant is the same object
   * its getter returns afterwards. An explicit "= null" on a volatile field would run after the
   * constant was set, wiping the field so the next getter call built a second descriptor.
   */
  @Deprecated
  public static final c.b.af<CreateUserRequest,
      CreateUserResponse> METHOD_CREATE_USER = getCreateUserMethod();
  @Deprecated
  public static final c.b.af<GetLatestAppVersionRequest,
      GetLatestAppVersionResponse> METHOD_GET_LATEST_APP_VERSION = getGetLatestAppVersionMethod();
  @Deprecated
  public static final c.b.af<SendVerificationCodeRequest,
      Empty> METHOD_SEND_VERIFICATION_CODE = getSendVerificationCodeMethod();
  @Deprecated
  public static final c.b.af<GetWeatherRequest,
      GetWeatherResponse> METHOD_GET_WEATHER = getGetWeatherMethod();
  @Deprecated
  public static final c.b.af<GetLocationRequest,
      GetLocationResponse> METHOD_GET_LOCATION = getGetLocationMethod();
  @Deprecated
  public static final c.b.af<SearchPlaceRequest,
      SearchPlaceResponse> METHOD_SEARCH_PLACE = getSearchPlaceMethod();
  @Deprecated
  public static final c.b.af<SendTranscriptVoteRequest,
      Empty> METHOD_SEND_TRANSCRIPT_VOTE = getSendTranscriptVoteMethod();
  @Deprecated
  public static final c.b.af<UploadAudioRequest,
      Empty> METHOD_UPLOAD_AUDIO = getUploadAudioMethod();
  @Deprecated
  public static final c.b.af<SearchUserRequest,
      SearchUserResponse> METHOD_SEARCH_USER = getSearchUserMethod();
  @Deprecated
  public static final c.b.af<AddFriendRequest,
      AddFriendResponse> METHOD_ADD_FRIEND = getAddFriendMethod();
  @Deprecated
  public static final c.b.af<DeleteFriendRequest,
      Empty> METHOD_DELETE_FRIEND = getDeleteFriendMethod();
  @Deprecated
  public static final c.b.af<AskMutualFriendRequest,
      Empty> METHOD_ASK_MUTUAL_FRIEND = getAskMutualFriendMethod();
  @Deprecated
  public static final c.b.af<AcceptMutualFriendRequest,
      Empty> METHOD_ACCEPT_MUTUAL_FRIEND = getAcceptMutualFriendMethod();
  @Deprecated
  public static final c.b.af<GetFriendStatusRequest,
      GetFriendStatusResponse> METHOD_GET_FRIEND_STATUS = getGetFriendStatusMethod();
  @Deprecated
  public static final c.b.af<SendMessageRequest,
      Empty> METHOD_SEND_MESSAGE = getSendMessageMethod();
  @Deprecated
  public static final c.b.af<GetMessagesRequest,
      GetMessagesResponse> METHOD_GET_MESSAGES = getGetMessagesMethod();
  @Deprecated
  public static final c.b.af<ReceiveNotificationRequest,
      ReceiveNotificationResponse> METHOD_RECEIVE_NOTIFICATION = getReceiveNotificationMethod();
  @Deprecated
  public static final c.b.af<AddArticleRequest,
      AddArticleResponse> METHOD_ADD_ARTICLE = getAddArticleMethod();
  @Deprecated
  public static final c.b.af<GetArticlesRequest,
      GetArticlesResponse> METHOD_GET_ARTICLES = getGetArticlesMethod();
  @Deprecated
  public static final c.b.af<UpdateArticlesRequest,
      Empty> METHOD_UPDATE_ARTICLES = getUpdateArticlesMethod();

  // Method descriptors are built lazily on first use.
  private static volatile c.b.af<CreateUserRequest,
      CreateUserResponse> createUserMethod;

  /**
   * Double-checked lazy construction. The volatile field is read once into the local, so the fast
   * path costs a single volatile read. The second check under the lock stops two threads that both
   * saw null from each building a descriptor. Every getter locks AssistGrpc.class, so first-time
   * builds of different methods also wait on one another.
   */
  private static c.b.af<CreateUserRequest,
      CreateUserResponse> getCreateUserMethod() {
    c.b.af<CreateUserRequest, CreateUserResponse> getCreateUserMethod;
    if ((getCreateUserMethod = createUserMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getCreateUserMethod = createUserMethod) == null) {
          // The whole builder chain is evaluated before either variable is assigned, so the
          // volatile field is only ever written with a finished descriptor. The service and method
          // names passed in must match the service definition on the server exactly.
          createUserMethod = getCreateUserMethod =
              c.b.af.<CreateUserRequest, CreateUserResponse>e()
              .a(c.b.af.c_2.UNARY)
              .a(c.b.af.a(
                  "assist.Assist", "CreateUser"))
              .a(true)
              .a(c.b.c.a.b_2.a(
                  CreateUserRequest.getDefaultInstance()))
              .b(c.b.c.a.b_2.a(
                  CreateUserResponse.getDefaultInstance()))
              .a();
        }
      }
    }
    return getCreateUserMethod;
  }

  private static volatile c.b.af<GetLatestAppVersionRequest,
      GetLatestAppVersionResponse> getLatestAppVersionMethod;

  /**
   * Same pattern as getCreateUserMethod; unary.
   */
  private static c.b.af<GetLatestAppVersionRequest,
      GetLatestAppVersionResponse> getGetLatestAppVersionMethod() {
    c.b.af<GetLatestAppVersionRequest, GetLatestAppVersionResponse> getGetLatestAppVersionMethod;
    if ((getGetLatestAppVersionMethod = getLatestAppVersionMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getGetLatestAppVersionMethod = getLatestAppVersionMethod) == null) {
          getLatestAppVersionMethod = getGetLatestAppVersionMethod =
              c.b.af.<GetLatestAppVersionRequest, GetLatestAppVersionResponse>e()
              .a(c.b.af.c_2.UNARY)
              .a(c.b.af.a(
                  "assist.Assist", "GetLatestAppVersion"))
              .a(true)
              .a(c.b.c.a.b_2.a(
                  GetLatestAppVersionRequest.getDefaultInstance()))
              .b(c.b.c.a.b_2.a(
                  GetLatestAppVersionResponse.getDefaultInstance()))
              .a();
        }
      }
    }
    return getGetLatestAppVersionMethod;
  }

  private static volatile c.b.af<SendVerificationCodeRequest,
      Empty> sendVerificationCodeMethod;

  /**
   * Replies with Empty, so a caller learns only whether the call succeeded.
   */
  private static c.b.af<SendVerificationCodeRequest,
      Empty> getSendVerificationCodeMethod() {
    c.b.af<SendVerificationCodeRequest, Empty> getSendVerificationCodeMethod;
    if ((getSendVerificationCodeMethod = sendVerificationCodeMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getSendVerificationCodeMethod = sendVerificationCodeMethod) == null) {
          sendVerificationCodeMethod = getSendVerificationCodeMethod =
              c.b.af.<SendVerificationCodeRequest, Empty>e()
              .a(c.b.af.c_2.UNARY)
              .a(c.b.af.a(
                  "assist.Assist", "SendVerificationCode"))
              .a(true)
              .a(c.b.c.a.b_2.a(
                  SendVerificationCodeRequest.getDefaultInstance()))
              .b(c.b.c.a.b_2.a(
                  Empty.getDefaultInstance()))
              .a();
        }
      }
    }
    return getSendVerificationCodeMethod;
  }

  private static volatile c.b.af<GetWeatherRequest,
      GetWeatherResponse> getWeatherMethod;

  private static c.b.af<GetWeatherRequest,
      GetWeatherResponse> getGetWeatherMethod() {
    c.b.af<GetWeatherRequest, GetWeatherResponse> getGetWeatherMethod;
    if ((getGetWeatherMethod = getWeatherMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getGetWeatherMethod = getWeatherMethod) == null) {
          getWeatherMethod = getGetWeatherMethod =
              c.b.af.<GetWeatherRequest, GetWeatherResponse>e()
              .a(c.b.af.c_2.UNARY)
              .a(c.b.af.a(
                  "assist.Assist", "GetWeather"))
              .a(true)
              .a(c.b.c.a.b_2.a(
                  GetWeatherRequest.getDefaultInstance()))
              .b(c.b.c.a.b_2.a(
                  GetWeatherResponse.getDefaultInstance()))
              .a();
        }
      }
    }
    return getGetWeatherMethod;
  }

  private static volatile c.b.af<GetLocationRequest,
      GetLocationResponse> getLocationMethod;

  private static c.b.af<GetLocationRequest,
      GetLocationResponse> getGetLocationMethod() {
    c.b.af<GetLocationRequest, GetLocationResponse> getGetLocationMethod;
    if ((getGetLocationMethod = getLocationMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getGetLocationMethod = getLocationMethod) == null) {
          getLocationMethod = getGetLocationMethod =
              c.b.af.<GetLocationRequest, GetLocationResponse>e()
              .a(c.b.af.c_2.UNARY)
              .a(c.b.af.a(
                  "assist.Assist", "GetLocation"))
              .a(true)
              .a(c.b.c.a.b_2.a(
                  GetLocationRequest.getDefaultInstance()))
              .b(c.b.c.a.b_2.a(
                  GetLocationResponse.getDefaultInstance()))
              .a();
        }
      }
    }
    return getGetLocationMethod;
  }

  private static volatile c.b.af<SearchPlaceRequest,
      SearchPlaceResponse> searchPlaceMethod;

  private static c.b.af<SearchPlaceRequest,
      SearchPlaceResponse> getSearchPlaceMethod() {
    c.b.af<SearchPlaceRequest, SearchPlaceResponse> getSearchPlaceMethod;
    if ((getSearchPlaceMethod = searchPlaceMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getSearchPlaceMethod = searchPlaceMethod) == null) {
          searchPlaceMethod = getSearchPlaceMethod =
              c.b.af.<SearchPlaceRequest, SearchPlaceResponse>e()
              .a(c.b.af.c_2.UNARY)
              .a(c.b.af.a(
                  "assist.Assist", "SearchPlace"))
              .a(true)
              .a(c.b.c.a.b_2.a(
                  SearchPlaceRequest.getDefaultInstance()))
              .b(c.b.c.a.b_2.a(
                  SearchPlaceResponse.getDefaultInstance()))
              .a();
        }
      }
    }
    return getSearchPlaceMethod;
  }

  private static volatile c.b.af<SendTranscriptVoteRequest,
      Empty> sendTranscriptVoteMethod;

  private static c.b.af<SendTranscriptVoteRequest,
      Empty> getSendTranscriptVoteMethod() {
    c.b.af<SendTranscriptVoteRequest, Empty> getSendTranscriptVoteMethod;
    if ((getSendTranscriptVoteMethod = sendTranscriptVoteMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getSendTranscriptVoteMethod = sendTranscriptVoteMethod) == null) {
          sendTranscriptVoteMethod = getSendTranscriptVoteMethod =
              c.b.af.<SendTranscriptVoteRequest, Empty>e()
              .a(c.b.af.c_2.UNARY)
              .a(c.b.af.a(
                  "assist.Assist", "SendTranscriptVote"))
              .a(true)
              .a(c.b.c.a.b_2.a(
                  SendTranscriptVoteRequest.getDefaultInstance()))
              .b(c.b.c.a.b_2.a(
                  Empty.getDefaultInstance()))
              .a();
        }
      }
    }
    return getSendTranscriptVoteMethod;
  }

  private static volatile c.b.af<UploadAudioRequest,
      Empty> uploadAudioMethod;

  private static c.b.af<UploadAudioRequest,
      Empty> getUploadAudioMethod() {
    c.b.af<UploadAudioRequest, Empty> getUploadAudioMethod;
    if ((getUploadAudioMethod = uploadAudioMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getUploadAudioMethod = uploadAudioMethod) == null) {
          // The one client-streaming method: many UploadAudioRequest messages go up, and a single
          // Empty comes back.
          uploadAudioMethod = getUploadAudioMethod =
              c.b.af.<UploadAudioRequest, Empty>e()
              .a(c.b.af.c_2.CLIENT_STREAMING)
              .a(c.b.af.a(
                  "assist.Assist", "UploadAudio"))
              .a(true)
              .a(c.b.c.a.b_2.a(
                  UploadAudioRequest.getDefaultInstance()))
              .b(c.b.c.a.b_2.a(
                  Empty.getDefaultInstance()))
              .a();
        }
      }
    }
    return getUploadAudioMethod;
  }

  private static volatile c.b.af<SearchUserRequest,
      SearchUserResponse> searchUserMethod;

  private static c.b.af<SearchUserRequest,
      SearchUserResponse> getSearchUserMethod() {
    c.b.af<SearchUserRequest, SearchUserResponse> getSearchUserMethod;
    if ((getSearchUserMethod = searchUserMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getSearchUserMethod = searchUserMethod) == null) {
          searchUserMethod = getSearchUserMethod =
              c.b.af.<SearchUserRequest, SearchUserResponse>e()
              .a(c.b.af.c_2.UNARY)
              .a(c.b.af.a(
                  "assist.Assist", "SearchUser"))
              .a(true)
              .a(c.b.c.a.b_2.a(
                  SearchUserRequest.getDefaultInstance()))
              .b(c.b.c.a.b_2.a(
                  SearchUserResponse.getDefaultInstance()))
              .a();
        }
      }
    }
    return getSearchUserMethod;
  }

  private static volatile c.b.af<AddFriendRequest,
      AddFriendResponse> addFriendMethod;

  private static c.b.af<AddFriendRequest,
      AddFriendResponse> getAddFriendMethod() {
    c.b.af<AddFriendRequest, AddFriendResponse> getAddFriendMethod;
    if ((getAddFriendMethod = addFriendMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getAddFriendMethod = addFriendMethod) == null) {
          addFriendMethod = getAddFriendMethod =
              c.b.af.<AddFriendRequest, AddFriendResponse>e()
              .a(c.b.af.c_2.UNARY)
              .a(c.b.af.a(
                  "assist.Assist", "AddFriend"))
              .a(true)
              .a(c.b.c.a.b_2.a(
                  AddFriendRequest.getDefaultInstance()))
              .b(c.b.c.a.b_2.a(
                  AddFriendResponse.getDefaultInstance()))
              .a();
        }
      }
    }
    return getAddFriendMethod;
  }

  private static volatile c.b.af<DeleteFriendRequest,
      Empty> deleteFriendMethod;

  private static c.b.af<DeleteFriendRequest,
      Empty> getDeleteFriendMethod() {
    c.b.af<DeleteFriendRequest, Empty> getDeleteFriendMethod;
    if ((getDeleteFriendMethod = deleteFriendMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getDeleteFriendMethod = deleteFriendMethod) == null) {
          deleteFriendMethod = getDeleteFriendMethod =
              c.b.af.<DeleteFriendRequest, Empty>e()
              .a(c.b.af.c_2.UNARY)
              .a(c.b.af.a(
                  "assist.Assist", "DeleteFriend"))
              .a(true)
              .a(c.b.c.a.b_2.a(
                  DeleteFriendRequest.getDefaultInstance()))
              .b(c.b.c.a.b_2.a(
                  Empty.getDefaultInstance()))
              .a();
        }
      }
    }
    return getDeleteFriendMethod;
  }

  private static volatile c.b.af<AskMutualFriendRequest,
      Empty> askMutualFriendMethod;

  private static c.b.af<AskMutualFriendRequest,
      Empty> getAskMutualFriendMethod() {
    c.b.af<AskMutualFriendRequest, Empty> getAskMutualFriendMethod;
    if ((getAskMutualFriendMethod = askMutualFriendMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getAskMutualFriendMethod = askMutualFriendMethod) == null) {
          askMutualFriendMethod = getAskMutualFriendMethod =
              c.b.af.<AskMutualFriendRequest, Empty>e()
              .a(c.b.af.c_2.UNARY)
              .a(c.b.af.a(
                  "assist.Assist", "AskMutualFriend"))
              .a(true)
              .a(c.b.c.a.b_2.a(
                  AskMutualFriendRequest.getDefaultInstance()))
              .b(c.b.c.a.b_2.a(
                  Empty.getDefaultInstance()))
              .a();
        }
      }
    }
    return getAskMutualFriendMethod;
  }

  private static volatile c.b.af<AcceptMutualFriendRequest,
      Empty> acceptMutualFriendMethod;

  private static c.b.af<AcceptMutualFriendRequest,
      Empty> getAcceptMutualFriendMethod() {
    c.b.af<AcceptMutualFriendRequest, Empty> getAcceptMutualFriendMethod;
    if ((getAcceptMutualFriendMethod = acceptMutualFriendMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getAcceptMutualFriendMethod = acceptMutualFriendMethod) == null) {
          acceptMutualFriendMethod = getAcceptMutualFriendMethod =
              c.b.af.<AcceptMutualFriendRequest, Empty>e()
              .a(c.b.af.c_2.UNARY)
              .a(c.b.af.a(
                  "assist.Assist", "AcceptMutualFriend"))
              .a(true)
              .a(c.b.c.a.b_2.a(
                  AcceptMutualFriendRequest.getDefaultInstance()))
              .b(c.b.c.a.b_2.a(
                  Empty.getDefaultInstance()))
              .a();
        }
      }
    }
    return getAcceptMutualFriendMethod;
  }

  private static volatile c.b.af<GetFriendStatusRequest,
      GetFriendStatusResponse> getFriendStatusMethod;

  private static c.b.af<GetFriendStatusRequest,
      GetFriendStatusResponse> getGetFriendStatusMethod() {
    c.b.af<GetFriendStatusRequest, GetFriendStatusResponse> getGetFriendStatusMethod;
    if ((getGetFriendStatusMethod = getFriendStatusMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getGetFriendStatusMethod = getFriendStatusMethod) == null) {
          getFriendStatusMethod = getGetFriendStatusMethod =
              c.b.af.<GetFriendStatusRequest, GetFriendStatusResponse>e()
              .a(c.b.af.c_2.UNARY)
              .a(c.b.af.a(
                  "assist.Assist", "GetFriendStatus"))
              .a(true)
              .a(c.b.c.a.b_2.a(
                  GetFriendStatusRequest.getDefaultInstance()))
              .b(c.b.c.a.b_2.a(
                  GetFriendStatusResponse.getDefaultInstance()))
              .a();
        }
      }
    }
    return getGetFriendStatusMethod;
  }

  private static volatile c.b.af<SendMessageRequest,
      Empty> sendMessageMethod;

  private static c.b.af<SendMessageRequest,
      Empty> getSendMessageMethod() {
    c.b.af<SendMessageRequest, Empty> getSendMessageMethod;
    if ((getSendMessageMethod = sendMessageMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getSendMessageMethod = sendMessageMethod) == null) {
          sendMessageMethod = getSendMessageMethod =
              c.b.af.<SendMessageRequest, Empty>e()
              .a(c.b.af.c_2.UNARY)
              .a(c.b.af.a(
                  "assist.Assist", "SendMessage"))
              .a(true)
              .a(c.b.c.a.b_2.a(
                  SendMessageRequest.getDefaultInstance()))
              .b(c.b.c.a.b_2.a(
                  Empty.getDefaultInstance()))
              .a();
        }
      }
    }
    return getSendMessageMethod;
  }

  private static volatile c.b.af<GetMessagesRequest,
      GetMessagesResponse> getMessagesMethod;

  private static c.b.af<GetMessagesRequest,
      GetMessagesResponse> getGetMessagesMethod() {
    c.b.af<GetMessagesRequest, GetMessagesResponse> getGetMessagesMethod;
    if ((getGetMessagesMethod = getMessagesMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getGetMessagesMethod = getMessagesMethod) == null) {
          getMessagesMethod = getGetMessagesMethod =
              c.b.af.<GetMessagesRequest, GetMessagesResponse>e()
              .a(c.b.af.c_2.UNARY)
              .a(c.b.af.a(
                  "assist.Assist", "GetMessages"))
              .a(true)
              .a(c.b.c.a.b_2.a(
                  GetMessagesRequest.getDefaultInstance()))
              .b(c.b.c.a.b_2.a(
                  GetMessagesResponse.getDefaultInstance()))
              .a();
        }
      }
    }
    return getGetMessagesMethod;
  }

  private static volatile c.b.af<ReceiveNotificationRequest,
      ReceiveNotificationResponse> receiveNotificationMethod;

  private static c.b.af<ReceiveNotificationRequest,
      ReceiveNotificationResponse> getReceiveNotificationMethod() {
    c.b.af<ReceiveNotificationRequest, ReceiveNotificationResponse> getReceiveNotificationMethod;
    if ((getReceiveNotificationMethod = receiveNotificationMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getReceiveNotificationMethod = receiveNotificationMethod) == null) {
          // Bidirectional: both sides send streams, so only the asynchronous stub exposes it.
          receiveNotificationMethod = getReceiveNotificationMethod =
              c.b.af.<ReceiveNotificationRequest, ReceiveNotificationResponse>e()
              .a(c.b.af.c_2.BIDI_STREAMING)
              .a(c.b.af.a(
                  "assist.Assist", "ReceiveNotification"))
              .a(true)
              .a(c.b.c.a.b_2.a(
                  ReceiveNotificationRequest.getDefaultInstance()))
              .b(c.b.c.a.b_2.a(
                  ReceiveNotificationResponse.getDefaultInstance()))
              .a();
        }
      }
    }
    return getReceiveNotificationMethod;
  }

  private static volatile c.b.af<AddArticleRequest,
      AddArticleResponse> addArticleMethod;

  private static c.b.af<AddArticleRequest,
      AddArticleResponse> getAddArticleMethod() {
    c.b.af<AddArticleRequest, AddArticleResponse> getAddArticleMethod;
    if ((getAddArticleMethod = addArticleMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getAddArticleMethod = addArticleMethod) == null) {
          addArticleMethod = getAddArticleMethod =
              c.b.af.<AddArticleRequest, AddArticleResponse>e()
              .a(c.b.af.c_2.UNARY)
              .a(c.b.af.a(
                  "assist.Assist", "AddArticle"))
              .a(true)
              .a(c.b.c.a.b_2.a(
                  AddArticleRequest.getDefaultInstance()))
              .b(c.b.c.a.b_2.a(
                  AddArticleResponse.getDefaultInstance()))
              .a();
        }
      }
    }
    return getAddArticleMethod;
  }

  private static volatile c.b.af<GetArticlesRequest,
      GetArticlesResponse> getArticlesMethod;

  private static c.b.af<GetArticlesRequest,
      GetArticlesResponse> getGetArticlesMethod() {
    c.b.af<GetArticlesRequest, GetArticlesResponse> getGetArticlesMethod;
    if ((getGetArticlesMethod = getArticlesMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getGetArticlesMethod = getArticlesMethod) == null) {
          getArticlesMethod = getGetArticlesMethod =
              c.b.af.<GetArticlesRequest, GetArticlesResponse>e()
              .a(c.b.af.c_2.UNARY)
              .a(c.b.af.a(
                  "assist.Assist", "GetArticles"))
              .a(true)
              .a(c.b.c.a.b_2.a(
                  GetArticlesRequest.getDefaultInstance()))
              .b(c.b.c.a.b_2.a(
                  GetArticlesResponse.getDefaultInstance()))
              .a();
        }
      }
    }
    return getGetArticlesMethod;
  }

  private static volatile c.b.af<UpdateArticlesRequest,
      Empty> updateArticlesMethod;

  private static c.b.af<UpdateArticlesRequest,
      Empty> getUpdateArticlesMethod() {
    c.b.af<UpdateArticlesRequest, Empty> getUpdateArticlesMethod;
    if ((getUpdateArticlesMethod = updateArticlesMethod) == null) {
      synchronized (AssistGrpc.class) {
        if ((getUpdateArticlesMethod = updateArticlesMethod) == null) {
          updateArticlesMethod = getUpdateArticlesMethod =
              c.b.af.<UpdateArticlesRequest, Empty>e()
              .a(c.b.af.c_2.UNARY)
              .a(c.b.af.a(
                  "assist.Assist", "UpdateArticles"))
              .a(true)
              .a(c.b.c.a.b_2.a(
                  UpdateArticlesRequest.getDefaultInstance()))
              .b(c.b.c.a.b_2.a(
                  Empty.getDefaultInstance()))
              .a();
        }
      }
    }
    return getUpdateArticlesMethod;
  }

  /**
   * Creates a new asynchronous stub for the service
   */
  public static AssistStub newStub(c.b.d_2 channel) {
    return new AssistStub(channel);
  }

  /**
   * Creates a new blocking stub for the unary calls of the service
   */
  public static AssistBlockingStub newBlockingStub(
      c.b.d_2 channel) {
    return new AssistBlockingStub(channel);
  }

  /**
   * Asynchronous stub: each call returns at once, and results arrive on the observer passed in. It
   * exposes only CreateUser, GetLatestAppVersion, SendVerificationCode, UploadAudio,
   * ReceiveNotification and AddArticle; most of the other methods are on the blocking stub.
   */
  public static final class AssistStub extends c.b.d.a_2<AssistStub> {
    private AssistStub(c.b.d_2 channel) {
      super(channel);
    }

    private AssistStub(c.b.d_2 channel,
        c.b.c_2 callOptions) {
      super(channel, callOptions);
    }

    /**
     * Returns a new stub of this same type on the same channel with the given options. The stub it
     * is called on is not modified, so variants can be derived from a shared stub.
     */
    @Override
    protected AssistStub b(c.b.d_2 channel,
        c.b.c_2 callOptions) {
      return new AssistStub(channel, callOptions);
    }

    /**
     * Unary: exactly one request is sent, and responseObserver receives either one reply or an
     * error.
     */
    public void createUser(CreateUserRequest request,
        c.b.d.f<CreateUserResponse> responseObserver) {
      c.b.d.d_2.a(
          a().a(getCreateUserMethod(), b()), request, responseObserver);
    }

    public void getLatestAppVersion(GetLatestAppVersionRequest request,
        c.b.d.f<GetLatestAppVersionResponse> responseObserver) {
      c.b.d.d_2.a(
          a().a(getGetLatestAppVersionMethod(), b()), request, responseObserver);
    }

    public void sendVerificationCode(SendVerificationCodeRequest request,
        c.b.d.f<Empty> responseObserver) {
      c.b.d.d_2.a(
          a().a(getSendVerificationCodeMethod(), b()), request, responseObserver);
    }

    /**
     * Client streaming: send UploadAudioRequest messages through the returned observer and
     * complete it to end the upload. The single Empty reply arrives on responseObserver.
     */
    public c.b.d.f<UploadAudioRequest> uploadAudio(
        c.b.d.f<Empty> responseObserver) {
      return c.b.d.d_2.a(
          a().a(getUploadAudioMethod(), b()), responseObserver);
    }

    /**
     * Requests go through the returned observer while responses keep arriving on responseObserver,
     * until either side closes the call.
     */
    public c.b.d.f<ReceiveNotificationRequest> receiveNotification(
        c.b.d.f<ReceiveNotificationResponse> responseObserver) {
      return c.b.d.d_2.b(
          a().a(getReceiveNotificationMethod(), b()), responseObserver);
    }

    /**
     * Unary, like createUser; the AddArticleResponse is delivered on responseObserver.
     */
    public void addArticle(AddArticleRequest request,
        c.b.d.f<AddArticleResponse> responseObserver) {
      c.b.d.d_2.a(
          a().a(getAddArticleMethod(), b()), request, responseObserver);
    }
  }

  /**
   * Blocking stub: each method waits on the calling thread until the reply arrives and then
   * returns it. Failures are thrown as exceptions instead of being passed to an observer.
   */
  public static final class AssistBlockingStub extends c.b.d.a_2<AssistBlockingStub> {
    private AssistBlockingStub(c.b.d_2 channel) {
      super(channel);
    }

    private AssistBlockingStub(c.b.d_2 channel,
        c.b.c_2 callOptions) {
      super(channel, callOptions);
    }

    /**
     * Same as the asynchronous stub: a fresh blocking stub with the given options, leaving this
     * one unchanged.
     */
    @Override
    protected AssistBlockingStub b(c.b.d_2 channel,
        c.b.c_2 callOptions) {
      return new AssistBlockingStub(channel, callOptions);
    }

    /**
     * With an Empty reply, a normal return is the only sign the call succeeded.
     */
    public Empty acceptMutualFriend(AcceptMutualFriendRequest request) {
      return c.b.d.d_2.a(
          a(), getAcceptMutualFriendMethod(), b(), request);
    }

    public Empty sendMessage(SendMessageRequest request) {
      return c.b.d.d_2.a(
          a(), getSendMessageMethod(), b(), request);
    }

    public Empty sendTranscriptVote(SendTranscriptVoteRequest request) {
      return c.b.d.d_2.a(
          a(), getSendTranscriptVoteMethod(), b(), request);
    }

    public Empty updateArticles(UpdateArticlesRequest request) {
      return c.b.d.d_2.a(
          a(), getUpdateArticlesMethod(), b(), request);
    }

    public Empty askMutualFriend(AskMutualFriendRequest request) {
      return c.b.d.d_2.a(
          a(), getAskMutualFriendMethod(), b(), request);
    }

    public Empty deleteFriend(DeleteFriendRequest request) {
      return c.b.d.d_2.a(
          a(), getDeleteFriendMethod(), b(), request);
    }

    public GetArticlesResponse getArticles(GetArticlesRequest request) {
      return c.b.d.d_2.a(
          a(), getGetArticlesMethod(), b(), request);
    }

    public GetFriendStatusResponse getFriendStatus(GetFriendStatusRequest request) {
      return c.b.d.d_2.a(
          a(), getGetFriendStatusMethod(), b(), request);
    }

    public GetMessagesResponse getMessages(GetMessagesRequest request) {
      return c.b.d.d_2.a(
          a(), getGetMessagesMethod(), b(), request);
    }

    public GetWeatherResponse getWeather(GetWeatherRequest request) {
      return c.b.d.d_2.a(
          a(), getGetWeatherMethod(), b(), request);
    }

    public SearchPlaceResponse searchPlace(SearchPlaceRequest request) {
      return c.b.d.d_2.a(
          a(), getSearchPlaceMethod(), b(), request);
    }

    public SearchUserResponse searchUser(SearchUserRequest request) {
      return c.b.d.d_2.a(
          a(), getSearchUserMethod(), b(), request);
    }

    public AddFriendResponse addFriend(AddFriendRequest request) {
      return c.b.d.d_2.a(
          a(), getAddFriendMethod(), b(), request);
    }
  }
}
