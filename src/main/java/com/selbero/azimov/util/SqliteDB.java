package com.selbero.azimov.util;

import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.model.Database;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;
import java.util.Date;

/**
 * The app's handle on an SQLite database (the event database, or a user database it is given).
 */
public class SqliteDB {

    /**
     * Password of the databases (they are shipped unencrypted)
     */
    private static final String DB_PASSWORD = "";

    private SQLiteDatabase mDb;

    public SqliteDB() {
    }

    public SqliteDB(SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * Open the database file (read/write), closing the one held before.
     */
    public void open(File file) {
        close();
        mDb = SQLiteDatabase.openDatabase(file.getAbsolutePath(), DB_PASSWORD, null, SQLiteDatabase.OPEN_READWRITE);
    }

    public void close() {
        if (mDb != null) {
            if (mDb.isOpen()) {
                mDb.close();
            }
            mDb = null;
        }
    }

    public SQLiteDatabase getSQLiteDatabase() {
        return mDb;
    }

    public Cursor query(String sql) {
        return mDb.rawQuery(sql, null);
    }

    public Cursor query(String sql, String[] args) {
        return mDb.rawQuery(sql, args);
    }

    public Cursor query(SqlQuery query) {
        return mDb.rawQuery(query.getSql(), query.getSqlArgs());
    }

    public Cursor select(String table, String[] projection, String selection, String[] selectionArgs,
                         String groupBy, String having, String orderBy) {
        return mDb.query(table, projection, selection, selectionArgs, groupBy, having, orderBy);
    }

    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    /**
     * @return the first column of the first row of the query, or null
     */
    public String getString(String sql) {
        Cursor cursor = query(sql);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the first column of the first row of the query, or null
     */
    public String getString(SqlQuery query) {
        Cursor cursor = query(query);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the column of the first row matching, or the default value when none or null
     */
    public String getString(String table, String column, String selection, String[] selectionArgs,
                            String groupBy, String having, String orderBy, String defaultValue) {
        Cursor cursor = select(table, new String[]{column}, selection, selectionArgs, groupBy, having, orderBy);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : defaultValue;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the column of the first row matching, or the default value when none or null
     */
    public Integer getInt(String table, String column, String selection, String[] selectionArgs,
                          String groupBy, String having, String orderBy, Integer defaultValue) {
        Cursor cursor = select(table, new String[]{column}, selection, selectionArgs, groupBy, having, orderBy);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? Integer.valueOf(cursor.getInt(0)) : defaultValue;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the column of the first row matching, or null
     */
    public byte[] getBlob(String table, String column, String selection, String[] selectionArgs,
                          String groupBy, String having, String orderBy) {
        Cursor cursor = select(table, new String[]{column}, selection, selectionArgs, groupBy, having, orderBy);
        try {
            return cursor.moveToFirst() ? blob(cursor, 0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the first column of the first row of the query as a number, or null
     */
    public Double get_double(String sql) {
        Cursor cursor = query(sql);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? Double.valueOf(cursor.getDouble(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the first column of the first row of the query, or null
     */
    public byte[] get_blob(String sql) {
        Cursor cursor = query(sql);
        try {
            return cursor.moveToFirst() ? blob(cursor, 0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the first column of the first row of the query as a date, or null
     */
    public Date get_datetime(String sql) {
        Cursor cursor = query(sql);
        try {
            return cursor.moveToFirst() ? datetime(cursor, 0) : null;
        } finally {
            cursor.close();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // cursor and value helpers

    /**
     * @return the string value of the column, the default when null or empty
     */
    public static String string(Cursor cursor, int column, String defaultValue) {
        String value = cursor.getString(column);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    public static byte[] blob(Cursor cursor, int column) {
        return cursor.isNull(column) ? null : cursor.getBlob(column);
    }

    /**
     * @return the int value of the column, 0 when null or not a number
     */
    public static int safe_int(Cursor cursor, int column) {
        if (cursor.isNull(column)) {
            return 0;
        }
        try {
            return Integer.parseInt(cursor.getString(column).trim());
        } catch (NumberFormatException e) {
            return cursor.getInt(column);
        }
    }

    /**
     * @return the date stored in the column (UTC "yyyy-MM-dd HH:mm:ss"), or null
     */
    public static Date datetime(Cursor cursor, int column) {
        return cursor.isNull(column) ? null : DateUtil.datetime_from_utc(cursor.getString(column));
    }

    /**
     * @return the date in the format of the database's datetime columns (UTC "yyyy-MM-dd HH:mm:ss")
     */
    public static String datetime(Date date) {
        return DateUtil.getDatetimeAsUtcIsoString(date);
    }

    /**
     * @return "?,?,...,?" with count placeholders
     */
    public static String makePlaceholders(int count) {
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < count; i++) {
            placeholders.append(i == 0 ? "?" : ",?");
        }
        return placeholders.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // schema helpers

    public static boolean tableExists(SqliteDB db, String table) {
        if (db == null || db.mDb == null || TextUtils.isEmpty(table)) {
            return false;
        }
        String schema = "main";
        int dot = table.indexOf('.');
        if (dot > 0) {
            schema = table.substring(0, dot);
            table = table.substring(dot + 1);
            if (!isDatabaseAttached(db, schema, null)) {
                return false;
            }
        }
        Cursor cursor = db.query("SELECT name FROM " + schema + ".sqlite_master WHERE type IN ('table','view') AND name = ?",
                new String[]{table});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * @param field the column, optionally prefixed by "table."
     */
    public static boolean fieldExists(SqliteDB db, String table, String field) {
        if (db == null || db.mDb == null) {
            return false;
        }
        int dot = field.lastIndexOf('.');
        if (dot >= 0) {
            field = field.substring(dot + 1);
        }
        Cursor cursor = db.query("PRAGMA table_info(" + table + ")");
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                if (field.equalsIgnoreCase(cursor.getString(nameIndex))) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * fieldExists on the event database
     */
    public static boolean fieldExists(String table, String field) {
        return fieldExists(Database.getDB(), table, field);
    }

    /**
     * @param alias name under which the database is attached
     * @param path  file of the attached database, null for any
     */
    public static boolean isDatabaseAttached(SqliteDB db, String alias, String path) {
        if (db == null || db.mDb == null) {
            return false;
        }
        Cursor cursor = db.query("PRAGMA database_list");
        try {
            while (cursor.moveToNext()) {
                if (alias.equals(cursor.getString(1)) && (path == null || path.equals(cursor.getString(2)))) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }
}
