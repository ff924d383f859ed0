/*
 * Drives the database download feedback for one activity. It starts update checks, opens a newly
 * available database in the background, and routes download progress and errors to whatever UI is
 * observing. A single static ProgressListener is handed to Database.checkForUpdate and fans each
 * progress or error callback out to weakly held observers: this controller, the download dialog
 * and the action bar progress view. The controller is registered on the event bus only between
 * onResume and onPause, so retry, navigation and new-database events outside that window are not
 * seen. While the packaged database is in use, onStart shows a one-time dialog and action bar
 * progress instead of the in-layout notification bar.
 */
package com.selbero.azimov.controllers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.dialogs.DatabaseDownloadDialogFragment;
import com.selbero.azimov.interfaces.DBDownloadController;
import com.selbero.azimov.interfaces.DatabaseProgressObserver;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.RetryDBDownload;
import com.selbero.azimov.pojo.DatabaseDownloadActionBarObserver;
import com.selbero.azimov.pojo.info.ReplaceInfo;
import com.selbero.azimov.util.CustomFont;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Controller class that handles database download UI events.
 *
 */
public class DBDownloadControllerImpl implements DBDownloadController {

    /**
     * Log tag; Class.toString includes the "class " prefix before the qualified name.
     */
    private static final String TAG = DBDownloadControllerImpl.class.toString();

    /**
     * Fragment tag used both to show the download dialog and to find it again after the activity
     * is recreated.
     */
    private static final String DOWNLOAD_DIALOG = "download_dialog";

    /**
     * Delay in milliseconds after which the task scheduled in initPackageDbUpdate dismisses the
     * download dialog if it is still visible.
     */
    public static final int DOWNLOADING_DIALOG_TIMER_MILLI = 8000;

    private Activity mActivity;

    /**
     * Strong reference to the action bar observer. The progress listener holds observers only
     * weakly, so without this field the observer could be garbage collected and stop receiving
     * progress.
     */
    private DatabaseDownloadActionBarObserver mObserver;

    /**
     * Shared by every instance of this controller and created once. Observers added by earlier
     * instances stay in its set until their weak references are cleared.
     */
    private static ProgressListener sProgressListener;

    /**
     * Application context taken from the activity in the constructor; used for database,
     * preference, string and layout inflation calls.
     */
    private Context mContext;

    /**
     * Preference flag written once the download dialog has been shown; while it is true,
     * initPackageDbUpdate does not show the dialog again.
     */
    public static final String PREF_DB_DOWNLOAD_DIALOG_SHOWN = "PREF_DB_DOWNLOAD_DIALOG_SHOWN";

    /**
     * Kept as a field so the weakly registered dialog stays reachable and the delayed dismiss task
     * can reach it.
     */
    private DatabaseDownloadDialogFragment mDownloadDialog;

    /**
     * A new database has been opened.
     */
    @Subscribe
    public void onNewDatabaseOpen(Model.OnNewDatabaseOpen event) {
        ((FragmentActivity) mActivity).getSupportLoaderManager().destroyLoader(ScheduleController.DAYS_LOADER_ID);
    }

    /**
     * Goes through the branching checkForDBUpdate. With the packaged database it runs
     * initPackageDbUpdate again; otherwise it skips the check while a download is already running.
     */
    @Subscribe
    public void onRetryDBDownload(RetryDBDownload event) {
        checkForDBUpdate();
    }

    /**
     * Starts the update check itself with the shared listener. Mind the near-identical name of
     * checkForDBUpdate below, which decides whether to call this one.
     */
    private void checkForDbUpdate() {
        Database.checkForUpdate(mContext, sProgressListener);
    }

    /**
     * Every navigation change triggers a direct update check, bypassing the packaged and
     * already-downloading tests in checkForDBUpdate.
     */
    @Subscribe
    public void onNavChange(ReplaceInfo event) {
        checkForDbUpdate();
    }

    /**
     * When a saved state is given, the restored download dialog is looked up and attached to the
     * progress listener again.
     */
    public DBDownloadControllerImpl(Activity context, Bundle savedInstanceState) {
        mActivity = context;
        mContext = context.getApplicationContext();
        // Opens a previously downloaded database, if one is available, before the listener is set
        // up.
        switchToNewDb();
        initProgressListener();
        // On recreation the dialog fragment is found by tag and registered again. The restored
        // instance is a new object that the static listener does not yet hold.
        if (savedInstanceState != null) {
            mDownloadDialog = (DatabaseDownloadDialogFragment) getFragmentManager()
                    .findFragmentByTag(DOWNLOAD_DIALOG);
            if (mDownloadDialog != null) {
                sProgressListener.addObserver(mDownloadDialog);
            }
        }
    }

    /**
     * Acts only when Database reports a new database is available. Opening it and downloading the
     * theme files run on a new thread, and the theme download result is ignored.
     */
    @Override
    public void switchToNewDb() {
        if (Database.isNewDatabaseAvailable(mContext)) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Database.openAvailableDatabase(mContext);
                    Theme.downloadThemeFiles(mContext, new OnFinishListener() {

                        @Override
                        public void onFinish(Boolean success) {
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Must run before any use of sProgressListener in this class; the constructor calls it before
     * restoring the dialog.
     */
    private void initProgressListener() {
        createProgressListener();
        sProgressListener.addObserver(this);
    }

    private void createProgressListener() {
        if (sProgressListener == null) {
            sProgressListener = new ProgressListener();
        }
    }

    /**
     * Called by the listener for each progress value. updateProgressLoader posts all view changes
     * to the views' queues, so it can be called from any thread.
     */
    @Override
    public void onProgress(int progress) {
        updateProgressLoader(progress);
    }

    /**
     * Class that handles progress listener events and dispatches to observers.
     *
     */
    private class ProgressListener implements Database.OnModelInitializeListener {

        /**
         * Weak references let activities, dialogs and views be collected while this long-lived
         * listener still exists. Cleared entries are removed while progress or errors are
         * dispatched.
         */
        private Set<WeakReference<DatabaseProgressObserver>> mObservers = new HashSet<WeakReference<DatabaseProgressObserver>>();

        /**
         * Last progress value passed to setDatabaseDownloadProgress, starting at 100.
         */
        private int mProgress = 100;

        /**
         * Locks the listener so adds don't interleave with the progress dispatch loop. Each call
         * wraps the observer in a new WeakReference, which compares by identity, so adding the
         * same observer twice keeps two entries and delivers each event twice.
         */
        public void addObserver(DatabaseProgressObserver observer) {
            synchronized (this) {
                mObservers.add(new WeakReference<DatabaseProgressObserver>(observer));
            }
        }

        /**
         * Left empty; no download prompt is shown from here.
         */
        @Override
        public void promptDownloadDatabase() {
        }

        /**
         * Dispatches while holding the lock, so observers run on the caller's thread and
         * addObserver waits until the dispatch finishes.
         */
        @Override
        public void setDatabaseDownloadProgress(int progress) {
            synchronized (this) {
                mProgress = progress;
                Iterator<WeakReference<DatabaseProgressObserver>> iter = mObservers.iterator();
                while (iter.hasNext()) {
                    WeakReference<DatabaseProgressObserver> weakReference = iter.next();
                    DatabaseProgressObserver observer = weakReference.get();
                    // A null referent means the observer was collected. Removing it through the
                    // iterator avoids a ConcurrentModificationException.
                    if (observer == null) {
                        iter.remove();
                        continue;
                    }
                    observer.onProgress(progress);
                }

            }

        }

        /**
         * Always records under Database's preference key that a new database is available. It
         * switches immediately only while the packaged database is in use: it clears the packaged
         * flag, closes the current database and reopens the available one on a new thread.
         */
        @Override
        public void onNewDatabaseReady() {
            Prefs.getInstance().put("com.selbero.azimov.model.Database.PREF_NEW_DATABASE_AVAILABLE", true);
            if (Database.isDbPackaged(mContext)) {
                Database.setIsDbPackaged(false);
                Log.i(TAG, "Switching database");
                Database.close();
                (new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Database.openAvailableDatabase(mContext);
                    }
                })).start();
            }
        }

        /**
         * Forwards the error text to every live observer, pruning collected ones as the progress
         * loop does.
         */
        @Override
        public void onDatabaseDownloadError(String toastMessage) {
            Iterator<WeakReference<DatabaseProgressObserver>> iter = mObservers.iterator();
            while (iter.hasNext()) {
                WeakReference<DatabaseProgressObserver> weakReference = iter.next();
                DatabaseProgressObserver observer = weakReference.get();
                if (observer == null) {
                    iter.remove();
                    continue;
                }
                observer.onDatabaseDownloadError(toastMessage);
            }
        }

        /**
         * Left empty; local availability is not acted on here.
         */
        @Override
        public void databaseAvailableLocally(boolean notAvailableLocally) {

        }

    }

    /**
     * With the packaged database this returns early, because the action bar observer shows
     * progress instead. Below 100 the notification bar is shown with its text and progress bar; at
     * 100 or above it is hidden. For example, 40 shows the bar filled to 40, and a later 100 hides
     * it.
     */
    private void updateProgressLoader(int currentProgress) {
        if (Database.isDbPackaged(mContext)) {
            return;
        }
        // The layout may not exist in the current activity; in that case nothing is shown.
        LinearLayout notificationLayout = (LinearLayout) mActivity
                .findViewById(R.id.azimov_notification_layout);
        if (notificationLayout != null) {
            if (currentProgress < 100) {
                // Text and visibility are set only when the bar is not already on screen. isShown
                // also returns false when an ancestor view is hidden.
                if (!notificationLayout.isShown()) {
                    notificationLayout.post(new Runnable() {

                        @Override
                        public void run() {
                            notificationLayout.setVisibility(View.VISIBLE);
                            TextView beingUpdated = 
                                    (TextView) notificationLayout.findViewById(R.id.azimov_notification_text);
                            beingUpdated.setText(R.string.downloading_new_schedule_);
                        }
                    });
                }
                final ProgressBar progressBar = (ProgressBar) notificationLayout
                        .findViewById(R.id.azimov_notification_progress);
                // Updated on every call below 100 so the bar follows the download.
                progressBar.post(new Runnable() {

                    @Override
                    public void run() {
                        progressBar.setProgress(currentProgress);
                    }
                });
            } else {
                notificationLayout.post(new Runnable() {

                    @Override
                    public void run() {
                        notificationLayout.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle bundle) {
    }

    /** {@inheritDoc} */
    @Override
    public void onStart() {
        // Each start runs the branching check in checkForDBUpdate.
        checkForDBUpdate();
    }

    /**
     * With the packaged database it clears the check time, runs the first-run UI and always
     * checks. Otherwise it checks only when no download is in progress, so a restart does not
     * begin a second check during a download.
     */
    private void checkForDBUpdate() {
        if (Database.isDbPackaged(mContext)) {
            Database.clearDBTimeCheck();
            initPackageDbUpdate();
            checkForDbUpdate();
        } else {
            if (!Database.isDatabaseDownloading()) {
                checkForDbUpdate();
            }
        }
    }

    /**
     * Shows the download dialog only if the preference says it was never shown, registers it for
     * progress and schedules its dismissal. The action bar progress view is installed on every
     * call.
     */
    private void initPackageDbUpdate() {

        // Connectivity is read before the dialog is shown. With no connection, the retry message
        // is sent after the action bar observer is registered, so that observer receives it too.
        final boolean internetEnabled = NetworkUtil.isInternetConnected(mContext);
        boolean downloadDialogShown = Prefs.getInstance().get(PREF_DB_DOWNLOAD_DIALOG_SHOWN,
                false);
        if (!downloadDialogShown) {
            mDownloadDialog = new DatabaseDownloadDialogFragment();
            FragmentManager fm = getFragmentManager();
            mDownloadDialog.show(fm, DOWNLOAD_DIALOG);
            sProgressListener.addObserver(mDownloadDialog);

            Runnable r = new Runnable() {

                @Override
                public void run() {
                    if (mDownloadDialog != null && mDownloadDialog.isVisible()) {
                        mDownloadDialog.dismiss();
                    }
                }
            };
            // A new single-thread scheduler is created for each dialog shown; the dismiss task
            // runs once on its thread.
            ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1);
            scheduler.schedule(r, DOWNLOADING_DIALOG_TIMER_MILLI, TimeUnit.MILLISECONDS);
            // Written right after scheduling, so a later start or rotation does not show the
            // dialog again.
            Prefs.getInstance().put(PREF_DB_DOWNLOAD_DIALOG_SHOWN, true);
        }

        showProgressInActionBar();
        if (!internetEnabled) {
            showDbErrorRetry();
        }
    }

    /**
     * Receives errors fanned out by the listener, switches to the UI thread, and shows a grey
     * crouton only while the packaged database is in use.
     */
    @Override
    public void onDatabaseDownloadError(final String message) {
        Util.runOnUiThread(mActivity, new Runnable() {

            @Override
            public void run() {
                if (Database.isDbPackaged(mContext)) {
                    showGreyCrouton(message);
                }
            }
        });
    }

    /**
     * Sends the retry text through the shared listener instead of showing it directly, so every
     * registered observer, including this controller, reacts to it.
     */
    private void showDbErrorRetry() {
        String message = mContext.getString(R.string.discover_click_to_retry);
        sProgressListener.onDatabaseDownloadError(message);
    }

    private void showGreyCrouton(String message) {
        showCrouton(R.drawable.tooltip_bubble_top_left_grey, message);
    }

    /**
     * Inflates the crouton layout with the application context, gives its button the background
     * and text, and shows it in the activity's crouton_place view.
     */
    private void showCrouton(int backgroundResource, String message) {

        ViewGroup croutonView = (ViewGroup) View.inflate(mContext, R.layout.discover_crouton, null);
        Button button = (Button) croutonView.findViewById(R.id.discover_crouton_button);
        button.setBackgroundResource(backgroundResource);
        button.setText(message);
        final Crouton crouton = Crouton.make(mActivity, croutonView, R.id.crouton_place);
        crouton.show();
    }

    /**
     * Replaces the action bar content with the packaged-database progress layout and copies the
     * current title into its title view, using the theme color and custom font.
     */
    private void showProgressInActionBar() {

        ActionBar actionBar = ((ActionBarActivity) mActivity).getSupportActionBar();
        View progressView = View.inflate(mContext, R.layout.packaged_db_actionbar, null);
        actionBar.setCustomView(progressView);
        actionBar.setDisplayShowCustomEnabled(true);

        // get the title
        CharSequence title = actionBar.getTitle();
        // A null or empty title leaves the layout's own title view untouched.
        if (!TextUtils.isEmpty(title)) {
            View titleView = actionBar.getCustomView().findViewById(R.id.action_bar_title);
            if ((titleView != null) && (titleView instanceof TextView)) {
                TextView titleTV = (TextView) titleView;
                titleTV.setText(title);
                titleTV.setTextColor(Theme.getColor(mContext, R.color.actionbar_textColor));
                CustomFont.getInstance(mContext).applyfont(titleTV);
            }
        }

        // Each call creates and registers a new observer; the field keeps only the latest one
        // strongly reachable.
        mObserver = new DatabaseDownloadActionBarObserver(actionBar);
        sProgressListener.addObserver(mObserver);
    }

    /**
     * The activity must be a FragmentActivity; otherwise the cast throws ClassCastException.
     */
    private FragmentManager getFragmentManager() {
        return ((FragmentActivity) mActivity).getSupportFragmentManager();
    }

    /** {@inheritDoc} */
    @Override
    public void onRestart() {
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        // The bus subscription lasts from resume to pause, so the @Subscribe methods here only run
        // while the activity is resumed.
        BusProvider.register(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onPause() {
        BusProvider.unregister(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onStop() {
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
    }

    /** {@inheritDoc} */
    @Override
    public boolean onBackPress() {
        // Never consumes the back press.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void onSave(Bundle savedInstanceState) {
    }

    /** {@inheritDoc} */
    @Override
    public void onRestore(Bundle savedInstanceState) {
    }

}
