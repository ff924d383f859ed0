package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.model.baseDb.CacheRecordTable;
import com.selbero.azimov.multievent.PidCursorAdapter;
import com.selbero.azimov.services.StringRequest;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.services.SyncGetMyEventsRequest;
import com.selbero.azimov.services.SyncRefreshTokenRequest;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that lists all of the user's upcoming and past events
 */
public class MultiEventPickerMyEvents_F extends AbsMultiEventPicker_F {


    private PidCursorAdapter mUpcomingCursorAdapter;
    private PidCursorAdapter mAttendedCursorAdapter;

    // the listener is triggered for a remote request made to load from server
    private StringRequest.OnStringRequestListener mRequestListener;


    @Override
    protected void initDataset() {
        init();
        setupAdapters(getActivity());
    }

    @Override
    protected void init() {
        super.init();

        mRequestListener = new StringRequest.OnStringRequestListener() {
            @Override
            public void onError(final String message) {
                if (!isDetached()) {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Only a LOADING state turns into FAILED, so a failure after
                                // cached events were shown keeps SUCCESS or EMPTY.
                                if (mLoadState == State.LOADING) {
                                    mLoadState = State.FAILED;
                                    updateStatusIndicator();
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onSuccess(String response, String url) {
                Context context = getActivity();
                if (context != null) {
                    // Called on the request thread. The record is stamped before the cache is
                    // rewritten, so a later isExpired check skips this URL.
                    CacheRecordTable.getInstance(context).updateTimeStamp(url );

                    // responsible for updating cache in shared prefs
                    refreshCache(context, response);

                    if (!isDetached()) {
                        final Activity a = getActivity();
                        if (a != null) {
                            a.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Reloads on the UI thread using the application context, so
                                    // the reload does not hold the activity.
                                    loadCatalogFromCache(a.getApplicationContext());
                                }
                            });
                        }
                    }
                }
            }
        };
    }

    @Override
    public void customizeAdapters(Context context, MergeAdapter adapter) {

        mUpcomingCursorAdapter = new PidCursorAdapter(context, R.layout.row_2lines, getString(R.string.multievent_picker_upcoming_events), null, onPidClickListener);
        adapter.addAdapter(mUpcomingCursorAdapter);

        // Attended Events
        mAttendedCursorAdapter = new PidCursorAdapter(context, R.layout.row_2lines, getString(R.string.multievent_picker_attended_events), null, onPidClickListener);
        adapter.addAdapter(mAttendedCursorAdapter);
    }


    /**
     * {@inheritDoc}
     * <p/>
     * Requires a sync token; shows any cached events and then refreshes the token or
     * downloads the catalog when online.
     */
    @Override
    public void onResume() {
        super.onResume();

        String url = getUrl();

        Context c = getActivity();
        // Without a sync token both lists are cleared and no network call is made.
        if (!Sync.containsToken(c)) {
            clearPage();
            mLoadState = State.AUTH_REQUIRED;
            updateStatusIndicator();
        } else if (NetworkUtil.isInternetConnected(c)) {
            // Cached events are shown first, so the list is filled while the token refresh or
            // download runs.
            if (PrefsGlobal.getInstance().contains("PREF_CACHE_MY_EVENTS")) {
                loadCatalogFromCache(c);
            }
            long tokenExpires = Sync.getTokenExpire(getApplicationContext());
            long now = System.currentTimeMillis();
            // An expired token is refreshed first; refreshToken's callback starts the download
            // only on success.
            if (now > tokenExpires) {
                refreshToken();
            } else {
                downloadCatalog(url);
            }
        } else {
            // Offline: FAILED only when nothing was ever cached, otherwise the cached lists are
            // shown.
            if (!PrefsGlobal.getInstance().contains("PREF_CACHE_MY_EVENTS")) {
                mLoadState = State.FAILED;
                updateStatusIndicator();
            } else {
                loadCatalogFromCache(c);
            }
        }

    }

    /**
     * Load data into the Adapter from the database Cache
     *
     * @param context the {@link android.content.Context} of the caller
     */
    @Override
    public void loadCatalogFromCache(final Context context) {

        if (!isDetached() && PrefsGlobal.getInstance().contains("PREF_CACHE_MY_EVENTS")) {

            // The "()" default is never used because of the contains check above. The stored value
            // is the list refreshCache builds, e.g. "(12,34)".
            String myEvents = PrefsGlobal.getInstance().get("PREF_CACHE_MY_EVENTS", "()");

            Cursor myFutureEvents = CachePidTable.getInstance(context).getCachedMyPidsLater(myEvents, "time_start");
            // swapCursor does not close the cursor it replaces.
            mUpcomingCursorAdapter.swapCursor(myFutureEvents);

            // Past events are sorted newest first; upcoming events are sorted earliest first.
            Cursor myPastEvents = CachePidTable.getInstance(context).getCachedMyPidsThen(myEvents, "time_start DESC");
            mAttendedCursorAdapter.swapCursor(myPastEvents);

            // check if there is anything to show, if not set catalog to empty
            if (myPastEvents.getCount() <= 0  && myFutureEvents.getCount() <= 0) {
                mLoadState = State.EMPTY;
            } else {
                mLoadState = State.SUCCESS;
            }

            updateStatusIndicator();
        }
    }

    /**
     * Override this to control how the local disk cache with data from the server is updated when data
     * is received from the initial API request.
     * In our case with MultiEvent, we have to do an additional call to {@link com.selbero.azimov.model.PrefsGlobal#put(String, String)}
     * to update something that tracks all of the user's PIDs
     *
     * @param context  the {@link android.content.Context} of the caller
     * @param response a JSON response from the server as a string, containing details of any events
     *                 the user has access to
     */
    @Override
    public void refreshCache(final Context context, final String response) {

        // Builds a parenthesised, comma-separated list of EventIDs, e.g.
        // [{"EventID":"12"},{"EventID":"34"}] gives "(12,34)". An empty array gives "()".
        String myEvents = "";
        try {
            JSONArray events = new JSONArray(response);
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (myEvents.length() > 0) {
                    myEvents += ",";
                }
                myEvents += event.getString("EventID");
            }
        } catch (JSONException e) {
            // On a parse error the IDs collected so far are still saved, and a response that is
            // not an array saves "()".
            Log.e(this, "refreshCache", e);
        }
        PrefsGlobal.getInstance().put("PREF_CACHE_MY_EVENTS", "(" + myEvents + ")");
    }

    /**
     * Download this {@link com.selbero.azimov.fragments.AbsMultiEventPicker_F}'s data (most likely a list of events)
     *
     * @param url endpoints of the server to download data from
     */
    @Override
    protected void downloadCatalog(String url) {

        // Nothing is requested while the record for this URL is unexpired, and the load state is
        // left as it was.
        if (CacheRecordTable.getInstance(getActivity()).isExpired(url)) {

            //check for a custom implementation
            final Class<?> getMyEventReqClass = Util.getClassFromString(Settings.getString("CONFIG_favorite_sync_getmyevents_class"));
            StringRequest request = null;

            if (getMyEventReqClass == null) {
                request = new SyncGetMyEventsRequest(getActivity(), url, mRequestListener);
            }
            //acquire the custom implementation
            else {
                //Get the class's constructor
                Constructor<?> getMyEventReqConstructor = null;
                try {
                    // getConstructor finds only public constructors; without a public (Context,
                    // String, OnStringRequestListener) one the download is skipped.
                    getMyEventReqConstructor = getMyEventReqClass.getConstructor(Context.class, String.class, StringRequest.OnStringRequestListener.class);
                } catch (NoSuchMethodException e) {
                    Log.e(this, "downloadCatalog", e);
                    return;
                }

                try {
                    //invoke the class's constructor
                    request = (StringRequest) getMyEventReqConstructor.newInstance(getActivity(), url, mRequestListener);
                } catch (java.lang.InstantiationException e) {
                    Log.e(this, "downloadCatalog", e);
                } catch (IllegalAccessException e) {
                    Log.e(this, "downloadCatalog", e);
                } catch (InvocationTargetException e) {
                    Log.e(this, "downloadCatalog", e);
                }
            }

            if(request != null) {
                // The request runs on its own thread, so mRequestListener's callbacks arrive off
                // the UI thread.
                new Thread(request).start();
            }
        }
    }

    private void refreshToken() {
        SyncRefreshTokenRequest.run(getActivity(), new OnSyncFinishListener() {
            @Override
            public void onFinish(final boolean success, final int errorCode) {
                // The result is dropped when the activity is gone or finishing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Util.runOnUiThread(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                // The download still passes through the expiry check in
                                // downloadCatalog.
                                downloadCatalog(MultiEventPickerMyEvents_F.this.getUrl());
                            } else {
                                if (mLoadState == State.LOADING) {
                                    mLoadState = State.FAILED;
                                    updateStatusIndicator();
                                }
                                // Only a 401 sends the user to re-authenticate; other errors just
                                // mark the load as failed.
                                if (errorCode == 401) {
                                    Intent intent = new Intent(getActivity(), AttendeeAuthentication_Activity.class);
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                }
            }

        });
    }

    private void clearPage() {
        // Passing null empties both lists; swapCursor leaves the old cursors open.
        mUpcomingCursorAdapter.swapCursor(null);
        mAttendedCursorAdapter.swapCursor(null);
    }

    @Override
    protected String getUrl() {
        return (getString(R.string.API_myevents_url));
    }

    /**
     * update the main page with text/buttons depending on the current status of the background service
     */
    @Override
    protected void updateStatusIndicator() {
        super.updateStatusIndicator();
        // getString throws IllegalStateException when the fragment is not attached; that exception
        // is caught and logged below.
        try {
            switch (mLoadState) {
                // Only EMPTY gets a custom message and hides the button; every other state keeps
                // the base class display.
                case EMPTY:
                    emptyLayout.setVisibility(View.VISIBLE);
                    button.setVisibility(View.INVISIBLE);
                    emptyText.setText(getString(R.string.multievent_picker_no_my_event_msg));
                    break;
                default:
                    break;
            }
        } catch (final IllegalStateException ee) {
            Log.e(this, "updateStatusIndicator", ee);
        }
    }
}
