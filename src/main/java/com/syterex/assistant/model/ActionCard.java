/*
 * Base model for a card with a title, three text lines, a link and a button, observable by data
 * binding. Each subclass fills the fields through this constructor, sets mType and supplies the
 * button's behaviour in action. The setters notify bound views only when a value changes.
 */
package com.syterex.assistant.model;

import android.view.View;

import androidx.databinding.BaseObservable;

import com.syterex.assistant.utility.AppUtils;

public abstract class ActionCard extends BaseObservable {

    private String mTitle;
    private String mUrl;
    private String mLine1;
    private String mLine2;
    private String mLine3;
    private String mButtonText;

    /**
     * Type tag that each subclass constructor writes; ActionCardDeserializer reads it back from
     * JSON to pick the concrete class.
     */
    protected String mType;

    public ActionCard(String title, String url, String line1, String line2, String line3, String buttonText)
    {
        mTitle = title;
        mUrl = url;
        mLine1 = line1;
        mLine2 = line2;
        mLine3 = line3;
        mButtonText = buttonText;
    }

    /**
     * Click behaviour that each concrete card supplies; it receives the view that triggered it.
     */
    public abstract void action(View v);

    public String getButtonText() {
        return mButtonText;
    }

    public String getLine1() {
        return mLine1;
    }

    public String getLine2() {
        return mLine2;
    }

    public String getLine3() {
        return mLine3;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Each setter stores the value and notifies only when AppUtils.areEqual reports a difference,
     * so setting the same text again fires no change. The integer passed is the binding property
     * id for that field.
     */
    public void setButtonText(String value) {
        if (!AppUtils.areEqual(mButtonText, value)) {
            mButtonText = value;
            notifyPropertyChanged(7);
        }
    }

    public void setLine1(String value) {
        if(!AppUtils.areEqual(mLine1, value)) {
            mLine1 = value;
            notifyPropertyChanged(47);
        }
    }

    public void setLine2(String value) {
        if(!AppUtils.areEqual(mLine2, value)) {
            mLine2 = value;
            notifyPropertyChanged(48);
        }
    }

    public void setLine3(String value) {
        if(!AppUtils.areEqual(mLine3, value)) {
            mLine3 = value;
            notifyPropertyChanged(49);
        }
    }

    public void setTitle(String value) {
        if(!AppUtils.areEqual(mTitle, value)) {
            mTitle = value;
            notifyPropertyChanged(85);
        }
    }

    public void setUrl(String value) {
        if(!AppUtils.areEqual(mUrl, value)) {
            mUrl = value;
            notifyPropertyChanged(91);
        }
    }
}
