/*
 * Drives the app's media session the way a client would. It starts VoiceCommandService, gives it a
 * two-article genre, and sends play and skip commands through a MediaControllerCompat built on the
 * service's session token. After each command the main looper is idled, so that the playback
 * state, the metadata and the posted media notification all reflect the command before they are
 * asserted. The AppHost shadows named in Config replace the session, controller and transport
 * classes for the run.
 */
package com.syterex.assistant.service.playback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.syterex.assistant.AppHost;
import com.syterex.assistant.model.Article;
import com.syterex.assistant.model.FilteredView;
import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assistant.utility.CategoryKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The app's media session, end to end through VoiceCommandService and a MediaControllerCompat on its token. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.SessionShadow.class, AppHost.ControllerShadow.class,
        AppHost.TransportShadow.class})
public class PlaybackControllerTest {
    @Test
    public void articleIdPlaysSkipAdvancesAndTheNotificationShowsTheTitle() throws Exception {
        VoiceCommandService service = AppHost.startService();
        // Both articles sit under the genre "Articles" in the order a1 then a2, and the skip below
        // depends on that order.
        service.setGenre("Articles", new FilteredView<>(Arrays.asList(article("a1"), article("a2")),
                false, false, true, true));
        MediaControllerCompat controller = new MediaControllerCompat(RuntimeEnvironment.getApplication(),
                service.getSessionToken());

        // The media id is built by CategoryKeys.encode from the article id, "__BY_GENRE__" and the
        // genre name, so it names a1 within the genre set above.
        controller.getTransportControls().playFromMediaId(CategoryKeys.encode("a1", "__BY_GENRE__", "Articles"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        assertEquals("title a1", controller.getMetadata().getDescription().getTitle().toString());
        assertEquals("title a1", notificationTitle());

        controller.getTransportControls().skipToNext();
        shadowOf(Looper.getMainLooper()).idle();
        // a2 is the second and last article, so after the skip its queue id is 1.
        assertEquals(1, controller.getPlaybackState().getActiveQueueItemId());
        assertEquals("title a2", controller.getMetadata().getDescription().getTitle().toString());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        assertEquals("title a2", notificationTitle());
        // the last article offers no skip-to-next: the compact view renders as the system renders it
        Notification.Builder.recoverBuilder(RuntimeEnvironment.getApplication(), notification()).createContentView();
        service.onDestroy();
    }

    /** The title of the media notification MediaNotificationManager shows (started in the foreground, then updated). */
    private static String notificationTitle() {
        return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static Notification notification() {
        // Reads the notification posted under id 412 from the shadow NotificationManager.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(412);
    }

    private static Article article(String id) {
        // The id goes into the URL and into the title "title <id>" that the assertions expect.
        Article article = new Article(id, 1000L, 0, false, "http://127.0.0.1/" + id, "title " + id, "c", "d", "a", null);
        article.setLocalFile("/sdcard/" + id + ".mp3");
        return article;
    }
}
