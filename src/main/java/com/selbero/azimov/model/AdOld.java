package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;

import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.Schedule_F;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NavUtil;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;
import java.util.List;

/**
 * Advertising of the lists: the banners shown at the top of a page, and the footer ads
 * cycled by {@link #PROVIDER}.
 */
public class AdOld extends Ad {

    private static final String TAG = AdOld.class.getSimpleName();

    public static final String LINKS_TABLE_NAME = "advertising_links";

    /**
     * The page of the schedule (what's on) in the advertising links
     */
    private static final String PAGE_EVENTS = "events";

    /**
     * Cycles through the footer ads (ad_type 'advertising')
     */
    public static final Provider PROVIDER = new Provider();

    public AdOld(long serial) {
        super(serial);
    }

    /**
     * @return how long a footer ad stays visible
     */
    public static int getBannerAdDurationMs() {
        return (int) (Settings.getDouble("INFO_banner_ad_duration_secs", 4.0) * 1000);
    }

    /**
     * @return the period at which footer ads are shown
     */
    public static int getBannerAdFrequencyMs() {
        return (int) (Settings.getDouble("INFO_banner_ad_frequency_secs", 90.0) * 1000);
    }

    /**
     * @return how long no footer ad is shown between two ads
     */
    public static int getBannerAdHideDurationMs() {
        return Math.max(getBannerAdFrequencyMs() - getBannerAdDurationMs(), 0);
    }

    /**
     * The top banners of a page: the banners linked to the page of the fragment in advertising_links.
     * Without links, the schedule shows all the banners and the other pages none.
     */
    public static ArrayList<IBanner> getBannersForPage(Context context, Fragment fragment) {
        ArrayList<IBanner> banners = new ArrayList<IBanner>();
        String page = getPage(fragment);

        SqliteDB db = Database.getDB(context);
        boolean haveLinks = SqliteDB.tableExists(db, LINKS_TABLE_NAME) && !DataObject.isTableEmpty(context, LINKS_TABLE_NAME);
        String order = SqliteDB.fieldExists(db, TABLE_NAME, "sort_order") ? " ORDER BY sort_order" : " ORDER BY serial";

        Cursor c = null;
        try {
            if (haveLinks && page != null) {
                c = db.query("SELECT serial FROM " + TABLE_NAME + " JOIN " + LINKS_TABLE_NAME
                        + " ON serial = serial_ref AND page = ? WHERE ad_type LIKE ?" + order, new String[]{page, "banner"});
            } else if (!haveLinks && PAGE_EVENTS.equals(page)) {
                c = db.query("SELECT serial FROM " + TABLE_NAME + " WHERE ad_type LIKE ?" + order, new String[]{"banner"});
            }
            while (c != null && c.moveToNext()) {
                banners.add(new AdOld(c.getLong(0)));
            }
        } catch (Throwable t) {
            Log.e(TAG + ".getBannersForPage(" + page + ")", t.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return banners;
    }

    /**
     * @return the advertising page of the fragment: "events" for the schedule, else its nav path without slash
     */
    private static String getPage(Fragment fragment) {
        if (fragment instanceof Schedule_F) {
            return PAGE_EVENTS;
        }
        Nav nav = NavUtil.getNavFromArgs(fragment.getArguments());
        if (nav == null || nav.getPath() == null) {
            return null;
        }
        return nav.getPath().replace("/", "");
    }

    /**
     * Serves the footer ads in turn
     */
    public static class Provider {

        private final List<Long> mSerials = new ArrayList<Long>();
        private int mIndex = -1;

        /**
         * Loads the footer ads of the current database
         */
        public synchronized void init() {
            mSerials.clear();
            mIndex = -1;
            Cursor c = null;
            try {
                SqliteDB db = Database.getDB();
                if (db != null && SqliteDB.tableExists(db, TABLE_NAME)) {
                    String order = SqliteDB.fieldExists(db, TABLE_NAME, "sort_order") ? " ORDER BY sort_order" : " ORDER BY serial";
                    c = db.query("SELECT serial FROM " + TABLE_NAME + " WHERE ad_type LIKE ?" + order, new String[]{"advertising"});
                    while (c.moveToNext()) {
                        mSerials.add(c.getLong(0));
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG + ".PROVIDER.init()", t.toString());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        public synchronized boolean hasAd() {
            return !mSerials.isEmpty();
        }

        /**
         * @return the next footer ad, or null if there is none
         */
        public synchronized AdOld next() {
            if (mSerials.isEmpty()) {
                return null;
            }
            mIndex = (mIndex + 1) % mSerials.size();
            return new AdOld(mSerials.get(mIndex));
        }
    }
}
