package com.briralin.camera.common.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time texts. Durations are whole seconds; points in time are epoch milliseconds in the
 * phone's time zone.
 */
public class TimeUtil {

    /** The date and time the camera takes for its clock (camera_clock), e.g. 2017-03-05 10:20:30. */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** The day as digits only (yyyyMMdd), so it can be read back as a number. */
    public static String formatDate(long millis) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(millis));
    }

    /** The day in the phone's language, for section headers and the media detail. */
    public static String formatDate(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    /** A time stamp fit for file names, e.g. 20170305_102030. */
    public static String formatTimestamp(long millis) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(millis));
    }

    /** mm:ss, or h:mm:ss from one hour on; 65 gives 01:05. */
    public static String formatDuration(int seconds) {
        return formatDuration(seconds, seconds >= 3600);
    }

    /** With withHours the hours are always shown: 65 gives 00:01:05. */
    public static String formatDuration(int seconds, boolean withHours) {
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (withHours) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    /** The frames left over after the whole seconds of a time-lapse record, two digits. */
    public static String formatRemainder(int frames) {
        return String.format(Locale.US, "%02d", frames);
    }

    /** Midnight of the day the given time falls on; the same value for every time of one day. */
    public static long getStartOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Reads a time written in the given pattern; text that does not parse gives 0. */
    public static long parseToMillis(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
