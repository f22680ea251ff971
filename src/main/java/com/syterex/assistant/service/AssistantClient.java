/*
 * Connects the app to the assistant's gRPC backend: it turns app actions into RPCs and reports the
 * results as events on the main-thread bus. Create-user, verification-code, add-article and
 * latest-version calls go straight through the async stub to the observer fields. Friend, message,
 * vote, article and audio requests are queued as PendingRequest entries. One RequestWorker thread
 * sends these in order through a blocking stub, backs off and rebuilds the channel after failures.
 * createChannel builds the channel and both stubs, opens the notification stream and pings it; a
 * main-looper message fires 15 seconds later and rebuilds everything unless a reply has cancelled
 * it first. A reply with status 1 queues getMessages, so server pushes end up as message events.
 */
package com.syterex.assistant.service;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.syterex.assist.proto.AcceptMutualFriendRequest;
import com.syterex.assist.proto.AddArticleRequest;
import com.syterex.assist.proto.AddArticleResponse;
import com.syterex.assist.proto.AddFriendRequest;
import com.syterex.assist.proto.AddFriendResponse;
import com.syterex.assist.proto.ApiResult;
import com.syterex.proto.assist.ArticleEntry;
import com.syterex.proto.assist.ArticleUpdate;
import com.syterex.assist.proto.AskMutualFriendRequest;
import com.syterex.assist.proto.AssistGrpc;
import com.syterex.proto.assist.AudioConfig;
import com.syterex.assist.proto.CreateUserRequest;
import com.syterex.assist.proto.CreateUserResponse;
import com.syterex.assist.proto.DeleteFriendRequest;
import com.syterex.assist.proto.Empty;
import com.syterex.proto.assist.FriendEntry;
import com.syterex.assist.proto.GetArticlesRequest;
import com.syterex.assist.proto.GetArticlesResponse;
import com.syterex.assist.proto.GetFriendStatusRequest;
import com.syterex.assist.proto.GetFriendStatusResponse;
import com.syterex.assist.proto.GetLatestAppVersionRequest;
import com.syterex.assist.proto.GetLatestAppVersionResponse;
import com.syterex.assist.proto.GetMessagesRequest;
import com.syterex.assist.proto.GetMessagesResponse;
import com.syterex.assist.proto.GetWeatherRequest;
import com.syterex.assist.proto.GetWeatherResponse;
import com.syterex.proto.assist.MessageBucket;
import com.syterex.proto.assist.MessageEntry;
import com.syterex.assist.proto.ReceiveNotificationRequest;
import com.syterex.assist.proto.ReceiveNotificationResponse;
import com.syterex.assist.proto.SearchPlaceRequest;
import com.syterex.assist.proto.SearchPlaceResponse;
import com.syterex.assist.proto.SearchUserRequest;
import com.syterex.assist.proto.SearchUserResponse;
import com.syterex.assist.proto.SendMessageRequest;
import com.syterex.assist.proto.SendTranscriptVoteRequest;
import com.syterex.assist.proto.SendVerificationCodeRequest;
import com.syterex.proto.assist.SystemMessageEntry;
import com.syterex.assist.proto.UpdateArticlesRequest;
import com.syterex.assist.proto.UploadAudioRequest;
import com.syterex.assist.proto.UserAttribute;
import com.syterex.proto.assist.UserEntry;
import com.syterex.assistant.activity.BusHolder;
import com.syterex.assistant.activity.MainThreadBus;
import com.syterex.assistant.model.AcceptMutualFriendCompletedEvent;
import com.syterex.assistant.model.AddArticleCompletedEvent;
import com.syterex.assistant.model.AddFriendCompletedEvent;
import com.syterex.assistant.model.Article;
import com.syterex.assistant.model.AskMutualFriendCompletedEvent;
import com.syterex.assistant.model.Contact;
import com.syterex.assistant.model.FriendStatus;
import com.syterex.assistant.model.GetArticlesCompletedEvent;
import com.syterex.assistant.model.GetFriendStatusReceivedEvent;
import com.syterex.assistant.model.GetLatestVersionReceivedEvent;
import com.syterex.assistant.model.GetMessageCompletedEvent;
import com.syterex.assistant.model.GetWeatherCompletedEvent;
import com.syterex.assistant.model.MessagesReceivedEvent;
import com.syterex.assistant.model.PlaceInfo;
import com.syterex.assistant.model.SearchUserCompletedEvent;
import com.syterex.assistant.model.SendVerificationCodeCompletedEvent;
import com.syterex.assistant.model.SystemMessage;
import com.syterex.assistant.model.User;
import com.syterex.assistant.model.UserCreatedEvent;
import com.syterex.assistant.model.UserInfo;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;
import com.syterex.assistant.utility.AudioSegment;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.protobuf.ByteString;
import com.google.protobuf.Timestamp;
import io.grpc.ManagedChannel;
import io.grpc.internal.DnsNameResolverProvider;
import io.grpc.okhttp.OkHttpChannelProvider;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AssistantClient {
    /**
     * Log tag shared by every log line in this client.
     */
    private static final String TAG = AssistantLog.tagFor(AssistantClient.class);
    /**
     * Request codes tag each PendingRequest so RequestWorker's switch and maxRetries can tell them
     * apart; only their distinctness matters, and a new code needs both a switch case and, if it
     * should not get the default of 3 attempts, a maxRetries entry.
     */
    private final static int REQUEST_GET_MESSAGES = 4;
    private final static int REQUEST_POST_MESSAGE = 3;
    private final static int REQUEST_POST_VOTE = 2;
    private final static int REQUEST_UPLOAD_AUDIO = 7;
    private final static int REQUEST_SEARCH_USER = 6;
    private final static int REQUEST_ADD_FRIEND = 5;
    private final static int REQUEST_GET_FRIEND_STATUS = 8;
    private final static int REQUEST_DELETE_FRIEND = 9;
    private final static int REQUEST_ASK_MUTUAL_FRIEND = 10;
    private final static int REQUEST_ACCEPT_MUTUAL_FRIEND = 11;
    private final static int REQUEST_GET_ARTICLES = 12;
    private final static int REQUEST_UPDATE_ARTICLES = 13;

    /**
     * The one handler message type: rebuild the channel when no notification reply has arrived in
     * time.
     */
    private final static int MSG_REESTABLISH_NOTIFICATION = 1;
    /**
     * Watchdog delay in milliseconds: sendReceiveNotificationPing schedules the rebuild this long
     * after each ping, and a reply without error cancels it.
     */
    private final static int REESTABLISH_NOTIFICATION_INTERVAL = 15000;

    /**
     * Every result event is posted here; callers never get return values from queued requests.
     */
    private MainThreadBus eventBus = BusHolder.getBus();
    /**
     * The live worker or null; written under this object's lock by startWorker and by the worker
     * itself, and cleared by shutdown.
     */
    private Thread workerThread;
    /**
     * Both stubs wrap the same channel built in createChannel; they are null after
     * stopNotifications until the next createChannel.
     */
    private AssistGrpc.AssistBlockingStub blockingStub;
    private AssistGrpc.AssistStub asyncStub;
    /**
     * Set by uploadAudio on the worker thread and read by uploadAudioObserver on a gRPC thread,
     * which deletes it after a successful upload.
     */
    private File audioFile;
    /**
     * Copied from the queued upload parameters just before each upload, so the observer knows
     * whether to delete the file.
     */
    private boolean keepLocalFile;
    private User user;
    private Context context;
    /**
     * Set when the server answers a ping with a status other than 1; it stops the watchdog from
     * rebuilding the channel, and the next ping clears it.
     */
    private boolean notificationStopped;
    private CompletionListener completionListener;
    private MessagesListener messagesListener;
    /**
     * volatile because the gRPC callback thread sets it while the worker polls it in
     * waitForUpload; without it the worker could miss the write and time out.
     */
    private volatile boolean audioUploaded;
    /**
     * Client half of the bidirectional notification call; pings go out on it, and null means no
     * stream is open.
     */
    private StreamObserver<ReceiveNotificationRequest> notificationStream;

    /**
     * Any thread may offer requests; only the worker removes them. The worker peeks, so the
     * request being sent stays at the head until it succeeds or is given up.
     */
    private Queue<PendingRequest> requestQueue = new ConcurrentLinkedQueue<>();
    /**
     * Runs on the main looper, so the watchdog rebuild runs on the UI thread and takes this
     * object's lock through createChannel.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_REESTABLISH_NOTIFICATION:
                    // Skipped when the server has said to stop notifications, so a stopped stream
                    // is not reopened every 15 seconds.
                    if (!notificationStopped) {
                        createChannel();
                    }
                    break;
            }
        }
    };
    /**
     * Receives the single createUser answer. A server error becomes a UserCreatedEvent carrying
     * the error and its code. On success the friend entries are turned into Contacts with their
     * relation and posted with the new user id and token.
     */
    StreamObserver<CreateUserResponse> createUserObserver = new StreamObserver<CreateUserResponse>() {
        @Override
        public void onNext(CreateUserResponse response) {
            if (response.hasError()) {
                AssistantLog.error(TAG, response.getError().getMessage());
                // The code is copied onto the event separately so screens can branch on it without
                // unpacking the error.
                UserCreatedEvent event = new UserCreatedEvent(response.getError());
                event.code = response.getError().getCode();
                eventBus.post(event);
            } else {
                AssistantLog.verbose(TAG, String.format("Created userid %s",
                        response.getUserId()));
                List<Contact> contacts = new ArrayList<>();
                for (FriendEntry entry : response.getFriendsList()) {
                    Contact contact = new Contact(entry.getUserId(), entry.getName());
                    contact.setRelation(entry.getRelation());
                    contacts.add(contact);
                }
                eventBus.post(new UserCreatedEvent(response.getUserId(),
                        response.getSecurityToken(), contacts));
            }
        }
        @Override
        public void onError(Throwable throwable) {
            AssistantLog.logException(TAG, throwable);
            // A transport failure still posts an event, so the screen waiting for sign-up is
            // always answered.
            eventBus.post(new UserCreatedEvent(failure(throwable)));
        }
        @Override
        public void onCompleted() {
            AssistantLog.verbose(TAG, "SendVerficationCode completed");
        }
    };

    /**
     * Completes the audio upload handshake with RequestWorker: a reply without error sets
     * audioUploaded, which ends waitForUpload. An error reply or onError leaves the flag false, so
     * the worker times out after 30 seconds and retries.
     */
    private StreamObserver<Empty> uploadAudioObserver = new StreamObserver<Empty>() {
        @Override
        public void onNext(Empty empty) {
            if (empty.hasError()) {
                AssistantLog.error(TAG, empty.getError().getMessage());
            } else {
                AssistantLog.verbose(TAG, "UploadAudio succeeded");
                audioUploaded = true;
                // The local recording is removed only after the server accepted it, so a failed
                // upload can be retried from the same file.
                if (!keepLocalFile) {
                    audioFile.delete();
                    AssistantLog.verbose(TAG, String.format("Deleted %s", audioFile.getAbsolutePath()));
                }
            }
        }
        @Override
        public void onError(Throwable throwable) {
            AssistantLog.logException(TAG, throwable);
        }
        @Override
        public void onCompleted() { }
    };

    /**
     * Handles replies on the notification stream; these are the server's push signals.
     */
    StreamObserver<ReceiveNotificationResponse> notificationObserver = new StreamObserver<ReceiveNotificationResponse>() {
        @Override
        public void onNext(ReceiveNotificationResponse response) {
            // An error reply leaves the watchdog message in place, so the channel is rebuilt 15
            // seconds after the ping.
            if (response.hasError()) {
                AssistantLog.error(TAG, response.getError().getMessage());
            } else {
                AssistantLog.verbose(TAG, String.format("ReceiveNotificationResponse (%d)", response.getStatus()));
                // Status 1 means there is something to fetch, so a getMessages request is queued;
                // any other status stops the watchdog from reconnecting.
                if (response.getStatus() != 1) {
                    notificationStopped = true;
                } else {
                    getMessages();
                }
                // Cancels the pending watchdog for this ping; the stream is left open for later
                // replies.
                handler.removeCallbacksAndMessages(null);
                // Called for every reply without error, whatever its status.
                if (completionListener != null) {
                    completionListener.onComplete();
                }
            }
        }
        @Override
        public void onError(Throwable throwable) {
            AssistantLog.logException(TAG, throwable);
        }
        @Override
        public void onCompleted() {
            AssistantLog.verbose(TAG, "ReceiveNotificationResponse completed");
        }
    };

    /**
     * Posts the server's newest app version, name and download link; errors are only logged, so no
     * event arrives then.
     */
    StreamObserver<GetLatestAppVersionResponse> latestVersionObserver = new StreamObserver<GetLatestAppVersionResponse>() {
        @Override
        public void onNext(GetLatestAppVersionResponse response) {
            if (response.hasError()) {
                AssistantLog.error(TAG, response.getError().getMessage());
            } else {
                eventBus.post(
                        new GetLatestVersionReceivedEvent(response.getVersionCode(), response.getVersionName(),
                                response.getDownloadUrl()));
            }
        }

        @Override
        public void onError(Throwable throwable) {
            AssistantLog.logException(TAG, throwable);
        }

        @Override
        public void onCompleted() {
            AssistantLog.verbose(TAG, "GetFriendStatus completed");
        }
    };

    /**
     * Reports the verification-code request; both error replies and transport failures post a
     * SendVerificationCodeCompletedEvent carrying an ApiResult.
     */
    StreamObserver<Empty> verificationCodeObserver = new StreamObserver<Empty>() {
        @Override
        public void onNext(Empty empty) {
            if (empty.hasError()) {
                String msg = empty.getError().getMessage();
                AssistantLog.error(TAG, msg);
                SendVerificationCodeCompletedEvent event = new SendVerificationCodeCompletedEvent(empty.getError());
                eventBus.post(event);
            } else {
                eventBus.post(new SendVerificationCodeCompletedEvent());
            }
        }

        @Override
        public void onError(Throwable throwable) {
            AssistantLog.logException(TAG, throwable);
            eventBus.post(new SendVerificationCodeCompletedEvent(failure(throwable)));
        }

        @Override
        public void onCompleted() {
            AssistantLog.verbose(TAG, "SendVerficationCode completed");
        }
    };

    /**
     * Turns the added article into an Article, with its timestamp in milliseconds, and posts it. A
     * transport failure is only logged, so no AddArticleCompletedEvent is posted for it.
     */
    StreamObserver<AddArticleResponse> addArticleObserver = new StreamObserver<AddArticleResponse>() {
        @Override
        public void onNext(AddArticleResponse response) {
            if (response.hasError()) {
                String msg = response.getError().getMessage();
                AssistantLog.error(TAG, msg);
                eventBus.post(new AddArticleCompletedEvent(response.getError()));
            } else {
                ArticleEntry entry = response.getArticle();
                eventBus.post(new AddArticleCompletedEvent(
                        new Article(entry.getHashId(), AssistantUtils.toMillis(entry.getTimestamp()),
                                entry.getPosition(), entry.getPlayed(), entry.getUrl(), entry.getTitle(),
                                entry.getContent(), entry.getDate(), entry.getAuthor(),
                                entry.getImageMap())));
            }
        }

        @Override
        public void onError(Throwable throwable) {
            AssistantLog.logException(TAG, throwable);
        }

        @Override
        public void onCompleted() {
            AssistantLog.verbose(TAG, "AddArticle completed");
        }
    };

    /**
     * Called after each notification reply without error.
     */
    public interface CompletionListener {
        void onComplete();
    }

    /**
     * Called on the worker thread after each successful getMessages result, after both message
     * events have been posted.
     */
    public interface MessagesListener {
        void onMessagesReceived();
    }

    /**
     * Sends queued requests one at a time on a background thread until the queue is empty. A
     * server error marked "Try it again", a failed RPC or a missed 15-second deadline counts as a
     * failure. A failure leaves the request at the head, waits backoffMillis, rebuilds the channel
     * and tries again until maxRetries is reached. A few cases post an error event instead of
     * throwing, so their server errors are not retried.
     */
    private class RequestWorker implements Runnable {
        public RequestWorker() {
        }

        @Override
        public void run() {
            // Counts failures for backoff and the give-up test; it goes back to 0 only when a
            // request is given up.
            int retries = 0;
            while (true) {
                // Peek, not poll: the request stays queued, so a retry sends the same request
                // again and hasPendingRequest still sees it while it is in flight.
                PendingRequest request = requestQueue.peek();
                if (request == null) {
                    // Checked again under startWorker's lock: a request queued while this worker
                    // was ending starts a new one, or is taken by this one.
                    synchronized (AssistantClient.this) {
                        if (requestQueue.isEmpty()) {
                            AssistantLog.verbose(TAG, "quit since all queue items are processed");
                            if (workerThread == Thread.currentThread()) workerThread = null;
                            return;
                        }
                    }
                    continue;
                }
                // Looked up per request, so a vote gives up after 5 failures while a message keeps
                // going for 100.
                int maxRetries = maxRetries(request.requestType);
                try {
                    switch (request.requestType) {
                        case REQUEST_POST_VOTE:
                            // Payloads are unbuilt builders; building here creates a fresh message
                            // for every attempt.
                            SendTranscriptVoteRequest voteRequest =
                                    ((SendTranscriptVoteRequest.Builder) request.payload).build();
                            Empty empty = getStub().sendTranscriptVote(voteRequest);
                            if (empty.hasError()) {
                                AssistantLog.error(TAG, empty.getError().getMessage());
                                throw new Exception("Try it again");
                            } else {
                                AssistantLog.verbose(TAG, "Posted vote");
                            }
                            break;

                        case REQUEST_POST_MESSAGE:
                            SendMessageRequest messageRequest =
                                    ((SendMessageRequest.Builder) request.payload).build();
                            Empty messageEmpty = getStub().sendMessage(messageRequest);
                            if (messageEmpty.hasError()) {
                                AssistantLog.error(TAG, messageEmpty.getError().getMessage());
                                throw new Exception("Try it again");
                            } else {
                                AssistantLog.verbose(TAG, "Message sent");
                            }
                            break;

                        case REQUEST_GET_MESSAGES:
                            GetMessagesRequest getMessagesRequest =
                                    ((GetMessagesRequest.Builder) request.payload).build();
                            // Messages come grouped by a string key; each bucket becomes a list of
                            // model messages under the same key.
                            GetMessagesResponse response = getStub().getMessages(getMessagesRequest);
                            // A server error here is only logged and the request is then dropped,
                            // with no retry and no completion event.
                            if (response.hasError()) {
                                AssistantLog.error(TAG, response.getError().getMessage());
                            } else {
                                Map<String, List<com.syterex.assistant.model.Message>> messages = new HashMap<>();
                                int messageCount = 0;
                                for (Map.Entry<String, MessageBucket> mapEntry :
                                        response.getMessagesMap().entrySet()) {
                                    String key = mapEntry.getKey();
                                    List<com.syterex.assistant.model.Message> value = new ArrayList<>();
                                    for (MessageEntry entry : mapEntry.getValue().getMessagesList()) {
                                        // The last argument marks messages this user sent, found
                                        // by comparing the sender id with the signed-in user's id.
                                        com.syterex.assistant.model.Message message =
                                                new com.syterex.assistant.model.Message(entry.getFilename(),
                                                        entry.getStartIndex(),
                                                        AssistantUtils.toMillis(entry.getTimestamp()),
                                                        TextUtils.equals(entry.getSenderId(), user.getUserId()));
                                        message.setTranscript(entry.getTranscript());
                                        // Model-side cleanup of the transcript text before the
                                        // message reaches any screen.
                                        message.trimTranscript();
                                        message.setType(entry.getType());
                                        value.add(message);
                                        messageCount++;
                                    }
                                    messages.put(key, value);
                                }
                                // Stays null when the reply has no system messages, so receivers
                                // must handle a null list.
                                List<SystemMessage> systemMessages = null;
                                if (response.getSystemMessagesCount() > 0) {
                                    systemMessages = new ArrayList<>();
                                    for (SystemMessageEntry entry : response.getSystemMessagesList()) {
                                        SystemMessage message = new SystemMessage(
                                                AssistantUtils.toMillis(entry.getTimestamp()), entry.getType(),
                                                entry.getFriendUserId(), entry.getFriendName());
                                        systemMessages.add(message);
                                        messageCount++;
                                    }
                                }
                                // Both kinds count. MessagesReceivedEvent is posted only when
                                // there is something new, while GetMessageCompletedEvent is posted
                                // on every successful fetch so screens can stop waiting.
                                if (messageCount > 0) {
                                    eventBus.post(new MessagesReceivedEvent(messages, systemMessages));
                                }
                                eventBus.post(new GetMessageCompletedEvent());
                                if (messagesListener != null) {
                                    messagesListener.onMessagesReceived();
                                }
                                AssistantLog.verbose(TAG,
                                        String.format("Got %d messages", messageCount));
                            }
                            break;

                        case REQUEST_ADD_FRIEND:
                            AddFriendRequest addFriendPayload =
                                    ((AddFriendRequest.Builder) request.payload).build();
                            AddFriendResponse addFriendResponse = getStub().addFriend(addFriendPayload);
                            // Add-friend and search errors go to the screen as events rather than
                            // being retried, since retrying a refused request would not change the
                            // answer.
                            if (addFriendResponse.hasError()) {
                                AssistantLog.error(TAG, addFriendResponse.getError().getMessage());
                                eventBus.post(new AddFriendCompletedEvent(addFriendResponse.getError()));
                            } else {
                                FriendEntry entry = addFriendResponse.getFriend();
                                AssistantLog.verbose(TAG, String.format("Added friend %s ", entry.getUserId()));
                                Contact contact = new Contact(entry.getUserId(), entry.getName());
                                contact.setRelation(entry.getRelation());
                                eventBus.post(new AddFriendCompletedEvent(contact));
                            }
                            break;

                        case REQUEST_SEARCH_USER:
                            SearchUserRequest searchRequest =
                                    ((SearchUserRequest.Builder) request.payload).build();
                            SearchUserResponse searchResponse = getStub().searchUser(searchRequest);
                            if (searchResponse.hasError()) {
                                AssistantLog.error(TAG, searchResponse.getError().getMessage());
                                eventBus.post(
                                    new SearchUserCompletedEvent(searchResponse.getError()));
                            } else {
                                List<UserInfo> friends = new ArrayList<>();
                                List<UserEntry> responseFriends = searchResponse.getUsersList();
                                // An empty result still posts an event with an empty list, so the
                                // search screen always gets an answer.
                                if (responseFriends != null && responseFriends.size() != 0) {
                                    AssistantLog.verbose(TAG,
                                            String.format("Found %d friends", responseFriends.size()));
                                    for (UserEntry entry : responseFriends) {
                                        friends.add(new UserInfo(entry.getUserId(), entry.getName()));
                                    }
                                } else {
                                    AssistantLog.verbose(TAG, "Didn't find any friends");
                                }
                                eventBus.post(new SearchUserCompletedEvent(friends));
                            }
                            break;

                        case REQUEST_UPLOAD_AUDIO:
                            // The only payload that is not a protobuf builder: a map with the
                            // three keys written by queueAudioUpload.
                            HashMap<String, Object>params =
                                    (HashMap<String, Object>) request.payload;
                            String localAudioFile = (String) params.get("localAudioFile");
                            String filename = (String) params.get("filename");
                            keepLocalFile = ((Boolean) params.get("keepLocalFile")).booleanValue();
                            // Cleared before the stream opens so an earlier upload's success
                            // cannot end this wait.
                            audioUploaded = false;
                            AssistantLog.verbose(TAG,
                                    String.format("Upload audiofile %s as %s and keep file (%b)",
                                            localAudioFile, filename, keepLocalFile));
                            if (!uploadAudio(localAudioFile, filename)) {
                                // The break skips the throw, so the poll after the switch drops a
                                // request whose file is gone or silent.
                                break;  // nothing to upload: dropped from the queue
                            }
                            AssistantLog.verbose(TAG,
                                    String.format("Waiting for audiofile %s to be uploaded", filename));
                            // On success the worker pauses 3 seconds before the next request; a
                            // timeout is thrown and retried with up to 100 attempts.
                            if (waitForUpload()) {
                                try {
                                    Thread.sleep(3000);
                                } catch(InterruptedException e) {
                                    // Restores the interrupt flag so shutdown's interrupt still
                                    // stops the worker at its next sleep.
                                    Thread.currentThread().interrupt();
                                }
                            } else {
                                throw new Exception("Try it again");
                            }
                            break;

                        case REQUEST_GET_FRIEND_STATUS:
                            GetFriendStatusRequest getFriendStatusRequest =
                                    ((GetFriendStatusRequest.Builder)
                                            request.payload).build();
                            GetFriendStatusResponse getFriendStatusResponse =
                                    getStub().getFriendStatus(getFriendStatusRequest);
                            // Friend-status errors are retried like a transport failure; once
                            // retries run out, no event is posted.
                            if (getFriendStatusResponse.hasError()) {
                                AssistantLog.error(TAG, getFriendStatusResponse.getError().getMessage());
                                throw new Exception("Try it again");
                            } else {
                                List<FriendStatus> friends = new ArrayList<>();
                                // Each friend entry keeps its relation in FriendStatus so the list
                                // can show how the two users are linked.
                                for (FriendEntry entry : getFriendStatusResponse.getFriendsList()) {
                                    friends.add(new FriendStatus(entry.getUserId(), entry.getName(),
                                            entry.getRelation()));
                                }
                                eventBus.post(new GetFriendStatusReceivedEvent(friends));
                            }
                            break;

                        case REQUEST_DELETE_FRIEND:
                            DeleteFriendRequest deleteRequest =
                                    ((DeleteFriendRequest.Builder) request.payload).build();
                            Empty deleteEmpty = getStub().deleteFriend(deleteRequest);
                            if (deleteEmpty.hasError()) {
                                AssistantLog.error(TAG, deleteEmpty.getError().getMessage());
                                throw new Exception("Try it again");
                            } else {
                                AssistantLog.verbose(TAG, "friend deleted");
                            }
                            break;

                        case REQUEST_ASK_MUTUAL_FRIEND:
                            AskMutualFriendRequest askMutualFriendRequest =
                                    ((AskMutualFriendRequest.Builder) request.payload).build();
                            Empty askMutualFriendEmpty = getStub().askMutualFriend(askMutualFriendRequest);
                            if (askMutualFriendEmpty.hasError()) {
                                AssistantLog.error(TAG, askMutualFriendEmpty.getError().getMessage());
                                throw new Exception("Try it again");
                            } else {
                                AssistantLog.verbose(TAG, "asked mutual friend");
                                eventBus.post(new AskMutualFriendCompletedEvent());
                            }
                            break;

                        case REQUEST_ACCEPT_MUTUAL_FRIEND:
                            AcceptMutualFriendRequest acceptMutualFriendRequest =
                                    ((AcceptMutualFriendRequest.Builder) request.payload).build();
                            Empty acceptMutualFriendEmpty = getStub().acceptMutualFriend(acceptMutualFriendRequest);
                            if (acceptMutualFriendEmpty.hasError()) {
                                AssistantLog.error(TAG, acceptMutualFriendEmpty.getError().getMessage());
                                throw new Exception("Try it again");
                            } else {
                                AssistantLog.verbose(TAG, "accepted mutual friend");
                                eventBus.post(new AcceptMutualFriendCompletedEvent());
                            }
                            break;

                        case REQUEST_GET_ARTICLES:
                            GetArticlesRequest getArticlesRequest =
                                    ((GetArticlesRequest.Builder) request.payload).build();
                            GetArticlesResponse getArticlesResponse = getStub().getArticles(getArticlesRequest);
                            if (getArticlesResponse.hasError()) {
                                AssistantLog.error(TAG, getArticlesResponse.getError().getMessage());
                                throw new Exception("Try it again");
                            } else {
                                ArrayList<Article> articles = new ArrayList<>();
                                // Each entry's protobuf timestamp is turned into epoch
                                // milliseconds for the Article model.
                                for (ArticleEntry entry : getArticlesResponse.getArticlesList()) {
                                    articles.add(new Article(entry.getHashId(),
                                            AssistantUtils.toMillis(entry.getTimestamp()), entry.getPosition(),
                                            entry.getPlayed(), entry.getUrl(),
                                            entry.getTitle(), entry.getContent(), entry.getDate(),
                                            entry.getAuthor(), entry.getImageMap()));
                                }
                                eventBus.post(new GetArticlesCompletedEvent(articles));
                                AssistantLog.verbose(TAG,
                                        String.format("Got %d articles", articles.size()));
                            }
                            break;

                        case REQUEST_UPDATE_ARTICLES:
                            UpdateArticlesRequest updateArticlesRequest =
                                    ((UpdateArticlesRequest.Builder) request.payload).build();
                            Empty updateArticlesResponse = getStub().updateArticles(updateArticlesRequest);
                            if (updateArticlesResponse.hasError()) {
                                AssistantLog.error(TAG, updateArticlesResponse.getError().getMessage());
                                throw new Exception("Try it again");
                            } else {
                                AssistantLog.verbose(TAG,"articles updated");
                            }
                            break;
                    }
                    // Reached only when the case did not throw: the request is done and leaves the
                    // queue.
                    requestQueue.poll();
                } catch (Exception e) {
                    AssistantLog.logException(TAG, e);
                    retries++;
                    // With the default of 3 attempts, failure 1 waits 2 s, failure 2 waits 4 s and
                    // failure 3 drops the request.
                    if (retries >= maxRetries) {
                        AssistantLog.error(TAG,
                                String.format("Gave up operation (%d) after %d retries.",
                                        request.requestType, retries));
                        // Dropping the head lets later requests go ahead; no event tells the
                        // caller the request was given up.
                        requestQueue.poll();
                        retries = 0;
                        continue;
                    }
                    try {
                        long millis = backoffMillis(retries);
                        AssistantLog.error(TAG,
                                String.format("Retrying operation %d of %d (back off %d seconds)",
                                        retries, maxRetries, millis / 1000));
                        Thread.sleep(millis);
                    } catch (InterruptedException e1) {
                        // Interrupted by shutdown(): the worker ends and makes no new channel.
                        return;
                    }
                    // reset gRPC channel
                    createChannel();
                    continue;
                }
            }
        }
    }

    /**
     * A queued unit of work: requestType picks the worker's switch case and payload holds that
     * case's builder or upload map.
     */
    class PendingRequest {
        public int requestType;
        public Object payload;

        /**
         * Fields are public and set once here; the worker only reads them.
         */
        public PendingRequest(int requestType, Object payload) {
            this.requestType = requestType;
            this.payload = payload;
        }
    }

    /**
     * Opens the channel and notification stream right away, so the client is ready to queue
     * requests as soon as it is built.
     */
    public AssistantClient(Context context, User user) {
        this.context = context;
        this.user = user;
        createChannel();
    }

    /**
     * Adds the device's push registration to a ping, choosing the registry by manufacturer. When
     * no token is available, or the Firebase lookup throws, the ping goes out without a token.
     */
    private void addPushToken(ReceiveNotificationRequest.Builder builder) {
        String manufacturer;
        // Xiaomi devices register with MiPush, all others with Google Firebase.
        switch (Build.MANUFACTURER) {
            // The first switch reduces the manufacturer to one of two branches for the switch
            // below.
            case "Xiaomi":
                manufacturer = "Xiaomi";
                break;
            default:
                manufacturer = "";
        }
        switch (manufacturer) {
            case "Xiaomi":
                String miToken = com.xiaomi.mipush.sdk.MiPushClient.getRegId(context);
                if (miToken != null) {
                    AssistantLog.verbose(TAG, String.format("MiPush regId %s", miToken));
                    builder.setTokenType(1);    // Indicate the token is for MiPush.
                    builder.setPushToken(miToken);
                }
                break;
            default:
                // Any exception from the Firebase lookup is logged so that the ping is still sent.
                try {
                    String tokenStr = FirebaseInstanceId.getInstance().getToken();
                    if (tokenStr != null) {
                        AssistantLog.verbose(TAG, String.format("Goolge Firebase token %s", tokenStr));
                        builder.setTokenType(2);    // Indicate the token is for Google Firebase.
                        builder.setPushToken(tokenStr);
                    }
                } catch (Exception exc) {
                    AssistantLog.logException(TAG, exc);
                }
        }
    }

    /**
     * A call that failed without an answer (network or server down), as the error result the
     * screens show: code 0 and the failure's text.
     */
    private static ApiResult failure(Throwable throwable) {
        // String.valueOf turns a null message into the text "null", so the error field always gets
        // a string.
        return ApiResult.newBuilder().setError(String.valueOf(throwable.getMessage())).build();
    }

    /**
     * Message posts, friend deletions and audio uploads get 100 attempts, votes get 5 and every
     * other queued request gets 3.
     */
    private static int maxRetries(int requestCode) {
        switch (requestCode) {
            case REQUEST_UPLOAD_AUDIO:
            case REQUEST_DELETE_FRIEND:
            case REQUEST_POST_MESSAGE:
                return 100;
            case REQUEST_POST_VOTE:
                return 5;
            default:
                return 3;
        }
    }

    /**
     * Doubles per failure and is capped at 900 s: retries 1 gives 2000 ms, 3 gives 8000 ms, and
     * from 10 on (2^10 = 1024 capped to 900) it gives 900000 ms.
     */
    private long backoffMillis(int retries) {
        return Math.min(900, (long) Math.pow(2, retries)) * 1000;
    }

    /**
     * Scans a snapshot array, so it is unaffected by the worker polling at the same time; the
     * request being sent counts too, because it stays queued until done.
     */
    private boolean hasPendingRequest(int requestCode) {
        boolean hasRequest = false;
        PendingRequest[] requests = requestQueue.toArray(new PendingRequest[] {});
        for (PendingRequest request:requests) {
            if (request.requestType == requestCode) {
                hasRequest = true;
                break;
            }
        }
        return hasRequest;
    }

    /**
     * Ends the notification stream before shutting the channel down. Both stubs are then nulled so
     * the next createChannel starts clean. Only blockingStub is checked because both stubs wrap
     * the same channel.
     */
    private synchronized void stopNotifications() {
        stopNotificationPing();
        if (blockingStub != null) {
            // The stub's channel is the ManagedChannel built in createChannel, which is why the
            // cast holds.
            ManagedChannel channel = (ManagedChannel)blockingStub.getChannel();
            if (channel != null && !channel.isShutdown()) {
                channel.shutdown();
            }
            blockingStub = null;
            asyncStub = null;
        }
    }

    /**
     * Closes the old stream and channel, then builds a new plaintext OkHttp channel with a DNS
     * resolver and a 15-minute keepalive. Both stubs are made on it and the notification stream is
     * reopened. Called at construction, by the watchdog on the main thread and by the worker after
     * each backoff; the lock keeps these from interleaving.
     */
    private synchronized void createChannel() {
        stopNotifications();
        // "setting_server" (host:port) replaces the backend's address, e.g. for a local server.
        String[] server = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("setting_server", "203.0.113.10:50052").split(":");
        // The preference must hold host and port separated by one colon; index 0 is the host and
        // index 1 is parsed as the port.
        ManagedChannel channel = new OkHttpChannelProvider().builderForAddress(server[0], Integer.parseInt(server[1]))
                .usePlaintext()
                .nameResolverFactory(new DnsNameResolverProvider())
                .keepAliveTime(15L, TimeUnit.MINUTES)
                .build();
        blockingStub = AssistGrpc.newBlockingStub(channel);
        asyncStub = AssistGrpc.newStub(channel);
        AssistantLog.verbose(TAG, "Recreated assistServer gRPC channel.");
        // Drops the old watchdog before startNotifications schedules a new one, so only one
        // rebuild is ever pending.
        handler.removeCallbacksAndMessages(null);
        startNotifications();
    }

    /**
     * Holds the same lock as the worker's final empty check, so a request offered just as the
     * worker exits either gets picked up by it or starts a new thread.
     */
    private synchronized void startWorker() {
        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new Thread(new RequestWorker());
            workerThread.start();
        }
    }

    /**
     * A fresh stub per call, because withDeadlineAfter fixes the deadline when the stub is made;
     * each worker RPC gets its own 15 seconds.
     */
    private synchronized AssistGrpc.AssistBlockingStub getStub() {
        return blockingStub.withDeadlineAfter(15, TimeUnit.SECONDS);
    }

    /**
     * Polls audioUploaded every 500 ms for at most 30 s and returns true once the observer has set
     * it. It returns false on timeout or interrupt, re-asserting the interrupt flag in the second
     * case.
     */
    private boolean waitForUpload() {
        long timeout = System.currentTimeMillis() + 30000;
        boolean uploaded = false;
        try {
            while (!audioUploaded) {
                if (System.currentTimeMillis() > timeout) {
                    throw new TimeoutException();
                }
                Thread.sleep(500);
            }
            uploaded = true;
        } catch (Exception e) {
            AssistantLog.logException(TAG, e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return uploaded;
    }

    /**
     * False when there is nothing to upload: the file is gone or holds no speech.
     */
    private boolean uploadAudio(String localAudioFile, String filename) {
        // Kept in the field so uploadAudioObserver can delete the same file after the server
        // confirms it.
        audioFile = new File(localAudioFile);
        if (!audioFile.exists()) {
            AssistantLog.error(TAG, String.format("Audio file %s doesn't exist", localAudioFile));
            return false;
        }
        // Only the speech part of the recording is sent; null means no speech was found, and the
        // request is dropped.
        AudioSegment segment = AssistantUtils.extractSpeechSegment(localAudioFile);
        if (segment == null) {
            AssistantLog.error(TAG, String.format("Cannot trim silent on %s", localAudioFile));
            return false;
        }
        // A client stream: the config message must come first, then the audio, then onCompleted;
        // the server answers once through uploadAudioObserver.
        StreamObserver<UploadAudioRequest> uploadStream = asyncStub.uploadAudio(uploadAudioObserver);
        try {
            // Carries the credentials and the server-side filename; the 16000 sample rate is sent
            // as a fixed value, not read from the file.
            AudioConfig config =
                    AudioConfig.newBuilder().setUserId(user.getUserId()).setSecurityToken(user.getSecurityToken())
                            .setFilename(filename).setSampleRate(16000).build();
            uploadStream.onNext(UploadAudioRequest.newBuilder().setConfig(config).build());
            // end is exclusive, so a segment from 3200 to 19200 sends 16000 bytes starting at
            // offset 3200.
            int length =  segment.getEnd() - segment.getStart();
            ByteString data = ByteString.copyFrom(segment.getData(), segment.getStart(), length);
            uploadStream.onNext(UploadAudioRequest.newBuilder().setAudioContent(data).build());
            // Closing the request side is what lets the server answer; until then the worker's
            // wait cannot end.
            uploadStream.onCompleted();
        } catch (Exception e) {
            // Still returns true after a send failure, so waitForUpload times out and the worker
            // retries.
            uploadStream.onError(e);
            AssistantLog.logException(TAG, e);
        }
        return true;
    }

    /**
     * Needs a current asyncStub, so it runs only from createChannel after the stubs are made.
     */
    private void startNotifications() {
        notificationStream = asyncStub.receiveNotification(notificationObserver);
        sendReceiveNotificationPing();
    }

    /**
     * Half-closes the stream and nulls it; a closing error is only logged, so tearing down always
     * goes on.
     */
    private void stopNotificationPing() {
        if (notificationStream == null) {
            return;
        }

        try {
            notificationStream.onCompleted();
        } catch(Exception e) {
            AssistantLog.logException(TAG, e);
        }
        notificationStream = null;
    }

    /**
     * Blocking call on the caller's thread through blockingStub directly, with no deadline and no
     * queue or retry. The place is sent only when non-empty, and the result is returned rather
     * than posted.
     */
    public GetWeatherCompletedEvent getWeather(String place, double latitude, double longitude, String date) {
        GetWeatherRequest.Builder builder = GetWeatherRequest.newBuilder().setLatitude(latitude).
                setLongitude(longitude).setLanguage(date);
        if (!TextUtils.isEmpty(place)) {
            builder.setPlace(place);
        }
        // Throws if the RPC fails; only server-reported errors become an error event.
        GetWeatherResponse response = blockingStub.getWeather(builder.build());
        if (response.hasError()) {
            String message = response.getError().getMessage();
            AssistantLog.error(TAG, message);
            return new GetWeatherCompletedEvent(response.getError());
        } else {
            return new GetWeatherCompletedEvent(response.getWeather());
        }
    }

    /**
     * Blocking lookup of the place at the given coordinates; a server error returns null, while a
     * transport failure throws to the caller.
     */
    public PlaceInfo getPlace(double latitude, double longitude, String destination) {
        SearchPlaceRequest.Builder builder = SearchPlaceRequest.newBuilder().setLatitude(latitude).
                setLongitude(longitude).setLanguage(destination);
        SearchPlaceResponse response = blockingStub.searchPlace(builder.build());
        if (response.hasError()) {
            String message = response.getError().getMessage();
            AssistantLog.error(TAG, message);
            return null;
        } else {
            return new PlaceInfo(response.getName(), response.getAddress(), response.getCity(),
                    response.getCountry(), response.getLatitude(), response.getLongitude());
        }
    }

    /**
     * Cancels the watchdog first so it cannot reopen the channel, then closes notifications and
     * interrupts the worker; an interrupted backoff sleep ends the worker without a new channel.
     */
    public void shutdown() {
        handler.removeCallbacksAndMessages(null);
        stopNotifications();
        if (workerThread != null && workerThread.isAlive()) {
            workerThread.interrupt();
            workerThread = null;
        }
    }

    /**
     * Listeners are plain fields read from the worker and gRPC threads; set them before the calls
     * that trigger them.
     */
    public void setMessagesListener(MessagesListener listener) {
        messagesListener = listener;
    }

    public void setCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    /**
     * This and the other queued operations below follow one pattern: they do nothing when signed
     * out, capture the credentials into a builder, queue it and make sure a worker is running.
     * vote and queueAudioUpload skip the sign-in check.
     */
    public void deleteFriend(String friendId) {
        if (!user.getIsSignedIn()) {
            return;
        }
        DeleteFriendRequest.Builder builder =
                DeleteFriendRequest.newBuilder().setUserId(user.getUserId())
                        .setSecurityToken(user.getSecurityToken()).setFriendId(friendId);
        // Deletion has 100 attempts, so it keeps retrying through long outages.
        requestQueue.offer(new PendingRequest(REQUEST_DELETE_FRIEND, builder));
        startWorker();
    }

    /**
     * Queued even when signed out; the credentials captured are whatever the user holds now.
     */
    public void vote(String messageId, int voteStatus) {
        SendTranscriptVoteRequest.Builder builder =
                SendTranscriptVoteRequest.newBuilder().setUserId(user.getUserId()).
                        setSecurityToken(user.getSecurityToken()).setMessageId(messageId).setVote(voteStatus);
        requestQueue.offer(new PendingRequest(REQUEST_POST_VOTE, builder));
        startWorker();
    }

    public void addFriend(String userId, String relation) {
        if (!user.getIsSignedIn()) {
            return;
        }
        AddFriendRequest.Builder builder = AddFriendRequest.newBuilder()
                .setUserId(user.getUserId()).setSecurityToken(user.getSecurityToken())
                .setFriendId(userId).setRelation(relation);
        requestQueue.offer(new PendingRequest(REQUEST_ADD_FRIEND, builder));
        startWorker();
    }

    /**
     * Sends content with a message type; sendMessageTo fills text and duration instead, and both
     * share the REQUEST_POST_MESSAGE retry budget.
     */
    public void sendMessage(String receiverId, String messageContent, int messageType) {
        if (!user.getIsSignedIn()) {
            return;
        }
        SendMessageRequest.Builder builder = SendMessageRequest.newBuilder()
                .setUserId(user.getUserId()).setSecurityToken(user.getSecurityToken()).setReceiverId(receiverId)
                .setContent(messageContent).setMessageType(messageType);
        requestQueue.offer(new PendingRequest(REQUEST_POST_MESSAGE, builder));
        startWorker();
    }

    /**
     * Sent at once on the async stub, not queued, so there is no retry; every attribute pair
     * becomes one UserAttribute and the result arrives through createUserObserver.
     */
    public void createUser(String securityToken, String locale, String phoneNumber,
                           HashMap<String, String> userAttributes) {
        CreateUserRequest.Builder builder = CreateUserRequest.newBuilder()
                .setSecurityToken(securityToken).setLocale(locale).setPhoneNumber(phoneNumber);
        for (Map.Entry<String, String> entry:userAttributes.entrySet()) {
            builder.addAttributes(UserAttribute.newBuilder().setValue(entry.getValue())
                    .setKey(entry.getKey()).build());
        }
        asyncStub.createUser(builder.build(), createUserObserver);
    }

    /**
     * The map keys must match those read in the worker's upload case; keepLocalFile is boxed and
     * unboxed there.
     */
    public void queueAudioUpload(String localAudioFile, String filename, boolean keepLocalFile) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("localAudioFile", localAudioFile);
        params.put("filename", filename);
        params.put("keepLocalFile", keepLocalFile);
        requestQueue.offer(new PendingRequest(REQUEST_UPLOAD_AUDIO, params));
        startWorker();
    }

    /**
     * Sends only the hash id, played flag and position of each article, the state the server is
     * told to update.
     */
    public void updateArticles(List<Article> articleList) {
        if (!user.getIsSignedIn()) {
            return;
        }
        UpdateArticlesRequest.Builder builder =
                UpdateArticlesRequest.newBuilder().setUserId(user.getUserId())
                        .setSecurityToken(user.getSecurityToken());
        for (Article article:articleList) {
            ArticleUpdate.Builder articleUpdateBuilder = ArticleUpdate.newBuilder();
            articleUpdateBuilder.setHashId(article.getHashId());
            articleUpdateBuilder.setPlayed(article.getPlayed());
            articleUpdateBuilder.setPosition(article.getPosition());
            builder.addArticles(articleUpdateBuilder.build());
        }
        requestQueue.offer(new PendingRequest(REQUEST_UPDATE_ARTICLES, builder));
        startWorker();
    }

    /**
     * The answer arrives as GetFriendStatusReceivedEvent; if all retries fail, nothing is posted.
     */
    public void getFriendStatus() {
        if (!user.getIsSignedIn()) {
            return;
        }
        GetFriendStatusRequest.Builder builder =
                GetFriendStatusRequest.newBuilder().setUserId(user.getUserId())
                        .setSecurityToken(user.getSecurityToken());
        requestQueue.offer(new PendingRequest(REQUEST_GET_FRIEND_STATUS, builder));
        startWorker();
    }

    public void askMutualFriend(String friendId) {
        if (!user.getIsSignedIn()) {
            return;
        }
        AskMutualFriendRequest.Builder builder =
                AskMutualFriendRequest.newBuilder().setUserId(user.getUserId())
                        .setSecurityToken(user.getSecurityToken()).setFriendId(friendId);
        requestQueue.offer(new PendingRequest(REQUEST_ASK_MUTUAL_FRIEND, builder));
        startWorker();
    }

    /**
     * Same request type as sendMessage but with text and a duration in place of content and type.
     */
    public void sendMessageTo(String receiverId, String text, int duration) {
        if (!user.getIsSignedIn()) {
            return;
        }
        SendMessageRequest.Builder builder = SendMessageRequest.newBuilder()
                .setUserId(user.getUserId()).setSecurityToken(user.getSecurityToken()).setReceiverId(receiverId)
                .setText(text).setDuration(duration);
        requestQueue.offer(new PendingRequest(REQUEST_POST_MESSAGE, builder));
        startWorker();
    }

    /**
     * The full article list arrives as GetArticlesCompletedEvent after the fetch succeeds.
     */
    public void getArticles() {
        if (!user.getIsSignedIn()) {
            return;
        }
        GetArticlesRequest.Builder builder =
                GetArticlesRequest.newBuilder().setUserId(user.getUserId())
                        .setSecurityToken(user.getSecurityToken());
        requestQueue.offer(new PendingRequest(REQUEST_GET_ARTICLES, builder));
        startWorker();
    }

    public void acceptMutualFriend(String friendId) {
        if (!user.getIsSignedIn()) {
            return;
        }
        AcceptMutualFriendRequest.Builder builder =
                AcceptMutualFriendRequest.newBuilder()
                        .setUserId(user.getUserId()).setSecurityToken(user.getSecurityToken())
                        .setFriendId(friendId);
        requestQueue.offer(new PendingRequest(REQUEST_ACCEPT_MUTUAL_FRIEND, builder));
        startWorker();
    }

    /**
     * Fetches messages newer than the user's last fetch time; repeated calls, such as notification
     * replies arriving in a burst, collapse into the one already queued or in flight.
     */
    public void getMessages() {
        if (!user.getIsSignedIn()) {
            return;
        }
        if (hasPendingRequest(REQUEST_GET_MESSAGES)) {
            AssistantLog.verbose(TAG, "Skip getMessage since there is one in the queue already");
            return;
        }
        // Splits the stored milliseconds into a protobuf Timestamp: 5123 ms gives 5 seconds and
        // 123 × 1000000 = 123000000 nanos.
        Timestamp ts = Timestamp.newBuilder()
                .setSeconds(user.getLastGetMessagesTimestamp() / 1000).
                setNanos((int)(user.getLastGetMessagesTimestamp() % 1000L * 1000000L)).build();
        GetMessagesRequest.Builder builder =
                GetMessagesRequest.newBuilder()
                        .setUserId(user.getUserId()).setSecurityToken(user.getSecurityToken())
                        .setLastTimestamp(ts);
        requestQueue.offer(new PendingRequest(REQUEST_GET_MESSAGES, builder));
        startWorker();
    }

    /**
     * Needs no credentials and is sent directly; only a successful answer posts an event.
     */
    public void getLatestVersion() {
        GetLatestAppVersionRequest.Builder builder =
                GetLatestAppVersionRequest.newBuilder();
        asyncStub.getLatestAppVersion(builder.build(), latestVersionObserver);
    }

    /**
     * Public so callers can re-ping on an open stream. Each ping re-arms the 15-second watchdog,
     * so a missing reply leads to a channel rebuild. It does nothing when signed out or when no
     * stream is open.
     */
    public void sendReceiveNotificationPing() {
        if (!user.getIsSignedIn()) {
            return;
        }
        if (notificationStream == null) {
            return;
        }
        AssistantLog.verbose(TAG, "Sending receive notification ping");
        ReceiveNotificationRequest.Builder builder =
                ReceiveNotificationRequest.newBuilder()
                        .setUserId(user.getUserId()).setSecurityToken(user.getSecurityToken());
        addPushToken(builder);

        // Cleared before sending so the watchdog armed below is allowed to rebuild if this ping
        // goes unanswered.
        notificationStopped = false;	// Reset the flag
        notificationStream.onNext(builder.build());
        // Added without removing earlier watchdogs, so pinging twice before a reply leaves two
        // pending; a reply without error clears them all.
        handler.sendEmptyMessageDelayed(MSG_REESTABLISH_NOTIFICATION, REESTABLISH_NOTIFICATION_INTERVAL);
    }

    /**
     * Sent directly before sign-up, when the user has no credentials; the result comes through
     * verificationCodeObserver.
     */
    public void sendVerificationCode(String phoneNumber) {
        SendVerificationCodeRequest.Builder builder =
                SendVerificationCodeRequest.newBuilder().setPhoneNumber(phoneNumber);
        asyncStub.sendVerificationCode(builder.build(), verificationCodeObserver);
    }

    /**
     * Bypasses the queue, so a transport failure is only logged by addArticleObserver and is not
     * retried.
     */
    public void addArticle(String articleId) {
        if (!user.getIsSignedIn()) {
            return;
        }
        AddArticleRequest.Builder builder =
                AddArticleRequest.newBuilder()
                        .setUserId(user.getUserId()).setSecurityToken(user.getSecurityToken())
                        .setArticleId(articleId);
        asyncStub.addArticle(builder.build(), addArticleObserver);
    }
}
