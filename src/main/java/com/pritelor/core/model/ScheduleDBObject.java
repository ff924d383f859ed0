/*
 * Base for data objects stored in the shared schedule database, where each object is a row of its
 * subclass's table keyed by `serial`, which is the uid. Name, picture URL and display type are
 * cached in fields that `hydrate()` fills lazily on first access. Other values are fetched with a
 * single-column query on every call, and an absent column yields null instead of an error.
 * `existsInDb` consults the store's cache before querying the table.
 */
package com.pritelor.core.model;

import android.support.annotation.Nullable;

import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

public abstract class ScheduleDBObject extends DataObject
{
    /**
     * Column that maps an object to a serial from another source; it is optional in the table.
     */
    private static final String ORIGINAL_SERIAL = "original_serial";

    /**
     * Filled by `hydrate()`; read only through getters that hydrate first.
     */
    protected String mName;
    protected String mPictureUrl;
    protected String mDetailsDisplayType;

    protected ScheduleDBObject(final String uid)
    {
        super(uid, Model.sharedInstance().getLocalStore());
    }

    @Override
    public boolean existsInDb(@Nullable final String uid)
    {
        if(uid!=null)
        {
            // if we have a store, check there and then the DB
            final Store store = mStore!=null ? mStore.get() : null;
            // A cached object counts as existing, so the database is not queried.
            if(store!=null && store.getCachedObject(uid, getDbTypeName())!=null)
            {
                return true;
            }

            final SqliteDB db = getDb();
            if(db!=null)
            {
                final String sql =
                    String.format("SELECT serial FROM %s WHERE serial = ?",
                                  getDbTableName());
                // A returned serial means the row exists. A null uid or a missing database gives
                // false.
                final String serial = db.getString(sql, uid);
                return serial!=null;
            }
        }
        return false;
    }

    @Nullable
    @Override
    protected String getUidForOriginalSerial(@Nullable final String serial)
    {
        String retUid = null;

        final SqliteDB db = getDb();
        // Gives null when the serial is empty or the table lacks the `original_serial` column;
        // otherwise it looks up the row's own serial by its original one.
        if(db!=null && serial!=null && serial.length()>0 && db.columnExists(getDbTableName(), ORIGINAL_SERIAL))
        {
            retUid = db.getString(String.format("SELECT serial FROM %s WHERE %s = ?", getDbTableName(), ORIGINAL_SERIAL), serial);
        }
        return retUid;
    }

    @Nullable
    @Override
    public String getOriginalSerial()
    {
        return getColumn(ORIGINAL_SERIAL);
    }

    @Nullable
    @Override
    public String getName()
    {
        // Hydrating on first access lets a freshly constructed object be cheap until a cached
        // field is needed.
        if(!mHydrated)
        {
            hydrate();
        }
        return mName;
    }

    @Nullable
    @Override
    public String getPictureUrl()
    {
        if(!mHydrated)
        {
            hydrate();
        }
        return mPictureUrl;
    }

    @Nullable
    @Override
    public String getPictureBigUrl()
    {
        return getColumn("picture_big_url");
    }

    @Nullable
    @Override
    public String getDetailsDisplayType()
    {
        if(!mHydrated)
        {
            hydrate();
        }
        return mDetailsDisplayType;
    }

    @Nullable
    @Override
    public String getDesc()
    {
        return getColumn("description");
    }

    @Nullable
    @Override
    public String getAccessRestriction()
    {
        return getColumn("access_restriction");
    }

    @Nullable
    @Override
    public String getAccessEffect()
    {
        return getColumn("access_effect");
    }

    /**
     * Column names are concatenated into the SQL, so the `columnExists` check runs first. The
     * result is null when there is no database, no uid, an empty name or an absent column, and
     * callers treat that as "no value".
     */
    @Nullable
    protected String getColumn(@Nullable final String columnName)
    {
        String retVal = null;

        final SqliteDB db = getDb();
        if(db!=null &&
            mUid!=null &&
            columnName!=null && columnName.length()>0 &&
            db.columnExists(getDbTableName(), columnName))
        {
            final String sql = "SELECT "+columnName+" FROM "+getDbTableName()+" WHERE serial = ?";
            retVal = db.getString(sql, mUid);
        }

        return retVal;
    }

    /**
     * Typed variants convert the string result with `StringUtil`, passing `defVal` along.
     */
    protected boolean getColumn(@Nullable final String columnName, final boolean defVal)
    {
        return StringUtil.booleanValue(getColumn(columnName), defVal);
    }

    protected int getColumn(@Nullable final String columnName, final int defVal)
    {
        return StringUtil.intValue(getColumn(columnName), defVal);
    }

    @Nullable
    protected SqliteDB getDb()
    {
        // Every lookup in this class, and the data-extensions database, resolves to this shared
        // schedule database at call time.
        return Model.sharedInstance().getScheduleDb();
    }

    @Nullable
    @Override
    public SqliteDB getDataExtensionsDb()
    {
        return getDb();
    }
}
