/*
 * Keeps one shared instance that owns the app's open stores and the schedule and attendee
 * databases for the selected PID, and switches them when the selection changes. initialize builds
 * the instance and the services it depends on, then initDatabase reacts to app version or
 * configuration changes, opens the master store and reselects the last PID. selectPid closes the
 * old PID's databases, opens the new ones through findDbForPid and openGlobalPidDb, and
 * checkDbUpdates queues a download whose completion reaches handleUpdatePid. handleUpdatePid
 * reopens databases and notifies DBStatus subscribers. mSelectedPid, mLoadedPid and
 * mPreviouslySelectedPid tie these steps together, and network reconnects retry failed updates.
 */
package com.pritelor.core.model;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.AppError;
import com.pritelor.core.auth.ActionDBUpdate;
import com.pritelor.core.auth.Auth;
import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.service.NetworkService;
import com.pritelor.core.service.UrbanAirshipService;
import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.FileUtil;
import com.pritelor.core.util.LocationUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;
import com.pritelor.core.util.Util;
import com.pritelor.core.util.Version;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * holds all the data used by the app
 */
public final class Model implements NetworkService.IListener {
    /**
     * PID that unitTestSetup loads both test databases under and then selects.
     */
    private static final String UNIT_TEST_PID = "event1";
    /**
     * Set only by initialize; until that runs, sharedInstance returns null.
     */
    private static Model sInstance       = null;
    /**
     * Set only by unitTestSetup; while non-null it overrides both the debug date and the clock in
     * currentDateTime.
     */
    private static Date sCurrentDateTime = null;
    /**
     * Set only by unitTestSetup from the test schedule database; otherwise currentLocation returns
     * null.
     */
    private static Location sCurrentLocation = null;

    /**
     * Returns null until initialize has run, and a new object after each later call to initialize.
     */
    public static Model sharedInstance() {
        return sInstance;
    }
    /**
     * The instance is assigned before the other initializers run, and initDatabase runs last
     * because it calls into Prefs, Auth, the network and the push service and needs them ready.
     */
    public static void initialize(@NonNull final Context context) {
        sInstance = new Model(context);
        SqliteDB.initialize(context);
        Product.initialize(context);
        Prefs.initialize(context);
        NetworkService.initialize(context);
        UrbanAirshipService.initialize(context);
        Auth.initialize(context);
        // Databases are set up here only when the product reports isTestSingle; otherwise no store
        // or PID is opened by initialize.
        if (Product.getInstance().isTestSingle())
            sInstance.initDatabase();
    }

    /**
     * Context given to initialize; used for file paths, assets and every database open.
     */
    private final Context mContext;

    /**
     * private constructor
     * @param context a context
     */
    private Model(final Context context) {
        mContext = context;
    }

    /**
     * Returns the context passed to initialize.
     */
    public Context getContext() { return mContext; }

    /**
     * The UUID is read from Prefs on every call, not cached here.
     */
    @NonNull
    public String getUuid() {
        return Prefs.sharedInstance().getUuid();
    }

// Databases

    private Store mMasterStore;      //the global master DB
    /**
     * Store for the loaded PID; openGlobalPidDb replaces it only when the PID differs, and
     * closeGlobalPidDB closes it and sets it to null.
     */
    private Store mLocalStore;       //the DB for the current PID account

    // The SqliteDB instances for the current pid
    private EventbaseDB mScheduleDb; //the  schedule database
    /**
     * Reopened only when the loaded PID changes or an attendee update finishes for the selected
     * PID; null when no attendee database exists for the PID.
     */
    private EventbaseDB mAttendeeDb; //the  attendee database

    @Nullable
    public Store getMasterStore() { return mMasterStore; }
    @Nullable
    public Store getLocalStore() { return mLocalStore; }
    @Nullable
    public EventbaseDB getScheduleDb() { return mScheduleDb; }
    @Nullable
    public EventbaseDB getAttendeeDb() { return mAttendeeDb; }
    /**
     * Both PID getters read the same external static value, so they return the same PID even when
     * the fields below differ.
     */
    @Nullable
    public String getSelectedPid() { return com.selbero.azimov.model.Model.getPid(); } //this is the current selection
    @Nullable
    public String getLoadedPid() { return com.selbero.azimov.model.Model.getPid(); }       //DBs are opened pointing to this
    /**
     * Builds a data object from the loaded PID each call, or returns null when no PID is loaded.
     */
    @Nullable
    public DataObject getLoadedDataSet() {
        final String pid = getLoadedPid();
        return (pid == null) ? null : DataSet.helper().createWithUid(pid);
    }
    /**
     * True only while openGlobalPidDb has kept a loaded PID; false after closeGlobalPidDB or when
     * no schedule database was found.
     */
    public boolean hasDb() {
        return (mLoadedPid != null);
    }
    /**
     * Only ATTENDEE and SCHEDULE map to a field; any other type gives null, and so does either
     * field while it is not open.
     */
    @Nullable
    public EventbaseDB getDbByType(final EventbaseDB.Type dbType) {
        EventbaseDB ret;
        switch (dbType) {
        case ATTENDEE:   ret = mAttendeeDb;  break;
        case SCHEDULE:   ret = mScheduleDb;  break;
        default:         ret = null;         break;
        }
        return ret;
    }
    /**
     * Set by selectPid and cleared by removeSelectedPid; openGlobalPidDb opens whatever PID this
     * holds at the time it runs.
     */
    private String mSelectedPid;     //the current PID the user has selected
    /**
     * Copied from mSelectedPid by openGlobalPidDb, then reset to null if no schedule database
     * opens.
     */
    private String mLoadedPid;       //the current PID for which the DB is open
    /**
     * Holds the selection from before the last change, so handleUpdatePid can tell when a finished
     * schedule update is for a different PID.
     */
    private String mPreviouslySelectedPid;
    private boolean mIsCopiedToCache;
    /**
     * Chooses the UI time zone from two config values in the schedule database. It starts from the
     * device zone, switches to the saved zone ID when there is one, and uses the database zone
     * only when showing device time is off.
     */
    private void loadTimeZoneFromDb() {
        // When showing device time is on, useDbTimeZone is false and the zone below is ignored by
        // DateUtil.
        boolean useDbTimeZone = !KV.CONFIG_show_device_time();
        TimeZone timeZone = TimeZone.getDefault();
        final String savedTimeZone = KV.CONFIG_default_timezone(); //like US/Pacific
        if (savedTimeZone != null) {
            timeZone = TimeZone.getTimeZone(savedTimeZone);
            if (timeZone == null) {
                Log.e(this, "Could not parse TimeZone from " + savedTimeZone);
                useDbTimeZone = false;
            }
        }
        // Must run after KVBase.reset in openGlobalPidDb so the values come from the newly opened
        // database.
        DateUtil.initUiFromDatabase(useDbTimeZone, timeZone);
    }
    /**
     * Runs once from initialize. It wipes stored files after a configuration change, opens the
     * master store, applies version-change resets, prepares the database folder and finally
     * reselects the last PID.
     */
    private void initDatabase() {
        //if the configuration has changed, then remove all stored files
        final String oldAppVersion = Prefs.sharedInstance().getPreviousAppVersion();
        final String currentAppVersion = Util.version(mContext);
        final String oldConfiguration = ConfigReader.getDefaultedPreviousConfiguration();
        final String currentConfiguration = ConfigReader.getSelectedConfiguration();
        boolean anyVersionChanged = false;
        final boolean anyConfigurationChanged = !StringUtil.nullOrEmptyEquals(oldConfiguration, currentConfiguration);
        // A configuration change is treated as a version change too, so the version block below
        // also runs when only the configuration changed.
        if (anyConfigurationChanged || !StringUtil.nullOrEmptyEquals(oldAppVersion, currentAppVersion)) {
            anyVersionChanged = true;
        }
        // Files are removed before the master store is opened, so the store below starts from an
        // empty folder.
        if (anyConfigurationChanged) {
            Store.removeAllFiles(mContext);
            Prefs.sharedInstance().setPreviousConfiguration(currentConfiguration);
        }

        // The master store is opened before any PID database because later steps such as Auth
        // version handling and PID selection run after it.
        mMasterStore = new MasterStore(Store.pathForTypeAndPid(mContext, Store.Type.MASTER, null));
        mMasterStore.open(); //do this before DBs

        if (anyVersionChanged) {
            final Version oldVersion = new Version(oldAppVersion);
            final Version newVersion = new Version(currentAppVersion);
            // The rating prompt is re-armed only on an upgrade, for example 2.3 to 2.4, and not
            // when the version goes down.
            if (oldVersion.compareTo(newVersion) < 0) {
                Prefs.sharedInstance().setAskedForRating(false);
            }
            // Saving the new version here means the next launch with the same version and
            // configuration skips this block.
            Prefs.sharedInstance().setPreviousAppVersion(currentAppVersion);
            // A null old version means the app never recorded a previous run, so the first-run
            // flag is left alone.
            if (oldAppVersion != null) { //has previously ran
                resetOnVersionChange();
            }
            // Auth is told only when the major number rises, for example 1.9 to 2.0 but not 2.0 to
            // 2.5.
            if (oldVersion.getMajor() < newVersion.getMajor()) {
                Auth.sharedInstance().appVersionChanged(oldVersion);
            }
        }

        EventbaseDB.initDbToDocsIfNecessary(mContext);

        // The field is filled from Prefs first so loadLastPid and selectPid see the earlier
        // selection as mPreviouslySelectedPid.
        mSelectedPid = Prefs.sharedInstance().getSelectedPid();
        // Unit tests skip this and select their PID through unitTestSetup.
        if (!Util.isUnitTest()) {
            loadLastPid(); //do this last -- unittest does this separately
        }
    }
    /**
     * Called only when a previous version was recorded and the version or configuration changed.
     */
    private void resetOnVersionChange() {
        Prefs.sharedInstance().setFirstRun(null);
    }
    /**
     * Opens the stores for mSelectedPid. The local store is always opened, but caches, time zone,
     * tabs and the attendee database are reloaded only when the schedule database opens and is not
     * a seed database.
     */
    private void openGlobalPidDb() {
        mLoadedPid = mSelectedPid;
        if (mLoadedPid != null) {
            // The existing local store object is reused when it already belongs to this PID, so
            // only open is called again.
            if (mLocalStore == null || !mLocalStore.getPid().equals(mLoadedPid)) {
                mLocalStore = new LocalStore(Store.pathForTypeAndPid(mContext, Store.Type.LOCAL, mLoadedPid), mLoadedPid);
            }
            mLocalStore.open();

            //open the schedule db; this returns null if the DB does not exist
            if (mScheduleDb != null) {
                // The old schedule database is unregistered from Auth before it is closed, and is
                // always reopened so a newer revision on disk is picked up.
                Auth.sharedInstance().dbOpened(EventbaseDB.Type.SCHEDULE, false); //unregister
                mScheduleDb.close();
            }
            // Returns null when no schedule database exists for the PID, which leaves hasDb false.
            mScheduleDb = EventbaseDB.openWithTypeAndPid(mContext, EventbaseDB.Type.SCHEDULE, mLoadedPid);
            if (mScheduleDb == null) {
                // The local store stays open even though the PID is not marked loaded.
                mLoadedPid = null; //don't 'load' a PID
            }
            // A seed database skips all of the reloading below, so caches, time zone and tabs stay
            // as they were.
            if ((mScheduleDb != null) && (!mScheduleDb.isSeedDatabase())) {
                // Cached objects and the key-value base are cleared before the time zone is read,
                // so no value from the previous database is used.
                mLocalStore.clearObjectCache();
                KVBase.reset();
                loadTimeZoneFromDb();
                resetTabs();

                //global attendee
                if (mAttendeeDb == null || !mAttendeeDb.getPid().equals(mLoadedPid)) { //new PID
                    //close the old attendee DB
                    if (mAttendeeDb != null) {
                        // The old attendee database is unregistered and closed before the new
                        // PID's one opens, so Auth never holds two.
                        Auth.sharedInstance().dbOpened(EventbaseDB.Type.ATTENDEE, false); //unregister
                        mAttendeeDb.close();
                        mAttendeeDb = null;
                    }
                    // This may be null when the PID has no attendee database, and then no status
                    // is sent.
                    mAttendeeDb = EventbaseDB.openWithTypeAndPid(mContext, EventbaseDB.Type.ATTENDEE, mLoadedPid);
                    if (mAttendeeDb != null) {
                        // Subscribers are told an attendee update finished so they reload from the
                        // newly opened database.
                        DBStatus.notify(EventbaseDB.Type.ATTENDEE, DBStatus.Type.UPDATE_FINISHED, null, true, false);
                    }
                }

                //register with auth service
                Auth.sharedInstance().dbOpened(EventbaseDB.Type.SCHEDULE, true);
                // The attendee database is registered only when it exists; the schedule database
                // is always registered in this branch.
                if (mAttendeeDb != null) {
                    Auth.sharedInstance().dbOpened(EventbaseDB.Type.ATTENDEE, true);
                }
            }
        }
    }
    /**
     * Does nothing when no PID is loaded. Otherwise it unregisters each database from Auth before
     * closing it, closes the local store and clears the loaded PID, so hasDb becomes false.
     */
    private void closeGlobalPidDB() {
        if (mLoadedPid != null) {
            if (mScheduleDb != null) {
                Auth.sharedInstance().dbOpened(EventbaseDB.Type.SCHEDULE, false); //unregister
            }
            if (mAttendeeDb != null) {
                Auth.sharedInstance().dbOpened(EventbaseDB.Type.ATTENDEE, false); //unregister
                mAttendeeDb.close();
                mAttendeeDb = null;
            }
            if (mScheduleDb != null) {
                mScheduleDb.close();
                mScheduleDb = null;
            }
            if (mLocalStore != null) {
                mLocalStore.close();
                mLocalStore = null;
            }
            mLoadedPid = null;
        }
    }

    // Shared static tables
    private TabDefinition[] mFavoriteTabs;       //the tabs for the favorites screen
    private TabDefinition[] mNoteTabs;
    private String mUnreadMessageCount;

    /**
     * Nulling both arrays makes the next getFavoriteTabs or getNoteTabs call rebuild them for the
     * new database.
     */
    private void resetTabs() {
        mFavoriteTabs = null;
        mNoteTabs = null;
    }

    /**
     * Closes the attendee database only when it belongs to the given PID, but deletes the files
     * for that PID either way. It then notifies subscribers and drops the cached object for the
     * user's own attendee.
     */
    private void deleteAttendeeDb(final String pid) {
        if (mAttendeeDb != null && mAttendeeDb.getPid().equals(pid)) {
            Auth.sharedInstance().dbOpened(EventbaseDB.Type.ATTENDEE, false); //unregister
            mAttendeeDb.close();
            mAttendeeDb = null;
        }
        EventbaseDB.deleteDatabaseForTypeAndPid(mContext, EventbaseDB.Type.ATTENDEE, pid);
        DBStatus.notify(EventbaseDB.Type.ATTENDEE, DBStatus.Type.UPDATE_FINISHED, null, true, true);
        if (mLocalStore != null) {
            mLocalStore.removeCachedObject(Attendee.myAttendee());
        }
    }
    private void resetGlobalData() {

    }
    /**
     * Checks whether the schedule file for the stored revision of pid exists. When load is true it
     * calls openGlobalPidDb, which opens mSelectedPid rather than pid, so callers set mSelectedPid
     * first.
     */
    private boolean findDbForPid(final String pid, final boolean load) {
        boolean found = false;
        if (pid != null) {
            final EventbaseDB.Type dbType = EventbaseDB.Type.SCHEDULE;
            final int revision = Prefs.sharedInstance().getPidRevision(dbType, pid);
            File dbPath = EventbaseDB.pathForTypePidAndRevision(mContext, dbType, pid, revision);
            if ((dbPath != null) && (dbPath.exists())) {
                found = true;
                if (load) {
                    openGlobalPidDb(); //will register self with auth service
                }
            }
        }
        return found;
    }
    /**
     * Handles the end of a download for one database type. It opens the new data when the PID is
     * the selected one, sends DBStatus subscribers the result and removes older revisions after a
     * success.
     */
    private void handleUpdatePid(final EventbaseDB.Type dbType, final String pid, final int revision, boolean success, AppError error) {
        boolean canRun = false;
        final boolean isCurrent = pid.equals(mSelectedPid);

        if (success) {
            // A success removes this type from the reconnect list, so the next network change does
            // not retry it.
            mDbsToUpdateOnReconnect.remove(dbType);
        }

        boolean willReloadGlobalDb = false;
        if (dbType == EventbaseDB.Type.SCHEDULE) {
            // The schedule is reopened only when the finished PID is the selected one; other PIDs
            // are just checked on disk.
            canRun = findDbForPid(pid, isCurrent);
            // A download that reports no error but leaves no file for the selected PID is still
            // reported as a failure.
            if (isCurrent && !canRun && (error == null)) {
                error = new AppError("Download failed");
            }
            // For example, if the previous selection was A and an update for B finishes, this is
            // true and subscribers are told to reload.
            willReloadGlobalDb = (mPreviouslySelectedPid != null) && (!mPreviouslySelectedPid.equals(pid));
            // After this, a later update for the same PID no longer counts as a switch.
            mPreviouslySelectedPid = mSelectedPid;

            // Tags are registered again after every schedule update, whatever the result.
            UrbanAirshipService.sharedInstance().registerTags(true);
        }
        else if (dbType == EventbaseDB.Type.ATTENDEE) {
            // Only the selected PID's attendee database is swapped: unregister, close, reopen,
            // then register, in that order.
            if (isCurrent) {
                Auth.sharedInstance().dbOpened(dbType, false); //unregister old attendee db from auth
                if (mAttendeeDb != null) {
                    mAttendeeDb.close();
                    mAttendeeDb = null;
                }
                mAttendeeDb = EventbaseDB.openWithTypeAndPid(mContext, dbType, pid);
                Auth.sharedInstance().dbOpened(dbType, true); //register new attendee db with auth
            }
            // The cached attendee objects are cleared for any PID, as the existing comment notes.
            if (mLocalStore != null) {
                mLocalStore.clearObjectCache(Attendee.helper()); //in case Me has changed or needs reloading
            }
        }

        //notify subscribers
        DBStatus.notify(dbType, DBStatus.Type.UPDATE_FINISHED, error, (success || willReloadGlobalDb), willReloadGlobalDb);

        //cleanup olds revisions of this DB
        if (success && (Prefs.sharedInstance().getPidRevision(dbType, pid) > revision)) { //try to avoid unlinking the revision we might be running against
            // For example, if the stored revision is 5 and this update finished with 3, older
            // revisions are cleaned up using 3; when they are equal, nothing is removed.
            EventbaseDB.cleanupRevisions(mContext, dbType, pid, revision);
        }
    }

    /**
     * selectPid()
     * change the current PID to another PID
     * the DBs for this PID are opened if they are present on disk, then DB updates are checked for.
     * It is safe to call this for the current PID.
     * @param pid the PID to switch to
     * @return whether the schedule DB for this PID was found
     */
    public boolean selectPid(final String pid) {
        // The databases of the old PID are closed only when the PID really changes, but the
        // fields, Prefs and the disk lookup are updated on every call.
        boolean ret;
        if (pid == null) {
            Log.e(this, "Tried to select NULL pid");
            ret = false;
        } else {
            final String oldPid = Prefs.sharedInstance().getSelectedPid();
            // Reselecting the current PID keeps its databases open; findDbForPid below still
            // reopens them.
            if (!pid.equals(oldPid)) {
                if (oldPid != null) { //not first time
                    resetGlobalData();
                    closeGlobalPidDB(); //unregister all DBs from Service and closes them
                }
                // Runs before the new PID is stored, only on a real change, including the first
                // selection.
                Auth.sharedInstance().getDefaultAuthority().reloginSsoBecauseServerMergesPidInProfile(pid);
            }
            // mSelectedPid is set before findDbForPid, because openGlobalPidDb reads this field.
            mPreviouslySelectedPid = mSelectedPid;
            mSelectedPid = pid;
            Prefs.sharedInstance().setSelectedPid(pid);
            Prefs.sharedInstance().changePid(pid);
            ret = findDbForPid(pid, true); //if found, will automatically open all the DBs that already exist

            // Once the unit test databases are loaded, no update download is started.
            if (!mUnitTestLoaded) {
                checkDbUpdates();
            }
        }
        return ret;
    }
    /**
     * Non-null while an update request is queued or running; the completion callback clears it,
     * which allows a new request.
     */
    private ActionDBUpdate mActionDbUpdate;
    /**
     * Queues one schedule update for the selected PID. A new request is made when none is in
     * flight, or when the open schedule's version is newer than the pending request's, for example
     * pending 3 and open 4.
     */
    private void checkDbUpdates() {
        if (!Util.isUnitTest()) {
            final String pid = mSelectedPid;
            if (pid != null) {
                if (mActionDbUpdate == null ||
                        ((mScheduleDb != null) && (mActionDbUpdate.getVersionInt() < mScheduleDb.getVersionInt()))) {
                    // The current version is sent as null when no schedule database is open, along
                    // with the stored revision and key.
                    final String s = (mScheduleDb == null) ? null : mScheduleDb.getVersion();
                    final EventbaseDB.Type dbType = EventbaseDB.Type.SCHEDULE;
                    final int revision = Prefs.sharedInstance().getPidRevision(dbType, pid);
                    final String encryptionKey = Prefs.sharedInstance().getPidEncryptionKey(dbType, pid); //will be null unless we previously downloaded
                    mActionDbUpdate = new ActionDBUpdate(dbType, pid, revision, s, encryptionKey, new AuthAction.IListener() {
                        @Override
                        public void complete(@Nullable AuthAction action, boolean success, @Nullable AppError error) {
                            // Cleared before handleUpdatePid runs, so checkDbUpdates calls made
                            // during that handling can queue a new request.
                            mActionDbUpdate = null; //not in-flight any longer
                            handleUpdatePid(dbType, pid, revision, success, error);
                        }
                    });
                    mActionDbUpdate.enqueue();
                }
            }
        }
    }
    /**
     * In multi-database configurations the saved PID is reused only when it exists. Otherwise the
     * default PID from the configuration is always selected, replacing any other saved value.
     */
    private boolean loadLastPid() {
        boolean ret = false;
        String pid = Prefs.sharedInstance().getSelectedPid(); //may be null if no previous PID selection made
        if (ConfigReader.isMultiDb(mContext)) {
            if (pid == null) {
                ret = false;
            } else {
                ret = selectPid(pid);//will not load any DB if PID is invalid
            }
        }
        else {
            if (pid == null || !pid.equals(ConfigReader.getDefaultPid(mContext))) {
                pid = ConfigReader.getDefaultPid(mContext);
            }
            ret = selectPid(pid);
        }
        return ret;
    }

//NetworkService delegate implementation

    private final HashMap<EventbaseDB.Type, EventbaseDB.Type> mDbsToUpdateOnReconnect = new HashMap<>();

    /**
     * Registers for network changes and marks the type; the map is used as a set, so adding a type
     * twice has no effect.
     */
    public void retryDbUpdateOnReconnect(final EventbaseDB.Type dbType) {
        NetworkService.registerNotify(this);
        mDbsToUpdateOnReconnect.put(dbType, dbType);
    }
    @Override
    public void onNetworkStatusChanged(final int connectionType) {
        // Any value other than -1 triggers the retry, and the list is then cleared even if the
        // check adds nothing new.
        if (connectionType != -1) {
            if (mDbsToUpdateOnReconnect.size() > 0) {   //only check for upgrade if one of these have failed
                checkDbUpdates();
            }
            mDbsToUpdateOnReconnect.clear();
        }
    }

    /**
     * Reopens the master store and the selected PID's databases, then checks for updates when a
     * PID is selected.
     */
    public void activate() {
        if (mMasterStore != null) mMasterStore.open();
        openGlobalPidDb();
        Auth.sharedInstance().activate();
        if (mSelectedPid != null) {
            checkDbUpdates();
        }
        UrbanAirshipService.sharedInstance().activate();
    }
    /**
     * Only the master store is closed here; the PID databases stay open until stop.
     */
    public void deactivate() {
        Auth.sharedInstance().deactivate();
        if (mMasterStore != null) mMasterStore.close();
        UrbanAirshipService.sharedInstance().deactivate();
    }
    /**
     * Closes the PID databases before stopping Prefs and closing the master store.
     */
    public void stop() {
        closeGlobalPidDB();
        Prefs.sharedInstance().stop();
        if (mMasterStore != null) mMasterStore.close();
        UrbanAirshipService.sharedInstance().stop();
    }


//access restrictions

    private final HashMap<String, Boolean> mTypeHasAccessRestriction = new HashMap<>(); //dbTypeName -> Boolean

    /**
     * determine if this type of object has an access restriction column
     * @param obj a data object
     * @return optimized for access restrictions (same data for all objects of a type do not require reprocessing for each call)
     */
    public boolean getTypeHasAccessRestriction(@Nullable final DataObject obj) {
        // Caches the answer per database type name, so the check on the object runs once per type.
        // A null object or a null type name gives false and is not cached.
        boolean ret = false;
        if (obj != null) {
            final String key = obj.getDbTypeName();
            if (key != null) {
                Boolean result = mTypeHasAccessRestriction.get(key);
                if (result == null) {  //only happens once per type of object
                    // On one product flag, navigation items always count as restricted without
                    // asking the object.
                    if (Product.getInstance().isMicrosoft() && (obj instanceof NavigationItem)) {
                        result = true; //always true for navigation items on this product
                    } else {
                        result = obj.doTypeHasAccessRestriction();
                    }
                    // The cache is never cleared, so the answer stays fixed for the life of this
                    // instance, even across PID changes.
                    mTypeHasAccessRestriction.put(key, result);
                }
                ret = result;
            }
        }
        return ret;
    }
//tabs

    public TabDefinition[] getFavoriteTabs() {
        // Built lazily; resetTabs in openGlobalPidDb forces a rebuild from the new database.
        if (mFavoriteTabs == null) {
            mFavoriteTabs = TabDefinition.forFavorites(mContext);
        }
        return mFavoriteTabs;
    }
    public TabDefinition[] getNoteTabs() {
        if (mNoteTabs == null) {
            mNoteTabs = TabDefinition.forNotes();
        }
        return mNoteTabs;
    }
//date time
    @NonNull
    public static Date currentDateTime() {
        // The test date set by unitTestSetup wins first, then the debug date in debug mode or
        // builds, and otherwise the current clock.
        Date date = sCurrentDateTime;
        if (date == null && Prefs.sharedInstance().getDebugModeOrBuild()) {
            date = Prefs.sharedInstance().getDebugDateTime();
        }
        return (date == null) ? new Date() : date;
    }
    @NonNull
    public static Date systemDateTime() {
        return new Date();
    }
    /**
     * Compares against the latest event start plus one day. For example, if the last event starts
     * Monday 10:00, this turns true after Tuesday 10:00. With no events it is false.
     */
    public boolean isEventOver() {
        boolean ret;
        DataObject lastEvent;
        lastEvent = Schedule.helper().getLastByTimeStart();
        if (lastEvent != null) {
            ret = currentDateTime().after(DateUtil.addDays(lastEvent.getTimeStart(), 1));
        } else {
            ret = false;
        }
        return ret;
    }
//geopos

    @Nullable
    public static Location currentLocation() {
        // Returns only the test location from unitTestSetup; nothing else here sets it.
        return sCurrentLocation;
    }
//pid management

    /**
     * Clears the current selected PID for the application -- next startup will choose a new PID
     */
    public void removeSelectedPid() {
        // The open databases and mLoadedPid are left as they are; only the selection is forgotten.
        Prefs.sharedInstance().setSelectedPid(null);
        mPreviouslySelectedPid = null;
        mSelectedPid = null;
    }


//OS hooks

    public void onTrimMemory(final int level) {
        // Only the local store's object cache is dropped; the level is not checked.
        if (mLocalStore != null) {
            mLocalStore.clearObjectCache();
        }
    }

/// dev server unit testing

    private boolean mUnitTestLoaded = false;
    /**
     * Rebuilds one test database at revision 0. It empties the database folder, copies the asset
     * to the cache, applies an optional post-load SQL script in one transaction, then copies the
     * result into place.
     */
    private void unitTestLoadDb(final EventbaseDB.Type dbType, final String pid, final String assetBase) throws Exception {
        final File sqliteDb = EventbaseDB.pathForTypePidAndRevision(mContext, dbType, pid, 0);
        if (sqliteDb == null) {
            throw new Exception("Could not get path for " + pid);
        }
        final File dbFolder = sqliteDb.getParentFile();
        // The whole folder is emptied, so every revision stored for this PID and type is removed,
        // not just revision 0.
        if (dbFolder.exists()) {
            FileUtil.deleteContents(dbFolder);
        }
        // The cache copy is named by type alias and asset base, so the schedule and attendee
        // assets do not overwrite each other.
        final File assetCopy = new File(mContext.getCacheDir() + File.separator + dbType.getAlias() + "_" + assetBase + ".sqlite");
        if (assetCopy.exists()) {
            FileUtil.delete(assetCopy);
        }
        FileUtil.copyAsset(mContext, assetBase + ".sqlite", assetCopy); //may be large, so don't read byte array
        // The SQL script is optional; when it is absent or empty, the asset is used unchanged.
        byte[] data = FileUtil.readAsset(mContext, assetBase + "_post.sql");
        if (data != null && data.length > 0) {
            SqliteDB temp = null;
            try {
                String sql = new String(data, "UTF-8");
                // The temporary connection is closed in the finally block even when the script
                // fails, and the exception still reaches the caller.
                temp = new SqliteDB("", "", "", assetCopy, null);
                temp.open();
                temp.beginTransaction();
                temp.batch(sql);
                temp.commitTransaction();
            } finally {
                if (temp != null) {
                    temp.close();
                }
            }
        }
        FileUtil.copy(assetCopy, sqliteDb); //okay if overwrites
        // Revision 0 is saved so findDbForPid looks for the file just copied.
        Prefs.sharedInstance().setPidRevision(dbType, pid, 0);
    }
    public void unitTestSetup() throws Exception {
        // Setup runs only once per instance; later calls return at once.
        if (!mUnitTestLoaded) {
            mUnitTestLoaded = true;
            final String pid = UNIT_TEST_PID;
            unitTestLoadDb(EventbaseDB.Type.SCHEDULE, pid, "unit_test_pid");
            unitTestLoadDb(EventbaseDB.Type.ATTENDEE, pid, "unit_test_attendee");
            // mUnitTestLoaded is already true here, so selectPid does not start an update
            // download.
            boolean ret = selectPid(pid);
            if (!ret) {
                throw new Exception("Could not select " + pid);
            }

            //get the 'current' date so we can always have something scheduled happening 'now'
            final EventbaseDB db = getScheduleDb();
            if (db != null) {
                // The earliest event start becomes the current time, so currentDateTime always has
                // an event starting right then.
                sCurrentDateTime = db.getDate("SELECT MIN(time_start) FROM event");
                String lat = db.getString("SELECT value FROM settings_kv WHERE key = 'INFO_gps_lat'");
                String lon = db.getString("SELECT value FROM settings_kv WHERE key = 'INFO_gps_long'");
                // The test location comes from two values stored in the schedule database.
                sCurrentLocation = LocationUtil.fromStrings(lat, lon);
            }
        }
    }
    /**
     * Clears the contents of both stores but leaves the databases and the loaded PID open.
     */
    public void unitTestTeardown() {
        if (mMasterStore != null) {
            mMasterStore.clear();
        }
        if (mLocalStore != null) {
            mLocalStore.clear();
        }
        Auth.sharedInstance().unitTestTeardown();
    }
}
