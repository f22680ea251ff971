package com.syterex.assistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.protobuf.MessageLite;
import com.syterex.assist.proto.AssistGrpc;
import com.syterex.assist.proto.CreateUserRequest;
import com.syterex.assistant.R;
import com.syterex.assistant.activity.ArticleFragment;
import com.syterex.assistant.activity.BusHolder;
import com.syterex.assistant.activity.ContactFragment;
import com.syterex.assistant.model.Article;
import com.syterex.assistant.model.FilteredView;
import com.syterex.assistant.model.ServiceBoundEvent;
import com.syterex.assistant.model.User;
import com.syterex.assistant.service.AssistantClient;
import com.syterex.assistant.service.LocalDataStore;
import com.syterex.assistant.service.VoiceCommandService;

import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCalls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Screens' server calls reach the backend methods, through a local server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class BackendCallsTest {

    public static class TestService extends VoiceCommandService {
        AssistantClient client;
        LocalDataStore store;

        @Override
        public AssistantClient getAssistantClient() { return client; }

        @Override
        public LocalDataStore getLocalDataStore() { return store; }

        String genre;
        FilteredView queue;

        @Override
        public void setGenre(String genreName, FilteredView view) {
            genre = genreName;
            queue = view;
        }
    }

    private final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<>();
    private Server server;
    private TestService service;
    private final Application app = RuntimeEnvironment.getApplication();

    private <Q extends MessageLite, R extends MessageLite> void answer(
            ServerServiceDefinition.Builder builder, MethodDescriptor<Q, R> method, R reply) {
        builder.addMethod(method, ServerCalls.asyncUnaryCall((request, observer) -> {
            received.add(request);
            observer.onNext(reply);
            observer.onCompleted();
        }));
    }

    @Before
    public void setUp() throws Exception {
        ServerServiceDefinition.Builder assist =
                ServerServiceDefinition.builder(AssistGrpc.METHOD_CREATE_USER.getServiceName());
        answer(assist, AssistGrpc.METHOD_CREATE_USER,
                com.syterex.assist.proto.CreateUserResponse.getDefaultInstance());
        answer(assist, AssistGrpc.METHOD_GET_LATEST_APP_VERSION,
                com.syterex.assist.proto.GetLatestAppVersionResponse.getDefaultInstance());
        answer(assist, AssistGrpc.METHOD_GET_FRIEND_STATUS,
                com.syterex.assist.proto.GetFriendStatusResponse.getDefaultInstance());
        answer(assist, AssistGrpc.METHOD_GET_MESSAGES,
                com.syterex.assist.proto.GetMessagesResponse.getDefaultInstance());
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0))
                .addService(assist.build()).build().start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("setting_server", "127.0.0.1:" + server.getPort()).commit();

        service = Robolectric.buildService(TestService.class).get();
        service.store = new LocalDataStore(app);
        service.client = new AssistantClient(app, service.store.getData().user);
    }

    @After
    public void tearDown() {
        service.client.shutdown();
        server.shutdownNow();
    }

    private Object next() throws InterruptedException {
        Object request = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("no call reached the server", request);
        return request;
    }

    @Test
    public void signInSendsCreateUserWithCodePhoneAndName() throws Exception {
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3");
        PhoneVerificationViewModel viewModel = new PhoneVerificationViewModel();
        viewModel.setService(service);
        viewModel.setCountryCode("+86");
        viewModel.setPhoneNumber("13800000000");
        viewModel.setName("Li");
        viewModel.setVerificationCode("123456");

        viewModel.sendCode();

        CreateUserRequest request = (CreateUserRequest) next();
        assertEquals("+86-13800000000", request.getPhoneNumber());
        assertEquals("123456", request.getSecurityToken());
        String name = null;
        for (com.syterex.assist.proto.UserAttribute attribute : request.getAttributesList()) {
            if ("name".equals(attribute.getKey())) name = attribute.getValue();
        }
        assertEquals("Li", name);
    }

    @Test
    public void aboutRefreshAsksForLatestAppVersion() throws Exception {
        new AppInfoViewModel(app, service).refresh();

        assertEquals("GetLatestAppVersionRequest", next().getClass().getSimpleName());
    }

    private void signInAndShow(Fragment fragment) {
        User user = service.store.getData().user;
        user.setUserId("+86-13800000000");
        user.setSecurityToken("token");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();

        BusHolder.getBus().post(new ServiceBoundEvent(service));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contactsTabAsksFriendStatusThenMessages() throws Exception {
        signInAndShow(new ContactFragment());

        assertEquals("GetFriendStatusRequest", next().getClass().getSimpleName());
        assertEquals("GetMessagesRequest", next().getClass().getSimpleName());
    }

    @Test
    public void articlePlayQueuesTheDownloadedArticles() {
        Article article = new Article("h1", 1000L, 0, false, "u", "t", "c", "d", "a", null);
        article.setLocalFile("/tmp/h1.wav");
        service.store.getData().user.addArticle(article);
        ArticleFragment fragment = new ArticleFragment();
        signInAndShow(fragment);

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_play));

        assertEquals("Articles", service.genre);
        assertEquals(article, service.queue.getView().get(0));
    }
}
