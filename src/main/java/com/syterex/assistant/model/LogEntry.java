/*
 * Observable log line that holds its text and the local time at which it was created.
 */
package com.syterex.assistant.model;

import android.os.Build;

import androidx.databinding.BaseObservable;

import com.syterex.assistant.utility.AppUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class LogEntry extends BaseObservable {

    private String mText;
    private LocalDateTime mTimestamp;

    public LogEntry(String text) {
        mText = text;
        // The java.time API needs API level 26, so older devices keep a null timestamp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mTimestamp = LocalDateTime.now();
        }
    }

    public String getText() {
        return mText;
    }

    public String getTime() {
        // On older devices this returns an empty string instead of reading the null timestamp.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "";
        }

        // hh is a 12-hour clock with no AM/PM marker, so 14:05:09 appears as 02:05:09.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("hh:mm:ss" );
        return  formatter.format(mTimestamp);
    }

    public void setText(String value) {
        if(!AppUtils.areEqual(mText, value)) {
            mText = value;
            notifyPropertyChanged(83);
        }
    }

}
