/*
 * Bindable base for playable items such as articles, holding title, hash id, play position, played
 * flag, author, image URL and the path of a downloaded local file. Changes to the played state or
 * position are announced on the app bus as MediaPropertyUpdatedEvent. Changes to the played state
 * or the local file are passed to data binding on the main thread through a Handler.
 */
package com.syterex.assistant.model;

import android.databinding.BaseObservable;
import android.os.Handler;
import android.os.Looper;

import com.syterex.assistant.BR;
import com.syterex.assistant.activity.BusHolder;
import com.syterex.assistant.utility.AssistantUtils;

import java.io.File;

public class Media extends BaseObservable {
    private int totalTime;
    private String hashId;
    private String title;
    private int position;
    private boolean played;

    private String author;

    private String imageUrl;

    private String localFile;

    public Media(String hashId, String title, int position, boolean played) {
        this.hashId = hashId;
        this.title = title;
        this.position = position;
        this.played = played;
    }

    /**
     * Deletes the downloaded file if it exists, then clears the local path, which makes
     * getDownloaded false for articles.
     */
    public void deleteFiles() {
        if (this.getLocalFile() != null) {
            File file = new File(this.getLocalFile());
            if (file.exists()) {
                file.delete();
                this.setLocalFile(null);
            }
        }
    }

    public String getAuthor() {
        return this.author;
    }

    public String getHashId() {
        return this.hashId;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getLocalFile() {
        return localFile;
    }

    public boolean getPlayed() {
        return this.played;
    }

    public int getPosition() {
        return this.position;
    }

    /**
     * The playback source is the local file path, which is null until a file is downloaded.
     */
    public String getSource() {
        return this.getLocalFile();
    }

    public String getTitle() {
        return this.title;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setAuthor(String author) {
        if (!AssistantUtils.equalsNullSafe(this.author, author)) {
            this.author = author;
        }
    }

    public void setHashId(String hashId) {
        if (!AssistantUtils.equalsNullSafe(this.hashId, hashId)) {
            this.hashId = hashId;
        }
    }

    public void setImageUrl(String imageUrl) {
        if (!AssistantUtils.equalsNullSafe(this.imageUrl, imageUrl)) {
            this.imageUrl = imageUrl;
        }
    }

    public void setLocalFile(String localFile) {
        if (!AssistantUtils.equalsNullSafe(this.localFile, localFile)) {
            this.localFile = localFile;
            // Posted to the main looper so binding observers are notified on the UI thread even
            // when the path is set from a worker thread.
            new Handler(Looper.getMainLooper()).post(() -> Media.this.notifyPropertyChanged(BR.localFile));
        }
    }

    public void setPlayed(boolean played) {
        if (this.played != played) {
            this.played = played;

            // The bus event is posted at once; only the binding notification is deferred to the
            // main thread.
            BusHolder.getBus().post(new MediaPropertyUpdatedEvent());
            new Handler(Looper.getMainLooper()).post(() -> Media.this.notifyPropertyChanged(BR.played));
        }
    }

    /**
     * Position changes reach listeners only through the bus; no binding notification is sent.
     */
    public void setPosition(int position) {
        if (this.position != position) {
            this.position = position;
            BusHolder.getBus().post(new MediaPropertyUpdatedEvent());
        }
    }

    public void setTitle(String title) {
        if (!AssistantUtils.equalsNullSafe(this.title, title)) {
            this.title = title;
        }
    }

    public void setTotalTime(int totalTime) {
        if (this.totalTime != totalTime) {
            this.totalTime = totalTime;
        }
    }
}
