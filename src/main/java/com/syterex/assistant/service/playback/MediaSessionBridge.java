package com.syterex.assistant.service.playback;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.squareup.otto.Subscribe;
import com.syterex.assistant.model.GenreUpdatedEvent;
import com.syterex.assistant.model.MusicProvider;
import com.syterex.assistant.utility.CategoryKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The queue of the media session: the items of one genre of MusicProvider, with hierarchy-aware
 * media ids ("__BY_GENRE__/genre|id"), and the index of the current item. It reports queue and
 * metadata changes, and rebuilds the queue when its genre is updated on the bus.
 */
public class MediaSessionBridge {
    public interface BridgeCallback {
        void onNoMetadata();

        /**
         * The current item was chosen from the queue; it should be played.
         */
        void onQueueItemChosen(int queueIndex);

        void onMetadataChanged(MediaMetadataCompat metadata);

        void onQueueChanged(String title, List<MediaSessionCompat.QueueItem> queue);
    }

    private final MusicProvider musicProvider;
    private final BridgeCallback callback;

    private String genre;
    private List<MediaSessionCompat.QueueItem> queue = Collections.emptyList();
    private int currentIndex = -1;

    public MediaSessionBridge(MusicProvider musicProvider, Context context, BridgeCallback callback) {
        this.musicProvider = musicProvider;
        this.callback = callback;
    }

    /**
     * The hierarchy-aware media id of the current item, or null.
     */
    public String getCurrentMediaId() {
        MediaSessionCompat.QueueItem item = getCurrentItem();
        return item == null ? null : item.getDescription().getMediaId();
    }

    MediaSessionCompat.QueueItem getCurrentItem() {
        if (currentIndex < 0 || currentIndex >= queue.size()) {
            return null;
        }
        return queue.get(currentIndex);
    }

    boolean hasPrevious() {
        return currentIndex > 0;
    }

    boolean hasNext() {
        return currentIndex >= 0 && currentIndex < queue.size() - 1;
    }

    /**
     * Makes the given item current, loading its genre's queue unless that queue is already loaded.
     */
    void setQueueFromMediaId(String mediaId) {
        String[] categories = CategoryKeys.getCategories(mediaId);
        if (categories.length >= 2 && "__BY_GENRE__".equals(categories[0])) {
            int index = indexOf(queue, mediaId);
            if (!categories[1].equals(genre) || index < 0) {
                genre = categories[1];
                queue = buildQueue(genre);
                index = indexOf(queue, mediaId);
                callback.onQueueChanged(genre, queue);
            }
            currentIndex = index;
        } else {
            currentIndex = -1;
        }
        updateMetadata();
    }

    /**
     * Moves the current index by amount; false, leaving it unchanged, past either end.
     */
    boolean skip(int amount) {
        int index = currentIndex + amount;
        if (currentIndex < 0 || index < 0 || index >= queue.size()) {
            return false;
        }
        currentIndex = index;
        updateMetadata();
        return true;
    }

    void skipToQueueItem(long queueId) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getQueueId() == queueId) {
                currentIndex = i;
                updateMetadata();
                callback.onQueueItemChosen(currentIndex);
                return;
            }
        }
    }

    void updateMetadata() {
        String mediaId = getCurrentMediaId();
        MediaMetadataCompat metadata = mediaId == null ? null
                : musicProvider.getMediaMetadata(CategoryKeys.getQuery(mediaId));
        if (metadata == null) {
            callback.onNoMetadata();
        } else {
            callback.onMetadataChanged(metadata);
        }
    }

    /**
     * Rebuilds the queue when its genre changed. The current item stays current if it is still
     * there; otherwise the index stays where it was, within the new queue.
     */
    @Subscribe
    public void onGenreUpdated(GenreUpdatedEvent event) {
        if (genre == null || !genre.equals(event.genre)) {
            return;
        }
        String mediaId = getCurrentMediaId();
        queue = buildQueue(genre);
        int index = mediaId == null ? -1 : indexOf(queue, mediaId);
        currentIndex = index >= 0 ? index : Math.min(currentIndex, queue.size() - 1);
        callback.onQueueChanged(genre, queue);
    }

    private List<MediaSessionCompat.QueueItem> buildQueue(String genre) {
        List<MediaSessionCompat.QueueItem> items = new ArrayList<>();
        for (MediaMetadataCompat metadata : toList(musicProvider.getMetadataByGenre(genre))) {
            String hierarchyAwareMediaId = CategoryKeys.encode(
                    metadata.getDescription().getMediaId(), "__BY_GENRE__", genre);
            MediaMetadataCompat copy = new MediaMetadataCompat.Builder(metadata)
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, hierarchyAwareMediaId)
                    .build();
            items.add(new MediaSessionCompat.QueueItem(copy.getDescription(), items.size()));
        }
        return items;
    }

    private static List<MediaMetadataCompat> toList(Iterable<MediaMetadataCompat> metadata) {
        List<MediaMetadataCompat> list = new ArrayList<>();
        for (MediaMetadataCompat item : metadata) {
            list.add(item);
        }
        return list;
    }

    private static int indexOf(List<MediaSessionCompat.QueueItem> queue, String mediaId) {
        for (int i = 0; i < queue.size(); i++) {
            if (mediaId.equals(queue.get(i).getDescription().getMediaId())) {
                return i;
            }
        }
        return -1;
    }
}
