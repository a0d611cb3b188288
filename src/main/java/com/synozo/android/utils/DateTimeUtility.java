package com.synozo.android.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time texts of the app, in the device's locale. Null dates give empty texts.
 */
public class DateTimeUtility {

    /** The REST form of a date, also used to store dates as text. */
    private static final String REQUEST_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    /** Message and call times, e.g. "9:05 PM". */
    public static String format12Hour(Date date) {
        return date == null ? "" : new SimpleDateFormat("h:mm a", Locale.getDefault()).format(date);
    }

    /** A short date, e.g. for the group and broadcast lists. */
    public static String formatDate(Date date) {
        return date == null ? "" : DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    /** A date with the month in words, e.g. the join date. */
    public static String formatCustomDate(Date date) {
        return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /** A long date, e.g. a birth date or a creation date. */
    public static String formatUserFriendlyDate(Date date) {
        return date == null ? "" : DateFormat.getDateInstance(DateFormat.LONG).format(date);
    }

    /** Date and time, e.g. of a shared location or a backup. */
    public static String formatCustomDateMap(Date date) {
        return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    /** Date and time in the user's 12/24-hour setting; today's and yesterday's dates by name. */
    public static String formatCustomDateMap(Date date, Context context) {
        if (date == null) {
            return "";
        }
        String time = android.text.format.DateFormat.getTimeFormat(context).format(date);
        String day = dayName(date);
        return (day != null ? day : DateFormat.getDateInstance(DateFormat.MEDIUM).format(date)) + ", " + time;
    }

    /** A day header of a chat: today, yesterday, or the date. */
    public static String formatChatListDate(Date date, Context context) {
        return formatChatListDate(date, context, true);
    }

    /**
     * A date in a list. With dayOnly, today is named; otherwise today's entries show their time.
     * Yesterday is named, the last week gives the weekday, older dates the short date.
     */
    public static String formatChatListDate(Date date, Context context, boolean dayOnly) {
        if (date == null) {
            return "";
        }
        if (!dayOnly && DateUtils.isToday(date.getTime())) {
            return android.text.format.DateFormat.getTimeFormat(context).format(date);
        }
        String day = dayName(date);
        if (day != null) {
            return day;
        }
        if (System.currentTimeMillis() - date.getTime() < DateUtils.WEEK_IN_MILLIS) {
            return new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
        }
        return formatDate(date);
    }

    /** How long ago a contact was last seen, e.g. "5 minutes ago". */
    public static String formatLastSeenDate(Date date) {
        return date == null ? "" : DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** How long ago a post was made, e.g. "2 hours ago". */
    public static String formatPostDate(Date date, Context context) {
        return formatPostDate("", date, context);
    }

    /** The post age after a prefix, e.g. "Answered 2 hours ago". */
    public static String formatPostDate(String prefix, Date date, Context context) {
        if (date == null) {
            return prefix;
        }
        String ago = DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
        return prefix == null || prefix.isEmpty() ? ago : prefix + " " + ago;
    }

    /** A finished call's length from its seconds, e.g. "1:05". */
    public static String formatCallDuration(double seconds, Context context) {
        return DateUtils.formatElapsedTime((long) seconds);
    }

    /** The running call timer from its seconds, e.g. "1:05". */
    public static String formatCallDurationTime(long seconds) {
        return DateUtils.formatElapsedTime(seconds);
    }

    /** A media or recording length from its milliseconds, e.g. "0:42". */
    public static String formatDurationTime(double milliseconds) {
        return DateUtils.formatElapsedTime((long) (milliseconds / 1000));
    }

    /** The date of a unix timestamp in seconds; null when there is none. */
    public static Date getDateFromUnixTimestamp(String timestamp) {
        try {
            return timestamp == null ? null : new Date(Long.parseLong(timestamp.trim()) * 1000L);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The unix timestamp in seconds of a date; null when there is none. */
    public static String getUnixTimestampFromDate(Date date) {
        return date == null ? null : String.valueOf(date.getTime() / 1000L);
    }

    /** A date in the REST form; null when there is none. */
    public static String getRequestDateFromDate(Date date) {
        return date == null ? null : new SimpleDateFormat(REQUEST_DATE_PATTERN, Locale.US).format(date);
    }

    /** A date from the REST form; null when it can't be read. */
    public static Date parseDate(String text) {
        try {
            return text == null ? null : new SimpleDateFormat(REQUEST_DATE_PATTERN, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** "Today" or "Yesterday" in the device's language, else null. */
    private static String dayName(Date date) {
        long time = date.getTime();
        if (!DateUtils.isToday(time) && !DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
            return null;
        }
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
    }
}
