package com.selbero.azimov.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnAttendeeSelectedListener;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnIndexSelectedListener;
import com.selbero.azimov.interfaces.OnVenueSelectedListener;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.Log;

public class Navigation_Activity_Fragment extends Azimov_F implements OnEventSelectedListener,
        OnIndexSelectedListener, OnVenueSelectedListener, OnAttendeeSelectedListener {

    // argument keys for the calling fragment
    public static final String KEY_CALLING_FRAGMENT_CLASSNAME = "com.selbero.azimov.fragments.Navigation_Activity_Fragment.KEY_CALLING_FRAGMENT_CLASSNAME";
    /**
     * The argument keys use the class name as a prefix, so they do not collide with other extras
     * in the same Bundle.
     */
    public static final String KEY_CALLING_FRAGMENT_ARGS = "com.selbero.azimov.fragments.Navigation_Activity_Fragment.KEY_CALLING_FRAGMENT_ARGS";

    // tag for logging purpose
    protected static String TAG = Navigation_Activity_Fragment.class.getCanonicalName();

    // stores top level index
    private int mTopLevelIndex = -1;

    // indicated that fragment was not opened
    private boolean mNotOpened = true;

    protected boolean useDualPane() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean useThemeBackground() { return true; }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragments_activity, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // open a newer database if one is available
        if (Database.isNewDatabaseAvailable(getApplicationContext())) {
            // Opened before the initial child fragment is built, so that fragment reads the newer
            // data. The theme download result is ignored.
            Database.openAvailableDatabase(getApplicationContext());

            // Download theme files
            Theme.downloadThemeFiles(getApplicationContext(), new OnFinishListener() {
                @Override
                public void onFinish(Boolean aBoolean) {
                    //no op
                }
            });
        }

        Bundle args = getArguments();
        if (null != args) {
            mTopLevelIndex = args.getInt("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_TOP_LEVEL_INDEX", -1);
        }

        setHasOptionsMenu(true);

        initActionBarTitle();
        setupActionBar();

        // only do this if no fragment was restored yet
        if (null == getChildFragmentManager().findFragmentById(R.id.layout) && mNotOpened) {
            setFragmentLayout();
            mNotOpened = false;
        }
    }

    /**
     * Does nothing while getFragment() returns null, as in this base class.
     */
    protected void setFragmentLayout() {
        Fragment top = getFragment();
        if (null != top)
            setFragmentLayout(top);
    }


    /**
     * Processes the deep link Uri if any exists
     */
    protected Uri getDeepLinkUri(Bundle args) {
        Uri uri = null;
        try {
            // Null args throw here and are caught, so the method then returns null. It also
            // returns null for an empty string.
            String str = args.getString("ARGS_DEEP_LINK");
            if (!TextUtils.isEmpty(str)) {
                // check what we received
                uri = Uri.parse(str);
            }

        } catch (Exception e) {
            Log.e(TAG, "getDeepLinkUri", e);
        }
        return uri;
    }

    /**
     * Set the main layout to a given fragment
     */
    public void setFragmentLayout(Fragment fragment) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.layout, fragment);
        // commit() throws IllegalStateException if called after the state was saved.
        ft.commit();

        Log.i(TAG, "set fragment " + fragment.getClass().getSimpleName());
    }

    /**
     * Override this to return the top level fragment
     */
    protected Fragment getFragment() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // do sync
        checkDatabaseUpdate();
    }

    protected void checkDatabaseUpdate() {
        // sync the attendee database if logged in with attendee list permission
        if (AttendeeApi.getInstance().isLoggedIn(getApplicationContext())) {
            if (AttendeeApi.getInstance().hasAttendeeListPermission(getApplicationContext())) {
                AttendeeApi.getInstance().sync(getActivity(), new OnFinishListener() {
                    @Override
                    public void onFinish(Boolean success) {
                        // A null result counts as failure. Only success posts OnAttendeeDbReady,
                        // which lets profile screens rebuild and hide their spinner.
                        if (null != success && success) {
                            // post the event to allow the UI manage the progress bar
                            BusProvider.getInstance().post(new AttendeeApi.OnAttendeeDbReady());
                        }
                    }
                });
            }
        }
    }

    /**
     * Override this to initialize the action bar title
     */
    protected void initActionBarTitle() {

    }

    /**
     * Override this to add additional actionbar configuration
     */
    protected void setupActionBar() {

    }

    /**
     * Override this to return the custom view for actionbar
     * @return A custom view for this actionbar
     */
    protected View getActionBarCustomView() {
        return null;
    }

    /**
     * Adds the arguments bundle
     *
     * @return A new bundle object
     */
    public Bundle getFragmentArgsBundle() {
        Bundle b = new Bundle();

        // copy the argument set
        if (null != getArguments()) {
            b.putAll(getArguments());
            // The top-level index belongs to this container only and is not passed on to child
            // fragments.
            b.remove("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_TOP_LEVEL_INDEX");
        }

        return b;
    }

    @Deprecated
    protected int getTopLevelIndex() {
        // Always -1; the index read from the arguments is kept in mTopLevelIndex instead.
        return -1;
    }

    @Override
    public void onEventSelected(long eventSerial, Integer position, Bundle extras) {
        // the extras (as the only sections to show) go with the details page's arguments
        ReplaceInfo info = new ReplaceInfo(new Nav(new Event(eventSerial)));
        Fragment details = info.getReplacement();
        if (details != null && extras != null) {
            // Assumes that a non-null replacement already has an arguments bundle.
            details.getArguments().putAll(extras);
        }
        BusProvider.post(info);
    }

    @Override
    public void onIndexSelected(long indexSerial, Integer position) {
        Index index = new Index(indexSerial);
        index.openDetails();
    }

    @Override
    public void onVenueSelected(long venueSerial, Integer position) {
        Venue venue = new Venue(venueSerial);
        venue.openDetails();

    }

    @Override
    public void onAttendeeSelected(long attendeeSerial, Integer position) {
        Attendee attendee = new Attendee(attendeeSerial);
        attendee.openDetails();
    }


    /**
     * Highlights the row in the dual pane list and opens the details page of the item
     *
     * @param itemFixedPosition position of the item to highlight
     */
    protected void highlightListAndShowDetails(String type, long fixedId, Integer itemFixedPosition) {
        FragmentManager fm = getChildFragmentManager();
        DualPaneList_F fragment = null;

        //find fragment
        Fragment topFragment = fm.findFragmentById(R.id.layout);
        if (null != topFragment) {
            if (topFragment instanceof TabsPager_F) {
                TabsPager_F pager = (TabsPager_F) topFragment;
                Fragment frag = pager.getCurrentFragment();
                if (null != frag) {
                    if (frag instanceof DualPaneList_F) {
                        fragment = (DualPaneList_F) frag;
                    }
                }
            } else if (topFragment instanceof DualPaneList_F) {
                fragment = (DualPaneList_F) topFragment;
            }
        }

        // highlight the row in the found list
        if (null != fragment) {

            // A fixedId of -1 means the position comes from the pager; otherwise it comes from the
            // list.
            if (fixedId == -1) {
                fragment.highlightRowFromPager(itemFixedPosition);
            } else {
                fragment.highlightRowFromList(itemFixedPosition);
            }
        }

        // open the details page for the item type
        if (TextUtils.equals(type, "event")) {
            EventObj.launchDetailsPageFromEventSerial(fixedId);
        } else if (TextUtils.equals(type, "event_type")) {
            Index.launchDetailsPageFromIndexSerial(fixedId);
        } else if (TextUtils.equals(type, "venue")) {
             new Venue(fixedId).openDetails();
        } else if (TextUtils.equals(type, "attendee")) {
           Attendee.launchDetailsPageFromAttendeeSerial(fixedId);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ensure the activity result for the child fragment gets callback also. 
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout);
        // Only the child at R.id.layout receives the result; other child fragments do not.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }


}
