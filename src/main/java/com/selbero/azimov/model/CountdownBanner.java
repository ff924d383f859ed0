package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.sqlcipher.SQLException;

/**
 * Countdown banner
 * <p/>
 * Special banner type that has a countdown clock design for display
 */
public class CountdownBanner extends DataObject {

    /**
     * One second per tick; subclasses can change it through getCountdownDurationTick().
     */
    private static final long DEFAULT_COUNTDOWN_DURATION_TICK = 1000L;
    public static final String TABLE_NAME = "advertising_banners";
    private static final String TAG = "com.selbero.azimov.model.CountdownBanner";

    private View mView;

    private Date mCountdownToTime;
    private Date mCountdownDisableTime;

    /**
     * Constructor
     *
     * @param serial the object's serial
     */
    public CountdownBanner(long serial) {
        super(serial);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected void do_hydrate() {

        // construct the query
        String sql = "";
        sql += "SELECT text, countdown_to_time, countdown_disable_time FROM " + TABLE_NAME + " ";
        sql += "WHERE ";
        sql += "    serial = ?1";

        // hydrated query
        RowQuery HYDRATE_QUERY = new DataObject.RowQuery(sql) {

            @Override
            protected String signature(DataObject obj) {
                return "hydrate( " + obj.serial() + " )";
            }

            @Override
            protected void onRow(DataObject obj, Cursor row) throws SQLException {

                CountdownBanner item = (CountdownBanner) obj;

                // ad banners
                item.mName = SqliteDB.string(row, 0, "");
                item.mCountdownToTime = SqliteDB.datetime(row, 1);
                item.mCountdownDisableTime = SqliteDB.datetime(row, 2);
            }
        };

        // run the query
        HYDRATE_QUERY.run(this);
    }

    /**
     * What time to count down to
     *
     * @return countdown to time
     */
    public Date countdown_to_time() {
        // Hydrates on demand, so the first call reads the row from the database.
        hydrate();

        return mCountdownToTime;
    }

    /**
     * When to stop displaying it
     *
     * @return the countdown disable time
     */
    public Date countdown_disable_time() {
        hydrate();

        return mCountdownDisableTime;
    }

    /**
     * Get the view associated with this countdown banner
     *
     * @param context the context
     * @return associated view
     */
    public View getView(Context context) {
        // The view is built once and reused. With no cached view and a null context, null is
        // returned.
        if (mView == null && context != null) {
            mView = buildView(context);
        }

        return mView;
    }

    /**
     * How much to wait for the next countdown tick
     *
     * @return countdown time
     *
     */
    protected long getCountdownDurationTick() {
        return DEFAULT_COUNTDOWN_DURATION_TICK;
    }

    /**
     * Builds the view. This should not be called directly, but rather use
     * {@code getView()} to get this
     *
     * @param context the activity
     * @return the built view
     */
    protected View buildView(Context context) {

        // get the layout
        LayoutInflater layoutInflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the caller attaches it.
        final View view = layoutInflater.inflate(R.layout.fragment_countdown_banner, null, false);

        // build the background
        buildBackground(view);

        // fill in the counter
        buildCounter(context, view);

        return view;
    }

    /**
     * Builds the background portion
     *
     * @param view the main view
     */
    protected void buildBackground(View view) {
        ImageView background = (ImageView) view.findViewById(R.id.background);

        Context context = Controller.getInstance().getApplicationContext();
        Bitmap pictureFromBlob = getImage("picture");
        Drawable drawable = ImageUtil.bitmapToDrawable(context, pictureFromBlob);

        if (drawable != null) {
            background.setImageDrawable(drawable);
        } else {
            ImageUtil.PopulateImageView.with(context, background, picture_url()).run();
        }
    }

    /**
     * Build the counter portion
     *
     * @param context the activity
     * @param view    the main view
     */
    protected void buildCounter(Context context, final View view) {

        // Remaining time uses the adjusted current time. A target already passed shows zero and
        // starts no timer; for example, a target 90000 ms ahead starts a 90 s timer ticking once
        // per second.
        long t = countdown_to_time().getTime() - DateUtil.currentTimeMillisAdjusted(context);
        if (t <= 0L) {
            update(0, view);
        } else {
            update(t, view);

            final long durationTick = getCountdownDurationTick();

            // start countdown
            new CountDownTimer(t, durationTick) {

                @Override
                public void onTick(final long millisUntilFinished) {

                    update(millisUntilFinished, view);

                    // handle glitch (last tick of millis skipped)
                    if (millisUntilFinished < 2 * durationTick
                            && millisUntilFinished >= durationTick && mView != null) {
                        mView.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                onTick(millisUntilFinished - durationTick);
                            }
                        }, durationTick);
                    }
                }

                @Override
                public void onFinish() {
                    // onFinish forces the zero display whatever the last tick showed.
                    update(0, view);
                }
            }.start();
        }
    }

    /**
     * Updates the view with the new time
     *
     * @param t    the time delta (in milliseconds)
     * @param view the view to update
     */
    protected void update(long t, View view) {
        // Each field is optional in the layout, and each format comes from settings. A null format
        // clears that field's text.
        String format;
        View layout = view.findViewById(R.id.counter_layout);

        // days
        TextView days = (TextView) layout.findViewById(R.id.days);
        if (days != null) {
            // The default formats show days unpadded and the rest as two digits with colons: 3
            // days, 4 hours, 5 minutes and 6 seconds display as 3, 04:, 05:, 06.
            format = Settings.getString("CONFIG_countdown_banner_counter_format_days", "%d");
            days.setText(format == null ? null : String.format(format, DateUtil.getDaysFromMilliseconds(t)));
        }

        // hours
        TextView hours = (TextView) layout.findViewById(R.id.hours);
        if (hours != null) {
            format = Settings.getString("CONFIG_countdown_banner_counter_format_hours", "%02d:");
            hours.setText(format == null ? null : String.format(format, DateUtil.getTimeHoursFromMilliseconds(t)));
        }

        // minutes
        TextView minutes = (TextView) layout.findViewById(R.id.minutes);
        if (minutes != null) {
            format = Settings.getString("CONFIG_countdown_banner_counter_format_minutes", "%02d:");
            minutes.setText(format == null ? null : String.format(format, DateUtil.getTimeMinutesFromMilliseconds(t)));
        }

        // seconds
        TextView seconds = (TextView) layout.findViewById(R.id.seconds);
        if (seconds != null) {
            format = Settings.getString("CONFIG_countdown_banner_counter_format_seconds", "%02d");
            seconds.setText(format == null ? null : String.format(format, DateUtil.getTimeSecondsFromMilliseconds(t)));
        }
    }

    /**
     * Get the countdown banners. This will get all the countdown banners
     * between the from and to cals and return them all in one list
     *
     * @param context the context
     * @param fromCal timing filter for the banners
     * @param toCal   timing filter for the banners
     * @return list of countdown banners
     */
    public static ArrayList<CountdownBanner> getCountdownBanners(Context context, Calendar fromCal, Calendar toCal) {
        ArrayList<CountdownBanner> countdownBanners = new ArrayList<>();

        // No start, or an end not after the start, gives an empty list without querying.
        if (fromCal == null || (toCal != null && toCal.compareTo(fromCal) <= 0)) {
            return countdownBanners;
        }

        Date fromDate = fromCal.getTime();
        Date toDate = null;

        if (toCal != null) {
            toDate = toCal.getTime();
        }

        // construct the query
        String sql = "";
        sql += "SELECT serial FROM " + TABLE_NAME + " ";
        sql += "WHERE ";

        sql += "    ad_type = 'countdown' ";

        // date
        sql += "    AND countdown_to_time <= ?2 ";
        sql += "    AND countdown_to_time >= ?1 ";

        // check out date
        sql += "    AND countdown_disable_time >= date('now') ";

        sql += "ORDER BY countdown_to_time ASC";

        // load the items
        Cursor cursor = null;
        // A query error is logged, and an empty list is returned.
        try {
            cursor = Database.getDB(context).query(sql, Event.listEventsParams(fromDate, toDate));
        } catch (SQLException sqle) {
            Log.e(TAG, "getCountdownBanners", sqle);
        }
        if (cursor != null) {
            populateCountdownBannerList(cursor, countdownBanners);
            cursor.close();
        }

        return countdownBanners;
    }

    /**
     * Get all the countdown banners and return them all in one list
     *
     * @param context the context
     * @return list of countdown banners
     */
    public static ArrayList<CountdownBanner> getAllCountdownBanners(Context context) {
        ArrayList<CountdownBanner> countdownBanners = new ArrayList<>();

        // construct the query
        String sql = "";
        sql += "SELECT serial FROM " + TABLE_NAME + " ";
        sql += "WHERE ";
        sql += "    ad_type = 'countdown' ";
        sql += "ORDER BY countdown_to_time ASC";

        // load the items
        Cursor cursor = null;
        try {
            cursor = Database.getDB(context).query(sql);
        } catch (SQLException sqle) {
            Log.e(TAG, "getAllCountdownBanners", sqle);
        }
        if (cursor != null) {
            populateCountdownBannerList(cursor, countdownBanners);
            cursor.close();
        }

        return countdownBanners;

    }

    /**
     * Build the list of CountdownBanner objects
     *
     * @param cursor the data cursor
     * @param list   the list to populate
     */
    public static void populateCountdownBannerList(Cursor cursor, List<CountdownBanner> list) {
        // A null cursor or list does nothing. The cursor is not closed here; the caller closes it.
        if (cursor == null || list == null) {
            return;
        }

        // check for custom class
        String countdownBannerClassName = Settings.getString("countdown_banner_class",
                "com.selbero.azimov.model.CountdownBanner");
        // The banner class can be replaced through the countdown_banner_class setting. It must
        // extend CountdownBanner.
        Class<? extends CountdownBanner> countdownBannerClass = (Class<? extends CountdownBanner>) Util.getClassFromString(countdownBannerClassName);

        while (cursor.moveToNext()) {

            try {
                // getConstructors returns constructors in no fixed order, so the class should
                // declare one public constructor, taking the serial. A row that fails to build is
                // logged and skipped.
                Object countdownBanner = countdownBannerClass.getConstructors()[0].newInstance(cursor.getInt(0));

                list.add((CountdownBanner) countdownBanner);

            } catch (Exception ex) {
                Log.e(TAG, "getString", ex);
            }
        }

    }
}
