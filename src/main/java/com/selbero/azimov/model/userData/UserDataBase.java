/*
 * Base class for the user-data tables, giving every subclass the same encrypted database from
 * UserData. Column reads select the row whose _id is the object's serial, in the table that
 * getTableName returns. Query is a builder: with sets the table and columns, the optional setters
 * each return the builder, and getCursor runs the query.
 */
package com.selbero.azimov.model.userData;

import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.util.SqliteDB;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * A model to encapsulate user data storage
 */
public abstract class UserDataBase extends DataObject {

    /**
     * Returns null here, so the inherited getString and getInt query no table unless a subclass
     * overrides this.
     */
    @Override
    public String getTableName() {
        return null;
    }

    @Override
    protected void do_hydrate() {

    }

    protected UserDataBase() {
    }

    protected UserDataBase(long serial) {
        super(serial);
    }

    public static SQLiteDatabase getDb() {
        return UserData.getInstance().getdb();
    }

    /**
     * Ignores the context and returns the same database as getDb().
     */
    @Deprecated
    /**
     * Use getDb() instead.
     */
    public static SQLiteDatabase getDb(Context context) {
        return UserData.getInstance().getdb();
    }


    /**
     * A SQLite error, such as a missing column, yields defaultVal instead of an exception.
     */
    @Override
    public String getString(String col, String defaultVal) {
        SqliteDB db = new SqliteDB(UserDataBase.getDb());
        try {
            return db.getString(getTableName(), col, " _id = ?", new String[]{String.valueOf(serial())}, null, null, null, defaultVal);
        } catch (net.sqlcipher.database.SQLiteException e) {
            // a column the user data table does not have (e.g. original_serial)
            return defaultVal;
        }
    }

    /**
     * Unlike getString, SQLite errors are not caught here.
     */
    @Override
    public Integer getInt(String col, Integer defaultVal) {
        SqliteDB db = new SqliteDB(UserDataBase.getDb());
        return db.getInt(getTableName(), col, "_id = ?", new String[]{String.valueOf(serial())}, null, null, null, defaultVal);
    }

    public static class Query {
        private String mTableName;
        private String mWhere;
        private String[] mWhereArgs;
        private String[] mSelect;
        private String mGroupBy;
        private String mHaving;
        private String mOrderBy;
        private String mLimit;

        public static Query with(String table, String[] selects) {
            Query q = new Query();
            q.mSelect = selects;

            q.mTableName = table;

            return q;
        }

        public Query where(String where) {
            mWhere = where;
            return this;
        }

        public Query whereArgs(String[] args) {
            mWhereArgs = args;
            return this;
        }

        public Query groupBy(String groupBy) {
            mGroupBy = groupBy;
            return this;
        }

        public Query having(String having) {
            mHaving = having;
            return this;
        }

        public Query orderBy(String orderBy) {
            mOrderBy = orderBy;
            return this;
        }

        public Query limit(String limit) {
            mLimit = limit;
            return this;
        }

        /**
         * Unset parts stay null, which leaves those clauses out; the caller must close the cursor.
         */
        public Cursor getCursor() {
            return UserDataBase.getDb().query(mTableName, mSelect, mWhere, mWhereArgs, mGroupBy, mHaving, mOrderBy, mLimit);
        }
    }

}
