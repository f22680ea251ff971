package com.syterex.assistant.service.playback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.syterex.assistant.model.Media;
import com.syterex.assistant.model.MusicProvider;
import com.syterex.assistant.utility.CategoryKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerTest {
    @Test
    public void articleIdPlaysAndSkipAdvancesTheQueue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MusicProvider provider = new MusicProvider();
        List<Media> articles = Arrays.asList(article(app, "a1"), article(app, "a2"));
        provider.updateGenre("Articles", articles);

        MediaSessionCompat session = new MediaSessionCompat(app, "test");
        MediaMetadataCompat[] current = new MediaMetadataCompat[1];
        MediaSessionBridge bridge = new MediaSessionBridge(provider, app, new MediaSessionBridge.BridgeCallback() {
            public void onNoMetadata() { }
            public void onStateChanged(int queueIndex) { }
            public void onMetadataChanged(MediaMetadataCompat metadata) { current[0] = metadata; }
            public void onQueueChanged(String title, List<MediaSessionCompat.QueueItem> queue) { session.setQueue(queue); }
        });
        PlaybackController controller = new PlaybackController(new PlaybackController.PlaybackCallback() {
            public void onPlaybackState(PlaybackStateCompat state) { session.setPlaybackState(state); }
            public void onPlayStarted() { session.setActive(true); }
            public void onShowNotification() { }
            public void onSaveState() { }
        }, bridge, new MediaCatalog(app, provider), null);
        session.setCallback(controller.getCallback());
        MediaControllerCompat mediaController = new MediaControllerCompat(app, session.getSessionToken());

        controller.getCallback().onPlayFromMediaId(
                CategoryKeys.encode("a1", "__BY_GENRE__", "Articles"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, mediaController.getPlaybackState().getState());
        assertEquals("a1", current[0].getDescription().getMediaId());

        controller.getCallback().onSkipToNext();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mediaController.getPlaybackState().getActiveQueueItemId());
        assertEquals("a2", current[0].getDescription().getMediaId());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, mediaController.getPlaybackState().getState());
    }

    private static Media article(Application app, String id) {
        Media media = new Media(id, "title " + id, 0, false);
        String source = "/sdcard/" + id + ".mp3";
        media.setLocalFile(source);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(source)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        return media;
    }
}
