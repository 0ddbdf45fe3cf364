package com.calvabex.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.sql.Timestamp;
import java.util.TimeZone;

/** Publication times as the lists show them. */
public class ArticleTimeStamp {

    /** A wall-clock time of the given zone as the same instant on this device's clock. */
    public static Timestamp convertToLocalTime(Timestamp timestamp, String timeZone) {
        long time = timestamp.getTime();
        long offset = TimeZone.getDefault().getOffset(time) - TimeZone.getTimeZone(timeZone).getOffset(time);
        return new Timestamp(time + offset);
    }

    /** "5 minutes ago" within a day, else the date (with the time when asked). */
    public static String getTimeStamp(Context context, Timestamp timestamp, boolean withTime) {
        long time = timestamp.getTime();
        if (Math.abs(System.currentTimeMillis() - time) < DateUtils.DAY_IN_MILLIS) {
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS).toString();
        }
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
        if (withTime) flags |= DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, time, flags);
    }
}
