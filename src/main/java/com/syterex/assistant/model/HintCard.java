/*
 * Observable hint made of text, an image and a link. Each setter notifies bound views with its
 * property id when the value changes.
 */
package com.syterex.assistant.model;

import androidx.databinding.BaseObservable;

import com.syterex.assistant.utility.AppUtils;

public class HintCard extends BaseObservable {

    private String mText;
    private String mImageUri;
    private String mUrl;

    public HintCard(String text, String imageUri, String url) {
        mText = text;
        mImageUri = imageUri;
        mUrl = url;
    }

    public String getImageUri() {
        return mImageUri;
    }

    public String getText() {
        return mText;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setImageUri(String value) {
        // Compares references rather than contents, so an equal but distinct string still counts
        // as a change and sends a notification.
        if(mImageUri != value) {
            mImageUri = value;
            notifyPropertyChanged(32);
        }
    }

    public void setText(String value) {
        if(!AppUtils.areEqual(mText, value)) {
            mText = value;
            notifyPropertyChanged(83);
        }
    }

    public void setUrl(String value) {
        if(!AppUtils.areEqual(mUrl, value)) {
            mUrl = value;
            notifyPropertyChanged(91);
        }
    }
}
