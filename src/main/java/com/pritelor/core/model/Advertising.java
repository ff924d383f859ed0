/*
 * Represents advertising banners held in the advertising_banners table. Each banner's text,
 * picture URL and link URL are loaded lazily by serial the first time a getter needs them.
 * getBottomAds and getBanners fill a FilterSet with an advert type and page, list matching objects
 * through helper().listForFilters, and copy them into Advertising arrays. cursorForFilters turns
 * such a FilterSet into a SELECT DISTINCT serial query with bound ad_type and page conditions,
 * ordered by sponsor and then serial. isBannersForPageSupported reports whether the schedule
 * database has the advertising_links table.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Represents one banner.
 */
public class Advertising extends ScheduleDBObject {

    private static final String TAG = "eb.Advertising";
    private static final String TABLE_NAME = "advertising_banners";

    /**
     * Set only by hydrate, from the link_url column after it passes through
     * StringUtil.validDeepLinkUrl. It stays null until hydrate has run.
     */
    private String mLinkUrl;

    @Override
    @NonNull
    public DataObject createWithUid (@Nullable String uid) {
        // Always returns a new instance. Unlike AttendeeCategory, it does not look in a store
        // cache first.
        return new Advertising (uid);
    }

    protected Advertising (String uid) {
        super (uid);
    }

    @NonNull
    public static DataObject helper () {
        return helper (Advertising.class);
    }

    @Override
    @Nullable
    public String getDbTableName () {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName () {
        return "ad";
    }

    @Override
    @Nullable
    public String getDetailsDisplayType () {
        return "ad";
    }

    @Override
    protected void hydrate () {

        // check already hydrated
        if (mHydrated) {
            return;
        }

        // start as invalid
        mValid = false;

        // get the database
        final SqliteDB db = getDb ();
        // With no database the object stays invalid but is marked hydrated, so later getters do
        // not retry the lookup on every call.
        if (db == null) {

            // no database, nothing to hydrate from
            Log.e (TAG, "hydrate no db");
            mHydrated = true;

            return;
        }

        // select the banner information
        final String tableName = getDbTableName ();
        // The column order text, picture_url, link_url must match the index++ reads below.
        String statement = "SELECT text" +
                            ", picture_url" +
                            ", link_url";

        statement +=  " FROM " + tableName +
                        " WHERE serial = ?";

        // get column data
        Cursor cursor = null;
        try {
            // The serial is bound from mUid as the single ? parameter.
            cursor = db.query (statement, mUid);
            // Only the first matching row is read. If there is no row, mValid stays false while
            // the fields keep their previous values.
            if (cursor.moveToNext ()) {

                // get the values
                int index = 0;
                // The banner text is stored in mName, which getAnalyticsName uses as a fallback.
                mName = SqliteDB.string (cursor, index ++, null);
                mPictureUrl = StringUtil.validHttpUrlOrKey (SqliteDB.string (cursor, index ++, null));
                mLinkUrl = StringUtil.validDeepLinkUrl (SqliteDB.string (cursor, index ++, null));

                // its valid
                mValid = true;
            }
        }
        catch (Exception e) {
            // A failure is logged with the SQL text. mValid is set only as the last step inside
            // the try, so an exception leaves the object invalid, though fields read before the
            // error may already be set.
            Log.e (TAG, Log.currentMethodName () + " " + statement, e);
        }
        finally {
            if (cursor != null) {

                try {
                    // The cursor is closed in finally whether or not the read succeeded. A failure
                    // while closing is logged and not rethrown.
                    cursor.close ();
                }
                catch (SQLiteException e) {
                    Log.e (TAG, Log.currentMethodName () + " close " + statement, e);
                }
            }
        }

        // now hydrated
        mHydrated = true;
    }

    @Override
    @Nullable
    public String getLinkUrl () {

        // check hydrated
        if (!mHydrated) {
            // Lazy load: the first call runs hydrate. After that mHydrated short-circuits it, even
            // if the load failed.
            hydrate ();
        }

        return mLinkUrl;
    }

    @Nullable
    public String getAnalyticsName () {

        if (!mHydrated) {
            hydrate ();
        }


        // Prefers the link URL, then a non-empty name, then the picture URL. Example: link null
        // and name "" gives the picture URL; link null and name "Spring Sale" gives "Spring Sale";
        // any non-null link wins.
        return mLinkUrl == null ? (mName == null || mName.length () == 0 ? mPictureUrl : mName) : mLinkUrl;
    }


    public static Advertising[] getBottomAds () {

        // setup filters for bottom ads
        FilterSet filters = new FilterSet ();
        filters.advertType = "advertising";
        DataObject [] banners = helper ().listForFilters (filters, DataObject.Sort.SORT_DEFAULT);

        // Arrays.copyOf into Advertising[] throws ArrayStoreException if any listed object is not
        // an Advertising.
        return Arrays.copyOf (banners, banners.length, Advertising [].class);
    }

    public static Advertising [] getBanners (@Nullable String page) {

        // setup the filters
        FilterSet filters = new FilterSet ();
        filters.advertPage = page;
        filters.advertType = "banner";

        // select any ads with this page
        DataObject [] banners = helper ().listForFilters (filters, DataObject.Sort.SORT_DEFAULT);
        // The page is retried in plural form only when the first query returns nothing. Example:
        // page "productcategory" loses its last 8 characters and becomes "productcategories".
        if (banners.length == 0 && page != null && page.endsWith ("category")) {

            // fix the page if categories
            filters.advertPage = page.substring (0, page.length () - "category".length ()) + "categories";

            // retry ...
            banners = helper ().listForFilters (filters, DataObject.Sort.SORT_DEFAULT);
        }

        return Arrays.copyOf (banners, banners.length, Advertising [].class);
    }


    public static boolean isBannersForPageSupported () {

        // check ad-links table
        SqliteDB db = Model.sharedInstance ().getScheduleDb ();
        // Returns false when there is no schedule database or when the advertising_links table is
        // missing.
        return db != null && db.tableExists ("advertising_links");
    }

    @Override
    @Nullable
    protected Cursor cursorForFilters (@Nullable FilterSet filters, DataObject.Sort sort, DataObject.Section section) {

        // we need our database
        SqliteDB db = getDb ();
        Cursor cursor = null;

        try {

            // With no database the method returns a null cursor, so callers must handle null.
            if (db != null) {

                String tableName = getDbTableName ();
                String expr = "SELECT DISTINCT ad.serial";
                String joins = "";
                String where = "";
                String from = " FROM " + tableName + " AS ad";
                String orderBy = "";
                ArrayList<Object> values = new ArrayList<> ();

                // Process the section
                switch (section) {

                    // Every section listed here only logs an error, and the section never changes
                    // the query.
                    case SECTION_DEFAULT:

                    case SECTION_NAME_INDEX:

                    case SECTION_NAME_INDEX_FIRST_LETTER:

                    case SECTION_ENTITY_NAME:

                    case SECTION_WHATSON:
                        Log.e (this, "Unsupported section " + section);
                        break;

                    default:
                        break;
                }

                // Process the filters
                if (filters != null) {

                    // advert type
                    String advertType = filters.advertType;
                    // Conditions are appended in the same order as their values, ad_type first and
                    // then page, so each ? lines up with its bound value.
                    if (advertType != null) {

                        where += (where.length () == 0 ? " WHERE" : " AND");
                        where += " ad_type = ?";
                        values.add (advertType);
                    }

                    // advert page
                    String advertPage = filters.advertPage;
                    if (advertPage != null) {

                        where += (where.length () == 0 ? " WHERE" : " AND");
                        where += " page = ?";
                        values.add (advertPage);

                    }
                }

                // Process the sort
                switch (sort) {

                    case SORT_DEFAULT:
                    {
                        // Ads are ordered by sponsor, and serial breaks ties so the order stays
                        // stable.
                        orderBy += " ORDER BY ad.sponsor" +
                                    ", ad.serial";
                    }
                    break;

                    case SORT_NAME:

                    case SORT_DATE:

                    case SORT_DISTANCE:

                    case SORT_TIME_FROM_NOW:
                        // These sorts log an error and add no ORDER BY clause.
                        Log.e (this, "Unsupported sort " + sort);
                        break;

                    default:
                        break;
                }

                // The query
                String query = expr + from + joins + where + orderBy;
                // Example: type "banner", page "home", SORT_DEFAULT gives "SELECT DISTINCT
                // ad.serial FROM advertising_banners AS ad WHERE ad_type = ? AND page = ? ORDER BY
                // ad.sponsor, ad.serial" with values [banner, home].
                cursor = db.query (query, values);
            }
        }
        catch (Exception e) {
            // Query errors are logged, and the cursor returned is whatever was assigned, null if
            // the query threw.
            Log.e (this, Log.currentMethodName (), e);
        }

        return cursor;
    }

}
