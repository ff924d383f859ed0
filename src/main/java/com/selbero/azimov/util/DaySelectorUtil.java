package com.selbero.azimov.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pritelor.core.model.Model;
import com.selbero.azimov.Settings;
import com.selbero.azimov.enums.AccessEffect;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Prefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Calendar manager util for several meetings
 */
public class DaySelectorUtil
{
    public static final int ALL_DAYS = -1;
    private static final String PREF_SELECTED_DAY = "PREF_SELECTED_DAY";
    private static final String TAG = "com.selbero.azimov.util.DaySelectorUtil";

    //
    // caches
    //
    private static long[] sAvailableDatesTimeStamp;
    private static Date[] sAvailableDates;
    private static int sCurrentDayIndex;

    private static String sTopFiltersInCSV;

    /**
     * Init the calendar manager.
     * Needed init before use it.
     *
     * @param forceInit set true when you need refresh the data, like cleanup or sync.
     */
    public synchronized static boolean init( final Context context, final boolean forceInit )
    {
        return init( context, forceInit, null );
    }

    /**
     * Init the calendar manager.
     * Needed init before use it.
     * @param forceInit set true when you need refresh the data, like cleanup or sync.
     * @param topFiltersInCSV
     * @return
     */
    public static synchronized boolean init( final Context context, final boolean forceInit, final String topFiltersInCSV )
    {
        android.util.Log.d( TAG, "init force? " + forceInit );

        // do no init if is already inited
        if( ! forceInit && sAvailableDatesTimeStamp != null && ( sTopFiltersInCSV == null || sTopFiltersInCSV.equals( topFiltersInCSV ) ) && ( sTopFiltersInCSV != null || topFiltersInCSV == null ) )
        {
            android.util.Log.d( TAG, "already inited, no init" );
            return true;
        }

        sTopFiltersInCSV = topFiltersInCSV;

        android.util.Log.d( "com.selbero.azimov.util.DaySelectorUtil.time", "init starts" );

        // This is the festival zone's offset at the current instant, including daylight saving,
        // truncated to whole hours. For example, +5:30 is 19800000 ms and gives 5.
        final int timeZoneOffset = ( DateUtil.getFestivalTimeZone().getOffset( Model.currentDateTime().getTime() ) / 1000 / 60 / 60 );
        // Used as an SQLite date modifier so that each event falls on the festival day that starts
        // at the midnight hour. With an offset of 2 and a midnight hour of 5 the shift is "-3
        // hour", so a time_start of 01:30 becomes 22:30 on the previous date.
        final int midnightHourOffset = timeZoneOffset - DateUtil.getMidnight_hour();

        // check if field exists before create the query
        String showWhatsOnCondition = "";
        // The column may be absent from the schema, so the condition is added only when it exists.
        if ( SqliteDB.fieldExists( Database.getDB( context ), "event", "show_whatson" ) )
        {
            showWhatsOnCondition = " AND show_whatson = 1";
        }

        String topfilterWhere = "";
        if ( ! TextUtils.isEmpty( sTopFiltersInCSV ) )
        {
            topfilterWhere  = " AND " + "top_filter_ref" + " IN (" + topFiltersInCSV + ")";
        }

        // Events whose allowed value is disabled are dropped, and NULL counts as allowed. ORDER BY
        // day keeps the arrays in date order.
        final String querySelectDays =
                "SELECT DISTINCT date(time_start, '" + midnightHourOffset + " hour') as day " +
                        "from " + "event" + " JOIN " + "Allowed" + " ON " + "id" + " = " + "serial" + " AND " + "type" + " = '" + "event" + "' WHERE day IS NOT NULL" + showWhatsOnCondition + topfilterWhere + " AND time_start IS NOT NULL " +
                        " AND (" + "allowed" + " != " + AccessEffect.disabled.getColumnValue() + " OR " + "allowed" + " is NULL" + ")" +
                        " ORDER BY day";

        Cursor c = Database.getDB( context ).query( querySelectDays );
        if ( c == null )
        {
            return false;
        }

        if ( c.getCount() <= 0 )
        {
            c.close();
            return false;
        }

        final boolean renameFirstDate = Settings.getBoolean( "CONFIG_schedule_calendar_enable_all", false );
        int size = c.getCount() + ( renameFirstDate ? 1 : 0 );
        final long[] availableDatesTimestamp = new long[size];
        final Date[] availableDates = new Date[size];
        int rowsCount = ( renameFirstDate ? 1 : 0 );

        // Slot 0 holds the ALL_DAYS marker (-1) with a null Date, so real days start at index 1.
        if ( renameFirstDate )
        {
            availableDatesTimestamp[ 0 ] = DaySelectorUtil.ALL_DAYS;
            availableDates[ 0 ] = null;
        }

        if ( c.moveToFirst() )
        {
            SimpleDateFormat dfmDay;

            if ( Locale.getDefault().getLanguage().equalsIgnoreCase( "ar" ) )
            {
                dfmDay = new SimpleDateFormat( "yyyy/MM/dd" );
            }
            else
            {
                dfmDay = new SimpleDateFormat( "yyyy-MM-dd" );
            }

            dfmDay.setTimeZone( DateUtil.getFestivalTimeZone() );
            do
            {
                // get day as string without hours. format day
                final String dayString = c.getString( c.getColumnIndexOrThrow( "day" ) );

                // An empty day string is skipped without taking a slot. The unused trailing slots
                // keep 0 and null.
                if ( !TextUtils.isEmpty( dayString ) )
                {
                    //
                    // convert it to long, and set to the zero hour.
                    //
                    try
                    {
                        Date midDay;

                        // SQLite's date() returns hyphens, so for Arabic locales they are turned
                        // into slashes to match dfmDay.
                        if ( Locale.getDefault().getLanguage().equalsIgnoreCase( "ar" ) )
                        {
                            // Arabic dates use / instead of - in formats
                            midDay = dfmDay.parse( dayString.replace( "-", "/" ) );
                        }
                        else
                        {
                            midDay = dfmDay.parse( dayString );
                        }

                        Date startOfTheDay = DateUtil.midnight(midDay);
                        availableDatesTimestamp[ rowsCount ] = startOfTheDay.getTime();
                        availableDates[ rowsCount ] = startOfTheDay;
                        rowsCount++;
                    }
                    catch ( ParseException e )
                    {
                        // One unparsable day aborts the whole init. The previous date caches stay
                        // in place because they are only replaced after the loop.
                        Log.e( TAG, "init", e );
                        c.close();
                        return false;
                    }
                }

            }
            while ( c.moveToNext() );

        }
        c.close();

        // The arrays are published only after every row has succeeded, so readers never see a
        // partly filled array.
        sAvailableDatesTimeStamp = availableDatesTimestamp;
        sAvailableDates = availableDates;


        // set current day
        long currDay = Event.startOfTheClosestDayTimestamp( context );
        // With no closest day, index 0 is used. With ALL_DAYS enabled, that selects the all-days
        // entry.
        if ( currDay <= 0 )
        {
            sCurrentDayIndex = 0;
        }
        else
        {
            sCurrentDayIndex = getIndexFromTimestamp( currDay );
        }

        android.util.Log.d( "com.selbero.azimov.util.DaySelectorUtil.time", "init stops" );

        return true;
    }


    /**
     * Find current date and get index.
     *
     * @param sTime
     * @return
     */
    private static int getIndexFromTimestamp( final long sTime )
    {
        // Returns 0 when the timestamp is absent or the cache is null, which is the ALL_DAYS slot
        // when that option is on. Matching is exact, so the value must be a midnight() result.
        if ( sAvailableDatesTimeStamp != null )
        {
            for ( int n = 0; n < sAvailableDatesTimeStamp.length; n++ )
            {
                if ( sAvailableDatesTimeStamp[n] == sTime )
                {
                    return n;
                }
            }
        }

        return 0;
    }

    /**
     * Get current day index.
     *
     * @return
     */
    public static int getCurrentDayIndex()
    {
        return sCurrentDayIndex;
    }

    /**
     * Get current day like long.
     *
     * @param context
     * @return
     */
    public static long getCurrentDayLong( final Context context )
    {
        final long[] availableDatesTimestamp = getAvailableDatesTimestamp( context );
        if ( availableDatesTimestamp == null )
        {
            // Used when no days could be loaded; it gives the festival day start of now.
            return DateUtil.midnight( Model.currentDateTime() ).getTime();
        }
        return availableDatesTimestamp[DaySelectorUtil.getCurrentDayIndex()];
    }

    /**
     * Get Current day as Date object
     * @param context
     * @return
     */
    public static Date getCurrentDay( Context context )
    {
        return new Date( getCurrentDayLong( context ) );
    }


    /**
     * get all available dates for the current event
     *
     * @param context
     * @return
     */
    public static Date[] getAvailableDates( Context context )
    {
        if ( sAvailableDates == null )
        {
            init( context, true );
        }

        return sAvailableDates;
    }

    /**
     * get total number of days inited
     * @return
     */
    public static int totalNumOfDays()
    {
        // The count includes the ALL_DAYS slot and any empty trailing slots. It never triggers
        // init.
        return sAvailableDatesTimeStamp == null ? 0 : sAvailableDatesTimeStamp.length;
    }


    /**
     * get all available dates for the current event
     *
     * @param context
     * @return
     */
    public static long[] getAvailableDatesTimestamp( final Context context )
    {
        if ( sAvailableDatesTimeStamp == null )
        {
            init( context, true );
        }

        return sAvailableDatesTimeStamp;
    }

    /**
     * get selected day from prefs. If not available, get the current day.
     *
     * @param context
     * @return
     */
    public static long getSelectedDay( final Context context )
    {
        return getSelectedDay( context, 0 );
    }

    /**
     * get selected day from prefs. If not available, get the current day.
     *
     * @param context
     * @param defaultValue
     * @return
     */
    public static long getSelectedDay( final Context context, final long defaultValue )
    {

        final Prefs prefs = Prefs.getInstance();
        long target = defaultValue;

        // The first read stores the current day, so later reads stay fixed even if the current day
        // moves on.
        if ( prefs.contains( PREF_SELECTED_DAY ) )
        {
            target = prefs.get( PREF_SELECTED_DAY, defaultValue );
        }
        else
        {
            target = getCurrentDayLong( context );
            prefs.put( PREF_SELECTED_DAY, target );
        }

        return target;
    }


    /**
     * Sets a selected day from a passed in string date.
     *
     * @param context      App context, can't be null.
     * @param dateString   String representation of the desired date.
     * @param dateFormat   String of the desired date format.
     */
    public static void setSelectedDay( final Context context, final String dateString, final String dateFormat )
    {
        Date date;
        final SimpleDateFormat sdf = new SimpleDateFormat( dateFormat );
        sdf.setTimeZone( DateUtil.getFestivalTimeZone() );

        try
        {
            date = sdf.parse( dateString );
            // The string is parsed in the festival zone and snapped to the festival day start so
            // it matches the cached timestamps.
            long dateDay = DateUtil.midnight(date).getTime();
            setSelectedDay( context, dateDay );
        }
        catch ( ParseException e )
        {
            Log.e( TAG, "Error parsing date. dateString=" + dateString, e );
        }
    }


    /**
     * Set an specific day as the current selected one, and stores it in prefs.
     *
     * @param context
     * @param dayLong date as long with time set to 00:00.
     */
    public static void setSelectedDay( final Context context, final long dayLong )
    {
        Prefs.getInstance().put( PREF_SELECTED_DAY, dayLong );

        // A day not in the list maps to index 0, while the stored preference keeps the given
        // value.
        sCurrentDayIndex = getIndexFromTimestamp( dayLong );
    }

    /**
     * Clears data used in the day manager.
     *
     * @param context The application's context.
     */
    public static void clearSelectedDay( final Context context )
    {
        Prefs.getInstance().remove( PREF_SELECTED_DAY );
        // Nulling the timestamps makes the next getAvailableDatesTimestamp call or non-forced init
        // rebuild the cache.
        sAvailableDatesTimeStamp = null;
    }
}
