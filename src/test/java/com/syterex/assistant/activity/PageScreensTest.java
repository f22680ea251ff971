package com.syterex.assistant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.syterex.assistant.AppHost;
import com.syterex.assistant.R;
import com.syterex.assistant.model.Article;
import com.syterex.assistant.model.User;
import com.syterex.assistant.service.VoiceCommandService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** Saving a shared link, the article reader, the permission help, the web page and the player screen. */
@RunWith(RobolectricTestRunner.class)
public class PageScreensTest {
    private VoiceCommandService service;
    private User me;

    @Before
    public void setUp() throws Exception {
        service = Screens.start();
        Screens.signIn(Screens.ME, null);
        // This is the user object held by the data store after sign-in; the tests add articles to
        // it and read articles back from it.
        me = service.getLocalDataStore().getData().user;
    }

    @Test
    public void sharedLinkIsSavedAsAnArticle() throws Exception {
        // The local server answers with this page. The shared text is the title on one line and
        // then the link, built with the port the server got.
        HttpServer site = AppHost.serve("<html><head><title>Local page</title></head><body><p>Hello</p></body></html>"
                .getBytes(StandardCharsets.UTF_8));
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Local page\nhttp://127.0.0.1:" + site.getAddress().getPort() + "/a.html");   // title, link

        Robolectric.buildActivity(ReceiveTextActivity.class, share).setup();
        // The article arrives asynchronously, so waitFor runs the main looper until it appears;
        // the server is stopped only after that.
        Screens.waitFor(() -> me.getArticles().size() > 0);
        site.stop(0);

        assertEquals("Local page", me.getArticles().get(0).getTitle());
    }

    @Test
    public void readerShowsTheArticle() throws Exception {
        // The hash id "h1" is what the intent's hashId extra selects. The body text holds an
        // apostrophe and a percent sign to check how they come out.
        me.addArticle(new Article("h1", 1000L, 0, false, "u", "Title one", "It's 100%", "d", "a", null));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class)
                .putExtra("hashId", "h1").putExtra("orderByAsc", true);

        ArticleDetailActivity activity = Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
        WebView page = (WebView) activity.findViewById(R.id.webview);
        // Loaded with a base URL, the data is not read as a URL: the '#' of "&#39;" and the '%' stay text
        Screens.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);

        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Title one"));
        // The apostrophe comes out as the entity &#39; and the body is wrapped in a paragraph,
        // while the percent sign stays as written.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<p>It&#39;s 100%</p>"));
    }

    @Test
    public void permissionHelpShowsItsPage() {
        // With pageIndex 1, the screen is expected to load the asset page checked below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionHelpActivity.class).putExtra("pageIndex", 1);

        PermissionHelpActivity activity = Robolectric.buildActivity(PermissionHelpActivity.class, intent).setup().get();

        assertEquals("file:///android_asset/xiaomipower.html",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void linkWithoutCustomTabsOpensTheWebPage() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The URL is only compared as text below; the web page screen receives it through the
        // intent UrlOpener started.
        UrlOpener.open(from, new CustomTabsIntent.Builder().build(), Uri.parse("http://127.0.0.1:1/help"), new WebFallback());

        // The intent that UrlOpener started from the first activity is replayed to build
        // WebviewActivity, so the hand-off is checked as well as the page.
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, shadowOf(from).getNextStartedActivity())
                .setup().get();

        assertEquals("http://127.0.0.1:1/help", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void playerButtonTogglesFullscreen() {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        View layout = activity.findViewById(R.id.mainLayout);
        // These are the flags before the tap. The test asserts only that the tap changed them, not
        // which bits changed.
        int before = layout.getSystemUiVisibility();

        activity.findViewById(R.id.fab).performClick();

        assertNotEquals(before, layout.getSystemUiVisibility());
    }
}
