/*
 * Represents one row of the venue_category table. It loads the row's name and image URLs lazily,
 * and it builds the SQL that lists categories under a FilterSet. Instances come from
 * createWithUid, which reuses the store's cache keyed by uid and the "vc" type name. The accessors
 * call hydrate on first use, and hydrate marks the object hydrated whether or not the read
 * succeeded. cursorForFilters assembles the FROM, JOIN, WHERE and ORDER BY strings separately and
 * joins them at the end, choosing link tables, closure tables or direct reference columns by which
 * tables, columns and link rows exist when it runs.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;

public class VenueCategory extends ScheduleDBObject {

    private static final String TAG = "eb.VenueCategory";
    private static final String TABLE_NAME = "venue_category";

    /**
     * Stays null when the table has no left_image_url column, because hydrate only reads it when
     * that column exists.
     */
    private String mLeftImageUrl;
    private String mPinPictureUrl;

    // Counts
    private Integer mCategorizedCount;

    // Constructors

    @NonNull
    public static DataObject helper() { return helper(VenueCategory.class); }

    // Identity

    @Override
    @Nullable
    public String getDbTypeName() { return "vc"; }
    @Override
    @Nullable
    public String getDbTableName() { return TABLE_NAME; }

    /**
     * Returns null for every input, so a lookup by original serial never finds a category through
     * this class.
     */
    @Override
    @Nullable
    public DataObject findByOriginalSerial(String originalSerial) {
        return null;
    }

    /**
     * Looks in the store cache under the uid and the "vc" type name first, so repeated calls with
     * one uid share one instance while a store exists. Without a store, each call builds a new,
     * uncached object.
     */
    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        DataObject object = null;
        Store store = getStore();
        if (store != null) {
            object = store.getCachedObject(uid, getDbTypeName());
            if (object == null) {
                object = new VenueCategory(uid);
                // A null uid is never cached. Such an object is marked hydrated instead, so its
                // accessors never query the database for a row that cannot exist.
                if (uid != null) {
                    store.setCachedObject(object);
                } else {
                    object.mHydrated = true;
                }
            }
        } else {
            object = new VenueCategory(uid);
        }
        return object;
    }

    protected VenueCategory(String uid) {
        super(uid);
    }

    // Data - retrieval

    @Override
    protected void hydrate() {
        if (mHydrated) {
            return;
        }
        // Cleared before reading so the object ends up valid only when a matching row is found; a
        // missing row or a failed query leaves it invalid.
        mValid = false;
        SqliteDB db = getDb();
        if (db == null) {
            Log.e(TAG, "hydrate no db");
            // Marking hydrated even with no database stops every later accessor call from retrying
            // and logging again.
            mHydrated = true;
            return;
        }
        String tableName = getDbTableName();
        String sql = "SELECT name, picture_url, pin_picture_url";
        Log.xpire(TAG, "2015-11-01", "Does not have left_image_url on 2015-05-01 in ignite2015, check again in 6 months");
        // The column is checked at run time, so older databases without left_image_url still get a
        // working query with only three columns.
        boolean hasLeftImageUrl = db.columnExists(tableName, "left_image_url");
        if (hasLeftImageUrl) {
            sql += ", left_image_url";
        }
        sql += " FROM " + tableName + " WHERE serial = ?";
        Cursor cursor = null;
        try {
            cursor = db.query(sql, mUid);
            if (cursor.moveToNext()) {
                mName = SqliteDB.string(cursor, 0, null);
                mPictureUrl = StringUtil.validHttpUrlOrKey(cursor.getString(1));
                mPinPictureUrl = StringUtil.validHttpUrlOrKey(cursor.getString(2));
                // Index 3 exists in the cursor only when the column was added to the SELECT above,
                // hence the same flag guards the read.
                mLeftImageUrl = hasLeftImageUrl ? StringUtil.validHttpUrlOrKey(cursor.getString(3)) : null;
                mValid = true;
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName() + " " + sql, e);
        } finally {
            // Closing sits in its own try so a close failure is logged without masking the query
            // result or skipping the hydrated flag below.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (SQLiteException e) {
                Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
            }
        }
        // Set after both success and failure, so hydrate reads the database at most once per
        // object.
        mHydrated = true;
    }

    // PickerItem

    @Override
    @Nullable
    public String getCellTitle() {
        // When this configuration check is true, the cell shows only the name. Otherwise the venue
        // count is appended; for example, a category named Food with 12 venues shows "Food (12)".
        if (KV.CONFIG_sub_category_event_records_amt_in_cell_hide()) {
            return getName();
        }
        return getName() + " (" + getCategorizedCount() + ")";
    }

    @Override
    @Nullable
    public String getCellSubtitle() {
        return null;
    }

    @Override
    public boolean getCellShowImage() {
        return false;
    }

    @Override
    public boolean getCellShowLeftImage() {
        return false;
    }

    @Override
    public boolean getCellShowTopRightImage() {
        return false;
    }

    @Override
    public int getCellTitleLines() {
        return 1;
    }

    @Override
    public int getCellSubtitleLines() {
        return 1;
    }

    // Accessors

    @Override
    @Nullable
    public String getPictureUrl() {
        if (!mHydrated) {
            hydrate();
        }
        return mPictureUrl;
    }

    @Override
    @Nullable
    public String getLeftImageUrl() {
        if (!mHydrated) {
            hydrate();
        }
        return mLeftImageUrl;
    }

    @Override
    @Nullable
    public String getPinPictureUrl() {
        if (!mHydrated) {
            hydrate();
        }
        return mPinPictureUrl;
    }

    // Relationship - down

    @Override
    @NonNull
    public DataObject[] getChildren() {
        // Setting parentObj to this makes cursorForFilters add "vc.parent_ref = ?" with this uid,
        // or the root condition if this object is not real, so only direct sub-categories are
        // returned.
        FilterSet filters = new FilterSet();
        filters.parentObj = this;
        return listForFilters(filters, Sort.SORT_DEFAULT);
    }

    // Categorization

    @Override
    public int getCategorizedCount() {
        // The count is computed once by loading the whole venue list and taking its length, then
        // reused on later calls from this instance.
        if (mCategorizedCount == null) {
            mCategorizedCount = getCategorized().length;
        }
        return mCategorizedCount;
    }

    @Override
    @NonNull
    public DataObject[] getCategorized() {
        // The filter goes to the Venue helper, not to this class's query, so the category-to-venue
        // matching is done by the venue side.
        FilterSet filters = new FilterSet();
        filters.category = this;
        return Venue.helper().listForFilters(filters, Sort.SORT_DEFAULT);
    }

    @Override
    @Nullable
    protected Cursor cursorForFilters(@Nullable FilterSet filters, DataObject.Sort sort, Section section) {
        SqliteDB db = getDb();
        try {
            // A null database or any exception thrown while building or running the query yields a
            // null cursor, so callers must handle null.
            if (db == null) {
                return null;
            }

            // Tables and joins
            String tableName = getDbTableName();
            // DISTINCT is needed because joins to link, venue and event tables can match many rows
            // per category, and each category must appear once.
            String sql = "SELECT DISTINCT vc.serial";
            String from = " FROM " + tableName + " AS vc";
            String join = "";
            String where = "";
            String orderBy = "";
            ArrayList<Object> args = new ArrayList<>();

            // Sections
            switch (section) {
                // These sections only log an error; the query still runs with no section grouping.
                case SECTION_DEFAULT:
                case SECTION_NAME_INDEX:
                case SECTION_NAME_INDEX_FIRST_LETTER:
                case SECTION_ENTITY_NAME:
                case SECTION_WHATSON:
                    Log.e(this, "Unsupported section " + section);
                    break;
                default:
                    break;
            }

            // Filters
            if (filters != null) {
                DataObject filterMapRegion = filters.mapRegion;
                Object[] filterCategories = filters.categories;
                // This count runs on every call with filters. Any row in the venue link table
                // switches venue matching from the venue's single venue_category_ref column to the
                // many-to-many link table.
                boolean hasLinks = db.getInt("SELECT COUNT(*) FROM venue_venue_category_links") > 0;
                // Categories and maps
                if ((filterCategories != null && filterCategories.length > 0) ||
                        (filterMapRegion != null && filterMapRegion.isReal())) {
                    if (hasLinks) {
                        Log.xpire(this, "2015-09-01", "Should always have venue_category_closure table by now");
                        // The closure path needs both the closure table and a product that is not
                        // CRF. The filter then keeps a category when any of its closure child_ref
                        // entries is among the filter categories.
                        if (db.tableExists("venue_category_closure") && !Product.getInstance().isCRF()) {
                            if (filterCategories != null && filterCategories.length > 0) {
                                join += " JOIN venue_category_closure AS closure ON vc.serial = closure.parent_ref";
                                where += (where.length() == 0 ? " WHERE" : " AND");
                                where += " closure.child_ref IN (" + FilterSet.inStatementFromCollection(filterCategories) + ")";
                            }
                            if (filterMapRegion != null && filterMapRegion.isReal()) {
                                join += " JOIN venue AS v ON (vc.serial = v.venue_category_ref)";
                            }
                        } else {
                            // Without the closure table, the hierarchy is walked by hand to three
                            // levels: venues linked to the category, to its children, and to its
                            // grandchildren all count. Deeper descendants are not reached.
                            join += " LEFT JOIN venue_venue_category_links AS links ON vc.serial = links.venue_category" +
                                    " LEFT JOIN venue_venue_category_links AS vvcl0 ON vvcl0.venue_category = vc.serial" +
                                    " LEFT JOIN venue_category AS vc_child ON vc_child.parent_ref = vc.serial" +
                                    " LEFT JOIN venue_venue_category_links AS vvcl1 ON vvcl1.venue_category = vc_child.serial" +
                                    " LEFT JOIN venue_category AS vc_grand_child ON vc_grand_child.parent_ref = vc_child.serial" +
                                    " LEFT JOIN venue_venue_category_links AS vvcl2 ON vvcl2.venue_category = vc_grand_child.serial" +
                                    " JOIN venue AS v ON (v.serial = vvcl0.venue OR v.serial = vvcl1.venue OR v.serial = vvcl2.venue)";
                            if (filterCategories != null && filterCategories.length > 0) {
                                join += " JOIN venue_venue_category_links AS vvcl_filters ON (vvcl_filters.venue = vvcl0.venue OR vvcl_filters.venue = vvcl1.venue OR vvcl_filters.venue = vvcl2.venue) AND vvcl_filters.venue_category IN (" + FilterSet.inStatementFromCollection(filterCategories) + ")";
                            }
                        }
                    } else {
                        // Without any link rows, each venue names one category directly, so the
                        // category filter compares that single reference against the list.
                        join += " JOIN venue AS v ON (vc.serial = v.venue_category_ref)";
                        if (filterCategories != null && filterCategories.length > 0) {
                            where += (where.length() == 0 ? " WHERE" : " AND");
                            where += " v.venue_category_ref IN (" + FilterSet.inStatementFromCollection(filterCategories) + ")";
                        }
                    }
                    // Maps
                    if (filterMapRegion != null && filterMapRegion.isReal()) {
                        // This relies on the alias v joined in each branch above whenever a real
                        // map region is given, and it keeps categories that have at least one
                        // venue linked to that region.
                        join += " JOIN venue_map_region_links AS vmrl ON (v.serial = vmrl.venue)";
                        where += (where.length() == 0 ? " WHERE" : " AND");
                        where += " vmrl.map_region = ?";
                        args.add(filterMapRegion.getUid());
                    }
                }
                // Time and categories
                Date filterTimeStart = filters.timeStart;
                String filterTimeStartOnly = filters.timeOnlyStart;
                // Event joins are added when categories or a start time are given, using the
                // closure table when present and the product is not CRF, otherwise three explicit
                // hierarchy levels as for venues.
                if ((filterCategories != null && filterCategories.length > 0) || (filterTimeStart != null || filterTimeStartOnly != null)) {
                    // use the categories table if there for complex lookup
                    // CRF - don't use the categories table
                    if (db.tableExists("event_category_closure") && !Product.getInstance().isCRF()) {
                        join += " JOIN event_category_closure AS closure ON ec.serial = closure.parent_ref";
                        join += " JOIN event_event_category_links links ON closure.child_ref = links.event_category";
                        join += " JOIN event e ON (e.serial = links.event)";
                    } else {
                        // Categories
                        join += " LEFT JOIN event_event_category_links AS links ON ec.serial = links.event_category" +
                                " LEFT JOIN event_event_category_links eecl0 ON eecl0.event_category = ec.serial" +
                                " LEFT JOIN event_category ec_child ON ec_child.parent_ref = ec.serial" +
                                " LEFT JOIN event_event_category_links eecl1 ON eecl1.event_category = ec_child.serial" +
                                " LEFT JOIN event_category ec_grand_child ON ec_grand_child.parent_ref = ec_child.serial" +
                                " LEFT JOIN event_event_category_links eecl2 ON eecl2.event_category = ec_grand_child.serial" +
                                " JOIN event e ON (e.serial = eecl0.event OR e.serial = eecl1.event OR e.serial = eecl2.event)";
                    }
                    // Start time of event - filter
                    if (filterTimeStart != null) {
                        // The start bound is inclusive and the stop bound exclusive; the stop
                        // bound is applied only together with a start date.
                        join += " AND e.time_start >= ?";
                        args.add(filterTimeStart);
                        if (filters.timeStop != null) {
                            join += " AND e.time_start < ?";
                            args.add(filters.timeStop);
                        }
                    } else if (filterTimeStartOnly != null) {
                        // The offset is written as a signed SQLite time modifier. Integer.toString
                        // already prints the minus sign, so only non-negative values get a plus:
                        // 3600 becomes "+3600" and -18000 stays "-18000". The event time is
                        // shifted to local clock time before comparing against the time-only
                        // bounds.
                        int offset = DateUtil.utcOffsetSeconds(Model.currentDateTime());
                        String offsetStr = (offset >= 0 ? "+" : "") + Integer.toString(offset);
                        where += where.length() == 0 ? " WHERE" : " AND";
                        where += " (TIME(e.time_start,'" + offsetStr + " seconds') >= ? AND TIME(e.time_start,'" + offsetStr + " seconds') < ?)";
                        args.add(filterTimeStartOnly);
                        args.add(filters.timeOnlyStop);
                    }
                    // Filter for one or more categories (AND)
                    if (filterCategories != null && filterCategories.length > 0) {
                        if (db.tableExists("event_category_closure") && !Product.getInstance().isCRF()) {
                            join += " JOIN event_event_category_links eecl_filters ON eecl_filters.event = e.serial AND eecl_filters.event_category IN (" + FilterSet.inStatementFromCollection(filterCategories) + ")";
                        } else {
                            join += " JOIN event_event_category_links eecl_filters ON (eecl_filters.event = eecl0.event OR eecl_filters.event = eecl1.event OR eecl_filters.event = eecl2.event) AND eecl_filters.event_category IN (" + FilterSet.inStatementFromCollection(filterCategories) + ")";
                        }
                    }
                }
                // Venues
                DataObject filterVenue = filters.venue;
                // A real venue restricts the result to categories of that venue, through the link
                // table when link rows exist, otherwise through the venue's own category
                // reference.
                if (filterVenue != null && filterVenue.isReal()) {
                    if (hasLinks) {
                        join += " JOIN venue_venue_category_links AS vvcl_venue_filter ON vc.serial = vvcl_venue_filter.venue_category";
                        where += (where.length() == 0 ? " WHERE" : " AND");
                        where += " vvcl_venue_filter.venue = ?";
                        args.add(filterVenue.getUid());
                    } else {
                        join += " JOIN venue AS v_filter ON (vc.serial = v_filter.venue_category_ref)";
                        where += (where.length() == 0 ? " WHERE" : " AND");
                        where += " v_filter.serial = ?";
                        args.add(filterVenue.getUid());
                    }
                }
                // Top filter
                DataObject topFilter = filters.topFilter;
                if (topFilter != null && topFilter.isReal()) {
                    // The separate-table form is chosen when a table named
                    // venue_category_top_filter_links has a venue_category column; otherwise the
                    // category row's own top_filter_ref column is compared.
                    String linksTableName = tableName + "_top_filter_links";
                    // Top filter links in a separate table
                    if (db.columnExists(linksTableName, tableName)) {
                        join += " LEFT JOIN " + linksTableName + " AS tflt ON tflt." + tableName + " = vc.serial";
                        where += (where.length() == 0 ? " WHERE" : " AND");
                        where += " tflt.top_filter = ?";
                        args.add(topFilter.getUid());
                    } else {
                        // Top filter links on the object itself
                        where += (where.length() == 0 ? " WHERE" : " AND");
                        where += " vc.top_filter_ref = ?";
                        args.add(topFilter.getUid());
                    }
                }
                // Parent
                DataObject parentObj = filters.parentObj;
                // When no parent is set, filters.category is used as the parent, so the two fields
                // mean the same here.
                if (parentObj == null) {
                    // Alias
                    parentObj = filters.category;
                }
                if (parentObj != null) {
                    where += (where.length() == 0 ? " WHERE" : " AND");
                    // A real parent matches its uid exactly. A non-real parent selects root
                    // categories, whose parent_ref is NULL or 0.
                    if (parentObj.isReal()) {
                        // Simple non-NULL value for object
                        where += " vc.parent_ref = ?";
                        args.add(parentObj.getUid());
                    } else {
                        where += " (vc.parent_ref IS NULL OR vc.parent_ref = 0)";
                    }
                }
                // Show in venue filters
                if (filters.showInFilters) {
                    Log.xpire(this, "2015-08-01", "Should have show_in_filters by now");
                    // If the column is absent, no restriction is added and every category passes
                    // this flag.
                    if (db.columnExists(tableName, "show_in_filters")) {
                        where += (where.length() == 0 ? " WHERE" : " AND");
                        where += " vc.show_in_filters = 1";
                    }
                }
                // Show in venue list
                if (filters.showInList) {
                    Log.xpire(this, "2015-08-01", "Should have show_in_list by now");
                    if (db.columnExists(tableName, "show_in_list")) {
                        where += (where.length() == 0 ? " WHERE" : " AND");
                        where += " vc.show_in_list = 1";
                    }
                }
            }

            // Sort
            switch (sort) {
                case SORT_DEFAULT:
                case SORT_NAME:
                    // The category's own sort_order comes first, then case-insensitive name, and
                    // serial last so rows with equal order and name still come out in a fixed
                    // order.
                    orderBy += " ORDER BY vc.sort_order, vc.name COLLATE NOCASE, vc.serial";
                    break;
                case SORT_DATE:
                case SORT_DISTANCE:
                    // Date and distance have no meaning for categories, so no ORDER BY is added
                    // and the database's own row order is returned.
                    Log.e(this, "Unsupported sort " + sort);
                    break;
                default:
                    break;
            }

            // Construct SQL
            sql += from;
            sql += join;
            sql += where;
            sql += orderBy;

            return db.query(sql, args);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
        return null;
    }
}
