package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.HashSet;
import java.util.Set;

import net.sqlcipher.SQLException;

/**
 * The category table
 * 
 */
public class Category extends DataObject {

    public static String TAG = "Category";
    public static String KEY_SERIAL = "com.selbero.azimov.model.Category.KEY_SERIAL";

    /**
     * Built lazily per instance because the SQL embeds this instance's table name.
     */
    private DataObject.RowQuery HYDRATE_QUERY;

    // category fields
    private String mSortOrder;
    private int mTopFilterRef;
    private String mTableName;

    /**
     * Constructor
     * 
     * @param tableName the table name of the corresponding serial
     * @param serial the serial id
     */
    public Category(String tableName, long serial) {
        super(serial);
        this.mTableName = tableName;
    }

    @Override
    public String getTableName() {
        return mTableName;
    }

    /**
     * hydrates this object
     */
    @Override
    protected void do_hydrate() {
        if (HYDRATE_QUERY == null) {
            initQuery();
        }

        HYDRATE_QUERY.run(this);
    }

    /**
     * Constructs the hydrate query
     */
    protected void initQuery() {

        // SELECT
        String sql = "";
        // The column order here must match the indexes read in onRow below.
        sql += "SELECT name, picture_url,  sort_order, top_filter_ref ";

        // FROM
        sql += " FROM " + mTableName + " ";

        // WHERE
        sql += "WHERE serial = ?1";

        // set the query
        HYDRATE_QUERY = new DataObject.RowQuery(sql) {

            @Override
            protected String signature(DataObject obj) {
                return "hydrate( " + obj.serial() + " )";
            }

            @Override
            protected void onRow(DataObject obj, Cursor row) throws SQLException {

                Category cat = (Category) (obj);

                cat.mName = SqliteDB.string(row, 0, null);
                cat.mPicture_url = SqliteDB.string(row, 1, null);
                cat.mSortOrder = SqliteDB.string(row, 2, null);
                cat.mTopFilterRef = SqliteDB.safe_int(row, 3);

                reset();
            }
        };
    }

    /**
     * Get the name of the specified category
     * 
     * @param tableName the table name that the serial refers to
     * @param serial the categories serial
     * @return the category name
     */
    public static String getName(String tableName, long serial) {
        // The serial is written into the SQL directly. A missing row yields the empty default.
        final String sql = "SELECT name FROM " + tableName + " WHERE serial=" + serial;
        return db_ascii(sql, "");
    }

    /**
     * Get the parent serial of the specified category
     * 
     * @param tableName the table name that the child serial refers to
     * @param childSerial the child category's serial
     * @return the parent category serial
     */
    public static long getParentSerial(String tableName, long childSerial) {
        final String sql = "SELECT parent_ref FROM " + tableName + " WHERE serial=" + childSerial;
        // Returns 0 when the category has no row.
        return db_int(sql, 0);
    }

    /**
     * Check if current category has children.
     * 
     * @param context the context
     * @return true if has children
     */
    public boolean hasChildren(Context context) {

        boolean hasChildren = false;
        // Any database error is logged and reported as no children.
        try {
            Cursor cursor = Database.getDB(context)
                    .query("SELECT COUNT(*) FROM " + getTableName() + " WHERE parent_ref=" + serial());

            // COUNT(*) returns a single row, so this loop runs once.
            while (cursor.moveToNext()) {
                hasChildren = cursor.getInt(0) > 0;
            }

            cursor.close();
        }
        catch (Throwable t) {
            Log.e(TAG, "hasChildren( " + serial() + " )", t);
        }

        return hasChildren;
    }

    /**
     * Get the category's immediate children
     * 
     * @param context the context
     */
    public Set<Long> getChildren(Context context) {
        // Empty when there are no children or the query fails.
        Set<Long> children = new HashSet<Long>();

        try {
            Cursor cursor = Database.getDB(context)
                    .query("SELECT serial FROM " + getTableName() + " WHERE parent_ref=" + serial());

            while (cursor.moveToNext()) {
                children.add(cursor.getLong(0));
            }

            cursor.close();
        }
        catch (Throwable t) {
            Log.e(TAG, "hasChildren( " + serial() + " )", t);
        }

        return children;
    }

    /**
     * For the current category, get the corresponding leaves categories. These
     * results are taken 2 levels down the tree.
     * 
     * @param context the context
     * @return the serial ids category's leaves as a Set
     */
    public Set<Long> getLeavesCategories(Context context) {
        // The default depth of 2 gathers children and grandchildren.
        return getLeavesCategories(context, 2);
    }

    /**
     * For the current category, get the corresponding leaves categories.
     * 
     * @param context the context
     * @param levelsDeep how many levels to get down the tree
     * @return the serial ids category's leaves as a Set
     */
    public Set<Long> getLeavesCategories(Context context, int levelsDeep) {

        Set<Long> leaves = new HashSet<Long>();
        try {
            // build the query
            SqlQuery sqlQuery = new SqlQuery();

            String filterCondition = "";

            // only restrict to categories shown in filters when the column exists
            if (SqliteDB.fieldExists(Database.getDB(), getTableName(), "show_in_filters")) {
                filterCondition = " AND show_in_filters=1";
            }
            else {
                filterCondition = "AND 1";
            }

            // direct children of this category
            sqlQuery.sqlAppend("SELECT ec.serial FROM " + getTableName() + " ec WHERE (   ec.parent_ref = ? ");
            // The same serial is bound once per placeholder, so an argument is appended with each
            // clause that adds a ?.
            String serial = Integer.toString(serial());
            sqlQuery.sqlArgsAppend(serial);

            // add level 1
            if (levelsDeep > 1) {
                sqlQuery.sqlAppend("   OR ec.parent_ref IN (SELECT serial FROM " + getTableName() + " WHERE parent_ref = ?)" + filterCondition);
                sqlQuery.sqlArgsAppend(serial);
            }

            // add level 2
            if (levelsDeep > 2) {
                sqlQuery.sqlAppend("   OR ec.parent_ref in (SELECT serial FROM " + getTableName() + " WHERE parent_ref IN "
                        + "(SELECT serial FROM " + getTableName() + " WHERE parent_ref = ?))");
                sqlQuery.sqlArgsAppend(serial);
            }

            // exclude categories that are parents themselves
            sqlQuery.sqlAppend(" ) " + "AND ec.serial NOT IN ("
                    + "SELECT parent_ref FROM " + getTableName() + " WHERE 1 " + filterCondition + ")");

            // cursor
            Cursor cursor = Database.getDB(context).query(sqlQuery);
            if (cursor != null) {
                // The NOT IN clause has removed every serial that is some row's parent_ref, so
                // only leaves are collected.
                while (cursor.moveToNext()) {
                    leaves.add(cursor.getLong(0));
                }

                cursor.close();
            }
        }
        catch (Throwable t) {
            // Errors are logged, and whatever was collected so far is returned, possibly an empty
            // set.
            Log.e(TAG, "getLeavesCategories", t);
        }

        return leaves;
    }
}
