/*
 * A friend in the contact list together with the messages exchanged with them. Messages are
 * indexed by filename, so addMessages updates a known message in place instead of adding it twice,
 * while tracking the latest timestamp and the unheard count. The relation value and the pinyin of
 * the alias form the sort key, and setters notify data binding. After the object is restored,
 * loadReferences must be called to rebuild the transient index and the message parent links.
 */
package com.syterex.assistant.model;

import android.content.Context;
import android.databinding.BaseObservable;
import android.text.TextUtils;

import com.syterex.assistant.BR;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Contact extends BaseObservable {
    private final static String TAG = AssistantLog.tagFor(Contact.class);
    /**
     * Matches a plus sign, digits, a dash and digits, capturing the part after the dash.
     */
    private static final String CellphoneRegex = "^\\+\\d+-(\\d+)$";
    private String mUserId;
    private String mAlias;
    private int relation;

    /*
     * When this flag is set, the contact is treated as not registered
     * and its relation is reset.
     */
    private boolean forceNotRegistered;
    private String pinYin;

    private String sortString;
    private boolean allowTextMessage;
    private long mLastUpdateTime;
    private List<Message> mMessages;
    private transient OnMessageAdded mListener = null;
    private int mUnHeardMessageCount;
    /**
     * Filename-to-message index; it is transient, so loadReferences rebuilds it from mMessages.
     */
    private transient HashMap<String, Message> mMessageFilenameHashMap;

    public Contact(String userId, String alias) {
        mMessageFilenameHashMap = new HashMap<>();
        this.mUserId = userId;
        this.mMessages = new ArrayList<>();
        this.mAlias = alias;
        setPinYin();
        this.mLastUpdateTime = 0;
    }

    public int addMessage(Message message, Context context) {
        return this.addMessage(message, context, false);
    }

    public int addMessage(Message message, Context context, boolean forceAdd) {
        return addMessages(Arrays.asList(message), context, forceAdd);
    }

    /**
     * Returns how many messages were newly added, not counting updated or skipped ones; only added
     * unheard messages raise the unheard count, which is applied once after the loop.
     */
    public int addMessages(Collection<Message> messages, Context context, boolean forceAdd) {
        int added = 0;
        int unheard = 0;

        for (Message message : messages) {
            // A known non-empty filename means an update: timestamp and transcript are copied onto
            // the stored message, and if that message held the contact's last update time, the
            // contact's time follows it.
            if (!TextUtils.isEmpty(message.getFilename()) && mMessageFilenameHashMap.containsKey(message.getFilename())) {
                Message update = mMessageFilenameHashMap.get(message.getFilename());
                if (this.mLastUpdateTime == update.getTimestamp()) {
                    setLastUpdateTime(message.getTimestamp());
                }

                update.setTimestamp(message.getTimestamp());
                update.setTranscript(message.getTranscript());
            } else if (forceAdd || !message.isTextMessage() || !message.getLeftToRight()) {
                this.mMessages.add(message);
                message.setParent(this);

                if (!message.getHeard()) {
                    unheard++;
                    // Each added unheard message starts its download right away.
                    message.download(context, null);
                }
                mMessageFilenameHashMap.put(message.getFilename(), message);
                added++;

                // On the add path the last update time only ever increases.
                if (this.mLastUpdateTime < message.getTimestamp()) {
                    setLastUpdateTime(message.getTimestamp());
                }

                if (mListener != null) {
                    mListener.onMessageAdded(message);
                }
            } else {
                AssistantLog.verbose(TAG, String.format("Skip adding '%s' since it was self sent text message", message.getTranscript()));
            }
        }

        setUnHeardMessageCount(getUnHeardMessageCount() + unheard);
        return added;
    }

    public String getAlias() {
        return mAlias;
    }

    public boolean getAllowTextMessage() {
        return this.allowTextMessage;
    }

    /**
     * Returns the digits after the dash, e.g. '+12-345' gives '345'; an id in any other form is
     * returned whole, and mUserId must be non-null.
     */
    public String getCellphone() {
        Pattern pattern = Pattern.compile(CellphoneRegex);
        Matcher matcher = pattern.matcher(this.mUserId);
        if (matcher.find()) {
            return matcher.group(1);
        }

        // In case that mUserId is not in the standard format, return it
        return this.mUserId;
    }

    public boolean getForceNotRegistered() {
        return this.forceNotRegistered;
    }

    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    /**
     * Scans from the end, so it returns the last-added unheard message, or null when all are
     * heard.
     */
    public Message getLatestUnHeardMessage() {
        for (int i = this.mMessages.size() - 1; i >= 0; i--) {
            if (!this.mMessages.get(i).getHeard()) {
                return this.mMessages.get(i);
            }
        }
        return null;
    }

    /**
     * Takes the first character of the alias; the alias must be non-null and non-empty or
     * substring throws.
     */
    public String getLastname() {
        return mAlias.substring(0, 1);
    }

    public Message getMessage(String filename) {
        return this.mMessageFilenameHashMap.get(filename);
    }

    public List<Message> getMessages() {
        return this.mMessages;
    }

    /**
     * Walks from newest to oldest and collects up to maximum messages older than lastHeard,
     * matched by identity; a null lastHeard starts at the newest. For [a, b, c, d], lastHeard c
     * and maximum 1, the result is [b]; if lastHeard is not in the list, the result is empty.
     */
    public List<Message> getMessagesPriorTo(Message lastHeard, int maximum) {
        List<Message> newMessages = new ArrayList<>();
        int added = 0;
        boolean found = lastHeard == null;
        for (int i = this.mMessages.size() - 1; i >= 0 && added < maximum; i--) {
            if (found) {
                newMessages.add(this.mMessages.get(i));
                added++;
            } else if (this.mMessages.get(i) == lastHeard) {
                found = true;
            }
        }

        return newMessages;
    }

    // Computed lazily from the alias.
    public String getPinYin() {
        if (this.pinYin == null) {
            setPinYin();
        }
        return this.pinYin;
    }

    public int getRelation() {
        return relation;
    }

    public String getSortString() {
        if (this.sortString == null) {
            // Puts 9 minus the relation before the pinyin, so in ascending order a higher relation
            // from 0 to 9 sorts first: relation 3 with pinyin 'li' gives '6li', and relation 0
            // gives '9li'. The result is built once and cached.
            this.sortString = String.format("%d%s", 9 - this.getRelation(), this.getPinYin());
        }
        return this.sortString;
    }

    public int getUnHeardMessageCount() {
        return this.mUnHeardMessageCount;
    }

    /**
     * Collected newest first, because the list is read from the end.
     */
    public List<Message> getUnHeardMessages() {
        List<Message> messages = new ArrayList<>();
        for (int i = this.mMessages.size() - 1; i >= 0; i--) {
            if (!this.mMessages.get(i).getHeard()) {
                messages.add(this.mMessages.get(i));
            }
        }
        return messages;
    }

    public String getUserId() {
        return mUserId;
    }

    public void loadReferences() {
        // Recreates the index from the stored list, sets each message's parent, then recounts
        // unheard messages from scratch.
        this.mMessageFilenameHashMap = new HashMap<>();

        for (Message message : this.mMessages) {
            this.mMessageFilenameHashMap.put(message.getFilename(), message);
            message.setParent(this);
        }

        this.updateUnHeardMessages();
    }

    public void setAlias(String alias) {
        if (!AssistantUtils.equalsNullSafe(this.mAlias, alias)) {
            this.mAlias = alias;
            this.notifyPropertyChanged(BR.alias);
            // The pinyin is recomputed whenever the alias changes, so it stays in step with the
            // alias.
            setPinYin();
        }
    }

    public void setAllowTextMessage(boolean allow) {
        if (this.allowTextMessage != allow) {
            this.allowTextMessage = allow;
            this.notifyPropertyChanged(BR.allowTextMessage);
        }
    }

    public void setForceNotRegistered(boolean forceNotRegistered) {
        if (this.forceNotRegistered != forceNotRegistered) {
            this.forceNotRegistered = forceNotRegistered;
            this.notifyPropertyChanged(BR.forceNotRegistered);

            // Forcing not-registered resets the relation to 0; clearing the flag sets it to 3.
            if (forceNotRegistered) {
                this.setRelation(0);
            } else {
                this.setRelation(3);
            }
        }

    }

    public void setLastUpdateTime(long lastUpdateTime) {
        if (this.mLastUpdateTime != lastUpdateTime) {
            this.mLastUpdateTime = lastUpdateTime;
            this.notifyPropertyChanged(BR.lastUpdateTime);
        }
    }

    public void setOnMessageAdded(OnMessageAdded listener) {
        this.mListener = listener;
    }

    public void setPinYin() {
        this.pinYin = AssistantUtils.transliterate(this.mAlias);
    }

    public void setRelation(int relation) {
        if (this.relation != relation) {
            this.relation = relation;
            this.notifyPropertyChanged(BR.relation);
        }
    }

    public void setUnHeardMessageCount(int unHeardMessageCount) {
        if (this.mUnHeardMessageCount != unHeardMessageCount) {
            this.mUnHeardMessageCount = unHeardMessageCount;
            this.notifyPropertyChanged(BR.unHeardMessageCount);
        }
    }

    public void updateUnHeardMessages() {
        int count = 0;
        for (Message message : this.mMessages) {
            if (!message.getHeard()) {
                count++;
            }
        }
        this.setUnHeardMessageCount(count);
    }

    public interface OnMessageAdded {
        void onMessageAdded(Message message);
    }
}
