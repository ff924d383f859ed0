/*
 * Wraps one SQLite database file and opens it either through SQLCipher or through the platform
 * SQLite API, chosen by a process-wide flag that initialize() sets. It offers raw and structured
 * queries, statement execution, script batches, transactions, and attaching and detaching other
 * database files. Every data call reads the handle into a local, checks it with isOpen and casts
 * it to whichever API the flag selects. Helpers such as getString or getStrings open a cursor,
 * read column 0 or 1 through the static cursor converters and close it, logging failures instead
 * of throwing. A per-table column cache serves columnExists and is cleared by batch and by a
 * reset, while dump writes the schema and rows out as an SQL script.
 */
package com.pritelor.core.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Call initialize() once before any open(), then open(), use the query and execute methods, and
 * close(); until initialize() runs, the flag stays false and the platform SQLite API is used.
 */
public class SqliteDB {
    // for debugging
    private static final String TAG = "eb.SqliteDB";

    // whether we use sqlcipher or not, determined at initialize()
    private static boolean mUseSqlCipher;

    // Cache of shortcuts to table schemas
    private final Map<String, HashMap<String, String>> mSchemaTables = new HashMap<>();
    public static final String FILE_EXT = ".sqlite";

    // can be either a
    // android.database.sqlite.SQLiteDatabase or
    // net.sqlcipher.database.SQLiteDatabase
    private Object mDb;
    /**
     * Set only by a successful open() and cleared by resetDb(). isOpen() requires it, so while it
     * is false every query, execute and transaction call fails with "DB closed", even if mDb still
     * holds a handle.
     */
    private boolean mIsOpen;
    /**
     * Also serves as the lock for open(), resetDb() and asyncResetDb(), so an open cannot
     * interleave with a reset on this object.
     */
    private final String mUid;
    private final String mName;
    private final String mAlias;
    private final String mEncryptionKey;
    /**
     * open() hands its absolute path to the driver, and attach(SqliteDB) passes it when another
     * instance attaches this database.
     */
    private final File mPath;

    /**
     * Only stores the values; no file is touched until open(), and encryptionKey may be null.
     */
    public SqliteDB(
            @NonNull String uid,
            @NonNull String name,
            @NonNull String alias,
            @NonNull File path,
            @Nullable String encryptionKey
    ) {
        mUid = uid;
        mName = name;
        mAlias = alias;
        mPath = path;
        mEncryptionKey = encryptionKey;
    }

    public static void initialize(Context context) {
        // SQLCipher is not used when running unit tests
        mUseSqlCipher = !Util.isUnitTest();
        // SQLCipher's native libraries have to be loaded before any SQLCipher database is opened,
        // so loading is skipped only on the platform path.
        if (mUseSqlCipher) {
            SQLiteDatabase.loadLibs(context);
        }
    }

    public final String getUid() {
        return mUid;
    }

    public final String getName() {
        return mName;
    }

    public final String getAlias() {
        return mAlias;
    }

    public final File getPath() {
        return mPath;
    }

    public final String getEncryptionKey() {
        return mEncryptionKey;
    }

    /**
     * Override this to give the db version back.
     */
    @Nullable
    public String getVersion() {
        return null;
    }

    public void open() {
        // Holding the mUid lock keeps an open from running in the middle of asyncResetDb's close,
        // delete and reopen sequence.
        synchronized (mUid) {
            try {
                // Both branches open read-write and create the file if it is missing; the
                // SQLCipher branch also passes the key, with null replaced by an empty string.
                mDb = mUseSqlCipher ?
                        SQLiteDatabase.openDatabase(
                                mPath.getAbsolutePath(),
                                mEncryptionKey == null ? "" : mEncryptionKey,
                                null,
                                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY) :
                        android.database.sqlite.SQLiteDatabase.openDatabase(
                                mPath.getAbsolutePath(),
                                null,
                                android.database.sqlite.SQLiteDatabase.OPEN_READWRITE
                                        | android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY
                        );
                // The flag is set only after the open call returns, so a failed open leaves it as
                // it was and a fresh object keeps reporting closed.
                mIsOpen = true;
                Log.i(TAG, "opened " + mAlias);
            } catch (SQLiteException e) {
                // A failed open is only logged; callers find out through goodConnection() or
                // through "DB closed" exceptions on later calls.
                Log.e(TAG, "open", e);
            }
        }
    }

    public void close() {

        // detach all the DBs
        synchronized (mAttachedDbs) {
            // The keys are copied to an array because detach() removes entries from mAttachedDbs,
            // and removing while iterating the live key set would throw
            // ConcurrentModificationException; detach() re-enters the same lock on this thread.
            Object[] dbs = mAttachedDbs.keySet().toArray(new String[mAttachedDbs.size()]);
            for (Object db : dbs) {
                detach((String) db);
            }
        }

        // close if possible
        try {
            // A second close() does nothing because mDb is already null; mIsOpen is left
            // unchanged.
            if (mDb != null) {
                if (mUseSqlCipher) {
                    ((SQLiteDatabase) mDb).close();
                } else {
                    ((android.database.sqlite.SQLiteDatabase) mDb).close();
                }

                android.util.Log.v(TAG, "closed" + mAlias);
                // Nulling the field is what makes isOpen(), and with it every data call, treat the
                // connection as closed.
                mDb = null;
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "close", e);
        }
    }

    /**
     * Takes the handle as an argument so callers can check and then use the same local copy of
     * mDb, even if another thread nulls the field in between. Returns true only when open() has
     * succeeded, no reset is pending, the handle exists and the driver reports it open.
     */
    private boolean isOpen(Object db) {
        if (!mIsOpen || db == null) {
            return false;
        }
        return (
                mUseSqlCipher ?
                        ((SQLiteDatabase) db).isOpen() :
                        ((android.database.sqlite.SQLiteDatabase) db).isOpen()
        );
    }

    /**
     * Returns true when the handle is open and a simple query on sqlite_master runs without
     * throwing; the rows themselves are not inspected. integrityCheckError() uses it to decide
     * whether to open and later close the database.
     */
    public boolean goodConnection() {

        // just test some random SQL and check results
        boolean is_ok = false;

        if (isOpen(mDb)) {
            Cursor rows = null;
            try {
                rows = query("select name from sqlite_master where type='table'");
                is_ok = true;
            } catch (Exception e) {
                Log.d(TAG, e.getLocalizedMessage());
            } finally {
                // Closing in finally makes sure a probe never leaves a cursor open, whether or not
                // the query succeeded.
                if (rows != null) {
                    try {
                        rows.close();
                    } catch (SQLiteException e) {
                        Log.e(TAG, Log.currentMethodName() + " close", e);
                    }
                }
            }
        }

        return is_ok;
    }

    private int openResultSetsCount() {
        // TODO: implement
        return 0;
    }

    /**
     * Runs on the worker thread that resetDb() starts. While openResultSetsCount() reports open
     * result sets, it sleeps 20 ms and calls itself again, still holding the mUid lock.
     */
    private void asyncResetDb() {
        synchronized (mUid) {
            if (openResultSetsCount() > 0) {
                Log.i(TAG,"DB close delayed, " + openResultSetsCount() + " open result sets");
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
                asyncResetDb();
            } else {
                // The reset goes ahead only if nothing reopened the database in the meantime
                // (open() would have set mIsOpen) and there is a handle to close. The order
                // matters: close so the file is released, delete it, drop cached schemas of the
                // deleted tables, then let open() recreate an empty file through
                // CREATE_IF_NECESSARY.
                if (!mIsOpen && mDb != null) {
                    close();
                    try {
                        // A failed delete is only logged, and the reopen still happens on whatever
                        // file remains.
                        FileUtil.delete(mPath);
                    } catch (Exception e) {
                        Log.e(this, Log.currentMethodName(), e);
                    }
                    mSchemaTables.clear();
                    open();
                }
            }
        }
    }

    /**
     * Returns at once, and the wipe and reopen happen on a new thread. Clearing mIsOpen first
     * makes isOpen() false, so calls made before the reopen fail with "DB closed" instead of
     * touching a file that is about to be deleted.
     */
    public void resetDb() {
        synchronized (mUid) {
            mIsOpen = false;		// force no new result sets
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            asyncResetDb();
                        }
                    }
            ).start();
        }
    }

    /**
     * Empties every table listed in sqlite_master but keeps the schema. A failed DELETE is logged
     * and the loop moves on to the next table; if getStrings fails it returns an empty array and
     * nothing is deleted.
     */
    public void clearAllTables() {
        for (String tbl : getStrings("SELECT name FROM sqlite_master WHERE type='table'")) {
            try {
                // "WHERE 1" is always true, so every row is removed.
                execute("DELETE FROM " + tbl + " WHERE 1");
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);

            }
        }
    }

    @NonNull
    private String[] marshalParams(@Nullable Object[] params) {

        int count = params == null ? 0 : params.length;
        String[] args = new String[count];

        if (count > 0) {

            // A lone List argument is spread into its elements, so each element binds to its own
            // placeholder; one List [3, true] yields {"3", "1"}, not a single string for the whole
            // list.
            if (count == 1 && params[0] instanceof List) {
                params = ((List<?>) params[0]).toArray();
                count = params.length;
                args = new String[count];
            }

            for (int i = 0; i < count; i++) {

                Object param = params[i];

                if (param == null) {
                    args[i] = null;
                } else if (param instanceof Date) {
                    args[i] = com.selbero.azimov.util.DateUtil.getDatetimeAsUtcIsoString((Date) param);
                } else if (param instanceof Boolean) {
                    args[i] = ((Boolean) param) ? "1" : "0";
                } else {
                    args[i] = param.toString();
                }
            }
        }

        return args;
    }

    @NonNull
    public final Cursor query(@NonNull String sql, @Nullable Object... params) throws Exception {

        final Object db = mDb;

        if (!isOpen(db)) {
            throw new Exception("DB closed: " + mAlias);
        }

        return (
                mUseSqlCipher ?
                        ((SQLiteDatabase) db).rawQuery(sql, marshalParams(params)) :
                        ((android.database.sqlite.SQLiteDatabase) db).rawQuery(sql, marshalParams(params))
        );
    }

    @NonNull
    public final Cursor query(
            boolean distinct,
            String table,
            String[] columns,
            String selection,
            Object[] selectionArgs,
            String groupBy,
            String having,
            String orderBy,
            String limit
    ) {

        final Object db = mDb;

        if (!isOpen(db)) {
            throw new SQLiteException("DB closed: " + mAlias);
        }

        return (
                mUseSqlCipher ?
                        ((SQLiteDatabase) db).query(
                                distinct,
                                table,
                                columns,
                                selection,
                                marshalParams(selectionArgs),
                                groupBy,
                                having,
                                orderBy,
                                limit
                        ) :
                        ((android.database.sqlite.SQLiteDatabase) db).query(
                                distinct,
                                table,
                                columns,
                                selection,
                                marshalParams(selectionArgs),
                                groupBy,
                                having,
                                orderBy,
                                limit
                        )
        );
    }

    /**
     * Meant for statements that return no rows; arguments bind through marshalParams, and a closed
     * database raises a checked Exception. The schema cache is not cleared here, so a table
     * altered through execute keeps its cached column list in columnExists.
     */
    public final void execute(@NonNull String sql, @Nullable Object... params) throws Exception {

        final Object db = mDb;

        if (!isOpen(db)) {
            throw new Exception("DB closed: " + mAlias);
        }

        if (mUseSqlCipher) {
            ((SQLiteDatabase) db).execSQL(sql, marshalParams(params));
        } else {
            ((android.database.sqlite.SQLiteDatabase) db).execSQL(sql, marshalParams(params));
        }
    }

    /**
     * Runs a multi-statement script with no bind arguments. It splits only at ";\n", so a
     * semicolon not followed by a newline does not start a new statement; each chunk is trimmed
     * and empty chunks are skipped.
     */
    public final void batch(@NonNull String sql) throws Exception {

        final Object db = mDb;

        if (!isOpen(db)) {
            throw new Exception("DB closed: " + mAlias);
        }

        final String[] cmds = sql.split(";\n");

        for (String cmd : cmds) {

            cmd = cmd.trim();

            if (cmd.length() > 0) {

                // remove any comment lines
                if (cmd.startsWith("--")) {
                    int pos = cmd.indexOf("\n");
                    if (pos != -1) {
                        cmd = cmd.substring(pos + 1);
                    }
                }

                // Chooses the driver by the handle's class instead of mUseSqlCipher; both pick the
                // same branch because open() built the handle according to that flag.
                if (db instanceof SQLiteDatabase) {
                    ((SQLiteDatabase) db).execSQL(cmd);
                } else {
                    ((android.database.sqlite.SQLiteDatabase) db).execSQL(cmd);
                }
            }
        }

        // force a schema refresh
        mSchemaTables.clear();
    }

    @Nullable
    public static String string(@NonNull Cursor rows, int colIndex, @Nullable String dflt) {
        String result = rows.getString(colIndex);
        if (result == null || result.equals("")) {
            result = dflt;
        }
        return result;
    }

    /**
     * NULL gives dflt; otherwise the cell's text is parsed by StringUtil.booleanValue with dflt as
     * its fallback, and a SQLiteException while reading also keeps dflt.
     */
    public static boolean bool(@NonNull Cursor rows, int colIndex, boolean dflt) {
        boolean result = dflt;
        if (!rows.isNull(colIndex)) {
            try {
                result = StringUtil.booleanValue(rows.getString(colIndex), dflt);
            } catch (SQLiteException e) {

            }
        }
        return result;
    }

    /**
     * NULL gives 0. If getInt throws, the text is parsed with Integer.parseInt, and text that does
     * not parse gives 0 as well, so a 0 result cannot be told apart from a missing or bad value.
     */
    public static int integer(@NonNull Cursor rows, int colIndex) {
        int result = 0;
        if (!rows.isNull(colIndex)) {
            try {
                result = rows.getInt(colIndex);
            } catch (SQLiteException e) {
                try {
                    String val = rows.getString(colIndex);
                    if (val != null) {
                        result = Integer.parseInt(val);
                    }
                } catch (NumberFormatException nfe) {

                }
            }
        }
        return result;
    }

    /**
     * Same fallbacks as integer(), with long: NULL, unreadable or unparsable cells all give 0.
     */
    public static long lng(@NonNull Cursor rows, int colIndex) {
        long result = 0;
        if (!rows.isNull(colIndex)) {
            try {
                result = rows.getLong(colIndex);
            } catch (SQLiteException e) {
                try {
                    String val = rows.getString(colIndex);
                    if (val != null) {
                        result = Long.parseLong(val);
                    }
                } catch (NumberFormatException nfe) {

                }
            }
        }
        return result;
    }


    @Nullable
    public static Double doubl(@NonNull Cursor rows, int col_index) {
        // Unlike integer() and lng(), a NULL cell yields null instead of 0.
        return rows.isNull(col_index) ? null : rows.getDouble(col_index);
    }

    @Nullable
    public static Date date(@NonNull Cursor rows, int colIndex) {
        // NULL gives null; any other cell is read as text and parsed by DateUtil.dateFromISO.
        return (
                rows.isNull(colIndex) ?
                        null :
                    DateUtil.dateFromISO(rows.getString(colIndex))
        );
    }

    @Nullable
    public static byte[] blob(@NonNull Cursor rows, int colIndex) {
        return (
                rows.isNull(colIndex) ?
                        null :
                            rows.getBlob(colIndex)
        );
    }

    @Nullable
    public static Point point(@NonNull Cursor rows, int xColIndex, int yColIndex) {

        Point result = null;

        if (
                !rows.isNull(xColIndex) &&
                        !rows.isNull(yColIndex)
                ) {
            result = new Point(
                    rows.getInt(xColIndex),
                    rows.getInt(yColIndex)
            );
        }

        return result;
    }

    /**
     * Starts a transaction on the current handle and throws SQLiteException if the database is
     * closed. Every begin needs a matching endTransaction(), called directly or through
     * commitTransaction() or rollbackTransaction().
     */
    public final void beginTransaction() throws SQLiteException {
        final Object db = mDb;

        if (!isOpen(db)) {
            throw new SQLiteException("DB closed: " + mAlias);
        }

        if (mUseSqlCipher) {
            ((SQLiteDatabase) db).beginTransaction();
        } else {
            ((android.database.sqlite.SQLiteDatabase) db).beginTransaction();
        }
    }

    // marks the current transaction as successful,
    // but does not end it - use as part of commitTransaction
    public final void setTransactionSuccessful() throws SQLiteException {
        final Object db = mDb;

        if (!isOpen(db)) {
            throw new SQLiteException("DB closed: " + mAlias);
        }

        if (mUseSqlCipher) {
            ((SQLiteDatabase) db).setTransactionSuccessful();
        } else {
            ((android.database.sqlite.SQLiteDatabase) db).setTransactionSuccessful();
        }
    }

    /**
     * Ends the current transaction, which commits only if setTransactionSuccessful() was called
     * since the begin; otherwise the driver rolls it back.
     */
    public final void endTransaction() throws SQLiteException {
        final Object db = mDb;

        if (!isOpen(db)) {
            throw new SQLiteException("DB closed: " + mAlias);
        }

        if (mUseSqlCipher) {
            ((SQLiteDatabase) db).endTransaction();
        } else {
            ((android.database.sqlite.SQLiteDatabase) db).endTransaction();
        }
    }

    /**
     * Marks success and then ends, so the work is committed. If the database closed in between,
     * setTransactionSuccessful throws and endTransaction is never reached.
     */
    public final void commitTransaction() throws SQLiteException {
        setTransactionSuccessful();
        endTransaction();
    }

    /**
     * Ends without marking success, which makes the driver roll the transaction back.
     */
    public final void rollbackTransaction() throws SQLiteException {
        endTransaction();
    }

    @Nullable
    public final String getString(@NonNull String sql, @Nullable Object... params) {
        String result = null;
        Cursor rows = null;
        try {
            rows = query(sql, params);
            if (rows.moveToNext()) {
                result = string(rows, 0, null);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName() + " " + sql, e);
        } finally {
            if (rows != null) {
                try {
                    rows.close();
                } catch (SQLiteException e) {
                    Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
                }
            }
        }
        return result;
    }

    @NonNull
    public final String[] getStrings(@NonNull String sql, @Nullable Object... params) {
        ArrayList<String> result = new ArrayList<>();
        Cursor rows = null;
        try {
            rows = query(sql, params);
            while (rows.moveToNext()) {
                String val = string(rows, 0, null);
                if (val != null) {
                    result.add(val);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName() + " " + sql, e);
        } finally {
            if (rows != null) {
                try {
                    rows.close();
                } catch (SQLiteException e) {
                    Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    @NonNull
    public final HashSet<String> getStringSet(@NonNull String sql, @Nullable Object... params)
    {
        HashSet<String> result = new HashSet<>();
        Cursor rows = null;
        try {
            rows = query(sql, params);
            while (rows.moveToNext()) {
                String val = string(rows, 0, null);
                if (val != null) {
                    result.add(val);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName() + " " + sql, e);
        } finally {
            if (rows != null) {
                try {
                    rows.close();
                } catch (SQLiteException e) {
                    Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
                }
            }
        }
        return result;
    }

    @NonNull
    public final HashMap<String, String> getStringMap(@NonNull String sql, @Nullable Object... params) {
        HashMap<String, String> result = new HashMap<>();
        Cursor rows = null;
        try {
            rows = query(sql, params);
            while (rows.moveToNext()) {
                String key = string(rows, 0, null);
                String value = string(rows, 1, null);
                result.put(key, value);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName() + " " + sql, e);
        } finally {
            if (rows != null) {
                try {
                    rows.close();
                } catch (SQLiteException e) {
                    Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
                }
            }
        }
        return result;
    }

    /**
     * Turns every null result of getInteger into 0, so no row, an error and a NULL cell all give
     * 0.
     */
    public final int getInt(@NonNull String sql, @Nullable Object... params) {
        Integer value = getInteger(sql, params);
        return value == null ? 0 : value;
    }

    @Nullable
    public final Integer getInteger(@NonNull String sql, @Nullable Object... params) {
        Integer result = null;
        Cursor rows = null;
        try {
            rows = query(sql, params);
            if (rows.moveToNext()) {
                result = integer(rows, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName() + " " + sql, e);
        } finally {
            if (rows != null) {
                try {
                    rows.close();
                } catch (SQLiteException e) {
                    Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
                }
            }
        }
        return result;
    }

    @Nullable
    public final Long getLong(@NonNull String sql, @Nullable Object... params) {
        Long result = null;
        Cursor rows = null;
        try {
            rows = query(sql, params);
            if (rows.moveToNext()) {
                result = lng(rows, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName() + " " + sql, e);
        } finally {
            if (rows != null) {
                try {
                    rows.close();
                } catch (SQLiteException e) {
                    Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
                }
            }
        }
        return result;
    }

    @Nullable
    public final byte[] getBlob(@NonNull String sql, @Nullable Object... params) {
        byte[] result = null;
        Cursor rows = null;
        try {
            rows = query(sql, params);
            if (rows.moveToNext()) {
                result = blob(rows, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName() + " " + sql, e);
        } finally {
            if (rows != null) {
                try {
                    rows.close();
                } catch (SQLiteException e) {
                    Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
                }
            }
        }
        return result;
    }

    @Nullable
    public final Double getDouble(@NonNull String sql, @Nullable Object... params) {
        Double result = null;
        Cursor rows = null;
        try {
            rows = query(sql, params);
            if (rows.moveToNext()) {
                result = doubl(rows, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName() + " " + sql, e);
        } finally {
            if (rows != null) {
                try {
                    rows.close();
                } catch (SQLiteException e) {
                    Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
                }
            }
        }

        return result;
    }


    @Nullable
    public final Date getDate(@NonNull String sql, @Nullable Object... params) {
        Date result = null;
        Cursor rows = null;
        try {
            rows = query(sql, params);
            if (rows.moveToNext()) {
                result = date(rows, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName() + " " + sql, e);
        } finally {
            if (rows != null) {
                try {
                    rows.close();
                } catch (SQLiteException e) {
                    Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
                }
            }
        }

        return result;
    }

    /**
     * Looks the name up in sqlite_master with a bound parameter and compares the returned name
     * with the argument using String.equals, so only an exact match counts. A null table returns
     * false without running a query.
     */
    public final boolean tableExists(@Nullable String table) {
        boolean result = false;
        if (table != null) {
            String tbl = getString(
                    "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                    table
            );
            result = table.equals(tbl);
        }

        return result;
    }

    /**
     * Column names match regardless of case, because the cache stores lowercased table_info names
     * and the lookup lowercases column. The cache is keyed by the table string exactly as given,
     * so "Users" and "users" are cached separately.
     */
    public final boolean columnExists(@Nullable String table, @Nullable String column) {
        boolean result = false;
        if (table != null && column != null) {
            // A cached column set is reused until batch() or a reset clears mSchemaTables. A table
            // read before it existed, or before an ALTER run through execute(), keeps its old and
            // possibly empty set.
            HashMap<String, String> tbl = mSchemaTables.get(table);
            if (tbl == null) {
                Cursor rows = null;
                try {
                    // For a table that does not exist, table_info returns no rows, so an empty map
                    // is cached and later calls answer false.
                    rows = query("PRAGMA table_info(" + table + ")");
                    int col_index = rows.getColumnIndex("name");
                    tbl = new HashMap<>();
                    while (rows.moveToNext()) {
                        String col_name = rows.getString(col_index);
                        if (col_name != null) {
                            col_name = col_name.toLowerCase();
                            tbl.put(col_name, col_name);
                        }
                    }
                    // Reached only when the query succeeded; if it throws, nothing is cached, the
                    // method returns false and the next call tries again.
                    mSchemaTables.put(table, tbl);
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName() + " " + table + " " + column, e);
                } finally {
                    if (rows != null) {
                        try {
                            rows.close();
                        } catch (SQLiteException e) {
                            Log.e(TAG, Log.currentMethodName() + " close " + " " + table + " " + column, e);
                        }
                    }
                }
            }
            if (tbl != null && tbl.containsKey(column.toLowerCase())) {
                result = true;
            }
        }
        return result;
    }

    public final String integrityCheckError() {

        String error = null;

        boolean needs_open = false;
        if (!goodConnection()) {
            needs_open = true;
        }
        if (needs_open) {
            open();
        }
        if (goodConnection()) {
            final String OK = "ok";
            Cursor rows = null;
            try {
                // quick_check(1) stops after one problem. Every row other than "ok" is logged, and
                // only the first one becomes the returned error.
                rows = query("PRAGMA quick_check(1)");
                while (rows.moveToNext()) {
                    String errorStr = rows.getString(0);
                    if (errorStr != null && !OK.equalsIgnoreCase(errorStr)) {
                        if (error == null) {
                            error = errorStr;
                        }
                        Log.e(TAG, mAlias + ": " + errorStr);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, Log.currentMethodName(), e);
            } finally {
                if (rows != null) {
                    try {
                        rows.close();
                    } catch (SQLiteException e) {
                        Log.e(TAG, Log.currentMethodName() + " close", e);
                    }
                }
            }
        } else {
            // Reached when goodConnection() still fails after the open attempt.
            error = "DB could not be opened, likely corrupt";
        }

        if (needs_open) {
            close();
        }

        return error;
    }

    /**
     * Writes the whole database as an SQL script: BEGIN TRANSACTION, each stored CREATE statement,
     * one INSERT per row of each table, then COMMIT. Errors from the queries or the writer
     * propagate to the caller, and finally closes the writer and the last cursor.
     */
    public void dump(@NonNull File file) throws Exception {
        BufferedWriter fout = null;
        Cursor rows = null;

        try {
            fout = new BufferedWriter(new FileWriter(file));

            fout.write("BEGIN TRANSACTION;");
            Vector<String> the_tables = new Vector<>();

            // Reads both the main and the temp schema, skipping names that match 'sqlite_%',
            // sorted by table name and then by type in descending order. Only entries of type
            // table are queued for row export.
            rows = query("SELECT type, name, sql FROM (SELECT * FROM sqlite_master UNION ALL SELECT * FROM sqlite_temp_master) WHERE type != 'meta' AND name NOT LIKE 'sqlite_%' ORDER BY tbl_name, type DESC, name");
            while (rows.moveToNext()) {
                String type = rows.getString(0);
                String name = rows.getString(1);
                String sql = rows.getString(2);
                fout.write("\n\n");
                fout.write(sql + ";");
                if ("table".equals(type)) {
                    the_tables.add(name);
                }
            }
            // Closed and nulled here so the finally block does not close this cursor a second
            // time.
            rows.close();
            rows = null;

            String insert_sep = ", ";
            String insert_end = ");\n";
            String insert_null = "NULL";
            for (String table : the_tables) {
                rows = query("SELECT * FROM " + table);
                int columns = rows.getColumnCount();
                String insert_start = "INSERT INTO " + table + " VALUES( ";
                fout.write("\n\n");
                String insert_val = null;

                while (rows.moveToNext()) {
                    fout.write(insert_start);
                    for (int i = 0; i < columns; i++) {
                        if (i > 0) {
                            fout.write(insert_sep);
                        }
                        insert_val = null;
                        if (!rows.isNull(i)) {
                            // Integers are written as longs, text as quoted literals with single
                            // quotes doubled, and floats through Double.toString; blob and NULL
                            // cells both come out as NULL. Example: the text O'Neil is written as
                            // 'O''Neil'.
                            switch (rows.getType(i)) {
                                case Cursor.FIELD_TYPE_INTEGER:
                                    insert_val = Long.toString(rows.getLong(i));
                                    break;

                                case Cursor.FIELD_TYPE_STRING:
                                    insert_val = "'" + rows.getString(i).replace("'", "''") + "'";
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    insert_val = Double.toString(rows.getDouble(i));
                                    break;
                            }
                        }
                        if (insert_val == null) {
                            insert_val = insert_null;
                        }
                        fout.write(insert_val);
                    }
                    fout.write(insert_end);
                }
            }

            fout.write("\n\nCOMMIT;\n\n");
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    Log.e(TAG, Log.currentMethodName() + " fout close ", e);
                }
            }
            if (rows != null) {
                try {
                    rows.close();
                } catch (SQLiteException e) {
                    Log.e(TAG, Log.currentMethodName() + " close ", e);
                }
            }
        }
    }

    /**
     * Maps each alias attached through attach() to its absolute path. It also serves as the lock
     * for attach, detach and close's detach loop, and close() detaches every alias it holds.
     */
    private final Map<String, String> mAttachedDbs = new HashMap<>();

    /**
     * Attaches another instance's file under that instance's alias, passing its key. Returns false
     * for a null argument or a failed attach.
     */
    public final boolean attach(@Nullable SqliteDB other) {
        boolean result = false;
        if (other == null) {
            Log.e(TAG, "Tried to attach null db");
        } else {
            result = attach(other.getPath(), other.getAlias(), other.getEncryptionKey());
        }
        return result;
    }

    /**
     * Returns true if the alias is already recorded, without attaching again, or if the ATTACH
     * succeeds. A null alias or path, a file that does not exist, or an error each return false
     * and are logged. Only the alias is checked for duplicates, so reusing an alias with a
     * different path keeps the first file.
     */
    public final boolean attach(@Nullable File otherPath, @Nullable String otherAlias, @Nullable String otherEncryptionKey) {
        boolean result = false;
        if (otherAlias == null || otherPath == null) {
            Log.e(TAG, "Tried to attach null alias/path");
        } else if (!otherPath.exists()) {
            Log.e(TAG, "Tried to attach non-existent DB at " + otherPath);
        } else {
            synchronized (mAttachedDbs) {
                if (mAttachedDbs.containsKey(otherAlias)) {
                    result = true;
                } else {
                    try {
                        // attach the DB
                        String attachSql = "ATTACH DATABASE '" + otherPath + "' AS " + otherAlias;
                        // A non-empty key for the other file adds a KEY clause with that key. If
                        // the other file has none but this database has a key, an explicit KEY ''
                        // clause is added, and if neither has a key no clause is added.
                        if (otherEncryptionKey != null && otherEncryptionKey.length() > 0) {
                            attachSql += " KEY '" + otherEncryptionKey + "'";
                        } else if (mEncryptionKey != null && mEncryptionKey.length() > 0) {
                            attachSql += " KEY ''";
                        }
                        execute(attachSql);
                        // Recorded only after execute() succeeds, so a failed ATTACH leaves no
                        // entry.
                        mAttachedDbs.put(otherAlias, otherPath.getAbsolutePath());
                        Log.d(TAG, attachedDbs());

                        result = true;
                    } catch (Exception e) {
                        Log.e(TAG, Log.currentMethodName() + " " + otherPath + " " + otherAlias, e);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Detaches by the other instance's alias; a null argument returns false.
     */
    public final boolean detach(@Nullable SqliteDB other) {
        boolean result = false;
        if (other == null) {
            Log.e(TAG, "Tried to detach null db");
        } else {
            result = detach(other.getAlias());
        }
        return result;
    }

    /**
     * Detaches only aliases that attach() recorded; an unknown alias returns false without running
     * SQL. The entry is removed only after DETACH succeeds.
     */
    public final boolean detach(@Nullable String otherAlias) {
        boolean result = false;
        if (otherAlias == null) {
            Log.e(TAG, "Tried to detach null alias");
        } else {
            synchronized (mAttachedDbs) {
                if (mAttachedDbs.containsKey(otherAlias)) {
                    try {
                        // detach the DB
                        String detachSql = "DETACH DATABASE " + otherAlias;
                        execute(detachSql);
                        mAttachedDbs.remove(otherAlias);
                        Log.d(TAG, attachedDbs());
                        result = true;
                    } catch (Exception e) {
                        Log.e(TAG, Log.currentMethodName() + " " + otherAlias, e);
                    }
                }
            }
        }
        return result;
    }

    @NonNull
    private String attachedDbs() {
        StringBuilder result = new StringBuilder();
        Cursor rows = null;
        try {
            rows = query("PRAGMA database_list");
            while (rows.moveToNext()) {
                String name = rows.getString(1);
                if (name != null && name.length() > 0) {
                    if (result.length() > 0) {
                        result.append(", ");
                    }
                    result.append(name);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
        } finally {
            if (rows != null) {
                try {
                    rows.close();
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName() + " close ", e);
                }
            }
        }
        return result.toString();
    }

    @NonNull
    public static String inStatementFromCollection(@Nullable Object[] collection) {
        StringBuilder result = new StringBuilder();
        if (collection != null) {
            for (Object obj : collection) {
                String filter = obj.toString();
                if (filter != null && filter.length() > 0) {
                    if (result.length() > 0) {
                        result.append(", ");
                    }
                    result.append(filter);
                }
            }
        }
        return result.toString();
    }

    /**
     * Reads the pairs table through the structured query and catches only SQLiteException, which
     * is what that query throws when the database is closed.
     */
    private HashMap<String, String> getStringMapUsingBuilder() {
        HashMap<String, String> results = new HashMap<>();
        Cursor rows = null;

        try {
            rows = query(false, "pairs", new String[]{"key", "value"}, null, null, null, null, null, null);

            while (rows.moveToNext()) {
                String key = string(rows, 0, null);
                String value = string(rows, 1, null);
                results.put(key, value);
            }
        } catch (SQLiteException e) {
            Log.e(this, Log.currentMethodName(), e);
        } finally {
            if (rows != null) {
                try {
                    rows.close();
                } catch (SQLiteException e) {
                    Log.e(this, Log.currentMethodName() + " close ", e);
                }
            }
        }

        return results;
    }

    @Nullable
    private String getStringTestBuilder(String table, String colName, String whereClause, Object[] whereArgs) {
        String result = null;
        Cursor rows = null;
        try {
            rows = query(false, table, new String[]{colName}, whereClause, whereArgs, null, null, null, null);
            if (rows.moveToNext()) {
                result = string(rows, 0, null);
            }
        } catch (SQLiteException e) {
            Log.e(this, Log.currentMethodName(), e);
        } finally {
            if (rows != null) {
                try {
                    rows.close();
                } catch (SQLiteException e) {
                    Log.e(this, Log.currentMethodName() + " close ", e);
                }
            }
        }

        return result;
    }

    /**
     * Holds the map built by the latest timed run, so each Runnable stores its result instead of
     * discarding it.
     */
    private HashMap<String, String> mTestPairs; // used for testMapEfficiency

    // For profiling and testing the most efficient method of accessing DB data.
    public String testMapEfficiency() throws Exception {
        // Creates the pairs table, and execute throws if it already exists, ending the method. It
        // then inserts keyCount random 32-character keys, each with a value equal to its key.
        // Finally it times seven ways of reading them back with Util.measure and returns one
        // "Name: time" line per way.
        String result = "";

        final ArrayList<String> keys = new ArrayList<>();
        final int keyCount = 1000;

        execute("CREATE TABLE pairs(key VARCHAR NOT NULL, value VARCHAR NOT NULL)");

        for (int i = 0; i < keyCount; i++) {
            String key = StringUtil.randomReadableString(32);
            keys.add(key);
        }

        for (String key : keys) {
            // Each insert runs as its own statement, outside any transaction.
            execute("INSERT INTO pairs(key,value) VALUES (?,?)", key, key);
        }

        long rawFullQuery = Util.measure(new Runnable() {
            @Override
            public void run() {
                mTestPairs = getStringMap("SELECT key, value FROM pairs");
            }
        });
        result += "RawFullQuery: " + rawFullQuery + "\n";


        long builderFullQuery = Util.measure(new Runnable() {
            @Override
            public void run() {
                mTestPairs = getStringMapUsingBuilder();
            }
        });
        result += "BuilderFullQuery: " + builderFullQuery + "\n";

        long builderIterativeQuery = Util.measure(new Runnable() {
            @Override
            public void run() {
                mTestPairs = new HashMap<>();
                for (String key : keys) {

                    String value = getStringTestBuilder(
                            "pairs",
                            "value",
                            "key = ?",
                            new Object[]{key}
                    );
                    mTestPairs.put(key, value);
                }
            }
        });
        result += "BuilderIterativeQuery: " + builderIterativeQuery + "\n";

        long rawIterativeQuery = Util.measure(new Runnable() {
            @Override
            public void run() {
                mTestPairs = new HashMap<>();
                for (String key : keys) {
                    // This SQL selects key before value and getString reads column 0, so the key
                    // itself is stored. The map still matches because every value equals its key.
                    String sql = "SELECT key, value FROM pairs WHERE key = ?";
                    String value = getString(sql, key);
                    mTestPairs.put(key, value);
                }
            }
        });
        result += "RawIterativeQuery: " + rawIterativeQuery + "\n";

        long rawIterativeQuerySqlPrealloced = Util.measure(new Runnable() {
            @Override
            public void run() {
                String sql = "SELECT key, value FROM pairs WHERE key = ?";

                mTestPairs = new HashMap<>();
                for (String key : keys) {
                    String value = getString(sql, key);
                    mTestPairs.put(key, value);
                }
            }
        });
        result += "RawIterativeQuerySqlPrealloced: " + rawIterativeQuerySqlPrealloced + "\n";

        long rawIterativeQueryTransaction = Util.measure(new Runnable() {
            @Override
            public void run() {
                String sql = "SELECT key, value FROM pairs WHERE key = ?";

                mTestPairs = new HashMap<>();
                // All the reads run inside one transaction. Ending it without
                // setTransactionSuccessful rolls it back, which changes nothing because only reads
                // were made.
                beginTransaction();
                for (String key : keys) {
                    String value = getString(sql, key);
                    mTestPairs.put(key, value);
                }
                endTransaction();
            }
        });
        result += "RawIterativeQueryTransaction: " + rawIterativeQueryTransaction + "\n";

        long dumbStringInjectedQuery = Util.measure(new Runnable() {
            @Override
            public void run() {
                mTestPairs = new HashMap<>();
                for (String key : keys) {
                    // Each lookup builds different SQL text, with the key placed inside quotes
                    // instead of bound as a parameter.
                    String value = getString("SELECT key, value FROM pairs WHERE key = '" + key + "'"); // works, but bad idea
                    mTestPairs.put(key, value);
                }
            }
        });
        result += "DumbStringInjectedQuery: " + dumbStringInjectedQuery + "\n";

        // The report is logged as well as returned.
        Log.d(this, result);


        return result;
    }

}
