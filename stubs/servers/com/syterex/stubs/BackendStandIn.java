// Stand-in for the app's backend (gRPC service "assist.Assist", see AssistGrpc/AssistantClient) and for the HTTP
// hosts the app downloads voice messages and the update APK from. Not the real service: it keeps everything in
// memory, prints verification codes on the console instead of sending an SMS, and answers weather and places from
// a small data file (standin-data.tsv next to this file).
package com.syterex.stubs;

import com.google.protobuf.Timestamp;
import com.sun.net.httpserver.HttpServer;
import com.syterex.assist.proto.*;
import com.syterex.proto.assist.*;
import io.grpc.*;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.*;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.*;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStandIn {
    /** Error codes: 1 bad phone number and 2 bad verification code as SignInActivity reads them. */
    public static final int BAD_PHONE = 1, BAD_CODE = 2, BAD_TOKEN = 3, NOT_FOUND = 4, FAILED = 5;
    public static final String DEFAULT_DATA = "stubs/servers/com/syterex/stubs/standin-data.tsv";
    /** The support account that the app's support chat opens (MessageActivity's Feedback action); it signs in with the app. */
    public static final String SUPPORT = "+86-00000000001";

    private static class User {
        String id, name, token;
        final Map<String, String> friends = new LinkedHashMap<>();    // friend id -> name in this user's list
        final Set<String> added = new HashSet<>(), mutual = new HashSet<>(), askedBy = new HashSet<>();
        final List<MessageEntry> messages = new ArrayList<>();
        final List<SystemMessageEntry> systemMessages = new ArrayList<>();
        final Map<String, ArticleEntry> articles = new LinkedHashMap<>();
        final List<StreamObserver<ReceiveNotificationResponse>> streams = new ArrayList<>();
        boolean news;
        String pushToken;
    }

    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, byte[]> audio = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Integer> votes = new HashMap<>();
    private final List<String[]> data = new ArrayList<>();
    private final Random random = new SecureRandom();
    private final int versionCode;
    private final String versionName;
    private final File apk;
    private Server server;
    private HttpServer http;
    private ManagedChannel forward;
    private long lastMillis;

    private BackendStandIn(int versionCode, String versionName, File apk, File dataFile) throws IOException {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apk = apk;
        for (String line : Files.readAllLines((dataFile != null ? dataFile : new File(DEFAULT_DATA)).toPath())) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) data.add(line.split("\t"));
        }
        User support = new User();
        support.id = SUPPORT;
        support.name = "客服";
        support.token = new BigInteger(128, random).toString(36);
        users.put(SUPPORT, support);
    }

    /**
     * Starts the backend on 127.0.0.1:port and the downloads on 127.0.0.1:httpPort (0 for free ports). The version
     * check answers versionCode, versionName and the stand-in's URL of apk (served over HTTP; may be null). data: the
     * weather and place file (null for DEFAULT_DATA). forwardPort > 0 passes calls of other services (the speech
     * recogniser) on to 127.0.0.1:forwardPort, because the app's one "setting_server" points both channels here.
     */
    public static BackendStandIn start(int port, int httpPort, int versionCode, String versionName, File apk,
                                       File data, int forwardPort) throws IOException {
        BackendStandIn s = new BackendStandIn(versionCode, versionName, apk, data);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        s.http.createContext("/", s::download);
        s.http.start();
        NettyServerBuilder builder = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
                .addService(s.service());
        if (forwardPort > 0) {
            s.forward = ManagedChannelBuilder.forAddress("127.0.0.1", forwardPort).usePlaintext().build();
            builder.fallbackHandlerRegistry(s.forwarder());
        }
        s.server = builder.build().start();
        return s;
    }

    public int getPort() { return server.getPort(); }

    public int getHttpPort() { return http.getAddress().getPort(); }

    /** The base of the download URLs, e.g. for the app's "setting_media_server": http://127.0.0.1:port/ */
    public String getHttpBase() { return "http://127.0.0.1:" + getHttpPort() + "/"; }

    /** The code last sent to a phone number ("+86-13800000000") and not yet used, or null. */
    public synchronized String lastCode(String phoneNumber) { return codes.get(phoneNumber); }

    /** The push token the user's last ReceiveNotification ping carried, or null. */
    public synchronized String pushToken(String userId) { return users.get(userId).pushToken; }

    /** The vote a user sent for a transcript (by its message id, e.g. "speech-1.flac"), or null. */
    public synchronized Integer vote(String messageId) { return votes.get(messageId); }

    public void stop() {
        server.shutdownNow();
        http.stop(0);
        if (forward != null) forward.shutdownNow();
    }

    private ServerServiceDefinition service() {
        ServerServiceDefinition.Builder b = ServerServiceDefinition.builder("assist.Assist");
        unary(b, AssistGrpc.METHOD_SEND_VERIFICATION_CODE, this::sendVerificationCode);
        unary(b, AssistGrpc.METHOD_CREATE_USER, this::createUser);
        unary(b, AssistGrpc.METHOD_GET_LATEST_APP_VERSION, q -> GetLatestAppVersionResponse.newBuilder()
                .setVersionCode(versionCode).setVersionName(versionName)
                .setDownloadUrl(getHttpBase() + (apk != null ? apk.getName() : "app.apk")).build());
        unary(b, AssistGrpc.METHOD_GET_WEATHER, this::getWeather);
        unary(b, AssistGrpc.METHOD_SEARCH_PLACE, this::searchPlace);
        unary(b, AssistGrpc.METHOD_SEARCH_USER, this::searchUser);
        unary(b, AssistGrpc.METHOD_SEND_TRANSCRIPT_VOTE, q -> sync(() -> {
            User u = auth(q.getUserId(), q.getSecurityToken());
            if (u != null) votes.put(q.getMessageId(), q.getVote());
            return empty(u == null ? tokenError() : null);
        }));
        unary(b, AssistGrpc.METHOD_ADD_FRIEND, this::addFriend);
        unary(b, AssistGrpc.METHOD_DELETE_FRIEND, this::deleteFriend);
        unary(b, AssistGrpc.METHOD_ASK_MUTUAL_FRIEND, this::askMutualFriend);
        unary(b, AssistGrpc.METHOD_ACCEPT_MUTUAL_FRIEND, this::acceptMutualFriend);
        unary(b, AssistGrpc.METHOD_GET_FRIEND_STATUS, this::getFriendStatus);
        unary(b, AssistGrpc.METHOD_SEND_MESSAGE, this::sendMessage);
        unary(b, AssistGrpc.METHOD_GET_MESSAGES, this::getMessages);
        unary(b, AssistGrpc.METHOD_ADD_ARTICLE, this::addArticle);
        unary(b, AssistGrpc.METHOD_GET_ARTICLES, this::getArticles);
        unary(b, AssistGrpc.METHOD_UPDATE_ARTICLES, this::updateArticles);
        b.addMethod(AssistGrpc.METHOD_UPLOAD_AUDIO, ServerCalls.asyncClientStreamingCall(this::uploadAudio));
        b.addMethod(AssistGrpc.METHOD_RECEIVE_NOTIFICATION, ServerCalls.asyncBidiStreamingCall(this::notifications));
        return b.build();   // GetLocation has no caller and nothing to answer: it stays unimplemented
    }

    private static <Q, R> void unary(ServerServiceDefinition.Builder b, MethodDescriptor<Q, R> m, Function<Q, R> f) {
        b.addMethod(m, ServerCalls.asyncUnaryCall((q, out) -> { out.onNext(f.apply(q)); out.onCompleted(); }));
    }

    private synchronized <R> R sync(java.util.function.Supplier<R> f) { return f.get(); }

    private static ApiResult error(int code, String text) {
        return ApiResult.newBuilder().setCode(code).setError(text).setMessage(text).build();
    }

    private static ApiResult tokenError() { return error(BAD_TOKEN, "unknown user or security token"); }

    private static Empty empty(ApiResult error) {
        return error == null ? Empty.getDefaultInstance() : Empty.newBuilder().setError(error).build();
    }

    private User auth(String userId, String token) {
        User u = users.get(userId);
        return u != null && u.token.equals(token) ? u : null;
    }

    private Timestamp now() {
        lastMillis = Math.max(System.currentTimeMillis(), lastMillis + 1);
        return Timestamp.newBuilder().setSeconds(lastMillis / 1000).setNanos((int) (lastMillis % 1000 * 1000000)).build();
    }

    private static long millis(Timestamp t) { return t.getSeconds() * 1000 + t.getNanos() / 1000000; }

    // ---- sign-in ----

    private synchronized Empty sendVerificationCode(SendVerificationCodeRequest q) {
        if (!q.getPhoneNumber().matches("\\+\\d+-\\d+")) return empty(error(BAD_PHONE, "bad phone number"));
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(q.getPhoneNumber(), code);
        System.out.println("Verification code for " + q.getPhoneNumber() + ": " + code);
        return empty(null);
    }

    /** The verification code comes in securityToken; the attribute "name" names the user. */
    private synchronized CreateUserResponse createUser(CreateUserRequest q) {
        String phone = q.getPhoneNumber();
        if (q.getSecurityToken().isEmpty() || !q.getSecurityToken().equals(codes.get(phone))) {
            return CreateUserResponse.newBuilder().setError(error(BAD_CODE, "bad verification code")).build();
        }
        codes.remove(phone);
        User u = users.get(phone);
        boolean created = u == null;
        if (created) {
            u = new User();
            u.id = phone;
            u.name = phone;
            u.token = new BigInteger(128, random).toString(36);
            users.put(phone, u);
        }
        for (UserAttribute a : q.getAttributesList()) {
            if (a.getKey().equals("name") && !a.getValue().isEmpty()) u.name = a.getValue();
        }
        for (User other : created ? users.values() : Collections.<User>emptyList()) {
            if (other.added.contains(phone)) {      // who added this number before it signed in sees it change
                u.friends.put(other.id, other.name);
                statusChanged(other, u);
            }
        }
        if (created) mutual(u, users.get(SUPPORT));   // every user can reach support
        return CreateUserResponse.newBuilder().setUserId(u.id).setSecurityToken(u.token)
                .addAllFriends(friends(u)).build();
    }

    // ---- friends: relation 0 not signed in, 1 added me, 2 I added, 3 mutual ----

    private FriendEntry friend(User u, String id) {
        int relation = !users.containsKey(id) ? 0 : u.mutual.contains(id) ? 3 : u.added.contains(id) ? 2 : 1;
        return FriendEntry.newBuilder().setUserId(id).setName(u.friends.get(id)).setRelation(relation).build();
    }

    private List<FriendEntry> friends(User u) {
        List<FriendEntry> list = new ArrayList<>();
        for (String id : u.friends.keySet()) list.add(friend(u, id));
        return list;
    }

    /** Tells `to` (type 1 system message) that the status of friend `of` changed. */
    private void statusChanged(User to, User of) {
        to.systemMessages.add(SystemMessageEntry.newBuilder().setTimestamp(now()).setType(1)
                .setFriendUserId(of.id).setFriendName(of.name).build());
        announce(to);
    }

    private synchronized AddFriendResponse addFriend(AddFriendRequest q) {
        User u = auth(q.getUserId(), q.getSecurityToken());
        if (u == null) return AddFriendResponse.newBuilder().setError(tokenError()).build();
        if (q.getFriendId().isEmpty()) return AddFriendResponse.newBuilder().setError(error(BAD_PHONE, "no friend id")).build();
        User f = users.get(q.getFriendId());
        u.friends.put(q.getFriendId(), !q.getRelation().isEmpty() ? q.getRelation() : f != null ? f.name : q.getFriendId());
        u.added.add(q.getFriendId());
        if (f != null && !f.friends.containsKey(u.id)) {
            f.friends.put(u.id, u.name);
            statusChanged(f, u);
        }
        return AddFriendResponse.newBuilder().setFriend(friend(u, q.getFriendId())).build();
    }

    private synchronized Empty deleteFriend(DeleteFriendRequest q) {
        User u = auth(q.getUserId(), q.getSecurityToken());
        if (u == null) return empty(tokenError());
        String id = q.getFriendId();
        u.friends.remove(id);
        u.added.remove(id);
        u.mutual.remove(id);
        User f = users.get(id);
        if (f != null && f.friends.containsKey(u.id)) {
            f.mutual.remove(u.id);
            if (!f.added.contains(u.id)) f.friends.remove(u.id);
            statusChanged(f, u);
        }
        return empty(null);
    }

    private synchronized Empty askMutualFriend(AskMutualFriendRequest q) {
        User u = auth(q.getUserId(), q.getSecurityToken());
        if (u == null) return empty(tokenError());
        User f = users.get(q.getFriendId());
        if (f == null) return empty(error(NOT_FOUND, "no such user"));
        f.askedBy.add(u.id);
        f.friends.putIfAbsent(u.id, u.name);
        return empty(null);
    }

    private synchronized Empty acceptMutualFriend(AcceptMutualFriendRequest q) {
        User u = auth(q.getUserId(), q.getSecurityToken());
        if (u == null) return empty(tokenError());
        User f = users.get(q.getFriendId());
        if (f == null || !u.askedBy.remove(f.id)) return empty(error(NOT_FOUND, "no request from this user"));
        mutual(u, f);
        statusChanged(f, u);
        statusChanged(u, f);
        return empty(null);
    }

    /** Makes a and b mutual friends; each keeps the name it already has for the other. */
    private static void mutual(User a, User b) {
        a.friends.putIfAbsent(b.id, b.name);
        b.friends.putIfAbsent(a.id, a.name);
        a.added.add(b.id);
        b.added.add(a.id);
        a.mutual.add(b.id);
        b.mutual.add(a.id);
    }

    private synchronized GetFriendStatusResponse getFriendStatus(GetFriendStatusRequest q) {
        User u = auth(q.getUserId(), q.getSecurityToken());
        if (u == null) return GetFriendStatusResponse.newBuilder().setError(tokenError()).build();
        return GetFriendStatusResponse.newBuilder().addAllFriends(friends(u)).build();
    }

    private synchronized SearchUserResponse searchUser(SearchUserRequest q) {
        SearchUserResponse.Builder r = SearchUserResponse.newBuilder();
        for (User u : users.values()) r.addUsers(UserEntry.newBuilder().setUserId(u.id).setName(u.name));
        return r.build();
    }

    // ---- messages ----

    /**
     * content that names an uploaded file makes a voice message (message_type is then the start index the app
     * sends); any other content, or text, is the transcript of a text message of type message_type.
     */
    private synchronized Empty sendMessage(SendMessageRequest q) {
        User u = auth(q.getUserId(), q.getSecurityToken());
        if (u == null) return empty(tokenError());
        User to = users.get(q.getReceiverId());
        if (to == null) return empty(error(NOT_FOUND, "no such user"));
        MessageEntry.Builder m = MessageEntry.newBuilder().setSenderId(u.id).setTimestamp(now());
        if (audio.containsKey(q.getContent())) {
            m.setFilename(q.getContent()).setStartIndex(q.getMessageType());
        } else {
            m.setTranscript(q.getContent().isEmpty() ? q.getText() : q.getContent()).setType(q.getMessageType());
        }
        to.messages.add(m.build());
        announce(to);
        return empty(null);
    }

    private synchronized GetMessagesResponse getMessages(GetMessagesRequest q) {
        User u = auth(q.getUserId(), q.getSecurityToken());
        if (u == null) return GetMessagesResponse.newBuilder().setError(tokenError()).build();
        long after = millis(q.getLastTimestamp());
        Map<String, MessageBucket.Builder> buckets = new LinkedHashMap<>();
        for (MessageEntry m : u.messages) {
            if (millis(m.getTimestamp()) > after) {
                buckets.computeIfAbsent(m.getSenderId(), k -> MessageBucket.newBuilder()).addMessages(m);
            }
        }
        GetMessagesResponse.Builder r = GetMessagesResponse.newBuilder();
        buckets.forEach((k, v) -> r.putMessages(k, v.build()));
        for (SystemMessageEntry m : u.systemMessages) {
            if (millis(m.getTimestamp()) > after) r.addSystemMessages(m);
        }
        u.news = false;
        return r.build();
    }

    private void announce(User u) {
        u.news = true;
        for (StreamObserver<ReceiveNotificationResponse> s : new ArrayList<>(u.streams)) {
            try {
                s.onNext(ReceiveNotificationResponse.newBuilder().setStatus(1).build());
            } catch (RuntimeException e) {
                u.streams.remove(s);
            }
        }
    }

    /** Each ping registers the stream for its user; status 1 goes out when something new waits or arrives. */
    private StreamObserver<ReceiveNotificationRequest> notifications(StreamObserver<ReceiveNotificationResponse> out) {
        return new StreamObserver<ReceiveNotificationRequest>() {
            User user;

            @Override public void onNext(ReceiveNotificationRequest q) {
                synchronized (BackendStandIn.this) {
                    User u = auth(q.getUserId(), q.getSecurityToken());
                    if (u == null) {
                        out.onNext(ReceiveNotificationResponse.newBuilder().setError(tokenError()).build());
                    } else if (user == null) {
                        user = u;
                        u.streams.add(out);
                    }
                    if (u != null) u.pushToken = q.getPushToken();
                    if (u != null && u.news) announce(u);
                }
            }

            @Override public void onError(Throwable t) { drop(); }

            @Override public void onCompleted() {
                drop();
                out.onCompleted();
            }

            private void drop() {
                synchronized (BackendStandIn.this) {
                    if (user != null) user.streams.remove(out);
                }
            }
        };
    }

    // ---- audio ----

    private StreamObserver<UploadAudioRequest> uploadAudio(StreamObserver<Empty> out) {
        return new StreamObserver<UploadAudioRequest>() {
            AudioConfig config;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            @Override public void onNext(UploadAudioRequest q) {
                if (q.hasConfig()) config = q.getConfig();
                else bytes.write(q.getAudioContent().toByteArray(), 0, q.getAudioContent().size());
            }

            @Override public void onError(Throwable t) { }

            @Override public void onCompleted() {
                boolean ok = config != null && sync(() -> auth(config.getUserId(), config.getSecurityToken())) != null;
                if (ok) audio.put(config.getFilename(), bytes.toByteArray());
                out.onNext(empty(ok ? null : tokenError()));
                out.onCompleted();
            }
        };
    }

    /** HTTP: conversation/<filename> gives an uploaded file, any other *.apk the APK (update, text-to-speech engine). */
    private void download(com.sun.net.httpserver.HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        byte[] body = path.startsWith("/conversation/") ? audio.get(path.substring("/conversation/".length()))
                : apk != null && path.endsWith(".apk") ? Files.readAllBytes(apk.toPath()) : null;
        x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) x.getResponseBody().write(body);
        x.close();
    }

    // ---- articles ----

    /** articleId is the page's URL: the page is fetched and its title and text kept. */
    private AddArticleResponse addArticle(AddArticleRequest q) {
        if (sync(() -> auth(q.getUserId(), q.getSecurityToken())) == null) {
            return AddArticleResponse.newBuilder().setError(tokenError()).build();
        }
        String url = q.getArticleId(), html;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            Matcher cs = Pattern.compile("charset=([\\w-]+)").matcher(String.valueOf(c.getContentType()));
            try (InputStream in = c.getInputStream()) {
                html = new String(in.readAllBytes(), cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return AddArticleResponse.newBuilder().setError(error(FAILED, "cannot fetch " + url + ": " + e)).build();
        }
        Matcher t = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
        String title = t.find() ? text(t.group(1)) : url;
        String body = html.replaceAll("(?is)<(head|script|style)\\b.*?</\\1>", " ")
                .replaceAll("(?i)<(br|/p|/div|/h\\d|/li)\\b[^>]*>", "\n");
        return sync(() -> {
            User u = auth(q.getUserId(), q.getSecurityToken());
            ArticleEntry a = u.articles.computeIfAbsent(hash(url), h -> ArticleEntry.newBuilder().setHashId(h)
                    .setTimestamp(now()).setUrl(url).setTitle(title).setContent(text(body)).build());
            return AddArticleResponse.newBuilder().setArticle(a).build();
        });
    }

    private static String text(String html) {
        return html.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
                .replaceAll("[ \\t\\x0B\\f\\r]+", " ").replaceAll(" *\\n[\\s]*", "\n").trim();
    }

    private static String hash(String url) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized GetArticlesResponse getArticles(GetArticlesRequest q) {
        User u = auth(q.getUserId(), q.getSecurityToken());
        if (u == null) return GetArticlesResponse.newBuilder().setError(tokenError()).build();
        return GetArticlesResponse.newBuilder().addAllArticles(u.articles.values()).build();
    }

    private synchronized Empty updateArticles(UpdateArticlesRequest q) {
        User u = auth(q.getUserId(), q.getSecurityToken());
        if (u == null) return empty(tokenError());
        Set<String> listed = new HashSet<>();
        for (ArticleUpdate a : q.getArticlesList()) {
            listed.add(a.getHashId());
            u.articles.computeIfPresent(a.getHashId(), (h, e) -> e.toBuilder().setPlayed(a.getPlayed())
                    .setPosition(a.getPosition()).build());
        }
        u.articles.keySet().retainAll(listed);   // the client sends the whole list: the ones left out are deleted
        return empty(null);
    }

    // ---- weather and places, from the data file ----

    private static boolean matches(String a, String b) {
        return !a.isEmpty() && !b.isEmpty() && (a.contains(b) || b.contains(a));
    }

    /** The row of the given kind nearest to lat/lon; the coordinates are the row's last two columns. */
    private String[] nearest(List<String[]> rows, double lat, double lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] r : rows) {
            double dLat = Double.parseDouble(r[r.length - 2]) - lat, dLon = Double.parseDouble(r[r.length - 1]) - lon;
            if (dLat * dLat + dLon * dLon < bestDistance) {
                bestDistance = dLat * dLat + dLon * dLon;
                best = r;
            }
        }
        return best;
    }

    private List<String[]> rows(String kind) {
        List<String[]> list = new ArrayList<>();
        for (String[] r : data) if (r[0].equals(kind)) list.add(r);
        return list;
    }

    /** place (a city) or, when empty, the city nearest to latitude/longitude; language carries the date yyyy-MM-dd. */
    private GetWeatherResponse getWeather(GetWeatherRequest q) {
        String[] city = q.getPlace().isEmpty() ? nearest(rows("city"), q.getLatitude(), q.getLongitude()) : null;
        String place = city != null ? city[1] : q.getPlace();
        for (String[] r : rows("weather")) {
            String date = r[2].startsWith("+") ? LocalDate.now().plusDays(Integer.parseInt(r[2].substring(1))).toString() : r[2];
            if (matches(place, r[1]) && date.equals(q.getLanguage())) {
                return GetWeatherResponse.newBuilder().setWeather(r[3]).build();
            }
        }
        return GetWeatherResponse.newBuilder().setError(error(NOT_FOUND, "no forecast for " + place + " " + q.getLanguage())).build();
    }

    /** language carries the destination; of the places it names, the one nearest to latitude/longitude. */
    private SearchPlaceResponse searchPlace(SearchPlaceRequest q) {
        List<String[]> found = new ArrayList<>();
        for (String[] r : rows("place")) if (matches(q.getLanguage(), r[1])) found.add(r);
        String[] p = nearest(found, q.getLatitude(), q.getLongitude());
        if (p == null) return SearchPlaceResponse.newBuilder().setError(error(NOT_FOUND, "no place " + q.getLanguage())).build();
        return SearchPlaceResponse.newBuilder().setName(p[1]).setAddress(p[2]).setCity(p[3]).setCountry(p[4])
                .setLatitude(Double.parseDouble(p[5])).setLongitude(Double.parseDouble(p[6])).build();
    }

    // ---- other services (the speech recogniser) passed on unchanged to the forward port ----

    private HandlerRegistry forwarder() {
        MethodDescriptor.Marshaller<byte[]> raw = new MethodDescriptor.Marshaller<byte[]>() {
            @Override public InputStream stream(byte[] value) { return new ByteArrayInputStream(value); }

            @Override public byte[] parse(InputStream in) {
                try { return in.readAllBytes(); } catch (IOException e) { throw new UncheckedIOException(e); }
            }
        };
        return new HandlerRegistry() {
            @Override public ServerMethodDefinition<?, ?> lookupMethod(String name, String authority) {
                MethodDescriptor<byte[], byte[]> m = MethodDescriptor.<byte[], byte[]>newBuilder()
                        .setType(MethodDescriptor.MethodType.BIDI_STREAMING).setFullMethodName(name)
                        .setRequestMarshaller(raw).setResponseMarshaller(raw).build();
                return ServerMethodDefinition.create(m, (call, headers) -> {
                    ClientCall<byte[], byte[]> out = forward.newCall(m, CallOptions.DEFAULT);
                    out.start(new ClientCall.Listener<byte[]>() {
                        @Override public void onHeaders(Metadata h) { call.sendHeaders(h); }

                        @Override public void onMessage(byte[] message) {
                            call.sendMessage(message);
                            out.request(1);
                        }

                        @Override public void onClose(Status status, Metadata trailers) { call.close(status, trailers); }
                    }, new Metadata());
                    out.request(1);
                    call.request(1);
                    return new ServerCall.Listener<byte[]>() {
                        @Override public void onMessage(byte[] message) {
                            out.sendMessage(message);
                            call.request(1);
                        }

                        @Override public void onHalfClose() { out.halfClose(); }

                        @Override public void onCancel() { out.cancel("cancelled", null); }
                    };
                });
            }
        };
    }
}
