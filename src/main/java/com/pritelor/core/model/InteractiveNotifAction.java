/*
 * Wraps one row of interactive_notif_action as a data object whose title, identifier, three flags
 * and deep link are read once by hydrate on the first getter call. cursorForFilters builds the
 * list query that listForFilters runs, filtering on set name and action identifier, and
 * findInteractiveActionSetId combines both filters into one lookup.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;

import java.util.ArrayList;

/**
 * Notification action with its configuration as a data object.
 */
public class InteractiveNotifAction extends ScheduleDBObject {

	private final static String TABLE_NAME = "interactive_notif_action";
	private static final String TAG = "eb.InteractiveNotifAction";

	/**
	 * No store cache here: each call builds a fresh instance that will run its own hydrate query.
	 */
	public DataObject createWithUid(@Nullable String uid) {
        return new InteractiveNotifAction(uid);
    }

    protected InteractiveNotifAction(String uid) {
		super(uid);
	}
	
	@NonNull
	public static DataObject helper() {
		return helper(InteractiveNotifAction.class);
	}

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return "ina";
    }

    private String mIdentifier;
    private String mLinkUrl;
	private boolean mIsDesctructive;
	private boolean mIsForegroundActionMode;
	private boolean mIsAuthenticationRequired;

    @Override
    protected void hydrate() {
        if (!mHydrated) {
            // Becomes true only when the row is found; a missing row or an exception leaves it
            // false.
            mValid = false;

            SqliteDB db = getDb();
            if (db == null) {
                Log.e(TAG, "hydrate no db");
                mHydrated = true;
            } else {
                String dbTableName = getDbTableName();

                // Column order fixes the cursor indexes read below, from 0 for title to 5 for
                // deep_link.
                String sql = "SELECT title, identifier, destructive, foreground_activiation_mode, authentication_required, deep_link";

                sql += " FROM " + dbTableName;

                sql += " WHERE serial = ?";

                Cursor c = null;
                try {
                    c = db.query(sql, mUid);
                    if (c.moveToNext()) {
                        mName = SqliteDB.string(c, 0, null);
                        mIdentifier = SqliteDB.string(c, 1, null);
                        // Missing flag values default to false.
                        mIsDesctructive = SqliteDB.bool(c, 2, false);
                        mIsForegroundActionMode = SqliteDB.bool(c, 3, false);
                        mIsAuthenticationRequired = SqliteDB.bool(c, 4, false);
                        mLinkUrl = SqliteDB.string(c, 5, null);
                        mValid = true;
                    }
                } catch (Exception e) {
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

                // Marked hydrated even on failure, so getters do not retry and return the default
                // values.
                mHydrated = true;
            }
        }
    }

    @Nullable
    public String getIdentifier() {
        if (!mHydrated) {
            hydrate();
        }
        return mIdentifier;
    }

	public boolean isDestructive() {
		if (!mHydrated) {
			hydrate();
		}
		return mIsDesctructive;
	}

	public boolean isForegroundActionMode() {
		if (!mHydrated) {
			hydrate();
		}
		return mIsForegroundActionMode;
	}

	public boolean isAuthenticationRequired() {
		if (!mHydrated) {
			hydrate();
		}
		return mIsAuthenticationRequired;
	}

    @Override
    @Nullable
    public String getLinkUrl() {
        if (!mHydrated) {
            hydrate();
        }
        return mLinkUrl;
    }

    @Override
    @Nullable
    protected Cursor cursorForFilters(@Nullable FilterSet filters, Sort sort, Section section) {
        SqliteDB db = getDb();
        Cursor ret = null;
        try {
            if (db != null) {
                String dbTableName = getDbTableName();

                String select = "SELECT DISTINCT ina.serial";
                String where = "";
                String joins = "";
                String from = " FROM " + dbTableName + " AS ina";
                String order = "";
                ArrayList<Object> args = new ArrayList<>();

                // The section argument never changes the query; the listed values only log.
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
					// Each filter is added only when non-null, so a null set or action name widens
					// the match instead of requiring NULL.
					if (filters.interactiveNotifSetIdName != null) {
						where += where.length() == 0 ? " WHERE" : " AND";
						where += " ina.set_identifier_name = ?";
						args.add(filters.interactiveNotifSetIdName);
					}
					if (filters.interactiveNotifActionIdName != null) {
						where += where.length() == 0 ? " WHERE" : " AND";
						where += " ina.identifier = ?";
						args.add(filters.interactiveNotifActionIdName);
					}
				}

                // Sorts not listed here, such as the SORT_NONE used below, add no ORDER BY and log
                // nothing.
                switch (sort) {
                    case SORT_DEFAULT:
                        order += " ORDER BY ina.serial";
                        break;
                    case SORT_NAME:
                    case SORT_DATE:
                    case SORT_DISTANCE:
                    case SORT_TIME_FROM_NOW:
                        Log.e(this, "Unsupported sort " + sort);
                        break;
                }

                // Placeholders are appended in the same order as args, set name before identifier.
                String sql = select + from + joins + where + order;
                ret = db.query(sql, args);
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
        // Null if there is no database or the query failed.
        return ret;
    }

	/**
	 * Returns the actions matching both names, e.g. set "reply" with action "open"; passing null
	 * for either drops that condition.
	 */
	@NonNull
	public DataObject[] findInteractiveActionSetId(String setIdName, String actionName) {
		FilterSet filters = new FilterSet();
		filters.interactiveNotifSetIdName = setIdName;
		filters.interactiveNotifActionIdName = actionName;
		return listForFilters(filters, Sort.SORT_NONE);
	}

}
