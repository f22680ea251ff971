package com.syterex.assistant.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import com.syterex.assistant.R;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.CategoryKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * In-memory media catalog grouped by genre. updateGenre fills all three maps together, so an id
 * found in one map is expected in the others.
 */
public class MusicProvider {
    private static final String TAG = AssistantLog.tagFor(MusicProvider.class);

    // Categorized caches for music track data:
    private final ConcurrentMap<String, List<MediaMetadataCompat>> metadataListByGenre;
    /**
     * Wrapped in MutableMediaMetadata so updateMusicArt can swap in new metadata without
     * rebuilding the maps.
     */
    private final ConcurrentMap<String, MutableMediaMetadata> metadataListByMusicId;
    private final ConcurrentMap<String, Media> mediaListByMusicId;

    public MusicProvider() {
        metadataListByGenre = new ConcurrentHashMap<>();
        metadataListByMusicId = new ConcurrentHashMap<>();
        mediaListByMusicId = new ConcurrentHashMap<>();
    }

    /**
     * Create a browsable {@link MediaBrowserCompat.MediaItem} for the specified genre.
     *
     * @param genre The genre
     * @param resources For extracting the subtitle text
     * @return A new {@link MediaBrowserCompat.MediaItem} built with the genre in its media ID,
     * title, and subtitle.
     */
    private MediaBrowserCompat.MediaItem createBrowsableMediaItemForGenre(
            String genre, Resources resources
    ) {
        // The media id puts the genre under "__BY_GENRE__". getChildren later routes this id to
        // that genre's tracks.
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(CategoryKeys.encode(null, "__BY_GENRE__", genre))
                .setTitle(genre)
                .setSubtitle(resources.getString(R.string.browse_musics_by_genre_subtitle, genre))
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Create a browsable {@link MediaBrowserCompat.MediaItem} for the app's root.
     *
     * @param resources Used to extract the title and subtitle.
     * @return A new {@link MediaBrowserCompat.MediaItem}
     */
    private MediaBrowserCompat.MediaItem createBrowsableMediaItemForRoot(Resources resources) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId("__BY_GENRE__")
                .setTitle(resources.getString(R.string.browse_genres))
                .setSubtitle(resources.getString(R.string.browse_genre_subtitle))
                .setIconUri(Uri.parse(
                        "android.resource://" +
                                "com.syterex.assistant/drawable/music_circle"))
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Create a playable {@link MediaBrowserCompat.MediaItem} for a music, by copying its
     * metadata with a media ID that is tagged with the genre.
     *
     * @param metadata A {@link MediaMetadataCompat} item.
     * @return A new {@link MediaBrowserCompat.MediaItem} for the given music.
     */
    private MediaBrowserCompat.MediaItem createMediaItem(MediaMetadataCompat metadata) {
        // Since mediaMetadata fields are immutable, we need to create a copy, so we
        // can set a hierarchy-aware mediaID.

        MediaMetadataCompat track = metadata;
        String genre = track.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
        // Builds an id from the original media id plus the genre path. The copy keeps every other
        // field.
        String hierarchyAwareMediaID = CategoryKeys.encode(
                track.getDescription().getMediaId(), "__BY_GENRE__", genre);
        track = new MediaMetadataCompat.Builder(metadata)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, hierarchyAwareMediaID)
                .build();

        // The hierarchy-aware item is listed as a child of its genre.
        return new MediaBrowserCompat.MediaItem(track.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * For building up the hierarchy of browsable content.
     *
     * @param mediaId The media ID whose children are listed
     * @param resources used to extract locale-specific strings
     * @return a list containing {@link MediaBrowserCompat.MediaItem}s
     */
    public List<MediaBrowserCompat.MediaItem> getChildren(String mediaId, Resources resources) {
        // An id that fails isPlain yields an empty list. The exact "__BY_GENRE__" check has to
        // come before startsWith, which would also match it.
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        if(!CategoryKeys.isPlain(mediaId)) {
            return mediaItems;
        }

        if ("__ROOT__".equals(mediaId)) {
            mediaItems.add(createBrowsableMediaItemForRoot(resources));
        }
        else if ("__BY_GENRE__".equals(mediaId)) {
            Iterable<String> genres = getGenres();
            for (String genre : genres) {
                mediaItems.add(createBrowsableMediaItemForGenre(genre, resources));
            }
        }
        else if (mediaId.startsWith("__BY_GENRE__")) {
            // Expects the genre as the second category of the encoded id.
            String genre = CategoryKeys.getCategories(mediaId)[1];
            Iterable<MediaMetadataCompat> tracks = getMetadataByGenre(genre);
            for (MediaMetadataCompat metadata : tracks) {
                mediaItems.add(createMediaItem(metadata));
            }
        }
        else {
            AssistantLog.warn(TAG, "Skipping unmatched mediaId: ", mediaId);
        }
        return mediaItems;
    }

    /**
     * Returns a live key view of a concurrent map. Iterating it while genres are being added does
     * not throw.
     */
    public Iterable<String> getGenres() {
        return metadataListByGenre.keySet();
    }

    public Media getMedia(String mediaId) {
        return mediaListByMusicId.containsKey(mediaId) ? mediaListByMusicId.get(mediaId) : null;
    }

    /**
     * Null for an unknown id. Otherwise it gives the latest metadata, including art set by
     * updateMusicArt.
     */
    public MediaMetadataCompat getMediaMetadata(String mediaId) {
        return metadataListByMusicId.containsKey(mediaId) ? metadataListByMusicId.get(mediaId).metadata : null;
    }

    /**
     * Returns the stored list itself. A later updateGenre puts a new list in its place.
     */
    public Iterable<MediaMetadataCompat> getMetadataByGenre(String genre) {
        if (!metadataListByGenre.containsKey(genre)) {
            return Collections.emptyList();
        }
        return metadataListByGenre.get(genre);
    }

    /**
     * True once updateGenre has run for the genre, even if its list is empty.
     */
    public boolean hasGenre(String genre) {
        return metadataListByGenre.get(genre) != null;
    }

    /**
     * Synchronized so two updates cannot interleave. The genre list is replaced. Ids dropped from
     * the new list remain in both id maps, and an id shared with another genre is overwritten
     * there.
     */
    public synchronized void updateGenre(
            String genre, List<? extends Media> mediaList
    ) {
        // A new list, put in place once filled, so a reader of the old one never sees it change.
        List<MediaMetadataCompat> genreList = new ArrayList<>();
        for (Media media : mediaList) {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, media.getHashId())
                    .putString("__SOURCE__", media.getSource())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, genre)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, media.getAuthor())
                    .putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, media.getImageUrl())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, media.getTitle());
            // Duration is recorded only when positive. Otherwise the key is left out entirely.
            if (media.getTotalTime() > 0) {
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, media.getTotalTime());
            }
            MediaMetadataCompat metadata = builder.build();
            metadataListByMusicId.put(media.getHashId(), new MutableMediaMetadata(media.getHashId(), metadata));
            mediaListByMusicId.put(media.getHashId(), media);
            genreList.add(metadata);
        }
        metadataListByGenre.put(genre, genreList);
    }

    /**
     * Synchronized with updateGenre. It stores a copy of the metadata that also carries the
     * full-size art and the small icon bitmaps.
     */
    public synchronized void updateMusicArt(String musicId, Bitmap albumArt, Bitmap icon) {
        MediaMetadataCompat metadata = getMediaMetadata(musicId);
        metadata = new MediaMetadataCompat.Builder(metadata)

                // set high resolution bitmap in METADATA_KEY_ALBUM_ART
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)

                // set small version of the album art in the DISPLAY_ICON
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, icon)

                .build();

        MutableMediaMetadata mutableMetadata = metadataListByMusicId.get(musicId);
        if (mutableMetadata == null) {
            throw new IllegalStateException("Unexpected error: Inconsistent data structures in " +
                    "MusicProvider");
        }

        mutableMetadata.metadata = metadata;
    }
}
