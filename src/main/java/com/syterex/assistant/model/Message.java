/*
 * Models one chat message, text or voice, and notifies data-binding observers whenever a field
 * actually changes. A message whose filename is null or empty is a text message, and every
 * download and play method returns at once for it. For a voice message, download builds a URL from
 * a preference plus the filename and runs FileDownloadTask. On success markAsDownloaded records
 * the local path and the duration. play then starts a MediaPlayer at startIndex times 300 ms.
 * downloadAndPlay chains the two, downloading only when no local file is known yet. The
 * downloading and parent fields are transient.
 */
package com.syterex.assistant.model;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.databinding.BaseObservable;

import com.syterex.assistant.BR;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;
import com.syterex.assistant.utility.FileDownloadTask;

import java.io.File;
import java.io.IOException;

public class Message extends BaseObservable {
    private static final String TAG = AssistantLog.tagFor(Message.class);

    /**
     * Milliseconds per word. getStartPoint multiplies startIndex by this, so a startIndex of 5
     * gives a 1500 ms offset into the audio.
     */
    private static final int DURATION_PER_WORD = 300;

    public interface OnPlaybackStoppedListener {
        void onPlaybackStopped();
    }

    public interface OnDownloadStoppedListener {
        void onDownloadStopped(boolean success);
    }

    private transient boolean downloading;
    private int duration;
    private String durationText;
    private String filename;
    private boolean heard;
    private boolean leftToRight;
    private String localFile;
    /**
     * The owning contact. It may be null, so setHeard checks it before asking the contact to
     * recount unheard messages.
     */
    private transient Contact parent;
    /**
     * Used as a word count for the playback offset in getStartPoint. trimTranscript uses the same
     * value as a character offset into transcript.
     */
    private int startIndex;
    private long timestamp;
    private String transcript;
    private int type;

    public Message(String filename, int startIndex, long timestamp, boolean leftToRight) {
        this.filename = filename;
        this.startIndex = startIndex;
        this.timestamp = timestamp;
        this.leftToRight = leftToRight;
    }

    public boolean getDownloading() {
        return downloading;
    }

    public int getDuration() {
        return duration;
    }

    public String getDurationText() {
        return durationText;
    }

    public String getFilename() {
        return filename;
    }

    public boolean getHeard() {
        return heard;
    }

    public boolean getLeftToRight() {
        return leftToRight;
    }

    public String getLocalFile() {
        return localFile;
    }

    public Contact getParent() {
        return parent;
    }

    public int getStartIndex() { return startIndex; }

    public int getStartPoint() {
        return getStartIndex() * DURATION_PER_WORD;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTranscript() {
        return transcript;
    }

    public int getType() {
        return type;
    }

    private String getUrl(Context context) {
        // "setting_media_server" (a base URL) replaces the host of the voice messages, e.g. for a local server.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("setting_media_server", "https://media-storage.example/") +
               "conversation/" + getFilename();
    }

    public boolean isTextMessage() {
        return TextUtils.isEmpty(filename);
    }

    /**
     * The parameter is the local path and shadows the field name. The fields are updated only when
     * a file exists at that path.
     */
    public void markAsDownloaded(String filename) {
        if (isTextMessage()) {
            return;
        }
        try {
            File file = new File(filename);
            if (file.exists()) {
                setLocalFile(filename);
                // The audio length minus the skipped start. A 10,000 ms file with startIndex 5
                // gives 8,500 ms.
                setDuration(AssistantUtils.getDurationMillis(getLocalFile()) - getStartPoint());
                // formatElapsedTime(8) gives "00:08", and substring(1) drops the leading zero to
                // show "0:08".
                setDurationText(DateUtils.formatElapsedTime(getDuration() / 1000).substring(1));
                setDownloading(false);
            }
        }
        catch(Exception exception) {
            // Failures, such as reading the duration, are logged instead of thrown, so callers
            // like the download callback continue.
            AssistantLog.logException(TAG, exception);
        }
    }

    /**
     * Prepares the player asynchronously, so this returns before any sound plays. The listener,
     * when not null, hears of completion or of a failure during setup or start.
     */
    private void play(OnPlaybackStoppedListener listener) {
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
            mp.setDataSource(getLocalFile());
            // seekTo and start need a prepared player, so they run in this callback. heard is set
            // only once playback has started.
            mp.setOnPreparedListener((MediaPlayer player) -> {
                try {
                    player.seekTo(getStartPoint());
                    player.start();
                    setHeard(true);
                }
                catch (Exception exception) {
                    AssistantLog.logException(TAG, exception);
                    if (listener != null) listener.onPlaybackStopped();
                }
            });
            // Releases the player when playback ends, so each call's player is freed after a full
            // play.
            mp.setOnCompletionListener((MediaPlayer player) -> {
                player.release();
                if (listener != null) listener.onPlaybackStopped();
            });
            mp.prepareAsync();
        }
        catch(IOException exception) {
            // A data source that cannot be opened is reported as a stop, so a caller waiting on
            // the listener is not left hanging.
            AssistantLog.logException(TAG, exception);
            mp.release();
            if (listener != null) listener.onPlaybackStopped();
        }
    }

    /**
     * Raises the downloading flag before the task starts. markAsDownloaded lowers it once the file
     * is found, and a failed download lowers it too.
     */
    public void download(Context context, OnDownloadStoppedListener listener) {
        if (isTextMessage()) {
            return;
        }
        setDownloading(true);
        FileDownloadTask task =
                new FileDownloadTask(context, (String output) -> {
                    // A null output means the download failed. The listener gets false in that
                    // case, and the message no longer shows as downloading.
                    if (output != null) {
                        markAsDownloaded(output);
                    } else {
                        setDownloading(false);
                    }
                    if (listener != null) listener.onDownloadStopped(output != null);
                }, null);
        task.execute(getUrl(context), "internal_dir");
    }

    /**
     * Uses the known local file if one is set. Otherwise it downloads first and plays only on
     * success; a failed download reaches the listener as a playback stop.
     */
    public void downloadAndPlay(Context context, OnPlaybackStoppedListener listener) {
        if (isTextMessage()) {
            return;
        }
        if (getLocalFile() == null) {
            download(context, (boolean success) -> {
                if (success) {
                    play(listener);
                }
                else if (listener != null)
                    listener.onPlaybackStopped();
            });
        }
        else {
            play(listener);
        }
    }

    /**
     * Like the other bound setters, this notifies observers only when the value differs, so
     * setting the same value causes no rebinding.
     */
    public void setDownloading(boolean downloading) {
        if (this.downloading != downloading) {
            this.downloading = downloading;
            notifyPropertyChanged(BR.downloading);
        }
    }

    public void setDuration(int duration) {
        if (this.duration != duration) {
            this.duration = duration;
            notifyPropertyChanged(BR.duration);
        }
    }

    public void setDurationText(String durationText) {
        if (!AssistantUtils.equalsNullSafe(this.durationText, durationText)) {
            this.durationText = durationText;
            notifyPropertyChanged(BR.durationText);
        }
    }

    public void setFilename(String filename) {
        if (!AssistantUtils.equalsNullSafe(this.filename, filename)) {
            this.filename = filename;
            notifyPropertyChanged(BR.filename);
        }
    }

    public void setHeard(boolean heard) {
        if (this.heard != heard) {
            this.heard = heard;
            notifyPropertyChanged(BR.heard);
            // Only a real change of heard asks the parent contact to recount, so repeated plays
            // don't trigger repeated recounts.
            if (parent != null) parent.updateUnHeardMessages();
        }
    }

    public void setLeftToRight(boolean leftToRight) {
        if (this.leftToRight != leftToRight) {
            this.leftToRight = leftToRight;
            notifyPropertyChanged(BR.leftToRight);
        }
    }

    public void setLocalFile(String localFile) {
        if (!AssistantUtils.equalsNullSafe(this.localFile, localFile)) {
            this.localFile = localFile;
            notifyPropertyChanged(BR.localFile);
        }
    }

    /**
     * Unlike the other setters, this stores the contact without notifying observers.
     */
    public void setParent(Contact parent) { this.parent = parent; }

    public void setStartIndex(int startIndex) {
        if (this.startIndex != startIndex) {
            this.startIndex = startIndex;
            notifyPropertyChanged(BR.startIndex);
        }
    }

    public void setTimestamp(long timestamp) {
        if (this.timestamp != timestamp) {
            this.timestamp = timestamp;
            notifyPropertyChanged(BR.timestamp);
        }
    }

    public void setTranscript(String transcript) {
        if (!AssistantUtils.equalsNullSafe(this.transcript, transcript)) {
            this.transcript = transcript;
            notifyPropertyChanged(BR.transcript);
        }
    }

    public void setType(int type) {
        if (this.type != type) {
            this.type = type;
            notifyPropertyChanged(BR.type);
        }
    }

    /**
     * Drops the first startIndex characters: "hello world" with startIndex 6 becomes "world". An
     * index at or past the length keeps the text whole, and a null transcript is left as is.
     */
    public void trimTranscript() {
        if (transcript == null) return;
        setTranscript(getStartIndex() < transcript.length() ? transcript.substring(getStartIndex()) : transcript);
    }
}
