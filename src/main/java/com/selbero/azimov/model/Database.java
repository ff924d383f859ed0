package com.selbero.azimov.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.pojo.DatabaseAccessRestrictionUpdater;
import com.selbero.azimov.services.FileDownloader;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.services.SyncRefreshTokenRequest;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.io.File;

/**
 * public class for database management
 */
public class Database {

    /**
     * tag when using Log
     */
    public static final String TAG = "com.selbero.azimov.model.Database";

    /**
     * prefs key for current database name
     */
    public static final String DB_PREFS_KEY_CURRENT_DB_NAME = "currentDbName";

    /**
     * prefs key for the checked for update date
     */
    public static final String DB_PREFS_KEY_LASTCHECKUPDATE = "lastCheckUpdate";

    /**
     * default delay for the database update check
     */
    public static final int DEFAULT_DB_UPDATE_CHECK_DELAY_SEC = 5 * 60;

    /**
     * intent action for URI's
     */
    public static final String INTENT_ACTION_URI = "com.selbero.azimov.model.Database.INTENT_ACTION_URI";

    private static final int MAX_DB_UPDATE_PROMPT_SKIPPED_MINUTES = 240;

    /**
     * key for the db boolean availability of a new downloaded database. It
     * signals the fact that the database just new is ready to be user for the
     * activity starting it
     */
    public static final String PREF_NEW_DATABASE_AVAILABLE = "com.selbero.azimov.model.Database.PREF_NEW_DATABASE_AVAILABLE";

    private static final String PREF_LAST_DB_UPDATE_PROMPT_SKIPPED = "com.selbero.azimov.model.Database.PREF_LAST_DB_UPDATE_PROMPT_SKIPPED";

    /**
     * prefs key for the last saved app version code
     */
    public static final String PREFS_LAST_VERSION_CODE = "lastversioncode";

    private static SqliteDB DB = new SqliteDB();

    /**
     * Marks a check or download in progress so overlapping checks attach to it or stop instead of
     * starting another.
     */
    private static boolean sDatabaseDownloading = false;

    /**
     * @return get the isDatabaseDownloading
     */
    public static boolean isDatabaseDownloading() {
        return sDatabaseDownloading;
    }

    /**
     * Sets the database download status.
     *
     */
    public static void setDatabaseStatusDownloading() {
        sDatabaseDownloading = true;
    }

    /**
     * Stops database download status.
     *
     */
    public static void stopDatabaseStatusDownloading() {
        sDatabaseDownloading = false;
    }

    /**
     * return the DB of the user
     *
     * @return the DB if loaded
     */
    public static SqliteDB getDB() {
        return getDB(Controller.getContext());
    }

    /**
     * return the DB of the user
     *
     * @param context the current context
     * @return the DB if loaded
     */
    public static SqliteDB getDB(Context context) {
        // The database counts as ready only when the wrapper, its SQLiteDatabase and an open state
        // are all present. Any other state triggers a reopen.
        boolean dbReady = true;
        if (DB == null) {
            dbReady = false;
            Log.i(TAG, "DB=null");
        } else if (DB.getSQLiteDatabase() == null) {
            dbReady = false;
            Log.i(TAG, "DB.getSQLiteDatabase()=null");
        } else if (!DB.getSQLiteDatabase().isOpen()) {
            Log.i(TAG, "DB.getSQLiteDatabase() is closed");
            dbReady = false;
        }

        if (!dbReady) {
            Log.i(TAG, "DB not ready, opening...");

            boolean dbOpen = openDB(context.getApplicationContext());
            Log.i(TAG, "DB open=" + dbOpen);

            if (!dbOpen) {
                Log.i(TAG, "DB failed to open");
                // On a failed open this returns null, so callers must handle null. The next call
                // tries to open again.
                DB = null;
            }
        }

        return DB;
    }

    private static Boolean mIsDbPackaged = null;

    /**
     * Checks if the db was packaged into the apk
     *
     * @param context used to check db version
     * @return true if db version is 0 or less, meaning it's packaged with the apk
     */
    public static boolean isDbPackaged(Context context) {
        // The answer is computed once and cached until setIsDbPackaged overrides it.
        // getDatabaseVersion already returns 0 when the database is missing or the query fails, so
        // those cases also count as packaged.
        if(mIsDbPackaged == null) {
            try {
                mIsDbPackaged = getDatabaseVersion(context) <= 0;
            } catch (Exception ex) {
                mIsDbPackaged = false;
            }
        }
        return mIsDbPackaged;
    }

    /**
     * Sets whether the db should be treated as if it was packaged: skipping checks and immediately loading it.
     * @param isDbPackaged whether the db is treated as packaged
     */
    public static void setIsDbPackaged(boolean isDbPackaged) {
        mIsDbPackaged = isDbPackaged;
    }

    /**
     * Check if a new version is detected and then delete all the existing
     * database. If a new version is detected the full database download is
     * going to be automatically perform
     *
     * @param context the current context
     * @return if a new version is detected
     */
    public static boolean init(Context context) {

        boolean newAppVersion = false;

        // Check for a new app update
        if (isNewAppUpdate()) {

            // save last stored version
            saveNewVersion();

            // deletes old databases
            deleteAllDatabases(context);

            // clear current cached PID
            Model.clearCurrentPid();

            // clear cached files when there's a new update
            PrefsGlobal.getInstance().remove("com.selbero.azimov.model.Model.PREF_CACHED_FILES_COPIED");

            // clear cached downloads
            clearCacheDir();

            // clear http request cache
            PrefsCache.getInstance(context).clearPrefsCache();

            // tag this as a "new app" update
            newAppVersion = true;
        }

        // initialize PID
        String pid = XomoAPI.DEBUG_PID;
        // The debug PID wins. The built-in PID is used only when the multi-database picker is off,
        // and with the picker on and no debug PID the PID is left as it is.
        if (pid == null
                && !context.getResources().getBoolean(
                R.bool.CONFIG_multi_db_picker)) {
            pid = context.getString(R.string.pid);
        }

        // set the PID to load
        if (pid != null) {
            Model.setPid(pid);
        }

        // after an app update, refresh the server token if signed in and online
        if(newAppVersion && !TextUtils.isEmpty(Sync.getToken(context)) && NetworkUtil.isInternetConnected(context)) {
            Log.d(TAG, "App update token refresh");
            SyncRefreshTokenRequest.run(context, null);
        }

        // check for a new database update on start 
        resetNewDbChecked(context);

        return newAppVersion;
    }

    /**
     * Saves the current version in the global prefs
     */
    public static void saveNewVersion() {
        PrefsGlobal.getInstance().put(PREFS_LAST_VERSION_CODE,
                Util.getVersionCode());
    }

    /**
     * return if the previous version is different from the previous one
     *
     * @return if the previous version is different from the previous one
     */
    public static boolean isNewAppUpdate() {
        return PrefsGlobal.getInstance().get(PREFS_LAST_VERSION_CODE, 0) != Util
                .getVersionCode();
    }

    /**
     * delete all the database
     *
     * @param context used to obtain the directory
     */
    public static void deleteAllDatabases(Context context) {

        // delete databases folder
        File dbs = new File(Database.getDatabaseFolder(context));
        if (dbs.exists()) {
            FileUtil.delete(dbs);
        }
    }

    /**
     * clear the cache folder
     */
    private static void clearCacheDir() {

        // get the cache dir
        File cacheDir = Controller.getInstance().getExternalCacheDir();

        // fall back to the internal cache dir
        if (cacheDir == null) {
            cacheDir = Controller.getInstance().getCacheDir();
        }

        // check
        if (cacheDir.exists()) {
            FileUtil.delete(cacheDir);
        }
    }

    /**
     * return the database folder
     *
     * @param context the current context
     * @return the database folder
     */
    public static String getDatabaseFolder(Context context) {
        return Model.getAppFolder(context) + File.separator + "databases"
                + File.separator;
    }

    /**
     * return the name of the database
     *
     * @param context the current context
     * @return the name of the database
     */
    public static String getDatabaseName(Context context) {
        // Every path in this class derives from the current PID, e.g. PID "abc" gives
        // "abc.sqlite", "abc.sqlite.temp" and "abc.sqlite.new". The PID must be set, as init does,
        // before these are used.
        return Model.getPid() + ".sqlite";
    }

    /**
     * delete the current database for startup DB download
     *
     * @param context the current context
     * @return {@code true} is the DB was delete, or {@code false} otherwise
     */
    public static boolean deleteCurrentDatabase(Context context) {
        return new File(getDatabasePath(context)).delete();
    }

    /**
     * return the path to the DB
     *
     * @param context the current context
     * @return the path to the DB
     */
    public static String getDatabasePath(Context context) {
        return getDatabaseFolder(context) + getDatabaseName(context);
    }

    /**
     * return the file path to the current DB
     *
     * @param context the current context
     * @return the file path to the current DB
     */
    public static File getDatabasePathFile(Context context) {
        return new File(getDatabasePath(context));
    }

    /**
     * return the file temp path to the current DB
     *
     * @param context the current context
     * @return the file temp path to the current DB
     */
    public static File getTempDbPath(Context context) {
        return new File(getDatabasePathFile(context) + ".temp");
    }

    /**
     * return the file path to the new DB
     *
     * @param context the current context
     * @return the file path to the new DB
     */
    public static File getNewDbPathFile(Context context) {
        return new File(getDatabasePathFile(context) + ".new");
    }

    /**
     * return the version of the raw database
     *
     * @param context the current context
     * @return the version of the raw database
     */
    public static int getDatabaseVersion(Context context) {
        // Stays 0 when the database cannot be opened, the info table has no row with serial 1, or
        // the query throws.
        int dbVersion = 0;
        SqliteDB db = getDB(context);
        if (db != null) {
            try {
                Cursor cursor = db
                        .query("SELECT db_version FROM info WHERE serial = 1");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        dbVersion = cursor.getInt(0);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "Database error", e);
            }
        }

        return dbVersion;
    }

    /**
     * check if a database is available at the app start when there is no
     * connection
     *
     * @param context context
     * @return true if the database (and if new, is valid)
     */
    public static boolean checkDatabaseAvailableAppStart(Context context) {
        boolean isDatabaseAvailable = false;

        // Validate if current database exist and if not create databases folder
        File databaseFolderFile = new File(getDatabaseFolder(context));
        // A missing folder means no database can exist yet, so it is created and false is returned
        // without looking for files.
        if (!databaseFolderFile.exists()) {
            // creates the databases folder
            if (!databaseFolderFile.mkdirs()) {
                Log.e(TAG,
                        "checkDatabaseAvailableAppStart: Create folder failed: "
                                + databaseFolderFile);

            }
        } else {

            // check for new db
            File newDbPath = getNewDbPathFile(context);

            // A valid ".new" database from an earlier download is promoted here. The open handle
            // is closed first because the current file is about to be deleted.
            if (newDbPath.exists()) {
                if (isDbValid(newDbPath)) {
                    Log.i(TAG, "Previous downloaded database was valid");
                    close();

                    // delete the old db
                    File databasePathFile = getDatabasePathFile(context);
                    if (databasePathFile.exists()) {
                        // removes current database
                        if (!databasePathFile.delete()) {
                            Log.e(TAG, "Could not delete old DB: "
                                    + databasePathFile);
                        }
                    }

                    if (newDbPath.renameTo(databasePathFile)) {
                        isDatabaseAvailable = true;
                    } else {
                        Log.e(TAG, "Error while replacing DB");
                    }
                } else {
                    Log.e(TAG,
                            "Previous downloaded database was invalid");
                }
            }

            // Falls back to the existing database when there is no ".new" file, it is invalid, or
            // the rename failed.
            if (!isDatabaseAvailable) {
                // Check if database exists and is valid
                File databasePathFile = getDatabasePathFile(context);

                if (databasePathFile.exists()) {
                    Log.i(TAG, "Database exists: " + databasePathFile);

                    isDatabaseAvailable = isDbValid(getDatabasePathFile(context));
                    Log.i(TAG, isDatabaseAvailable ? "Existing database is valid."
                            : "Existing database is invalid.");
                } else {
                    Log.i(TAG, "No database found at " + databasePathFile);
                }
            }
        }

        return isDatabaseAvailable;
    }

    /**
     * Opens any available database
     *
     * @param context used for file operations and opening the db
     * @return Returns whether a database was opened or not
     */
    public static boolean openAvailableDatabase(Context context) {
        boolean isDbOpen = false;
        boolean dbUpdated = false;

        File newDbPathFile = getNewDbPathFile(context);

        // An invalid ".new" file is left on disk and the current database is opened instead.
        if (newDbPathFile.exists()) {
            if (isDbValid(newDbPathFile)) {
                // rename
                boolean dbReplaced = newDbPathFile.renameTo(getDatabasePathFile(context));

                if (!dbReplaced) {
                    Log.e(TAG, "openAvailableDatabase: Could not rename: "
                            + newDbPathFile);
                } else {
                    dbUpdated = true;
                }
            }
        }

        // open the database
        File databasePathFile = getDatabasePathFile(context);

        Log.d(TAG, "openAvailableDatabase: opening " + newDbPathFile.toURI());

        if (databasePathFile.exists() && isDbValid(databasePathFile)) {
            isDbOpen = openDB(context);

            // Temporary access grants are cleared on every successful open. postOpenDatabase
            // learns whether the file was just replaced.
            if (isDbOpen) {
                // remove the access restrictions temporarily granted to the
                // user
                DatabaseAccessRestrictionUpdater update = new DatabaseAccessRestrictionUpdater();
                update.resetTable();

                Model.postOpenDatabase(context, dbUpdated);
            }
        }

        return isDbOpen;
    }

    /**
     * check if a new database is just available.
     *
     * @param context context
     * @return a new database is available
     */
    public static boolean isNewDatabaseAvailable(Context context) {
        boolean newDB = Prefs.getInstance().contains(
                Database.PREF_NEW_DATABASE_AVAILABLE);

        // The pref is a one-shot flag consumed by this read. A valid ".new" file is reported but
        // left in place for the next open.
        if (newDB) {
            Prefs.getInstance().remove(PREF_NEW_DATABASE_AVAILABLE);
        } else {
            // now check if the new database is valid
            File newDbPathFile = getNewDbPathFile(context);
            if (newDbPathFile.exists()) {
                if (isDbValid(newDbPathFile)) {
                    newDB = true;
                }
            }
        }

        return newDB;
    }

    /**
     * opens the current database
     *
     * @param context context
     * @return {@code boolean} if the database opened successfully
     */
    public static boolean openDB(Context context) {
        Log.i(TAG, "Opening database");

        boolean openDB = false;

        // The old connection is closed and replaced with a fresh instance before opening. On
        // failure getDB discards that instance.
        try {
            // close dB
            close();

            // open the db
            DB = new SqliteDB();
            DB.open(getDatabasePathFile(context));
            Log.i(TAG, "Database open");
            openDB = true;
        } catch (Throwable e) {
            Log.e(TAG + ".openDB()", e.toString());
        }

        return openDB;
    }

    /**
     * close the current connection to the database
     */
    public static void close() {
        Log.i(TAG, "Closing database");

        // clear the Query cache as the DB is closed
        DataObject.Query.relink();

        // close the db
        if (DB != null) {
            try {
                DB.close();
                Log.i(TAG, "Database closed");
            } catch (Exception e) {
                Log.e(TAG + ".close()", e.toString());
            }
        }

    }

    /**
     * check if a table.field exists, if not append the {@code StringBuilder}
     *
     * @param context   used to get the DB
     * @param sbMessage message to be displayed
     * @param table     table name
     * @param field     field name
     */
    private static void checkIfDbFieldExist(Context context,
                                            StringBuilder sbMessage, String table, String field) {
        checkIfDbFieldExist(context, sbMessage, table, field, null);
    }

    /**
     * check if a table.field exists, if not append the {@code StringBuilder}
     *
     * @param context   used to get the DB
     * @param sbMessage message to be displayed
     * @param table     table name
     * @param field     field name
     * @param type      exact column creation query (null will create a bool) (exclude
     *                  first comma)
     */
    private static void checkIfDbFieldExist(Context context,
                                            StringBuilder sbMessage, String table, String field, String type) {
        SqliteDB db = getDB(context);

        if (!SqliteDB.fieldExists(db, table, field)) {

            // A null type adds a nullable BOOL column. E.g. table "event", field "fav" gives
            // "ALTER TABLE event ADD fav BOOL DEFAULT NULL;".
            String query = "ALTER TABLE " + table + " ADD " + field + " "
                    + (type == null ? "BOOL DEFAULT NULL" : type) + ";";

            // The header is added only while the builder is empty, so pass an empty builder to get
            // it once, followed by one "table.field" line per missing column.
            if (sbMessage.length() == 0) {
                sbMessage.append("Missing columns (check logs):\n");
                Log.i(TAG, "Some columns are missing, update db:\n");
            }
            sbMessage.append(table);
            sbMessage.append(".");
            sbMessage.append(field);
            sbMessage.append("\n");

            Log.i(TAG, query);
        }
    }

    /**
     * Downloads the database directly when on WI-FI (if configured) or when the
     * db is packaged, otherwise asks the listener to prompt for the download
     *
     * @param context                   Used to check the network and download database
     * @param onModelInitializeListener Listener for download progress and completion
     */
    public static void fullDBDownloadAvailable(final Context context,
                                               final OnModelInitializeListener onModelInitializeListener) {

        // Downloads without asking on Wi-Fi (unless the setting turns that off) or for a packaged
        // database. A local version of 0 marks the download as a first download.
        if ((NetworkUtil.isWifiNetwork(context) && Settings.getBoolean("CONFIG_skip_download_db_dialog_on_wifi", true)) || Database.isDbPackaged(context)) {
            boolean firstDownload = Database.getDatabaseVersion(context) == 0;
            downloadDb(context, firstDownload, onModelInitializeListener);
        } else {
            if (onModelInitializeListener != null) {
                // The flag is cleared before prompting so that waiting on the user does not block
                // later checks.
                Database.stopDatabaseStatusDownloading();
                onModelInitializeListener.promptDownloadDatabase();
            }
        }
    }

    /**
     * Prompts user for database download permission.
     *
     * @param context                   Used for building the alert dialog
     * @param onModelInitializeListener Listener for download progress and completion
     */
    public static void promptDatabaseDownload(final Context context,
                                              final OnModelInitializeListener onModelInitializeListener) {
        // check if we're past the time window for skipping

        long lastPromptSkipped = Prefs.getInstance().get(
                PREF_LAST_DB_UPDATE_PROMPT_SKIPPED, 0L);

        // The setting is in minutes: the default 240 gives 240 * 60 * 1000 = 14,400,000 ms.
        long promptInterval = Settings.getInt(
                "CONFIG_db_download_prompt_interval",
                MAX_DB_UPDATE_PROMPT_SKIPPED_MINUTES).intValue()
                * 60 * 1000L;

        // A stored 0 means the user never skipped, so the dialog is shown.
        if (lastPromptSkipped != 0
                && System.currentTimeMillis() - lastPromptSkipped <= promptInterval) {
            // automatically skip
            Log.i(TAG,
                    "DB update prompt automatically skipped (was skipped by user less than 4 hours ago)");
        } else {
            // shows download alert

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.schedule_update_available);
            AlertDialog loginPrompt = builder.create();

            loginPrompt.setButton(AlertDialog.BUTTON_POSITIVE,
                    context.getString(R.string.download),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            AnalyticsUtils.getInstance().trackEvent(
                                    "Schedule Update",
                                    "Db Download", "downloadYes", 0);
                            downloadDb(context, false, onModelInitializeListener);
                        }
                    });
            loginPrompt.setButton(AlertDialog.BUTTON_NEGATIVE,
                    context.getString(R.string.skip),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            AnalyticsUtils.getInstance().trackEvent(
                                    "Schedule Update",
                                    "Db Download", "downloadNo", 0);
                            // Recording the skip time suppresses the dialog for the configured
                            // interval.
                            Prefs.getInstance()
                                    .put(
                                            PREF_LAST_DB_UPDATE_PROMPT_SKIPPED,
                                            System.currentTimeMillis());
                        }
                    });
            loginPrompt.show();
        }
    }

    /**
     * checks the full dB update
     *
     * @param context                   used to check if internet is connected and download database
     * @param onModelInitializeListener Listener for download progress and completion
     */
    public static void checkFullDbUpdate(final Context context,
                                         final OnModelInitializeListener onModelInitializeListener) {
        // get the version of the db on the server Side
        XomoAPI.dbVersionAsync(context, Model.getPid(), Model.getCID(context),
                new OnStringListener() {

                    @Override
                    public void onStringReady(boolean success, final String string, boolean onNewThread) {

                        boolean haveUpdate = false;

                        try {

                            Log.i(TAG, "Database version from server: "
                                    + string);

                            // extract the version on server's side
                            int serverVersion = Integer.parseInt(string);

                            // extract the current db version and we compare
                            int ourVersion = getDatabaseVersion(context);
                            Log.i(TAG, "Local version: "
                                    + Integer.toString(ourVersion));

                            // need an update
                            if (ourVersion < serverVersion) {
                                haveUpdate = true;
                            } else {
                                haveUpdate = false;
                            }

                        } catch (Throwable t) {
                            Log.e(TAG, "checkFullDbUpdate()", t);
                        }

                        // check if we should
                        if (haveUpdate) {
                            // have DB download available
                            fullDBDownloadAvailable(context,
                                    onModelInitializeListener);
                        } else {
                            stopDatabaseStatusDownloading();
                        }
                    }
                });

    }

    /**
     * checks that we have a valid DB
     *
     * @param path path to the DB file
     * @return {@code boolean} true when we can access the info table and the quick check passes
     */
    public static boolean isDbValid(File path) {
        boolean isValid;
        SqliteDB tmpDB = new SqliteDB();

        try {
            Log.d(TAG, "Opening db for validity check...");
            // A separate connection is used so the shared DB is untouched. The file must have an
            // info table and pass SQLite's quick check, whose single result is "ok" when no
            // problems are found.
            tmpDB.open(path);
            tmpDB.query("SELECT * FROM info");

            // use to check for corruption
            Cursor cursorPragma = tmpDB.query("PRAGMA QUICK_CHECK");
            cursorPragma.moveToFirst();
            String isPragmaOk = cursorPragma.getString(0);
            isValid = TextUtils.equals(isPragmaOk, "ok");
            Log.d(TAG, "DB valid=" + isPragmaOk);
            cursorPragma.close();

            Log.d(TAG, "Closing db for validity check...");
            tmpDB.close();

        } catch (Throwable t) {
            Log.e(TAG + "isDbValid( " + path + " )", t.toString());
            isValid = false;
        }

        return isValid;
    }

    private static boolean isEnoughFreeSpaceAvailable() {
        boolean enoughFreeSpaceAvailable = false;
        long freeSpaceNeeded;
        File path = null;
        String sdStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
            // Needs more than 100 MiB (104,857,600 bytes) on mounted external storage, otherwise
            // more than 60 MiB (62,914,560 bytes) on internal storage.
            freeSpaceNeeded = 100 * 1024 * 1024;
            try {
                path = Environment.getExternalStorageDirectory();
            } catch (IllegalArgumentException e) {
                // path stays null, reported as not enough space
            }
        } else {
            freeSpaceNeeded = 60 * 1024 * 1024;
            path = Environment.getDataDirectory();
        }
        if (path != null) {
            @SuppressWarnings("deprecation")
            StatFs stat = new StatFs(path.getPath());
            stat.restat(path.getAbsolutePath());
            long blockSize = Reflect.getBlockSize(stat);
            long availableBlocks = Reflect.getAvailableBlocks(stat);
            // E.g. 30,000 free blocks of 4096 bytes = 122,880,000 bytes, enough for either limit.
            // Equality is not enough.
            long sdAvail = availableBlocks * blockSize;
            if (sdAvail > freeSpaceNeeded) {
                enoughFreeSpaceAvailable = true;
            }
        }
        return enoughFreeSpaceAvailable;
    }

    // it will check the db
    public static void checkForUpdate(final Context context,
                                      final OnModelInitializeListener onModelInitializeListener) {
        // A download is already running, so the listeners are attached to the existing task for
        // the same URI instead of starting a second one. The flag stays set until that task
        // finishes.
        if (isDatabaseDownloading()) {
            String db_content_uri = XomoAPI.db_content_uri(context,
                    Model.getPid(), Model.getCID(context), true);

            FileDownloader fileDownloaderTask = FileDownloader
                    .getFileDownloaderTask(db_content_uri);

            if (fileDownloaderTask != null) {
                fileDownloaderTask
                        .addFileDownloadingListener(getOnDatabaseDownloadingListener(onModelInitializeListener));

                fileDownloaderTask
                        .setOnFinishListener(getOnDatabaseDownloadFinishListener(
                                context, false, onModelInitializeListener));
            }
        } else {
            // The flag is set before any work so overlapping calls take the branch above. Every
            // path below must end with stopDatabaseStatusDownloading, either directly or through
            // the finish listener.
            setDatabaseStatusDownloading();
            boolean noWaitingNewDB = noNewDbWaiting(context);
            boolean timeToCheckForDb = checkIfTimeElapsedForDBCheck(context);

            if (timeToCheckForDb && noWaitingNewDB) {
                Log.i(TAG, "Checking for update...");
                // The check time is stamped before the network request, so calls repeated within
                // the delay are skipped even if this request fails.
                setNewDbChecked(context);

                if (!NetworkUtil.isInternetConnected(context)) {
                    // Do not check for database update when no internet
                    stopDatabaseStatusDownloading();
                    // The listener is called without a null check here, so callers of
                    // checkForUpdate must pass a listener.
                    onModelInitializeListener.onDatabaseDownloadError(context
                            .getString(R.string.discover_click_to_retry));
                } else {
                    String changelist = XomoAPI.dbChangelistUri(context,
                            Model.getPid(), Model.getCID(context),
                            getDatabaseVersion(context));
                    // An empty changelist URI means no incremental endpoint is configured, and
                    // only the full version comparison is done.
                    if (changelist.equals("")) {
                        checkFullDbUpdate(context, onModelInitializeListener);
                    } else {
                        // verify if there is a changelist
                        XomoAPI.dbChangeListAsync(context, Model.getPid(),
                                Model.getCID(context),
                                getDatabaseVersion(context),
                                new OnStringListener() {
                                    @Override
                                    public void onStringReady(boolean success,
                                                              final String string, boolean onNewThread) {
                                        try {

                                            // The response is one of two fixed keywords or,
                                            // otherwise, the incremental SQL body itself.
                                            if (string.equals("DO NOTHING")) {

                                                Log.i(TAG, "No schedule update");
                                                stopDatabaseStatusDownloading();

                                            } else if (string
                                                    .equals("FULL DOWNLOAD")) {

                                                Log.i(TAG,
                                                        "Schedule update requires full database download");
                                                fullDBDownloadAvailable(context,
                                                        onModelInitializeListener);

                                            } else {

                                                Log.i(TAG,
                                                        "Incremental schedule update...");

                                                Runnable updateDb = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        updateDbIncremental(
                                                                context, string,
                                                                onModelInitializeListener);
                                                    }
                                                };

                                                // onNewThread means the callback already runs off
                                                // the caller's thread, so the SQL runs inline.
                                                // Otherwise a thread is started so the update does
                                                // not run on the calling thread.
                                                if (onNewThread) {
                                                    updateDb.run();
                                                } else {
                                                    new Thread(updateDb).start();
                                                }

                                            }
                                        } catch (Throwable t) {
                                            Log.e(TAG + ".checkForUpdate()",
                                                    t.toString());
                                            stopDatabaseStatusDownloading();
                                        }
                                    }
                                });

                    }
                }
            } else {
                stopDatabaseStatusDownloading();
            }
        }
    }

    // This function will clear the DB time check
    public static void clearDBTimeCheck() {
        // A zero time makes the next checkIfTimeElapsedForDBCheck return true.
        PrefsCache.getInstance().put(DB_PREFS_KEY_LASTCHECKUPDATE, 0L);
    }

    private static boolean checkIfTimeElapsedForDBCheck(final Context context) {
        // this is used to avoid check database too often
        int checkDelayMilliseconds = Settings.getInt(
                "CONFIG_database_check_min_delay_seconds",
                DEFAULT_DB_UPDATE_CHECK_DELAY_SEC).intValue() * 1000;

        // With the default 300 s the next check is allowed once 300,000 ms have passed since the
        // stamp. A stored 0 always allows it.
        return System.currentTimeMillis() > (PrefsCache.getInstance(context)
                .get(DB_PREFS_KEY_LASTCHECKUPDATE, 0L) + checkDelayMilliseconds);
    }

    private static boolean noNewDbWaiting(Context context) {
        File newDbPathFile = getNewDbPathFile(context);
        // An invalid ".new" file counts as nothing waiting, so a new check may overwrite it.
        return !newDbPathFile.exists() || !isDbValid(newDbPathFile);
    }

    public static void downloadDb(final Context context,
                                  boolean firstDbDownload,
                                  final OnModelInitializeListener onModelInitializeListener) {

        Log.i(TAG, "downloadDb(): first db download? " + firstDbDownload);
        // A first download does not set the downloading flag. Only background updates mark it, and
        // the flag is still cleared on every exit below.
        if (!firstDbDownload)
            setDatabaseStatusDownloading();

        if (!NetworkUtil.isInternetConnected(context)) {
            // Do not download database when no internet connection
            if (firstDbDownload && onModelInitializeListener != null) {
                String messageCouldNotDownloadDb = context
                        .getString(R.string.internet_connection_required_schedule);
                onModelInitializeListener
                        .onDatabaseDownloadError(messageCouldNotDownloadDb);
            }
            stopDatabaseStatusDownloading();
        } else {
            setNewDbChecked(context);

            // do not download database when there is not enough space
            if (firstDbDownload && !isEnoughFreeSpaceAvailable()) {
                if (onModelInitializeListener != null) {
                    String messageCouldNotDownloadDb = context
                            .getString(R.string.could_not_download_database_free_space);
                    onModelInitializeListener
                            .onDatabaseDownloadError(messageCouldNotDownloadDb);
                }
                stopDatabaseStatusDownloading();
            } else {
                OnProgressListener fileDownloadingListener = getOnDatabaseDownloadingListener(onModelInitializeListener);

                OnFinishListener onFinishListener = getOnDatabaseDownloadFinishListener(
                        context, firstDbDownload, onModelInitializeListener);

                String db_content_uri = XomoAPI.db_content_uri(context,
                        Model.getPid(), Model.getCID(context), true);

                FileDownloader fileDownloaderTask = FileDownloader
                        .getFileDownloaderTask(db_content_uri);

                // If a download for the same URI is running, the listeners are attached to it
                // instead of starting a duplicate.
                if (fileDownloaderTask != null) {
                    fileDownloaderTask
                            .addFileDownloadingListener(fileDownloadingListener);
                    fileDownloaderTask.setOnFinishListener(onFinishListener);
                } else {
                    // A stale partial temp file is removed before a fresh download writes to the
                    // same path.
                    if (!getTempDbPath(context).delete()) {
                        Log.i(TAG, "downloadDb: Did not delete temp db");
                    }

                    XomoAPI.dbContentAsync(context, Model.getPid(),
                            Model.getCID(context), true,
                            fileDownloadingListener, onFinishListener);
                }
            }
        }
    }

    private static OnProgressListener getOnDatabaseDownloadingListener(
            final OnModelInitializeListener onModelInitializeListener) {
        OnProgressListener fileDownloadingListener = new OnProgressListener() {

            @Override
            public void onProgressChange(long progressSize, long totalSize) {
                if (onModelInitializeListener != null) {
                    // Progress is a percentage computed in long before the cast, e.g. 25 MiB of
                    // 100 MiB gives 25.
                    onModelInitializeListener
                            .setDatabaseDownloadProgress((int) ((progressSize * 100) / totalSize));
                }
            }
        };
        return fileDownloadingListener;
    }

    public static boolean copyDb(File originDb, File destinationDb) {

        boolean copyValid = false;

        // check if the db is valid
        if (isDbValid(originDb)) {

            // move the db
            if (originDb.renameTo(destinationDb)) {
                copyValid = true;
            }
        }

        return copyValid;
    }

    private static OnFinishListener getOnDatabaseDownloadFinishListener(
            final Context context,
            final boolean firstDbDownload,
            final OnModelInitializeListener onModelInitializeListener) {
        return new OnFinishListener() {

            @Override
            public void onFinish(Boolean success) {
                boolean newDbReady = false;

                // Downloads land in the ".temp" file and are only moved to ".new" after
                // validation. The ".new" file replaces the live database at the next open.
                if (success) {

                    File tmpDbPath = getTempDbPath(context);
                    File newDbPathFile = getNewDbPathFile(context);

                    // check if the db was copied
                    newDbReady = copyDb(tmpDbPath, newDbPathFile);

                    // Errors are reported to the user only for a first download. Background update
                    // failures stay silent.
                    if (onModelInitializeListener != null) {
                        if (newDbReady) {
                            onModelInitializeListener.onNewDatabaseReady();
                        } else if (firstDbDownload) {

                            onModelInitializeListener
                                    .onDatabaseDownloadError("Schedule not valid");
                        }
                    }

                } else if (onModelInitializeListener != null
                        && firstDbDownload) {

                    onModelInitializeListener
                            .onDatabaseDownloadError("Sorry, there was an error updating the schedule. Please check your connection and try again.");

                }

                // Clearing the check time lets the next checkForUpdate try again at once instead
                // of waiting out the delay.
                if (!newDbReady) {
                    resetNewDbChecked(context);
                }

                // Runs on success and failure alike, so the downloading flag never stays set after
                // a finished download.
                stopDatabaseStatusDownloading();
            }
        };
    }

    private static void setNewDbChecked(Context context) {
        PrefsCache.getInstance().put(DB_PREFS_KEY_LASTCHECKUPDATE,
                System.currentTimeMillis());
    }

    private static void resetNewDbChecked(Context context) {
        PrefsCache.getInstance().put(DB_PREFS_KEY_LASTCHECKUPDATE, 0L);
    }

    /**
     * Applies an incremental update by executing its queries one at a time
     * within a transaction. Falls back to a full download when it fails.
     *
     * @param activity                  used to access the DB
     * @param incremental               the update queries, separated by ";;;;;"
     * @param onModelInitializeListener Listener for update progress and completion
     */
    public static void updateDbIncremental(Context activity,
                                           String incremental,
                                           OnModelInitializeListener onModelInitializeListener) {
        // Splits on the ";;;;;" separator and swallows newlines around it, so "A\n;;;;;\nB" yields
        // "A" and "B". Java's split drops trailing empty pieces, but a leading separator still
        // yields an empty first piece, which the loop below skips.
        String[] queries = incremental.split("\n*;;;;;\n*");
        boolean updateSuccess = false;

        // All statements run in one transaction, so the update lands completely or not at all.
        // setTransactionSuccessful is reached only after every statement has executed without
        // throwing.
        getDB(activity).beginTransaction();
        int currentDbVersion = -1;

        try {
            currentDbVersion = getDatabaseVersion(activity);

            int queriesCount = queries.length;
            int queryNumber = 1;

            for (String query : queries) {
                if (onModelInitializeListener != null) {
                    // Progress counts skipped empty pieces too. With 4 pieces it reports 25, 50,
                    // 75, 100.
                    onModelInitializeListener
                            .setDatabaseDownloadProgress((100 * queryNumber) / queriesCount);
                    queryNumber++;
                }

                if (!TextUtils.isEmpty(query)) {
                    getDB(activity).execSQL(query);
                }
            }

            getDB(activity).setTransactionSuccessful();
            updateSuccess = true;

        } catch (Exception e) {
            Log.e(TAG,
                    "Error while executing incremental database update (query, current="
                            + currentDbVersion + ")");
        } finally {
            try {
                getDB(activity).endTransaction();
            } catch (IllegalStateException e) {
                Log.e(TAG,
                        "Error while executing incremental database update (endTransaction, current="
                                + currentDbVersion + ")");
            }
        }

        if (updateSuccess) {
            Log.i(TAG, "Incremental schedule update successful");
            Model.postOpenDatabase(activity, true);

            stopDatabaseStatusDownloading();

            if (onModelInitializeListener != null) {
                onModelInitializeListener.onNewDatabaseReady();
            }
        } else {
            // On failure the caller first gets an error message, then the normal full-download
            // path runs. That path may download directly or ask for a prompt.
            if (onModelInitializeListener != null) {
                onModelInitializeListener
                        .onDatabaseDownloadError("Incremental update skipped");
            }
            fullDBDownloadAvailable(activity, onModelInitializeListener);
        }
    }

    public static boolean isDBOpened() {
        // Uses the same three checks as getDB but never reopens.
        return DB != null && DB.getSQLiteDatabase() != null
                && DB.getSQLiteDatabase().isOpen();
    }

    /**
     * Helper interface for communication between this class and caller who wants
     * to get the relevant information about DB.
     *
     */
    public interface OnModelInitializeListener {

        /**
         * Called when a database is locally available. So it can be used.
         *
         * @param updatedAvailable
         *            {@code true} if a new updated database was available
         *            locally.
         */
        void databaseAvailableLocally(boolean updatedAvailable);

        /**
         * Called when the user should be asked to download the database.
         */
        void promptDownloadDatabase();

        /**
         * Fired when the update or download is completed
         */
        void onNewDatabaseReady();

        /**
         * Fired to relay the progress of the download
         *
         * @param progress
         *            The database download progress.
         */
        void setDatabaseDownloadProgress(int progress);

        /**
         * If the schedule could not be downloaded or updated, this method is
         * going to be called.
         *
         * @param message
         *            the error message
         */
        void onDatabaseDownloadError(String message);
    }
}
