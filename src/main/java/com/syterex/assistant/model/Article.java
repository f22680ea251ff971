/*
 * An article as playable media: it adds a timestamp, url, text content, date and an image map to
 * Media, and serves as a Filterable item ordered by timestamp. The cover image is the map entry
 * with the smallest key, chosen once in the constructor. An article counts as downloaded once a
 * local file path is set, and that path is also its playback source.
 */
package com.syterex.assistant.model;

import android.text.TextUtils;

import com.syterex.assistant.BR;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;

import java.util.Comparator;
import java.util.Map;

public class Article extends Media implements Filterable {

    private final static String TAG = AssistantLog.tagFor(Article.class);

    private long timestamp;

    private String url;

    private String content;

    private String date;

    private Map<Integer, String> imageMap;

    public Article(String hashId, long timestamp, int position, boolean played, String url, String title, String content, String date, String author, Map<Integer, String> imageMap) {
        super(hashId, title, position, played);
        this.timestamp = timestamp;
        this.url = url;
        this.content = content;
        this.date = date;
        this.setAuthor(author);
        this.imageMap = imageMap;

        // Use the image with the smallest key.
        if (imageMap != null && !imageMap.isEmpty()) {
            // Starts at Integer.MAX_VALUE so any key is smaller; keys {3, 1, 7} pick the URL
            // stored under key 1.
            int key = Integer.MAX_VALUE;
            for (int k : imageMap.keySet()) {
                if (k < key) {
                    key = k;
                }
            }

            this.setImageUrl(imageMap.get(key));
        }
    }

    public static Comparator<Article> getArticleTimeStampComparator() {
        // Orders by ascending timestamp, comparing instead of subtracting so large long values
        // cannot overflow an int result.
        return (o1, o2) -> {
            if (o1.getTimestamp() < o2.getTimestamp()) {
                return -1;
            } else if (o1.getTimestamp() > o2.getTimestamp()) {
                return 1;
            } else {
                return 0;
            }
        };
    }

    public String getContent() {
        return this.content;
    }

    public String getDate() {
        return this.date;
    }

    @Override
    public boolean getDownloaded() {
        // Downloaded means only that a local file path is set, not that the file still exists.
        return super.getLocalFile() != null;
    }

    public Map<Integer, String> getImageMap() {
        return this.imageMap;
    }

    @Override
    public String getSource() {
        return super.getLocalFile();
    }

    @Override
    public long getTimestamp() {
        return this.timestamp;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Gives an article with neither content nor title its url as title, so it still has something
     * to show.
     */
    public void normalized() {
        if (TextUtils.isEmpty(this.getContent()) && TextUtils.isEmpty(this.getTitle())) {
            this.setTitle(this.getUrl());
        }
    }

    public void setContent(String content) {
        if (!AssistantUtils.equalsNullSafe(this.content, content)) {
            this.content = content;
        }
    }

    public void setDate(String date) {
        if (!AssistantUtils.equalsNullSafe(this.date, date)) {
            this.date = date;
        }
    }

    /**
     * Only the timestamp setter notifies data binding; the other setters here change their field
     * silently.
     */
    public void setTimestamp(long timestamp) {
        if (this.timestamp != timestamp) {
            this.timestamp = timestamp;
            this.notifyPropertyChanged(BR.timestamp);
        }
    }

    public void setUrl(String url) {
        if (!AssistantUtils.equalsNullSafe(this.url, url)) {
            this.url = url;
        }
    }
}
