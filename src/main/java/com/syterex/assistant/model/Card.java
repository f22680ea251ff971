/*
 * A bindable card with url, title, description and image, plus a free map of extra string values.
 * The setters for the main fields change a value only when it differs and then notify data binding
 * of that property, while extra values are stored without any notification.
 */
package com.syterex.assistant.model;

import android.databinding.BaseObservable;

import com.syterex.assistant.BR;
import com.syterex.assistant.utility.AssistantUtils;

import java.util.HashMap;

public class Card extends BaseObservable {

    private String mUrl;
    private String mTitle;
    private String mDescription;
    private String mImageUri;
    /**
     * Arbitrary key-value pairs; getExtraValue returns null for an unknown key.
     */
    private HashMap<String, String> mExtra = new HashMap<>();

    public static final int CARD_ADAPTER_HELP = 1;

    public String getDescription() {
        return mDescription;
    }

    public String getExtraValue(String key) {
        return mExtra.get(key);
    }

    public String getImageUri() {
        return mImageUri;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * The url is not set here and stays null until setUrl is called.
     */
    public Card(String title, String description, String imageUri) {
        mTitle = title;
        mDescription = description;
        mImageUri = imageUri;
    }

    public void setDescription(String description) {
        if (!AssistantUtils.equalsNullSafe(mDescription, description)) {
            mDescription = description;
            notifyPropertyChanged(BR.description);
        }
    }

    /**
     * Replaces any existing value for the key and sends no binding notification.
     */
    public void setExtraValue(String key, String value) {
        mExtra.put(key, value);
    }

    public void setImageUri(String imageUri) {
        if (mImageUri != imageUri) {
            mImageUri = imageUri;
            notifyPropertyChanged(BR.imageUri);
        }
    }

    public void setTitle(String title) {
        if (!AssistantUtils.equalsNullSafe(mTitle, title)) {
            mTitle = title;
            notifyPropertyChanged(BR.title);
        }
    }

    public void setUrl(String url) {
        if (!AssistantUtils.equalsNullSafe(mUrl, url)) {
            mUrl = url;
            notifyPropertyChanged(BR.url);
        }
    }
}
