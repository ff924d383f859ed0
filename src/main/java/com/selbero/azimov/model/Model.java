package com.selbero.azimov.model;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.location.AzimovLocationManager;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.pojo.ScreenInfo;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.LocationService;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.DeepMapSettings;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MapUtil;
import com.selbero.azimov.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Timer;

/**
 * Static entry points for app startup, storage folders, the current pid prefs and the refresh that
 * follows a database open.
 */
public class Model {

    /*************************************************************************
     * Static Class Vars
     ************************************************************************/

    private static final String TAG = "Model";

    @Deprecated
    public static final Timer TIMER = new Timer();

    // pref db keys
    public static final String DB_PREFS_KEY_CURRENT_PID_ORIGINAL_ID = "currentPidOriginalId";

    // APPLICATION CONTEXT. Strongly discouraged. Don't do this unless you
    // really need to!!!!!!!!!!
    @Deprecated
    public static Context CONTEXT = null;

    public static long nextBannerTime = -1;

    public static boolean DEBUG_MODE = false;

    // Global pref flag set once the asset cache files have been copied
    public static final String PREF_CACHED_FILES_COPIED = "com.selbero.azimov.model.Model.PREF_CACHED_FILES_COPIED";

    /**
     * Stays true until step0 has stored a context and Database holds an open SQLite database.
     */
    public static boolean requireInit() {
        return CONTEXT == null || Database.getDB() == null
                || Database.getDB().getSQLiteDatabase() == null;
    }

    /**
     * Stores the application context and creates the location manager.
     */
    public static void step0_initModel(Context c) {
        // The application context is kept rather than the caller's, so this static field does not
        // hold an Activity.
        CONTEXT = c.getApplicationContext();
        AzimovLocationManager.getInstance(c.getApplicationContext());
    }

    public static String getCID(Context c) {
        return c.getString(R.string.cid);
    }

    /**
     * Returns "" when Controller has no context. Otherwise returns the stored db name, falling
     * back to R.string.pid.
     */
    public static String getPid() {
        Context c = Controller.getContext();
        return c != null ? PrefsGlobal.getInstance().get(
                "currentDbName", c.getString(R.string.pid)) : "";
    }

    public static void setPid(String dbName) {
        PrefsGlobal.getInstance().put("currentDbName", dbName);
    }

    public static void setPidOriginalId(String pidOriginalId) {
        PrefsGlobal.getInstance().put(DB_PREFS_KEY_CURRENT_PID_ORIGINAL_ID,
                pidOriginalId);
    }

    public static String getPidOriginalId() {
        return PrefsGlobal.getInstance().get(
                DB_PREFS_KEY_CURRENT_PID_ORIGINAL_ID, "");
    }

    /**
     * After removal, getPid() falls back to R.string.pid again.
     */
    public static void clearCurrentPid() {
        PrefsGlobal.getInstance().remove("currentDbName");
    }

    /**
     * Returns the folder used to store application files: If no external
     * storage is available then the internal folder is used
     */
    public static String getAppFolder(Context context) {
        // use the application folder ? ( public shared )
        if (isExternalStorageAvailable()) {
            File externalStorage = context.getExternalFilesDir(null);
            // getExternalFilesDir can return null even when storage reports as mounted, hence the
            // internal fallback.
            if (externalStorage != null) {
                return externalStorage.toString();
            }
        }
        // external storage is not available, return the internal one
        return context.getFilesDir().toString();
    }

    /**
     * Returns the folder used to store application cache
     */
    public static String getAppCacheFolder(Context context) {
        // use the application cache folder ? ( public shared )
        if (isExternalStorageAvailable() && context.getExternalCacheDir() != null) {
                // Ends with a separator so callers can append a file name directly.
                return context.getExternalCacheDir().toString() + File.separator;
        }
        // External storage is not available, return the internal one
        return context.getCacheDir().toString() + File.separator;
    }

    /**
     * Checks if the external storage is available and considered safe to use.
     * 
     * @return true if the external storage is available. Otherwise, return false.
     */
    private static boolean isExternalStorageAvailable() {
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) 
                // some devices are excluded from using external storage
                && !Build.PRODUCT.equals("volantis") 
                && !Build.PRODUCT.startsWith("htc_him");
        // external storage is not used on arm64-v8a devices
        if (Reflect.isApiLevelAtLeast(21)) {
            // SUPPORTED_64_BIT_ABIS exists only from API 21, hence the guard.
            externalStorageAvailable &= !ArrayUtil.contains(Build.SUPPORTED_64_BIT_ABIS, "arm64-v8a");
        }
        return externalStorageAvailable;
    }

    /**
     * The map overlay is set up on its own thread, so it may not be finished when this returns.
     */
    public static void step1_initApp(final Context c) {
        LocationUtil.LOCATION_SERVICE = new LocationService(c);

        new Thread(new Runnable() {
            @Override
            public void run() {
                MapUtil.initMapOverlay(c);
            }
        }).start();
    }

    /**
     * Runs entirely off the main thread, and the listener is called on that thread. The
     * availability check runs only after the bundled files have been copied.
     */
    public static void step2_initDatabaseAndCache(final Context c,
            final Database.OnModelInitializeListener databaseAvailableListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Database.init(c);

                copyAssetsCacheToDevice(c);

                boolean databaseAvailable = Database
                        .checkDatabaseAvailableAppStart(c);

                databaseAvailableListener
                        .databaseAvailableLocally(databaseAvailable);
            }
        }).start();
    }

    /**
     * Copies the cache and database files out of the assets dir and into the
     * local dir (if applicable)
     */
    private static void copyAssetsCacheToDevice(Context context) {
        AssetManager am = context.getAssets();

        // copy cache
        if (!PrefsGlobal.getInstance().get(PREF_CACHED_FILES_COPIED, false)) {
            try {
                String assets[] = am.list("cache");
                FileCache fileCache = FileCache.getInstance();

                // Copies and saves all files from assets to internal cache
                for (String assetFileName : assets) {
                    fileCache.addDatFileToCache(assetFileName,
                            am.open("cache/" + assetFileName));
                }
            } catch (IOException e) {
                Log.e(TAG, "copyAssetsCacheToDevice() Failed to copy assets cache", e);
            }

            PrefsGlobal.getInstance().put(PREF_CACHED_FILES_COPIED,
                    true);
        }

        // copy database
        String dbFolder = Database.getDatabaseFolder(context);
        File dbFolderFile = new File(dbFolder);

        // Database files are copied only when the folder does not exist yet. An existing folder,
        // even an empty one, is left alone.
        if (!dbFolderFile.exists()) {
            try {
                String assets[] = am.list("databases");

                if (dbFolderFile.mkdirs()) {
                    // Copies all files from assets to device
                    for (String assetFileName : assets) {
                        // dbFolder is concatenated directly with the file name, so
                        // getDatabaseFolder must return a path ending in a separator.
                        File newFile = new File(dbFolder + assetFileName);
                        FileUtil.writeInputToFile(
                                am.open("databases/" + assetFileName), newFile);
                    }
                } else {
                    Log.e(TAG, "Could not create db folder: " + dbFolderFile);
                }
            } catch (IOException e) {
                Log.e("Model.copyAssetsCacheToDevice()",
                        "Failed to copy assets DB", e);
            }
        }
    }

    public static void postOpenDatabase(final Context context,
            final boolean dbUpdated) {
        postOpenDatabaseUIThread(context, dbUpdated);
    }

    /**
     * Runs on a worker thread started at the end of postOpenDatabaseUIThread, after all the
     * UI-thread resets.
     */
    private static void postOpenDatabaseBgThread(final Context context,
            final boolean dbUpdated) {
        // On a fresh boot with reminders enabled, re-add the reminders
        if (Settings.getBoolean("CONFIG_enable_reminders", false)
                && PrefsGlobal.getInstance().get(
                        "AlarmSetter.PREF_FRESH_BOOT", false)) {
            // The flag is cleared before reminders are added, so they are re-added only once per
            // fresh boot.
            PrefsGlobal.getInstance()
                    .put("AlarmSetter.PREF_FRESH_BOOT", false);

            EventFavorites.addRemindersOnFreshStart(context);
        }

        MapRegion.prepareMapTiles(context);

        PushServiceAdapter.getInstance().updatePid();
        EventFavorites.refreshRemindersAndCalendarItems(context);

        // run custom setup code
        Reflect.BuildClass.withClassNameSetting(
                "CUSTOM_class_after_database_update").runConstructor();
    }

    private static void postOpenDatabaseUIThread(final Context context,
            final boolean dbUpdated) {
        // Work is posted to the main looper, so this returns before any reset has run, whichever
        // thread calls it.
        final Handler mainThread = new Handler(Looper.getMainLooper());

        mainThread.post(new Runnable() {
            @Override
            public void run() {
                AttendeeApi.getInstance().attachDB(Controller.getContext(),
                        false);

                // clear information used to extract cached settings
                PrefsCache.getInstance().clearPrefsCache();

                // clear cached settings
                Settings.initSettings(context);
                Settings.reinitSettingsKVcache();
                AttendeeApi.clearInstance();

                AdOld.PROVIDER.init();

                DateUtil.refreshTimeZoneCache();

                // reset the navigation tabs instance so it is rebuilt
                NavigationTabs.resetInstance();
                // clear res ids cache
                Reflect.sResourceIds.clear();
                // reset any stored analytics instances
                Analytics.getInstance().clearInstance();

                // start the beacon service
                Product.getInstance().getBeaconService().start();

                // These extra resets apply only when a new database was loaded.
                if (dbUpdated) {
                    // A new database was loaded, reset the deep map settings
                    DeepMapSettings.clearInstance();
                    DeepMapSettings.getInstance().clearDeepMap();

                    // databases were updated/changed so bust the cache
                    HtmlPage.clearCache();

                    // Post new on new database open
                    BusProvider.getInstance().post(new OnNewDatabaseOpen());

                    // check and download color theme
                    Theme.downloadThemeFiles(context, new OnFinishListener() {

                        @Override
                        public void onFinish(Boolean successful) {
                            // result is ignored
                        }
                    });

                    ScreenInfo.clear();
                }

                // Run background thread tasks
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        postOpenDatabaseBgThread(context, dbUpdated);
                    }
                }).start();
            }
        });
    }

    /**
     * Posted on BusProvider each time a newly loaded database is opened.
     */
    public static class OnNewDatabaseOpen {
    }

    /**
     * Can be called from any thread; the toast is shown on actvt's UI thread.
     */
    public static void showToastOnUiThread(final Activity actvt,
            final String message, final int time) {
        actvt.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(actvt, message, time);
            }
        });
    }

    /**
     * time is passed to Toast.makeText as the duration, so it should be Toast.LENGTH_SHORT or
     * LENGTH_LONG. RuntimeExceptions are logged, not rethrown.
     */
    public static void showToast(Activity actvt, String message, int time) {
        try {
            Toast t = Toast.makeText(actvt, message, time);

            // Offset from the bottom of the screen
            int yOffset = Util.dpToPixel(40);
            // Shown 40dp above the bottom edge, centered horizontally.
            t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yOffset);
            t.show();
        } catch (RuntimeException e) {
            Log.e(TAG, "showToast", e);
        }
    }

    public static boolean isMultiDB() {
        return false; // Multiple databases are not supported
    }
}
