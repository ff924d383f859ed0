/*
 * Represents one row of the event_type_category table as a lazily loaded category object.
 * Instances come from createWithUid, which reuses the store's cache, and the getters call hydrate
 * on first use, which reads the row once and adapts its SELECT to whichever optional columns
 * exist. cursorForFilters builds the serial-only query that listForFilters runs, so getChildren
 * lists subcategories and getCategorized lists linked Index records through the same filter
 * mechanism. The grandchildren flag and the categorized count are memoized per instance.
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

public class IndexCategory extends ScheduleDBObject {
	private final static String TABLE_NAME = "event_type_category";
    private static final String TAG = "eb.IndexCategory";

	/**
	 * Looks the uid up in the store cache, keyed by uid plus the "etc" type name, so repeated
	 * calls share one instance and its hydrated fields. A null uid is never cached and is marked
	 * hydrated at once, so hydrate never runs a query with a null serial.
	 */
	public DataObject createWithUid(@Nullable String uid) {
        DataObject ret;
        Store store = getStore();
        if (store != null) {
            ret = store.getCachedObject(uid, getDbTypeName());
            if (ret == null) {
                ret = new IndexCategory(uid);
                if (uid != null) {
                    store.setCachedObject(ret);
                } else {
                    ret.mHydrated = true;
                }
            }
        } else {
            ret = new IndexCategory(uid);
        }
        return ret;
    }

    protected IndexCategory(String uid) {
		super(uid);
	}
	
	public static DataObject helper() {
		return helper(IndexCategory.class);
	}

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return "etc";
    }

    @Override
    @Nullable
    public String getDataExtensionsTableName() {
        return "etc";
    }

	// data
    private String mDesc;
    private String mLeftImageUrl;
    private String mTopRightImageUrl;
	private String mBackgroundColorUrl;
    /**
     * Null means not yet computed; supportsGrandchildren fills it.
     */
    private Boolean mSupportsGrandchildren;
    /**
     * Null until getCategorizedCount first runs the full categorized-record query.
     */
    private Integer mCategorizedCount;
    @Override
    protected void hydrate() {
        if (!mHydrated) {
            // Stays false unless a matching row is read below, so a missing row or a failed query
            // leaves the object invalid.
            mValid = false;

            SqliteDB db = getDb();
            if (db == null) {
                Log.e(TAG, "hydrate no db");
                mHydrated = true;
            } else {
                String dbTableName = getDbTableName();

                String sql = "SELECT name, picture_url, description";

                Log.xpire(TAG, "2015-11-01", "Does not have left_image_url on 2015-05-01 in ignite2015, check again in 6 months");
                // Each optional column is probed before it is added, so the query works against
                // schemas that lack it.
                final boolean haveLeftImageUrl = db.columnExists(dbTableName, "left_image_url");
                if (haveLeftImageUrl) {
                    sql += ", left_image_url";
                }
                Log.xpire(TAG, "2015-11-01", "Does not have top_right_image_url on 2015-05-01 in ignite2015, check again in 6 months");
                final boolean haveTopRightImageUrl = db.columnExists(dbTableName, "top_right_image_url");
                if (haveTopRightImageUrl) {
                    sql += ", top_right_image_url";
                }
				Log.xpire(TAG, "2015-12-01", "Should have background_color by now");
				final boolean haveBackgroundColor = db.columnExists(dbTableName, "background_color");
				if (haveBackgroundColor) {
					sql += ", background_color";
				}

                sql += " FROM " + dbTableName;

                sql += " WHERE serial = ?";

                Cursor c = null;
                try {
                    c = db.query(sql, mUid);
                    if (c.moveToNext()) {
                        mName = SqliteDB.string(c, 0, null);
                        mPictureUrl = StringUtil.validHttpUrlOrKey(c.getString(1));
                        mDesc = SqliteDB.string(c, 2, null);

                        // Optional columns take the next index only when present: if
                        // left_image_url is absent but top_right_image_url exists, the latter is
                        // read from index 3, not 4.
                        int i = 3;
                        mLeftImageUrl = haveLeftImageUrl ? StringUtil.validHttpUrlOrKey(c.getString(i++)) : null;
                        mTopRightImageUrl = haveTopRightImageUrl ? StringUtil.validHttpUrlOrKey(c.getString(i++)) : null;
						mBackgroundColorUrl = haveBackgroundColor ? c.getString(i++) : null;
                        mValid = true;
                    }
                } catch (Exception e) {
                    // A failed query is only logged; the fields keep their earlier values and
                    // mValid stays false.
                    Log.e(TAG, Log.currentMethodName() + " " + sql, e);
                } finally {
                    if (c != null) {
                        try {
                            c.close();
                        } catch (SQLiteException e) {
                            Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
                        }
                    }
                }

                // Set even after a failure, so later getters return the cached nulls rather than
                // retrying the query.
                mHydrated = true;
            }
        }
    }

    @Nullable
    public DataObject getTopFilter() {
        // An empty reference is treated like a missing one and yields no top filter.
        String ref = getColumn("top_filter_ref");
        if (ref != null && ref.length() != 0) {
            return TopFilter.helper().createWithUid(ref);
        } else {
            return null;
        }
    }

	@Nullable
	public String getCellTitle() {
        // Appends the categorized count unless the config hides it, e.g. "Talks (12)"; the first
        // call triggers the full count query.
        return KV.CONFIG_sub_category_event_records_amt_in_cell_hide() ? getName() : getName() + " (" + getCategorizedCount() + ")";
	}
	
	@Nullable
	public String getCellSubtitle() {
        return null;
	}
	
	public boolean getCellShowImage() {
        return false;
	}
	
	public boolean getCellShowLeftImage() {
        return false;
	}

	public boolean getCellShowTopRightImage() {
		return false;
	}

	public int getCellTitleLines() {
        return 1;
	}

    @Nullable
    public String getDesc() {
        if (!mHydrated) {
            hydrate();
        }
        return mDesc;
    }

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
    public String getTopRightImageUrl() {
        if (!mHydrated) {
            hydrate();
        }
        return mTopRightImageUrl;
    }

    @Override
    @Nullable
    public String getTopRightImageBigUrl() {
        if (!mHydrated) {
            hydrate();
        }
        return mTopRightImageUrl;
    }

	@Override
	@Nullable
	public String getBackgroundColorUrl() {
		if (!mHydrated) {
			hydrate();
		}
		return mBackgroundColorUrl;
	}

    @Override
    public boolean supportsGrandchildren() {
        // The answer describes the whole table, not this category, and is cached on this instance
        // after the first check.
        if (mSupportsGrandchildren == null) {
            if (KV.CONFIG_force_multi_level_event_categories()) {
				mSupportsGrandchildren = true;
            } else {
				SqliteDB db = getDb();
				if (db == null) {
					// Returns without caching, so a later call with a database checks again.
					return false;
				}

				// Chains each category to its parent and grandparent; any row with a non-null
				// grandparent proves a three-level hierarchy exists, and LIMIT 1 stops at the
				// first.
				String sql = "SELECT etc.serial FROM event_type_category etc LEFT JOIN event_type_category etc_parent ON etc_parent.serial = etc.parent_ref LEFT JOIN event_type_category etc_grandparent ON etc_grandparent.serial = etc_parent.parent_ref WHERE etc_grandparent.serial IS NOT NULL LIMIT 1";
				String str = db.getString(sql);
				mSupportsGrandchildren = str != null;
			}
        }
        return mSupportsGrandchildren;
    }

	@Override
	@NonNull
	public DataObject[] getChildren() {
        FilterSet filters = new FilterSet();
        filters.parentObj = this;
		// Works through cursorForFilters, where parentObj becomes an etc.parent_ref filter on this
		// uid.
		return listForFilters(filters, Sort.SORT_DEFAULT);
	}

    @Override
    public int getCategorizedCount() {
        if (mCategorizedCount == null) {
            // Counts by loading the whole record list once; the number is then reused until the
            // instance is dropped.
            mCategorizedCount = getCategorized().length;
        }
        return mCategorizedCount;
    }

    @NonNull
    public DataObject[] getCategorized() {
        FilterSet filters = new FilterSet();
        filters.category = this;
        // Delegates to the Index type's own filter query, with this category as the filter.
        return Index.helper().listForFilters(filters, Sort.SORT_DEFAULT);
    }

	// overrides
    @Override
    @Nullable
    protected Cursor cursorForFilters(@Nullable FilterSet filters, Sort sort, Section section) {
        SqliteDB db = getDb();
        Cursor ret = null;
        try {
            if (db != null) {
                String dbTableName = getDbTableName();

                String select = "SELECT DISTINCT etc.serial";
                String where = "";
                String joins = "";
                String from = " FROM " + dbTableName + " AS etc";
                String order = "";
                ArrayList<Object> args = new ArrayList<>();

                // None of the listed sections changes the SQL; each only logs.
                switch (section) {
                    case SECTION_DEFAULT:
                    case SECTION_NAME_INDEX:
                    case SECTION_NAME_INDEX_FIRST_LETTER:
                    case SECTION_ENTITY_NAME:
                    case SECTION_WHATSON:
                        Log.e(this, "Unsupported section " + section);
                        break;
                }

                if (filters != null) {
                    Object[] categories = filters.categories;
                    if (categories != null && categories.length > 0) {
                        // 2015-09-01 should always have event_type_category_closure table by now
                        Log.xpire(this, "2015-09-01", "Should always have event_type_category_closure table by now");
                        // With the closure table, a category matches when any of its descendants
                        // (per closure.child_ref) is one of the filter categories, and the
                        // category list is inlined in the SQL rather than bound as arguments.
                        if (db.tableExists("event_type_category_closure") && !Product.getInstance().isCRF()) {
                            joins += " JOIN event_type_category_closure AS closure ON etc.serial = closure.parent_ref";
                            where += where.length() == 0 ? " WHERE" : " AND";
                            where += " closure.child_ref IN (" + FilterSet.inStatementFromCollection(categories) + ")";
                        } else {
                            // match records linked to the category, its children or its grandchildren
                            joins +=
                                    " LEFT JOIN event_type_event_type_category_links AS links ON etc.serial = links.event_type_category" +
                                    " LEFT JOIN event_type_event_type_category_links AS etetcl0 ON etetcl0.event_type_category = etc.serial" +
                                        " LEFT JOIN event_type_category AS etc_child ON etc_child.parent_ref = etc.serial" +
                                        " LEFT JOIN event_type_event_type_category_links AS etetcl1 ON etetcl1.event_type_category = etc_child.serial" +
                                        " LEFT JOIN event_type_category AS etc_grand_child ON etc_grand_child.parent_ref = etc_child.serial" +
                                        " LEFT JOIN event_type_event_type_category_links AS etetcl2 ON etetcl2.event_type_category = etc_grand_child.serial" +
                                    " JOIN event_type AS et ON (et.serial = etetcl0.event_type OR et.serial = etetcl1.event_type OR et.serial = etetcl2.event_type)";

                            // Keeps only categories whose own, child or grandchild records are
                            // also linked to one of the filter categories; the fallback covers
                            // exactly three levels.
                            joins += " JOIN event_type_event_type_category_links etetcl_filters ON" +
                                    " (etetcl_filters.event_type = etetcl0.event_type OR" +
                                    " etetcl_filters.event_type = etetcl1.event_type OR" +
                                    " etetcl_filters.event_type = etetcl2.event_type)" +
                                    " AND etetcl_filters.event_type_category IN (" + FilterSet.inStatementFromCollection(categories) + ")";
                        }
                    }

                    // Bound arguments are added in the same order as their ? markers are appended:
                    // index uid, then top filter uid, then parent uid.
                    DataObject index = filters.index;
                    if (index != null && index.isReal()) {
                        joins += " JOIN event_type_event_type_category_links AS etetcl_event_filter ON etc.serial = etetcl_event_filter.event_type_category";

                        where += where.length() == 0 ? " WHERE" : " AND";
                        where += " etetcl_event_filter.event_type = ?";
                        args.add(index.getUid());
                    }
                    DataObject topFilter = filters.topFilter;
                    if (topFilter != null && topFilter.isReal()) {
                        String topFilterLinksTable = dbTableName + "_top_filter_links";
                        // Uses the link table when it has a column named after the category table;
                        // otherwise it falls back to the single top_filter_ref column on the
                        // category row.
                        if (db.columnExists(topFilterLinksTable, dbTableName)) {
                            joins += " LEFT JOIN " + topFilterLinksTable + " AS tflt ON tflt." + dbTableName + " = etc.serial";

                            where += where.length() == 0 ? " WHERE" : " AND";
                            where += " tflt.top_filter = ?";
                            args.add(topFilter.getUid());
                        } else {
                            where += where.length() == 0 ? " WHERE" : " AND";
                            where += " etc.top_filter_ref = ?";
                            args.add(topFilter.getUid());
                        }
                    }

                    // An explicit parentObj wins over the category filter when both are set.
                    DataObject parent = filters.parentObj;
                    if (parent == null) {
                        parent = filters.category;
                    }
                    if (parent != null) {
                        where += where.length() == 0 ? " WHERE" : " AND";
                        // A parent that is not real selects root categories, whose parent_ref is
                        // stored as either NULL or 0.
                        if (parent.isReal()) {
                            where += " etc.parent_ref = ?";
                            args.add(parent.getUid());
                        } else {
                            where += " (etc.parent_ref IS NULL OR etc.parent_ref = 0)";
                        }
                    }

                    if (filters.showInFilters) {
                        // 2015-08-01 should have show_in_filters by now
                        Log.xpire(this, "2015-08-01", "Should have show_in_filters by now");
                        // If the column does not exist the flag is silently ignored and no rows
                        // are excluded.
                        if (db.columnExists(dbTableName, "show_in_filters")) {
                            where += where.length() == 0 ? " WHERE" : " AND";
                            where += " etc.show_in_filters = 1";
                        }
                    }

                    if (filters.showInList) {
                        // 2015-08-01 should have show_in_list by now
                        Log.xpire(this, "2015-08-01", "Should have show_in_list by now");
                        if (db.columnExists(dbTableName, "show_in_list")) {
                            where += where.length() == 0 ? " WHERE" : " AND";
                            where += " etc.show_in_list = 1";
                        }
                    }
                }

                switch (sort) {
                    case SORT_DEFAULT:
                    case SORT_NAME:
                        // Sorts by explicit sort order, then case-insensitive name, with serial as
                        // the final tiebreaker so equal names keep a stable order.
                        order += " ORDER BY etc.sort_order, etc.name COLLATE NOCASE, etc.serial";
                        break;
                    case SORT_DATE:
                    // These sorts, and any value not listed, produce no ORDER BY clause.
                    case SORT_DISTANCE:
                    case SORT_TIME_FROM_NOW:
                        Log.e(this, "Unsupported sort " + sort);
                        break;
                }

                // Clause order matters: joins must precede WHERE, and every WHERE fragment starts
                // with " WHERE" or " AND" depending on whether one came before.
                String sql = select + from + joins + where + order;
                ret = db.query(sql, args);
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
        // Null when there is no database or the query threw; callers must handle a missing cursor.
        return ret;
    }
}
