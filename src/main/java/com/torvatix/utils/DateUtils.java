/*
 * Two static date formatters. One uses the platform's locale-aware formatting with abbreviated
 * names, always showing the date and year and optionally the time; the other uses SimpleDateFormat
 * with a caller pattern or the default pattern.
 */
package com.torvatix.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /**
     * return date string.
     * 
     * @param context
     *            use to get system date format.
     * @param date
     *            date in milliseconds.
     * @param isVerboseDate
     *            whether the time is shown as well.
     * @return formatted date string.
     */
    public static String format(Context context, long date, boolean isVerboseDate) {

        // Noon and midnight are shown as clock times rather than words; date and year are always
        // present and month and weekday names are abbreviated.
        int formatFlags = android.text.format.DateUtils.FORMAT_NO_NOON
                | android.text.format.DateUtils.FORMAT_NO_MIDNIGHT
                | android.text.format.DateUtils.FORMAT_ABBREV_ALL
                | android.text.format.DateUtils.FORMAT_SHOW_DATE
                | android.text.format.DateUtils.FORMAT_SHOW_YEAR;
        if (isVerboseDate) {
            formatFlags |= android.text.format.DateUtils.FORMAT_SHOW_TIME;
        }
        String stringDate = android.text.format.DateUtils.formatDateTime(context, date, formatFlags);

        if (isVerboseDate) { 
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(date);
        }
        return stringDate;
    }
    
    /**
     * @param format   YYYY-MM-dd HH:mm:ss and so on.
     */
    public static String format(long millis, String format) {
        SimpleDateFormat simpleDateFormat;
        // A null pattern falls back to the default SimpleDateFormat pattern for the default
        // locale, while an invalid pattern makes the constructor throw IllegalArgumentException.
        if (format != null) {
            simpleDateFormat = new SimpleDateFormat(format);
        } else {
            simpleDateFormat = new SimpleDateFormat();
        }
        return simpleDateFormat.format(new Date(millis));
    }
}
