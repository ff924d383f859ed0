package com.pritelor.core.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date arithmetic, ISO/RFC1123 conversion, and formatting for the UI.
 * UI values are computed in the UI time zone: the event database's zone, or the device's (see initUiFromDatabase).
 */
public final class DateUtil {
    private static final String TAG = "eb.DateUtil";

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final String ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";
    private static final Pattern ISO_OFFSET = Pattern.compile("([+-])(\\d{2}):?(\\d{2})$");
    private static final String RANGE_SEPARATOR = " - ";

    @Nullable
    private static TimeZone sUiTimeZone = null; // null: the device's time zone

    /**
     * Set the time zone the UI shows dates in
     * @param useDbTimeZone true to use the database's time zone, false for the device's
     * @param timeZone the database's time zone
     */
    public static void initUiFromDatabase(boolean useDbTimeZone, @Nullable TimeZone timeZone) {
        sUiTimeZone = (useDbTimeZone && timeZone != null) ? timeZone : null;
    }

    @NonNull
    private static TimeZone uiTimeZone() {
        return (sUiTimeZone == null) ? TimeZone.getDefault() : sUiTimeZone;
    }

    @NonNull
    private static Calendar uiCalendar(@NonNull Date date) {
        final Calendar calendar = Calendar.getInstance(uiTimeZone());
        calendar.setTime(date);
        return calendar;
    }

// arithmetic

    @Nullable
    public static Date addDays(@Nullable Date date, int days) {
        if (date == null) {
            return null;
        }
        final Calendar calendar = uiCalendar(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    @Nullable
    public static Date addHours(@Nullable Date date, int hours) {
        return (date == null) ? null : new Date(date.getTime() + hours * 3600000L);
    }

    @Nullable
    public static Date addSeconds(@Nullable Date date, double seconds) {
        return (date == null) ? null : new Date(date.getTime() + Math.round(seconds * 1000.0));
    }

    /**
     * @return the date rounded to the nearest multiple of the given minutes, seconds dropped
     */
    @Nullable
    public static Date roundMinutes(@Nullable Date date, int minutes) {
        if (date == null || minutes <= 0) {
            return date;
        }
        final Calendar calendar = uiCalendar(date);
        final int minute = calendar.get(Calendar.MINUTE);
        final int rounded = Math.round(minute / (float) minutes) * minutes;
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MINUTE, rounded - minute);
        return calendar.getTime();
    }

    /**
     * @return midnight at the start of the date's day in the UI time zone
     */
    @Nullable
    public static Date uiMidnight(@Nullable Date date) {
        if (date == null) {
            return null;
        }
        final Calendar calendar = uiCalendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

// comparison

    public static boolean nullEquals(@Nullable Date a, @Nullable Date b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * @return whether the two time ranges overlap; a missing stop time means the range is the start instant
     */
    public static boolean timeRangesConflict(@Nullable Date start1, @Nullable Date stop1, @Nullable Date start2, @Nullable Date stop2) {
        if (start1 == null || start2 == null) {
            return false;
        }
        final long s1 = start1.getTime();
        final long e1 = (stop1 == null) ? s1 : stop1.getTime();
        final long s2 = start2.getTime();
        final long e2 = (stop2 == null) ? s2 : stop2.getTime();
        if (s1 == e1 || s2 == e2) {
            return (s1 <= e2) && (s2 <= e1);
        }
        return (s1 < e2) && (s2 < e1);
    }

    public static boolean uiIsSameDay(@Nullable Date a, @Nullable Date b) {
        if (a == null || b == null) {
            return false;
        }
        final Calendar ca = uiCalendar(a);
        final Calendar cb = uiCalendar(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * @return the offset of the UI time zone from UTC at the given date, in seconds
     */
    public static int uiOffsetSeconds(@NonNull Date date) {
        return uiTimeZone().getOffset(date.getTime()) / 1000;
    }

    /**
     * @return the offset of the device's time zone from UTC at the given date, in seconds
     */
    public static int utcOffsetSeconds(@NonNull Date date) {
        return TimeZone.getDefault().getOffset(date.getTime()) / 1000;
    }

// conversion

    /**
     * Parse an ISO 8601 date ("2015-06-03", "2015-06-03 09:00:00", "2015-06-03T09:00:00.000Z", "...+02:00").
     * Values without an offset are UTC.
     */
    @Nullable
    public static Date dateFromISO(@Nullable String iso) {
        if (iso == null || iso.trim().length() == 0) {
            return null;
        }
        String str = iso.trim().replace('T', ' ');
        TimeZone timeZone = UTC;
        if (str.length() > 10) {
            if (str.endsWith("Z")) {
                str = str.substring(0, str.length() - 1);
            } else {
                final Matcher matcher = ISO_OFFSET.matcher(str);
                if (matcher.find() && matcher.start() > 10) {
                    timeZone = TimeZone.getTimeZone("GMT" + matcher.group(1) + matcher.group(2) + ":" + matcher.group(3));
                    str = str.substring(0, matcher.start());
                }
            }
        }
        final int dot = str.indexOf('.');
        if (dot > 0) {
            str = str.substring(0, dot);
        }
        final String pattern = (str.length() <= 10) ? "yyyy-MM-dd" : (str.length() <= 16) ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss";
        try {
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(timeZone);
            return format.parse(str);
        } catch (Exception ex) {
            Log.e(TAG, "dateFromISO " + iso, ex);
            return null;
        }
    }

    @Nullable
    public static String dateToISO(@Nullable Date date) {
        if (date == null) {
            return null;
        }
        final SimpleDateFormat format = new SimpleDateFormat(ISO_PATTERN, Locale.US);
        format.setTimeZone(UTC);
        return format.format(date);
    }

    /**
     * Parse an HTTP date, e.g. "Sun, 06 Nov 1994 08:49:37 GMT"
     */
    @Nullable
    public static Date dateFromRFC1123(@Nullable String rfc1123) {
        if (rfc1123 == null || rfc1123.length() == 0) {
            return null;
        }
        try {
            final SimpleDateFormat format = new SimpleDateFormat(RFC1123_PATTERN, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.parse(rfc1123);
        } catch (Exception ex) {
            Log.e(TAG, "dateFromRFC1123 " + rfc1123, ex);
            return null;
        }
    }

// UI formatting

    @NonNull
    private static String format(@Nullable Date date, @NonNull DateFormat format) {
        if (date == null) {
            return "";
        }
        format.setTimeZone(uiTimeZone());
        return format.format(date);
    }

    @NonNull
    private static DateFormat monthDayFormat(boolean shortStyle) {
        final Locale locale = Locale.getDefault();
        final String skeleton = shortStyle ? "MMMd" : "MMMMd";
        return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(locale, skeleton), locale);
    }

    @NonNull
    private static DateFormat timeFormat(boolean shortStyle) {
        return DateFormat.getTimeInstance(shortStyle ? DateFormat.SHORT : DateFormat.MEDIUM);
    }

    @NonNull
    public static String uiDate(@Nullable Date date) {
        return format(date, DateFormat.getDateInstance(DateFormat.MEDIUM));
    }

    @NonNull
    public static String uiMonthDay(@Nullable Date date) {
        return format(date, monthDayFormat(true));
    }

    /**
     * @param shortStyle abbreviated month names
     * @return "Jun 3" for a single day, else "Jun 3 - Jun 5"
     */
    @NonNull
    public static String uiMonthDayRange(@Nullable Date start, @Nullable Date stop, boolean shortStyle) {
        final String result = format(start, monthDayFormat(shortStyle));
        if (start == null || stop == null || uiIsSameDay(start, stop)) {
            return result;
        }
        return result + RANGE_SEPARATOR + format(stop, monthDayFormat(shortStyle));
    }

    /**
     * @param shortStyle abbreviated month names and time without seconds
     * @return e.g. "Jun 3, 9:00 AM"
     */
    @NonNull
    public static String uiMonthDayTime(@Nullable Date date, boolean shortStyle) {
        if (date == null) {
            return "";
        }
        return format(date, monthDayFormat(shortStyle)) + ", " + format(date, timeFormat(shortStyle));
    }

    /**
     * @param shortStyle time without seconds
     */
    @NonNull
    public static String uiTime(@Nullable Date date, boolean shortStyle) {
        return format(date, timeFormat(shortStyle));
    }

    /**
     * @param shortStyle times without seconds
     * @return e.g. "9:00 AM - 10:30 AM"
     */
    @NonNull
    public static String uiTimeRange(@Nullable Date start, @Nullable Date stop, boolean shortStyle) {
        final String result = format(start, timeFormat(shortStyle));
        if (start == null || stop == null) {
            return result;
        }
        return result + RANGE_SEPARATOR + format(stop, timeFormat(shortStyle));
    }
}
