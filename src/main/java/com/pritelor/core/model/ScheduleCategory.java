/*
 * Loads schedule categories from the SQLite table event_category and lists them for filtered
 * views. Instances come from createWithUid, which reuses the store's cache keyed by uid and type
 * name, and each object fills its fields lazily: every image getter calls hydrate once, which
 * queries only the optional columns the database actually has. cursorForFilters builds a SELECT
 * from separate from, join, where and order fragments plus one ordered argument list. getChildren
 * and getCategorized both go through that filter path, the first for sub-categories and the second
 * through the Schedule helper for items in this category.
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

public class ScheduleCategory extends ScheduleDBObject
{
	private static final String TAG = "eb.ScheduleCategory";

	private static final String TABLE_NAME = "event_category";

	private String mLeftImageUrl;
	private String mTopRightImageUrl;
	private String mBackgroundColorUrl;
	/**
	 * Cached result of getCategorized().length; null means not yet computed, and once set it is
	 * never recomputed.
	 */
	private Integer mCategorizedCount;
	/**
	 * Null means not yet decided; set on the first successful call to supportsGrandchildren.
	 */
	private Boolean mSupportsGrandchildren;

	@Override
	@NonNull
	public DataObject createWithUid(@Nullable String uid)
	{
		DataObject result;
		Store store = getStore();
		if (store != null)
		{
			// Returns the cached instance if one exists, so each uid maps to a single shared
			// object.
			result = store.getCachedObject(uid, getDbTypeName());
			if (result == null)
			{
				result = new ScheduleCategory(uid);
				// A null uid has no row to load, so the object is marked hydrated to stop hydrate
				// from querying, and it is not put in the cache.
				if (uid != null)
					store.setCachedObject(result);
				else
					result.mHydrated = true;
			}
		}
		else
			result = new ScheduleCategory(uid);

		return result;
	}

	protected ScheduleCategory(String uid)
	{
		super(uid);
	}

	@NonNull
	public static DataObject helper()
	{
		return helper(ScheduleCategory.class);
	}

	@Override
	@Nullable
	public String getDbTableName()
	{
		return TABLE_NAME;
	}

	@Override
	@Nullable
	public String getDbTypeName()
	{
		return "ec";
	}

	@Override
	protected void hydrate()
	{
		if (mHydrated)
			return;

		// Stays false unless a matching row is read, so a missing row, missing db or query error
		// all leave the object invalid.
		mValid = false;

		SqliteDB db = getDb();
		if (db == null)
		{
			Log.e(TAG, "hydrate no db");
			mHydrated = true;
			return;
		}

		String tableName = getDbTableName();
		String queryStr = "SELECT name, picture_url";
		Boolean leftImageUrlExists = null;
		Boolean topRightImageUrlExists = null;
		Boolean backgroundColorExists = null;

		Log.xpire(TAG, "2015-11-01", "Does not have left_image_url on 2015-05-01 in ignite2015, check again in 6 months");
		// Optional columns are appended in a fixed order; the reading code below must advance
		// index in that same order, or values would land in the wrong fields.
		leftImageUrlExists = db.columnExists(tableName, "left_image_url");
		if (leftImageUrlExists != null && leftImageUrlExists)
			queryStr += ", left_image_url";

		Log.xpire(TAG, "2015-11-01", "Does not have top_right_image_url on 2015-05-01 in ignite2015, check again in 6 months");
		topRightImageUrlExists = db.columnExists(tableName, "top_right_image_url");
		if (topRightImageUrlExists != null && topRightImageUrlExists)
			queryStr += ", top_right_image_url";

		Log.xpire(TAG, "2015-12-01", "Should have background_color by now");
		backgroundColorExists = db.columnExists(tableName, "background_color");
		if (backgroundColorExists != null && backgroundColorExists)
			queryStr += ", background_color";

		Log.xpire(TAG, "2016-02-16", "Should have is_tba by now");
		Boolean isTbaExists = db.columnExists(tableName, "is_tba");
		if (isTbaExists != null && isTbaExists)
			queryStr += ", is_tba";

		// FROM etc
		queryStr += " FROM " + tableName + " WHERE serial = ?";

		Cursor cursor = null;
		try
		{
			cursor = db.query(queryStr, mUid);
			if (cursor.moveToNext())
			{
				int index = 0;
				mName = SqliteDB.string(cursor, index++, null);
				mPictureUrl = StringUtil.validHttpUrlOrKey(cursor.getString(index++));
				mLeftImageUrl = (leftImageUrlExists != null && leftImageUrlExists)
						? StringUtil.validHttpUrlOrKey(cursor.getString(index++))
						: null;
				mTopRightImageUrl = (topRightImageUrlExists != null && topRightImageUrlExists)
						? StringUtil.validHttpUrlOrKey(cursor.getString(index++))
						: null;
				mBackgroundColorUrl = (backgroundColorExists != null && backgroundColorExists)
						? cursor.getString(index++)
						: null;

				// Finished
				mValid = true;
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, Log.currentMethodName() + " " + queryStr, ex);
		}
		finally
		{
			if (cursor != null)
			{
				try
				{ cursor.close(); }
				catch (SQLiteException ex)
				{ Log.e(TAG, Log.currentMethodName() + " close " + queryStr, ex); }
			}
		}

		// Finished
		mHydrated = true;
	}

	@Override
	@Nullable
	public String getCellTitle()
	{
		// With the count shown, a category named Keynotes with 12 items reads "Keynotes (12)"; the
		// count comes from getCategorizedCount, which runs a full listing the first time.
		return !KV.CONFIG_sub_category_event_records_amt_in_cell_hide()
				? (getName() + " " + "(" + getCategorizedCount() + ")")
				: getName();
	}

	@Override
	@Nullable
	public String getCellSubtitle()
	{
		return null;
	}

	@Override
	public boolean getCellShowImage()
	{
		return false;
	}

	@Override
	public boolean getCellShowLeftImage()
	{
		return false;
	}

	@Override
	public boolean getCellShowTopRightImage()
	{
		return false;
	}

	@Override
	public int getCellTitleLines()
	{
		return 1;
	}

	@Override
	public int getCellSubtitleLines()
	{
		return 1;
	}

	@Override
	@Nullable
	public String getPictureUrl()
	{
		if (!mHydrated)
			hydrate();
		return mPictureUrl;
	}

	@Override
	@Nullable
	public String getLeftImageUrl()
	{
		if (!mHydrated)
			hydrate();
		return mLeftImageUrl;
	}

	@Override
	@Nullable
	public String getTopRightImageUrl()
	{
		if (!mHydrated)
			hydrate();
		return mTopRightImageUrl;
	}

	@Override
	@Nullable
	public String getTopRightImageBigUrl()
	{
		if (!mHydrated)
			hydrate();
		// Returns the same value as getTopRightImageUrl; no separate big-image column is read.
		return mTopRightImageUrl;
	}

	@Override
	@Nullable
	public String getBackgroundColorUrl()
	{
		if (!mHydrated)
			hydrate();
		return mBackgroundColorUrl;
	}

	@Override
	public boolean supportsGrandchildren()
	{
		if (mSupportsGrandchildren == null)
		{
			if (KV.CONFIG_force_multi_level_event_categories())
			{
				mSupportsGrandchildren = true;
			}
			else
			{
				SqliteDB db = getDb();
				// Returns false without caching, so a later call retries once a db is available.
				if (db == null)
					return false;

				// Finds any category that has both a parent and a grandparent; one such row means
				// the data is at least three levels deep.
				String query = "SELECT ec.serial FROM event_category ec "
						+ "LEFT JOIN event_category ec_parent ON ec_parent.serial = ec.parent_ref "
						+ "LEFT JOIN event_category ec_grandparent ON ec_grandparent.serial = ec_parent.parent_ref "
						+ "WHERE ec_grandparent.serial IS NOT NULL LIMIT 1";
				String grandchild = db.getString(query);
				mSupportsGrandchildren = (grandchild != null);
			}
		}
		return mSupportsGrandchildren;
	}

	@NonNull
	@Override
	public DataObject[] getChildren()
	{
		FilterSet filters = new FilterSet();
		filters.parentObj = this;
		// The parentObj filter becomes "ec.parent_ref = ?" with this uid in cursorForFilters,
		// giving direct sub-categories only.
		return listForFilters(filters, Sort.SORT_DEFAULT);
	}

	@Override
	public int getCategorizedCount()
	{
		if (mCategorizedCount == null)
			mCategorizedCount = getCategorized().length;
		return mCategorizedCount;
	}

	@NonNull
	@Override
	public DataObject[] getCategorized()
	{
		FilterSet filters = new FilterSet();
		filters.category = this;
		// Lists Schedule objects rather than categories, using the category filter of the Schedule
		// helper.
		return Schedule.helper().listForFilters(filters, Sort.SORT_DEFAULT);
	}

	@Override
	@Nullable
	protected Cursor cursorForFilters(@Nullable FilterSet filters, Sort sort, Section section)
	{
		Cursor cursor = null;

		SqliteDB db = getDb();
		try
		{
			if (db != null)
			{
				String tableName = getDbTableName();
				String sql = "SELECT DISTINCT ec.serial",
						where = "",
						join = "",
						from = " FROM " + tableName + " AS ec",
						order = "";
				ArrayList<Object> args = new ArrayList<>();

				// Every section listed here only logs an error and changes nothing; the query is
				// built the same way for any section.
				switch (section)
				{
					case SECTION_DEFAULT:
					case SECTION_NAME_INDEX:
					case SECTION_NAME_INDEX_FIRST_LETTER:
					case SECTION_ENTITY_NAME:
					case SECTION_WHATSON:
						Log.e(this, "Unsupported section " + section);
						break;
				}

				if (filters != null)
				{
					// Date and or categories
					Object[] categories = filters.categories;
					Date timeStart = filters.timeStart;
					String timeOnlyStart = filters.timeOnlyStart;

					// Date and or type
					if ((categories != null && categories.length > 0)
							|| timeStart != null
							|| timeOnlyStart != null)
					{
						// Join Record
						if (db.tableExists("event_category_closure")
								&& !Product.getInstance().isCRF())
						{
							join += " JOIN event_category_closure AS closure ON ec.serial = closure.parent_ref"
									+ " JOIN event_event_category_links links ON closure.child_ref = links.event_category"
									+ " JOIN event e ON (e.serial = links.event)";
						}
						else
						{
							join += " LEFT JOIN event_event_category_links AS links ON ec.serial = links.event_category"
									+ " LEFT JOIN event_event_category_links eecl0 ON eecl0.event_category = ec.serial"
									+ " LEFT JOIN event_category ec_child ON ec_child.parent_ref = ec.serial"
									+ " LEFT JOIN event_event_category_links eecl1 ON eecl1.event_category = ec_child.serial"
									+ " LEFT JOIN event_category ec_grand_child ON ec_grand_child.parent_ref = ec_child.serial"
									+ " LEFT JOIN event_event_category_links eecl2 ON eecl2.event_category = ec_grand_child.serial"
									+ " JOIN event e ON (e.serial = eecl0.event OR e.serial = eecl1.event OR e.serial = eecl2.event)";
						}

						// Date/time joins
						if (timeStart != null)
						{
							// Extends the ON clause of the preceding "JOIN event e", so events
							// outside the range drop out of the join. These are the only
							// placeholders inside join, and they are added before any where
							// argument, which keeps args in the same order as the ? marks in the
							// final SQL.
							join += " AND e.time_start >= ?";
							args.add(timeStart);

							if (filters.timeStop != null)
							{
								join += " AND e.time_start < ?";
								args.add(filters.timeStop);
							}
						}
						else if (timeOnlyStart != null)
						{
							// Compute UTC offset in seconds (+/-###) applied to time_start
							Date now = Model.currentDateTime();
							int utcOffset = DateUtil.utcOffsetSeconds(now);
							// The sign is added only for non-negative offsets because
							// Integer.toString already gives negatives a minus. An offset of 3600
							// becomes "+3600" and SQLite evaluates TIME(e.time_start,'+3600
							// seconds'); -18000 becomes "-18000".
							String utcOffsetHHMMSS = (utcOffset >= 0 ? "+" : "") + Integer.toString(utcOffset);

							// Add WHERE if needed
							where += where.length() == 0 ? " WHERE" : " AND";

							// Time only filter
							where += " (TIME(e.time_start,'" + utcOffsetHHMMSS + " seconds') >= ?"
									+ " AND TIME(e.time_start,'" + utcOffsetHHMMSS + " seconds') < ?)";
							args.add(timeOnlyStart);
							args.add(filters.timeOnlyStop);
						}

						if (categories != null && categories.length > 0)
						{
							if (db.tableExists("event_category_closure")
									&& !Product.getInstance().isCRF())
							{
								// Category ids are written into the SQL by
								// inStatementFromCollection rather than bound, so no args entry is
								// added. The event must also be linked to one of the filter
								// categories.
								join += " JOIN event_event_category_links eecl_filters"
										+ " ON eecl_filters.event = e.serial"
										+ " AND eecl_filters.event_category IN (" + FilterSet.inStatementFromCollection(categories) + ")";
							}
							else
							{
								join += " JOIN event_event_category_links eecl_filters"
										+ " ON (eecl_filters.event = eecl0.event OR eecl_filters.event = eecl1.event OR eecl_filters.event = eecl2.event)"
										+ " AND eecl_filters.event_category IN (" + FilterSet.inStatementFromCollection(categories) + ")";
							}
						}
					}

					// Add schedule filter as necessary
					DataObject schedule = filters.schedule;
					if (schedule != null && schedule.isReal())
					{
						// Join record links
						join += " JOIN event_event_category_links AS eecl_event_filter ON ec.serial = eecl_event_filter.event_category";

						// Add WHERE if needed
						where += where.length() == 0 ? " WHERE" : " AND";

						// Schedule
						where += " eecl_event_filter.event = ?";
						args.add(schedule.getUid());
					}

					// Top filter
					DataObject topFilter = filters.topFilter;
					if (topFilter != null && topFilter.isReal())
					{
						String tflTableName = tableName + "_top_filter_links";
						// Checks whether the link table has a column named after the category
						// table; if so the top filter is matched through links, otherwise through
						// ec.top_filter_ref.
						Boolean tableExists = db.columnExists(tflTableName, tableName);
						if (tableExists != null && tableExists)
						{
							// Link record
							join += " LEFT JOIN " + tflTableName + " AS tflt ON tflt." + tableName + " = ec.serial";

							// Add WHERE if needed
							where += where.length() == 0 ? " WHERE" : " AND";

							where += " tflt.top_filter = ?";
							args.add(topFilter.getUid());
						}
						else
						{
							// Add WHERE if needed
							where += where.length() == 0 ? " WHERE" : " AND";

							where += " ec.top_filter_ref = ?";
							args.add(topFilter.getUid());
						}
					}

					// Add event category filter as necessary
					DataObject parentObj = filters.parentObj;
					// An explicit parent takes priority; a category filter is used as the parent
					// only when parentObj is absent.
					if (parentObj == null)
						parentObj = filters.category;

					if (parentObj != null)
					{
						// Add WHERE if needed
						where += where.length() == 0 ? " WHERE" : " AND";

						// A non-real parent selects root categories, whose parent_ref is stored
						// either as NULL or as 0.
						if (parentObj.isReal())
						{
							where += " ec.parent_ref = ?";
							args.add(parentObj.getUid());
						}
						else
						{
							where += " (ec.parent_ref IS NULL OR ec.parent_ref = 0)";
						}
					}

					// Show in filter
					Boolean hasColumn;
					if (filters.showInFilters)
					{
						Log.xpire(this, "2015-08-01", "Should have show_in_filters by now");
						// Each show_* condition applies only when its column exists; on a database
						// without the column the filter is silently skipped.
						hasColumn = db.columnExists(tableName, "show_in_filters");
						if (hasColumn != null && hasColumn)
						{
							// Add WHERE if needed
							where += where.length() == 0 ? " WHERE" : " AND";
							where += " ec.show_in_filters = 1";
						}
					}

					// Show on list
					if (filters.showInList)
					{
						Log.xpire(this, "2015-08-01", "Should have show_in_list by now");
						hasColumn = db.columnExists(tableName, "show_in_list");
						if (hasColumn != null && hasColumn)
						{
							// Add WHERE if needed
							where += where.length() == 0 ? " WHERE" : " AND";
							where += " ec.show_in_list = 1";
						}
					}

					// Show on detail
					if (filters.showOnDetail)
					{
						Log.xpire(this, "2016-02-01", "Should have show_on_detail by now");
						hasColumn = db.columnExists(tableName, "show_on_detail");
						if (hasColumn != null && hasColumn)
						{
							// Add WHERE if needed
							where += where.length() == 0 ? " WHERE" : " AND";
							where += " ec.show_on_detail = 1";
						}
					}
				}

				switch (sort)
				{
					case SORT_DEFAULT:
					case SORT_NAME:
					{
						// Ties on sort_order fall back to the case-insensitive name, then to
						// serial, so the order is deterministic.
						order += " ORDER BY ec.sort_order, ec.name COLLATE NOCASE, ec.serial";
					}
					break;

					case SORT_DATE:
					case SORT_DISTANCE:
					case SORT_TIME_FROM_NOW:
						// These sorts only log an error and leave order empty, so rows come back
						// in SQLite's own order.
						Log.e(this, "Unsupported sort " + sort);
						break;
				}

				// SQL
				sql += from;
				sql += join;
				sql += where;
				sql += order;
				// DISTINCT on ec.serial is needed because the joins yield one row per matching
				// event or link.
				cursor = db.query(sql, args);
			}
		}
		catch (Exception ex)
		{
			Log.e(this, Log.currentMethodName(), ex);
			// Any failure in building or running the query is logged and reported to callers as a
			// null cursor.
			cursor = null;
		}

		return cursor;
	}
}
