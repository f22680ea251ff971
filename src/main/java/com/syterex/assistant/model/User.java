/*
 * Holds the signed-in account and its locally cached contacts and articles. Contacts and articles
 * persist in lists, while transient maps keyed by user id, alias and article hash id, plus a
 * SearchIndex of aliases, are rebuilt after deserialization: loadReferences rebuilds the maps,
 * then setupLookup builds the index from the alias map. setupLookup must run before addContact,
 * which writes into the index. Adding or deleting an article posts a MediaListUpdatedEvent on the
 * shared bus, and clear returns the object to the anonymous user and deletes the articles' local
 * files.
 */
package com.syterex.assistant.model;

import android.text.TextUtils;

import com.syterex.assistant.activity.BusHolder;
import com.syterex.assistant.utility.ReverseComparator;
import com.syterex.assistant.utility.SearchIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class User {
    private String mName;
    /**
     * Starts as the anonymous id, so getIsSignedIn is false until setUserId stores a real id.
     */
    private String mUserId = ANONYMOUS;
    private String mSecurityToken = ANONYMOUS;
    private List<Contact> mContacts = new ArrayList<>();
    /**
     * Set true by deleteArticle and reset by clear.
     */
    private boolean mDirty;
    /**
     * Maps each alias to the first contact added with it; transient, so loadReferences rebuilds
     * it.
     */
    transient private HashMap<String, Contact> mContactAliasHashMap = new HashMap<>();
    transient private HashMap<String, Contact> mContactHashMap = new HashMap<>();
    /**
     * Null until setupLookup runs.
     */
    transient private SearchIndex mLookup;

    private List<Article> mArticles = new ArrayList<>();
    transient private HashMap<String, Article> mArticleHashMap = new HashMap<>();
    private boolean mArticlesDownloaded = false;

    private long mLastGetMessagesTimestamp;

    public boolean getArticlesDownloaded() {
        return mArticlesDownloaded;
    }

    public void setArticlesDownloaded(boolean value) {
        mArticlesDownloaded = value;
    }

    public void addContact(List<Contact> list) {
        for (Contact c : list) addContact(c);
    }

    /**
     * Duplicates by user id are ignored entirely. A repeated alias keeps pointing at the earlier
     * contact, but the new contact is still listed and reachable by id.
     */
    public void addContact(Contact contact) {
        // already exist?
        if (mContactHashMap.containsKey(contact.getUserId()))
            return;

        // save
        mContactHashMap.put(contact.getUserId(), contact);

        // save by alias
        if (!mContactAliasHashMap.containsKey(contact.getAlias())) {
            mContactAliasHashMap.put(contact.getAlias(), contact);
        }

        // Needs mLookup from setupLookup.
        mLookup.add(contact.getAlias());

        mContacts.add(contact);
    }

    /**
     * Article files are deleted before the list is emptied, because the Article objects are needed
     * to find them. Dirty and downloaded flags are reset too.
     */
    public void clear() {
        mName = null;
        mUserId = ANONYMOUS;
        mSecurityToken = ANONYMOUS;
        mLastGetMessagesTimestamp = 0;
        mContacts.clear();
        mContactAliasHashMap.clear();
        mContactHashMap.clear();

        mArticleHashMap.clear();

        for (Article a : mArticles) {
            a.deleteFiles();
        }
        mArticles.clear();

        setDirty(false);

        setArticlesDownloaded(false);
    }

    public void deleteContact(String userId) {
        Contact contactToDelete = getContactById(userId);
        if (contactToDelete == null) return;

        // A shared alias stays with the contact it points to.
        if (mContactAliasHashMap.get(contactToDelete.getAlias()) == contactToDelete) {
            mContactAliasHashMap.remove(contactToDelete.getAlias());
            mLookup.remove(contactToDelete.getAlias());
        }
        mContactHashMap.remove(contactToDelete.getUserId());
        mContacts.remove(contactToDelete);
    }

    public String getSecurityToken() {
        // A null token, for example from setSecurityToken(null), is turned back into the anonymous
        // value.
        if (mSecurityToken == null) mSecurityToken = ANONYMOUS;
        return mSecurityToken;
    }

    /**
     * Gathers every contact's messages into a new list sorted in reverse time-sequence order.
     */
    private List<Message> getAllMessages() {
        List<Message> messages = new ArrayList<>();
        for (Contact contact : mContacts) {
            messages.addAll(contact.getMessages());
        }
        Collections.sort(messages, new ReverseComparator(new MessageTimeSequenceComparator()));
        return messages;
    }

    public List<Message> getAllUnHeardMessages() {
        List<Message> messages = new ArrayList<>();
        for (Contact contact : mContacts) {
            messages.addAll(contact.getUnHeardMessages());
        }
        Collections.sort(messages, new ReverseComparator(new MessageTimeSequenceComparator()));
        return messages;
    }

    /**
     * Returns the exact alias match if any; otherwise the first alias the search index finds for
     * the text is mapped back to its contact, and null if the search returns null.
     */
    public Contact getContact(String alias) {
        // try exact match first
        Contact c = mContactAliasHashMap.get(alias);
        if (c != null) return c;

        // try search
        List<String> result = mLookup.find(alias);
        if (result != null) {
            String key = result.get(0);
            c = mContactAliasHashMap.get(key);
            return c;
        }

        return null;
    }

    public Collection<String> getContactAliases() {
        // A live view of the map's keys, so it changes as contacts are added or deleted.
        return mContactAliasHashMap.keySet();
    }

    public Contact getContactById(String userId) {
        return mContactHashMap.get(userId);
    }

    public List<Contact> getContacts() {
        // The internal list itself; changing it directly bypasses the id and alias maps.
        return mContacts;
    }

    public boolean getDirty() {
        return mDirty;
    }

    public boolean getIsSignedIn() {
        return !ANONYMOUS.equals(mUserId);
    }

    public long getLastGetMessagesTimestamp() {
        return mLastGetMessagesTimestamp;
    }

    /**
     * Walks all messages in reverse time-sequence order and returns up to n that come after m in
     * it, excluding m, which is matched by identity. With null m it returns the first n. Example:
     * order [a, b, c, d], m = b, n = 2 gives [c, d]; an m not in the list gives an empty list.
     */
    public List<Message> getMessagesPriorTo(Message m, int n) {
        List<Message> result = new ArrayList<>();
        boolean append = m == null;
        List<Message> allMessages = getAllMessages();
        int added = 0;
        for (int i = 0; i < allMessages.size() && added < n; i++) {
            if (append) {
                result.add(allMessages.get(i));
                added++;
            } else {
                if (allMessages.get(i) == m) append = true;
            }
        }

        return result;
    }

    public String getName() {
        return mName;
    }

    public String getUserId() {
        // A null id is turned back into the anonymous value.
        if (mUserId == null) mUserId = ANONYMOUS;
        return mUserId;
    }

    /**
     * Rebuilds the transient maps after deserialization. Unlike addContact, a repeated alias here
     * ends up pointing at the later contact in the list. Articles with empty content are dropped
     * from the persisted list; the search index is not rebuilt here, so call setupLookup
     * afterwards.
     */
    public void loadReferences() {
        // rebuild hashmap for contacts
        mContactAliasHashMap = new HashMap<>();
        mContactHashMap = new HashMap<>();
        for (Contact contact : mContacts) {
            contact.loadReferences();
            mContactAliasHashMap.put(contact.getAlias(), contact);
            mContactHashMap.put(contact.getUserId(), contact);
        }

        // rebuild hashmap for articles
        if (mArticles == null) {
            mArticles = new ArrayList<>();
        }

        mArticleHashMap = new HashMap<>();
        Iterator<Article> it = mArticles.iterator();

        while (it.hasNext()) {
            Article article = it.next();
            if (TextUtils.isEmpty(article.getContent())) {
                // empty article
                it.remove();
                continue;
            }

            mArticleHashMap.put(article.getHashId(), article);
        }
    }

    public void setName(String name) {
        mName = name;
    }

    public void setDirty(boolean value) {
        mDirty = value;
    }

    public void setLastGetMessagesTimestamp(long timestamp) {
        mLastGetMessagesTimestamp = timestamp;
    }

    public void setSecurityToken(String t) {
        mSecurityToken = t;
    }

    public void setUserId(String id) {
        mUserId = id;
    }

    private static final int MAX_PLAYED_ARTICLES = 50;
    private static final int MAX_PLAYED_KEEP_LOCALFILE_ARTICLES = 10;

    /**
     * Among played articles, newest first, the first 10 keep their local files, the rest lose
     * them, and those from position 50 on are removed entirely. Example: 60 played articles,
     * positions 10 to 59 lose files and 50 to 59 are deleted. Iterating a separate copy lets
     * deleteArticle remove from mArticles safely.
     */
    public void shrink() {
        // get all played articles, newest first
        List<Article> list = new ArrayList<>();
        for (Article item : mArticles) {
            if (item.getPlayed()) list.add(item);
        }
        Collections.sort(list, new ReverseComparator(Article.getArticleTimeStampComparator()));

        // delete local copies for older ones
        int index = 0;
        for (Article article : list) {
            if (index >= MAX_PLAYED_KEEP_LOCALFILE_ARTICLES) article.deleteFiles();
            if (index >= MAX_PLAYED_ARTICLES) deleteArticle(article.getHashId());
            index++;
        }
    }

    /**
     * Replaces any earlier index and fills it with the aliases currently in the alias map.
     */
    public void setupLookup(HashMap<String, List<String>> charMap) {
        mLookup = new SearchIndex(charMap);
        for (String alias : this.mContactAliasHashMap.keySet()) {
            mLookup.add(alias);
        }
    }

    /**
     * normalized() runs before the duplicate check so the hash id read is the normalized
     * article's; a duplicate is ignored and posts no event.
     */
    public void addArticle(Article article) {
        article.normalized();

        if (mArticleHashMap.containsKey(article.getHashId())) return;

        mArticleHashMap.put(article.getHashId(), article);
        mArticles.add(article);

        BusHolder.getBus().post(new MediaListUpdatedEvent("Articles"));
    }

    public List<Article> getArticles() {
        return mArticles;
    }

    public Article getArticle(String articleId) {
        return mArticleHashMap.get(articleId);
    }

    /**
     * Deletes the local files, removes the article from both list and map, marks the user dirty
     * and notifies listeners; an unknown id does nothing.
     */
    public void deleteArticle(String articleId) {
        Article article = getArticle(articleId);
        if (article == null) return;

        article.deleteFiles();

        mArticles.remove(article);
        mArticleHashMap.remove(articleId);

        setDirty(true);

        BusHolder.getBus().post(new MediaListUpdatedEvent("Articles"));
    }

    private static final String ANONYMOUS = "anonymous";
}
