/*
 * Formats epoch-millisecond timestamps for display. formatDay picks a label from how many days
 * back the date is: today, yesterday, a weekday name, month/day, or month/day/year. formatDateTime
 * adds a 24-hour time after that label.
 */
package com.syterex.assistant.utility;

import android.content.Context;

import com.syterex.assistant.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter {

    public static String formatDay(Context c, long dateTime) {
        // Zero is treated as no date and yields an empty label. formatDateTime still appends a
        // time in that case.
        if (dateTime == 0) {
            return "";
        }
        Date date = new Date(dateTime);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        truncateToDay(cal);

        Calendar today = Calendar.getInstance();
        truncateToDay(today);

        // Both calendars are truncated to local midnight first, so the time of day does not shift
        // the count. A future date gives a negative value, which falls to the default branch.
        int diffDays = (int)(today.getTimeInMillis() / (1000 * 60 * 60 * 24) -
                (int)(cal.getTimeInMillis() / (1000 * 60 * 60 * 24)));

        switch (diffDays) {
            case 0:
                return c.getResources().getString(R.string.date_today);
            case 1:
                return c.getResources().getString(R.string.date_yesterday);
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                SimpleDateFormat f = new SimpleDateFormat("EEE");
                f.setTimeZone(TimeZone.getDefault());
                return f.format(date);
            default:
                // Example: 40 days back formats as month/day, such as "3/7". 400 days back adds a
                // two-digit year, such as "3/7/23".
                if (diffDays < 365) {
                    f = new SimpleDateFormat("M/d");
                    f.setTimeZone(TimeZone.getDefault());
                    return f.format(date);
                } else {
                    f = new SimpleDateFormat("M/d/yy");
                    f.setTimeZone(TimeZone.getDefault());
                    return f.format(date);
                }
        }
    }

    public static void truncateToDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    public static String formatDateTime(Context c, long dateTime) {
        String dayString = formatDay(c, dateTime);

        Date date = new Date(dateTime);
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
        f.setTimeZone(TimeZone.getDefault());

        return String.format("%s %s", dayString, f.format(date));
    }
}
