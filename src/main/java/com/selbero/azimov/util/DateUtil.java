package com.selbero.azimov.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.model.Model;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Prefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class for date/time
 */
public class DateUtil
{

    private static final String TAG = "DateUtil";

    public static final int   ONESECOND          = 1000;
    public static final String PREF_DEVICE_TIME_OFFSET = "DeviceTime_Offset";
    public static long currentTimeMillisAdjusted( final Context context )
    {
        // The stored device-clock offset is subtracted. With no stored value the offset is 0 and
        // the plain system time is returned.
        final long offset = Prefs.getInstance().get( PREF_DEVICE_TIME_OFFSET, 0L );
        return System.currentTimeMillis() - offset;
    }

    /**
     * Print out (Log.d) the elapsed time from a start date
     *
     * @param theClass
     * @param method
     * @param start
     * @param note
     */
    public static void time( final Object theClass, final String method, final Date start, final String note )
    {
        final Date end = new Date();
        final long time = end.getTime() - start.getTime();
        android.util.Log.d( theClass.getClass().getSimpleName(), method + " Time: " + String.valueOf( time ) + " Note: " + ( ( note == null ) ? "NULL" : note ) );
    }

    // ------------------------------------------------------------------------------------
    // Date formats for datetimes
    // ------------------------------------------------------------------------------------
    /**
     * Returns a customized date format String for events. This format is built with the correct symbols for
     * the Locale currently used and is defined in the strings.xml file of the project
     *
     * @param context current context
     * @return a formatted string with the appropriate date format
     */
    public static SimpleDateFormat getCustomDateFormat( final Context context, final TimeZone tz)
    {
        SimpleDateFormat ff = new SimpleDateFormat( context.getString( R.string.event_list_date_format ) );
        ff.setTimeZone( tz );
        return ff;
    }

    /**
     * Returns a customized date format String for events. This format is built with the correct symbols for
     * the Locale currently used and is defined in the strings.xml file of the project
     *
     * @param context current context
     * @return a formatted string with the appropriate date format
     */
    public static SimpleDateFormat getCustomDaytimeFormat( final Context context, final TimeZone tz )
    {
        SimpleDateFormat ff = new SimpleDateFormat( context.getString( R.string.event_list_daytime_format ) );
        ff.setTimeZone( tz );
        return ff;
    }

    public static SimpleDateFormat getCustomDayFormat( final TimeZone tz )
    {
        SimpleDateFormat ff = new SimpleDateFormat( Controller.getContext().getString( R.string.event_list_day_format ) );
        ff.setTimeZone( tz );
        return ff;
    }

    /**
     * Get customer formatter with date, halftime AM, and time
     * @return
     */
    public static SimpleDateFormat getCustomDatetimeFormat( final TimeZone tz)
    {
        SimpleDateFormat ff = new SimpleDateFormat( Controller.getContext().getString( R.string.event_list_datetime_format ) );
        ff.setTimeZone( tz );
        return ff;
    }

    public static String getDateDividerTime( final Date date )
    {
        // The pattern comes from settings, with "EE MMMM d" as the fallback, and is applied in the
        // festival zone with the default locale.
        final SimpleDateFormat dfm = new SimpleDateFormat( Settings.getString( "CONFIG_favorites_events_day_header", "EE MMMM d" ) );
        dfm.setTimeZone( getFestivalTimeZone() );

        return dfm.format( date );
    }

    /**
     * Returns a customized time format String for events. This format is built with the correct symbols for
     * the Locale currently used and is defined in the strings.xml file of the project
     * @param tz
     *
     * @return a formatted string with the appropriate time format
     */
    public static SimpleDateFormat getCustomTimeFormat( final TimeZone tz )
    {
        SimpleDateFormat ff = new SimpleDateFormat( Controller.getContext().getString( R.string.event_list_time_format ) );
        ff.setTimeZone( tz );
        return ff;
    }

    public static String getDay2IfDifferentBetweenTimezones( final Date startTime, final TimeZone tzSource, final TimeZone tzTarget )
    {
        final SimpleDateFormat dfmSource = getCustomDayFormat( tzSource );
        final String sourceDay = dfmSource.format( startTime );
        final SimpleDateFormat dfmTarget = getCustomDayFormat( tzTarget );
        final String targetDay = dfmTarget.format( startTime );

        // The result is empty when both zones show the same day label. Otherwise it is the target
        // label plus a trailing space, ready to be put before a time.
        return sourceDay.equals( targetDay ) ? "" : ( targetDay + " " );
    }


    /**
     * The device's default time zone, cached.
     */
    public static TimeZone defaultTimeZone = null;

    /**
     * Cached raw offset of the device's default time zone.
     */
    public static Integer  defaultTimeZoneRawOffset = null;

    public static TimeZone getUTCTimeZone( ) {
        return TimeZone.getTimeZone( "UTC" );
    }

    /**
     * The festival time zone, cached together with its string identifier to avoid unnecessary
     * lookups of the time zone.
     *
     * String match, versus a nullcheck, accounts for a change in the Festival's time zone
     * id without restarting the app.
     */
    private static String festivalTimeZoneId = null;
    private static TimeZone festivalTimeZone = null;
    public static Integer  festivalTimeZoneRawOffset = null;

    /**
     * Returns the festival time zone configured in the settings, falling back to UTC.
     */
    public static TimeZone getFestivalTimeZone() {

        final String newId = Settings.getString( "CONFIG_Default_timezone" ) ;
        final String timezoneId = TextUtils.isEmpty( newId ) ? "UTC" : newId;
        // The zone is rebuilt only when the configured id differs from the cached one, so a
        // changed CONFIG_Default_timezone takes effect on the next call. TimeZone.getTimeZone
        // returns GMT for an id it does not recognise rather than failing.
        if( ( festivalTimeZone == null || festivalTimeZoneId == null || ! timezoneId.equals( festivalTimeZoneId ) )  ) {
            festivalTimeZone = TimeZone.getTimeZone( DateUtil.festivalTimeZoneId = timezoneId );
        }

        return festivalTimeZone;
    }

    public static int getFestivalTimeZoneRawOffset( ) {

        // The raw offset excludes daylight saving and stays cached until refreshTimeZoneCache. A
        // change of the festival id alone does not reset it.
        if( festivalTimeZoneRawOffset == null ) {
            festivalTimeZoneRawOffset = getFestivalTimeZone().getRawOffset();
        }

        return festivalTimeZoneRawOffset;
    }

    public static TimeZone getDefaultTimeZone() {
        // The zone is captured on first use. A later change of the device zone is seen only after
        // refreshTimeZoneCache.
        if( defaultTimeZone == null ) {
            defaultTimeZone = TimeZone.getDefault();
        }
        return defaultTimeZone;
    }

    public static  int getDefaultTimeZoneRawOffset() {
        if( defaultTimeZoneRawOffset == null ) {
            defaultTimeZoneRawOffset = getDefaultTimeZone().getRawOffset();
        }
        return defaultTimeZoneRawOffset;
    }

    public static void refreshTimeZoneCache( ) {
        // All five caches are cleared together, then both raw offsets are read again at once. This
        // refills every field from the current device zone and festival setting.
        DateUtil.defaultTimeZone          = null;
        DateUtil.defaultTimeZoneRawOffset = null;
        DateUtil.festivalTimeZone         = null;
        DateUtil.festivalTimeZoneId       = null;
        DateUtil.festivalTimeZoneRawOffset = null;

        getDefaultTimeZoneRawOffset();
        getFestivalTimeZoneRawOffset();
    }

    /**
     * Returns the start of the current festival day.
     */
    public static Date today( ) {
        // Returns the start of the festival day, at the configured midnight hour, that contains
        // Model.currentDateTime().
        return midnight( Model.currentDateTime() );
    }


    public static String getDeviceTimeZoneShort( ) {
        // This uses the JVM default zone at call time, not the cached defaultTimeZone. The short
        // name reflects daylight saving at the current instant.
        final SimpleDateFormat dfm = new SimpleDateFormat( "z" );
        return dfm.format( new Date() );
    }

    public static String getFestivalTimeZoneShort( ) {
        final SimpleDateFormat dfm = new SimpleDateFormat("z");
        dfm.setTimeZone(getFestivalTimeZone());

        return dfm.format(new Date());
    }


    public static int getMidnight_hour()
    {
        return Controller.getInstance().getResources().getInteger( R.integer.midnight_hour );
    }

    /**
     * Returns the same date passed in as a parameter, but with midnight as time of the day.
     *
     * @param date
     * @return
     */
    public static Date midnight( final Date date )
    {
        // This works in the festival time zone, so the result is the configured start hour of the
        // festival day, not device midnight. Only the fields of the same calendar date are set:
        // with a midnight hour of 4, both 10:15 and 02:00 on the 3rd return 04:00 on the 3rd.
        final Calendar cal = Calendar.getInstance( getFestivalTimeZone() );
        cal.setTime( date );
        cal.set( Calendar.HOUR_OF_DAY, getMidnight_hour() );
        cal.set( Calendar.MINUTE, 0 );
        cal.set( Calendar.SECOND, 0 );
        cal.set( Calendar.MILLISECOND, 0 );
        return cal.getTime();
    }

    /**
     * Changes the current day of the system by a given amount and direction
     *
     * @param currentDate
     * @param forward     <strong>true</strong> if the day will be incremented/decremented going forward in time or
     *                    <strong>false</strong> if it' going backwards
     * @param amount      amount of days
     * @return a <strong>Date</strong> object with the new day.
     */
    public static Date changeDay( final Date currentDate, final boolean forward, final int amount )
    {
        // Days are added in the device default zone, and midnight then snaps the result to the
        // festival day start. A negative amount reverses the direction given by forward.
        final Calendar currentC = Calendar.getInstance();
        currentC.setTime( currentDate );
        currentC.add( Calendar.DAY_OF_MONTH, forward ? amount : -amount );
        return midnight( currentC.getTime() );
    }

    /**
     * Retrieves the weekday for the date specified
     *
     * @param date a date for which we want the weekday
     * @return a number indicating the weekday between 1-7, Sunday = 1 , Monday = 2 ...
     */
    public static int weekday( final Date date )
    {
        // This uses the device default zone, not the festival zone.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime( date );
        return calendar.get( Calendar.DAY_OF_WEEK );
    }

    /**
     * Retrieves the hour for the date specified
     *
     * @param date a date for which we want the hour
     * @return a number indicating the hour between 0-11.
     */
    public static int hour( final Date date )
    {
        // This uses the device default zone, and the value is 0 for both midnight and noon.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime( date );
        return calendar.get( Calendar.HOUR );
    }

    /**
     * Division truncates toward zero, so negative input gives negative parts.
     */
    public static long getSecondsFromMilliseconds( long millis )
    {
        return millis / 1000;
    }

    public static long getMinutesFromMilliseconds( long millis )
    {
        return millis / ( 1000 * 60 );
    }

    public static long getHoursFromMilliseconds( long millis )
    {
        return millis / ( 1000 * 60 * 60 );
    }

    public static long getDaysFromMilliseconds( long millis )
    {
        return millis / ( 1000 * 60 * 60 * 24 );
    }

    public static long getTimeSecondsFromMilliseconds( long millis )
    {
        // Each part is the remainder within the next larger unit. For example, 90061000 ms gives 1
        // day, hour part 1, minute part 1 and second part 1.
        return ( getSecondsFromMilliseconds( millis ) ) % 60;
    }

    public static long getTimeMinutesFromMilliseconds( long millis )
    {
        return ( getMinutesFromMilliseconds( millis ) ) % 60;
    }

    public static long getTimeHoursFromMilliseconds( long millis )
    {
        return ( getHoursFromMilliseconds( millis ) ) % 24;
    }

    public static int getHoursFromMilliseconds( int millis )
    {
        return millis / 1000 / 60 / 60;
    }

    public static int getMillisecondsFromHours( int hours )
    {
        return hours * 1000 * 60 * 60;
    }

    public static int getMillisecondsFromDays( int day )
    {
        return day * 1000 * 60 * 60 * 24;
    }

    public static final String ISO_DATETIME_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Converts a Date object to string with the format compatible with
     * datetime sqlite type (iso)
     *
     * @param date expects dates in UTC
     * @return
     */
    public static String getDatetimeAsUtcIsoString( final Date date )
    {
        final SimpleDateFormat sdf = new SimpleDateFormat( ISO_DATETIME_FORMAT_PATTERN, Locale.US );
        sdf.setTimeZone( getUTCTimeZone() );
        // A null date yields null, and the result is always in UTC.
        return date == null ? null : sdf.format( date );
    }

    /**
     * Converts a Date object to string with the iso format
     *
     * @param date
     * @return
     */
    @Deprecated
    public static String datetime_to_iso( final Date date )
    {
        // This formats in the device default zone, unlike getDatetimeAsUtcIsoString, which always
        // uses UTC.
        return date == null ? null : new SimpleDateFormat( ISO_DATETIME_FORMAT_PATTERN, Locale.US ).format( date );
    }

    /**
     * Converts an UTC date string to a Date object using the iso format
     * (ISO_DATETIME_FORMAT_PATTERN).
     *
     * @param dateUTC string representing a date in UTC using the iso format.
     * @return a Date built from the UTC string.
     */
    public static Date datetime_from_utc( final String dateUTC )
    {
        Date date = null;
        try
        {
            final SimpleDateFormat sdf = new SimpleDateFormat( ISO_DATETIME_FORMAT_PATTERN, Locale.US );
            sdf.setTimeZone( getUTCTimeZone() );
            // Any failure, including null or unparsable input, is logged and null is returned, so
            // callers must check the result.
            date = sdf.parse( dateUTC );
        }
        catch ( final Throwable t )
        {
            Log.e( TAG, ".datetime_from_utc( " + ( dateUTC == null ? "NULL" : dateUTC ) + " )", t );
        }
        return date;
    }

    /**
     * Converts the given ISO date timestamp (not necessarily UTC) to a Date object
     * using the given timezone.
     *
     * @param date
     * @param timeZone
     * @return
     */
    public static Date datetimeFromIsoTZ( final String date, @NonNull final TimeZone timeZone )
    {
        Date d = null;
        try
        {
            final SimpleDateFormat sdf = new SimpleDateFormat( ISO_DATETIME_FORMAT_PATTERN, Locale.US );
            sdf.setTimeZone( timeZone );
            // This has the same null-on-failure contract as datetime_from_utc, but the string is
            // read as wall time in timeZone.
            d = sdf.parse( date );
        }
        catch ( final Throwable e )
        {
            Log.w( TAG, "datetime_from_utc( " + ( date == null ? "NULL" : date ) + " )", e );
        }
        return d;
    }

    // ------------------------------------------------------------------------------------
    // .Date formats for datetimes
    // ------------------------------------------------------------------------------------

    public static final String ISO8601_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * @param date  the date to process
     * @return  the date representation in ISO8601 format.
     */
    @Nullable
    public static String iso8601FromDateTime( @Nullable final Date date )
    {
        return getDateStringFromDateTime( date, ISO8601_PATTERN );
    }

    /**
     * Process the given date to extract the string representation of the date according to the given pattern
     *
     * @param date  the date to process
     * @param pattern the pattern to apply to the date
     * @return  the date representation according to the given pattern.
     */
    @Nullable
    public static String getDateStringFromDateTime( @Nullable final Date date, final String pattern )
    {
        String dateString = null;
        try
        {
            final SimpleDateFormat sfd = new SimpleDateFormat( pattern , Locale.US );
            sfd.setTimeZone( getUTCTimeZone() );
            // Formatting always uses UTC and Locale.US, whatever the pattern. A null date throws
            // inside format and is caught, so the result is then null.
            dateString = sfd.format( date );
        }
        catch( final Throwable e )
        {
            Log.w( TAG, "getDateStringFromDateTime( " + ( date == null ? "NULL" : date ) + " )", e );
        }
        return dateString;
    }

    /**
     * Converts an ISO8601 date string to a Date object using the ISO8601 format
     * (ISO8601_PATTERN).
     *
     * @param dateIso8601 string representing a date in UTC using the iso format.
     * @return a Date built from the ISO8601 string.
     */
    public static Date datetimeFromIso8601( final String dateIso8601 )
    {
        Date date = null;
        try
        {
            // The Z is a quoted literal, so only strings ending in Z parse, and they are read as
            // UTC. A numeric offset such as +02:00 fails and gives null.
            final SimpleDateFormat sdf = new SimpleDateFormat( ISO8601_PATTERN, Locale.US );
            sdf.setTimeZone( getUTCTimeZone() );
            date = sdf.parse( dateIso8601 );
        }
        catch ( final Throwable t )
        {
            Log.w( TAG, "datetimeFromIso8601( " + ( dateIso8601 == null ? "NULL" : dateIso8601 ) + " )", t );
        }
        return date;
    }

    /**
     * Converts Dates from one format to another with support for Arabic
     * @param date - date to convert
     * @param fromF - date format we start from ex. 2014-03-24
     * @param toF - date format we are converting to ex. 24-3-2014
     */
    public static String convertFormat( String date, String fromF, String toF )
    {
        Locale current = Locale.getDefault();
        // For Arabic locales, hyphens are turned into slashes in the input and in both patterns
        // alike, so they still match each other.
        if ( current.getLanguage().equalsIgnoreCase( "ar" ) )
        {
            // Arabic dates use / instead of - in formats
            date = date.replace( "-", "/" );
            fromF = fromF.replace( "-", "/" );
            toF = toF.replace( "-", "/" );
        }

        // Both formatters use the device default locale and zone.
        return convertFormat( date, new SimpleDateFormat( fromF ), new SimpleDateFormat( toF ) );
    }

    /**
     * Converts Dates from one format to another
     * @param dateString - date to convert
     * @param fromFormat - date format we start from ex. 2014-03-24
     * @param toFormat - date format we are converting to ex. 24-3-2014
     */
    public static String convertFormat( final String dateString, final SimpleDateFormat fromFormat, final SimpleDateFormat toFormat )
    {
        String formattedDate = "";
        // The result is an empty string, not null, for a null argument or a parse failure.
        if ( ( dateString != null ) && ( fromFormat != null ) && ( toFormat != null ) )
        {
            try
            {
                formattedDate = toFormat.format( fromFormat.parse( dateString ) );
            }
            catch ( final ParseException e )
            {
                Log.e( TAG, "convertFormat", e );
            }
        }
        return formattedDate;
    }

    /**
     * Get the day suffix of a date of the month (i.e. 1st, 2nd, 3rd, 4th, etc).
     *
     * @param n
     * @return
     */
    public static String getDayOfMonthSuffix( final int n )
    {
        if ( n < 1 || n > 31 )
        {
            return "";
        }
        // 11, 12 and 13 take "th" before the last-digit rule applies. For example, 12 gives "th",
        // 22 gives "nd", and 0 or 32 give "".
        if ( n >= 11 && n <= 13 )
        {
            return "th";
        }
        switch ( n % 10 )
        {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    /**
     * Check if current date between in specifed range
     * @param startFestTime range start
     * @param endFestTime range end
     * @return
     */
    public static boolean isTodayBetween( final String startFestTime, final String endFestTime, final String formatPattern )
    {
        final TimeZone tz = getFestivalTimeZone();
        final Calendar cal = new GregorianCalendar();
        cal.setTimeZone( tz );

        cal.setTime( Model.currentDateTime() );

        SimpleDateFormat sdf = new SimpleDateFormat( formatPattern );
        sdf.setTimeZone( tz );
        try
        {
            Date startDate = sdf.parse( startFestTime );
            Date endDate = sdf.parse( endFestTime );

            // Both bounds are exclusive, so a current time equal to the start or end instant
            // returns false. The strings are parsed in the festival zone with the given pattern,
            // and a parse failure also returns false.
            if ( cal.getTimeInMillis() > startDate.getTime() && cal.getTimeInMillis() < endDate.getTime() )
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch ( ParseException e )
        {
            Log.e( TAG, "isTodayBetween", e );
        }

        return false;
    }

    /**
     * Check if the device setting is set to 24h time format
     *
     * @param context
     * @return
     */
    public static boolean is24HourDevice( final Context context )
    {
        boolean is24HourFormat;
        // The setting can only force 24-hour display. When it is off, the system preference
        // decides.
        if ( Settings.getBoolean( "CONFIG_force_time_24_hours", false ) )
        {
            is24HourFormat = true;
        }
        else
        {
            is24HourFormat = android.text.format.DateFormat.is24HourFormat( context );
        }
        return is24HourFormat;
    }

    public static String getHourDisplay( final boolean is24Hour, final Calendar calendarHour )
    {
        String hourDisplayed;
        if ( is24Hour )
        {
            // Minutes are never shown; the hour is always followed by ":00" or by AM/PM.
            hourDisplayed = calendarHour.get( Calendar.HOUR_OF_DAY ) + ":00";
        }
        else
        {
            int hourInt = calendarHour.get( Calendar.HOUR );
            // Calendar.HOUR is 0 for both midnight and noon and is shown as 12, so 00:30 gives "12
            // AM" and 12:30 gives "12 PM".
            if ( hourInt == 0 )
            {
                hourInt = 12;
            }
            final int amOrPmInt = calendarHour.get( Calendar.AM_PM );

            if ( amOrPmInt == Calendar.AM )
            {
                hourDisplayed = hourInt + " AM";
            }
            else
            {
                hourDisplayed = hourInt + " PM";
            }
        }

        return hourDisplayed;
    }

    public static boolean isSameDay( Date date1, Date date2 )
    {
        // Calendar days are compared in the device default zone, not the festival zone.
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime( date1 );
        cal2.setTime( date2 );
        return cal1.get( Calendar.YEAR ) == cal2.get( Calendar.YEAR ) && cal1.get( Calendar.DAY_OF_YEAR ) == cal2.get( Calendar.DAY_OF_YEAR );
    }

    // ------------------------------------------------------------------------------------
    // Inner classes
    // ------------------------------------------------------------------------------------

    /**
     * Builder pattern class used to wrap a Date and convert it using convenient methods.
     *
     * <pre>
     * {
     *     &#64;code
     *
     *     DateUtil.DateBuilder.withDate( date ).getDateString( format );
     *     DateUtil.DateBuilder.withDateIso8601( date ).getDateString( format );
     *     DateUtil.DateBuilder.withDateUTC( dateUTC ).getDate();
     *     DateUtil.DateBuilder.withDateNow().getIso8601String();
     * }
     * </pre>
     */
    public static class DateBuilder
    {

        private Date mDate;

        /**
         * Starts the build process.
         *
         * @param date
         *            start with this date
         */
        public static DateBuilder withDate( final Date date )
        {
            return new DateBuilder( date );
        }

        /**
         * Starts the build process with the current date from <code>Model.currentDateTime()</code>.
         */
        public static DateBuilder withDateNow()
        {
            return withDate( Model.currentDateTime() );
        }

        public static DateBuilder withDateUTC( final String dateUTC )
        {
            // A string that fails to parse leaves the builder holding null, and the string getters
            // then return null.
            return new DateBuilder( DateUtil.datetime_from_utc( dateUTC ) );
        }

        public static DateBuilder withDateIso8601( final String dateIso8601 )
        {
            return new DateBuilder( DateUtil.datetimeFromIso8601( dateIso8601 ) );
        }

        private DateBuilder( final Date date )
        {
            mDate = date;
        }

        /**
         * Gets the current date.
         */
        public Date getDate()
        {
            return mDate;
        }

        /**
         * Returns the current date as an UTC ISO string.
         *
         * @return UTC date in ISO datetime format
         */
        public String getUtcIsoString()
        {
            return DateUtil.getDatetimeAsUtcIsoString( mDate );
        }

        /**
         * Returns the current date as an ISO8601 string
         *
         * @return UTC date iso8601
         */
        public String getIso8601String()
        {
            return DateUtil.iso8601FromDateTime( mDate );
        }

        /**
         * Returns the current date as a string.
         *
         * @return UTC date formatted with the given pattern
         */
        public String getDateString( final String pattern )
        {
            return DateUtil.getDateStringFromDateTime( mDate, pattern );
        }
    }
}
