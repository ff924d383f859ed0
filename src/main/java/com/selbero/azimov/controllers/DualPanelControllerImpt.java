/*
 * Runs a master and slave pair of fragment panels inside one activity, using dual layout when the
 * view reports a helper and single layout otherwise. On first creation it builds the master from
 * the activity extras or the first navigation entry and records its class, arguments and
 * placement, so the master can be rebuilt after back-stack changes, saved state or a switch of
 * layout. Later navigation arrives as ReplaceInfo events on the Otto bus, and each one launches
 * YouTube, starts another activity, or replaces the slave frame. onSave writes the master fields,
 * and updateFromOnCreate reads them back before restoring the panels. The controller is registered
 * on the bus in onResume and onActivityResult, and it is unregistered in onPause and whenever it
 * opens a new activity.
 */
package com.selbero.azimov.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.enums.Side;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.interfaces.DualPanelController;
import com.selbero.azimov.interfaces.DualPanelView;
import com.selbero.azimov.listeners.OnMasterAttachListener;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.ActiveFragmentInfo;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.FragmentInfo;
import com.selbero.azimov.pojo.info.ReplaceInfo;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.DualScreenUtils;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.YouTubeUtility;

public class DualPanelControllerImpt implements DualPanelController {
    private static final String TAG = DualPanelControllerImpt.class.toString();

    /**
     * Fragment tags: SLAVE is used for fragments put into the slave frame, and MASTER is used for
     * the master wherever attachMasterFragment places it.
     */
    private static final String SLAVE = "slave";
    private static final String MASTER = "master";

    private enum LayoutMode {
        dual, single;
    }

    /**
     * Bundle keys written in onSave and read back in restoreMasterInfo, so the two methods must
     * keep using the same keys.
     */
    private static final String MASTER_CLASS = "master_class";
    private static final String MASTER_ARGS = "master_args";
    private static final String MASTER_PLACEMENT = "master_placement";
    private static final String MASTER_STATE = "master_state";

    private DualPanelView mView;
    /**
     * Defaults to single, but the constructor overwrites it through setMode and nothing changes it
     * afterwards.
     */
    private LayoutMode mMode = LayoutMode.single;

    /**
     * The exact master class; updateMasterState and removeSlaveMaster compare against it with ==,
     * so a subclass of the master never counts as the master.
     */
    private Class<? extends Fragment> mMasterClass;
    private Bundle mMasterArguments = new Bundle();
    /**
     * The last saved instance state of the master, applied to every new master instance so it
     * comes back where the user left it.
     */
    private Fragment.SavedState mMasterState;
    private FragmentPlacement mMasterPlacement;
    private FragmentManager mFragmentManager;

    private OnMasterAttachListener mOnMasterAttachedListener;

    public DualPanelControllerImpt(final DualPanelView activity,
            final FragmentManager fragmentManager) {

        mView = activity;
        mFragmentManager = fragmentManager;
        // The listener is added before setMode runs, but it only fires on later back-stack
        // changes, and by then the mode is already set.
        mFragmentManager
                .addOnBackStackChangedListener(getBackStackListener());
        setMode();
    }

    /**
     * Update the dual panel's title
     * 
     * @param master
     *            the master fragment
     * @param slave
     *            the slave fragment
     */
    private void updateTitle(final Fragment master, final Fragment slave) {

        // The titles are read on a worker thread, but setTitle has to run on the UI thread, so the
        // result is posted back through Util.runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                CharSequence title = "";
                // The master wins; the slave title is used only when the master is null or not an
                // AzimovFragment, and if neither qualifies the title is set to "".
                if (master != null && master instanceof AzimovFragment) {
                    title = ((AzimovFragment) master).getTitle();
                } else if (slave instanceof AzimovFragment) {
                    title = ((AzimovFragment) slave).getTitle();
                }

                final CharSequence titleFinal = title;
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mView.setTitle(titleFinal);
                    }
                });
            }
        }).start();

    }

    /**
     * Clear a fragment from back stack
     * 
     * @param fragment
     *            the fragment to remove
     */
    private void clearFragment(Fragment fragment) {

        FragmentTransaction transaction = mFragmentManager
                .beginTransaction();
        transaction.remove(fragment);
        executeTransactionNow(transaction);
    }

    /**
     * gets a listener on the changes to the back stack, used to update the title
     * bar
     *
     * @return a new OnBackStackChangedListener
     */
    private FragmentManager.OnBackStackChangedListener getBackStackListener() {

        return new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {


                // the master
                Fragment master = null;
                // Get the slave
                final Fragment slave =
                        mView.getFragmentBySide(Side.right);
                // In dual mode the master has its own left panel, so a copy of the master left in
                // the right frame is removed; an empty right frame hides the slave panel.
                if(isDualMode()){
                    // get the master
                    master = mView.getFragmentBySide(Side.left);
                    if (slave != null) {
                        removeSlaveMaster(slave);
                    } else {

                        // Hide the slave side
                        mView.showSlave(false);
                    }
                } else if(slave == null){


                    try {
                        // Needs mMasterClass to be set and to have a public no-argument
                        // constructor; if instantiation fails, the exception is only printed and
                        // nothing is attached.
                        Fragment newMaster = mMasterClass.newInstance();
                        if(mMasterState != null) {
                            newMaster.setInitialSavedState(mMasterState);
                        }

                        newMaster.setArguments(mMasterArguments);
                        attachMasterFragment(newMaster);

                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }

                // Both updates run after every back-stack change; in single mode master stays
                // null, so both fall back to the slave.
                updateTitle(master, slave);
                updateMenuSelection(master, slave);
            }
        };
    }

    private void updateMenuSelection(Fragment master, Fragment slave){
        Nav nav = null;
        // Prefers the master; if it is null the slave is used, and an event is posted only when
        // the chosen fragment is an AzimovFragment.
        Fragment fragment = (master == null)? slave : master;

        if(fragment instanceof AzimovFragment){
            nav = ((AzimovFragment) fragment).getNav();
            BusProvider.post(new ActiveFragmentInfo(nav));
        }
    }


    @Subscribe
    public void onReplaceFragment(final ReplaceInfo fragmentInfo) {
        mView.switchDB();
        GATrackScreen(fragmentInfo);
        openNextFragment(fragmentInfo);

    }

    /**
     * private method used to track the new screen in GA
     * @param fragmentInfo the fragment info from which the GA scale will be extracted
     */
    private void GATrackScreen(ReplaceInfo fragmentInfo){
        Nav nav = fragmentInfo.getNav();

        // The ReplaceInfo must carry a Nav, or this line throws a NullPointerException.
        Analytics.getInstance().trackScreen(nav.getAnalytics());

    }

    /*
     * From Life Cycle
     */

    @Override
    public void onCreate(Bundle savedState) {

    }

    @Override
    public void onRestore(Bundle savedState) {

    }

    @Override
    public void onSave(Bundle outState) {

        // get the master state
        updateMasterState();
        if (mMasterState != null) {
            outState.putParcelable(MASTER_STATE, mMasterState);
        }

        // if a backstack is available we don't do anything
        if(mFragmentManager.getBackStackEntryCount() <= 0) {
            try {
                Fragment master = null;
                if(this.isDualMode()){
                    master =
                            mView.getFragmentBySide(Side.left);
                    if (master != null) {
                        Fragment.SavedState state = mFragmentManager.saveFragmentInstanceState(master);
                        Fragment newMaster = mMasterClass.newInstance();
                        if (state != null) {
                            newMaster.setInitialSavedState(state);
                        }

                        newMaster.setArguments(mMasterArguments);

                        FragmentTransaction transaction = mFragmentManager.beginTransaction();
                        updateTransactionWith(newMaster, transaction, SLAVE);
                        executeTransactionNow(transaction);
                    }
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        outState.putSerializable(MASTER_CLASS, mMasterClass);
        outState.putParcelable(MASTER_ARGS, mMasterArguments);
        // The placement is stored as an ordinal only when it is known; restoreMasterInfo turns it
        // back into an enum by position.
        if(mMasterPlacement != null) {
            outState.putInt(MASTER_PLACEMENT, mMasterPlacement.ordinal());
        }

    }

    /**
     * Records the master's state from whichever frame holds it: the left panel in dual mode, or
     * the right frame in single mode, where attachMasterFragment puts the master. If that frame
     * holds a different class, the previous state is kept.
     */
    private void updateMasterState() {

        Fragment master = null;
        Fragment slave = null;

        if(isDualMode()){
            master =
                    mView.getFragmentBySide(Side.left);
            if(master != null && master.getClass() == mMasterClass) {
                mMasterState = mFragmentManager.saveFragmentInstanceState(master);
            }
        } else{
            slave = mView.getFragmentBySide(Side.right);
            if(slave != null && slave.getClass() == mMasterClass){
                mMasterState = mFragmentManager.saveFragmentInstanceState(slave);

            }
        }

    }

    @Override
    public void onStop() {

    }

    /**
     * Otto throws IllegalArgumentException when an object that is not registered is unregistered,
     * so this can safely run twice, for example from openNewActivity and then onPause.
     */
    private void unregisterBus(){
        try{
            BusProvider.unregister(this);
        }catch(IllegalArgumentException e){
            // not registered on the bus
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {
        BusProvider.register(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        BusProvider.register(this);

    }

    @Override
    public void onPause() {
        unregisterBus();
    }

    @Override
    public void onDestroy() {

    }

    /**
     * When the back button is pressed both sides are checked
     * if both don't handle the backstack, the activity handles it.
     * @return whether the back press was consumed
     */
    @Override
    public boolean onBackPress() {

        // The slave gets the back press first, the master only if the slave did not consume it,
        // and a false result leaves it to the activity.
        boolean consumed = backOnSlave();

        if(!consumed)
            consumed = backOnMaster();


        return consumed;
    }

    private boolean backOnMaster(){

        boolean result = false;

        Fragment master = mView.getFragmentBySide(Side.left);

        // An empty left panel or a fragment that is not an AzimovFragment does not consume the
        // back press.
        if(master instanceof AzimovFragment){

            result = ((AzimovFragment) master).onBackPress();
        }

        return result;
    }

    private boolean backOnSlave(){

        boolean result = false;

        // Notify the slave side first of the back press
        Fragment slave =
                mView.getFragmentBySide(Side.right);

        // Same rule for the right frame: the press is consumed only when the slave is an
        // AzimovFragment whose onBackPress returns true.
        if (slave instanceof AzimovFragment) {
            result  = ((AzimovFragment) slave).onBackPress();
        }

        return result;    }

    /**
     * Change the layout configuration to single or dual pane
     */
    private void setMode() {

        // The layout mode is decided once, in the constructor, from whether the view reports a
        // helper.
        if (mView.hasHelper()) {
            mMode = LayoutMode.dual;
        } else {
            mMode = LayoutMode.single;
        }
    }

    /**
     * Get the first fragment for activity. If provided in the
     * extras, or default from navigation
     * 
     * @return the fragment info to build the dashboard
     */
    private ReplaceInfo getFirstFragment() {
        // A ReplaceInfo taken from the activity extras takes priority; otherwise the first
        // navigation entry is wrapped into a new ReplaceInfo.
        ReplaceInfo info = mView.getInfoFromExtras();

        if (info == null) {
            NavigationTabs tabs = NavigationTabs
                    .getInstance(Controller.getContext());
            Nav nav = tabs.getFirstNav();
            info = new ReplaceInfo(nav);
        }
        return info;
    }

    /**
     * open the next fragment or activity
     * 
     * @param fragmentInfo
     *            the fragment info combining Fragment and info
     */
    private void openNextFragment(final ReplaceInfo fragmentInfo) {
        Context context = Controller.getContext();
        Nav nav = fragmentInfo.getNav();
        Log.d(TAG, "Opening path " + nav.toString());
        // If the nav's home URL is handed to YouTube (the call returns true), nothing else happens
        // for this navigation.
        if (!YouTubeUtility.launchYoutubeAPI(mView.getActivity(),
                nav.getQueryHomeUrl())) {

            if (nav.isActivity()) {

                String className = nav.getClassName();

                // If the class name cannot be resolved, the navigation is silently dropped.
                Class<?> classFromString = Util.getClassFromString(className);

                if (classFromString != null) {

                    Intent intent = new Intent(context, classFromString);
                    // The flag lets startActivity work when the context passed in is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

            } else if (DualScreenUtils.isTablet()) {

                // Placement is only checked on tablets; on other devices every fragment navigation
                // goes to the slave frame.
                switch(fragmentInfo.getFragmentPlacement()){
                    // MASTER has no break, so it falls through to INDEPENDENT and also opens a new
                    // activity.
                    case MASTER:
                        // master and independent placements open in a new activity
                    case INDEPENDENT:
                        openNewActivity(fragmentInfo);
                        break;
                    case SLAVE:
                        // if the master is independent, open a new activity
                        if(mMasterPlacement == FragmentPlacement.INDEPENDENT){
                            openNewActivity(fragmentInfo);
                        } else {

                            // In single mode the slave is about to cover the master in the same
                            // frame, so the master's state is saved first to rebuild it when the
                            // back stack empties.
                            if(!isDualMode()){
                                updateMasterState();
                            }
                            replaceSlaveWithFragment(fragmentInfo);
                        }
                        break;
                }
            } else {
                replaceSlaveWithFragment(fragmentInfo);
            }
        }
    }

    private void openNewActivity(final ReplaceInfo fragmentInfo) {
        Activity activity = mView.getActivity();
        Intent newActivity = new Intent(activity, DualPanelActivity.class);
        // The new DualPanelActivity receives the nav as a URI, together with its menu id and the
        // current drawer scroll position.
        newActivity.putExtra("navigation", fragmentInfo.getNav().toUri());

        newActivity.putExtra("menu_item_serial",fragmentInfo.getNav().getMenuId());
        newActivity.putExtra("menu_scroll_position",mView.getDrawerScrollPosition());

        activity.startActivity(newActivity);
        // Unregistering here keeps this controller from handling bus events while the new activity
        // is on top.
        unregisterBus();
    }

    /*
     * From Life Cycle
     */

    @Override
    public void updateFromOnCreate(Bundle savedInstanceState) {

        // A null bundle means a fresh start; otherwise the master fields must be restored before
        // restoreDualPanel, which depends on mMasterClass.
        if (savedInstanceState == null) {
            createDualPanel();
        } else {

            restoreMasterInfo(savedInstanceState);
            restoreDualPanel();
        }
    }

    /**
     * attach the on master panel attach listener
     * @param attachListener the listener notified when the master is attached
     */
    @Override
    public void onMasterAttachedListener(OnMasterAttachListener attachListener){

        mOnMasterAttachedListener = attachListener;
    }

    private void restoreMasterInfo(Bundle savedInstanceState) {

        if (savedInstanceState != null) {


            // An unchecked cast: it assumes onSave stored a Fragment subclass under MASTER_CLASS.
            mMasterClass = (Class<? extends Fragment>) savedInstanceState
                    .getSerializable(MASTER_CLASS);
            mMasterArguments = (Bundle) savedInstanceState
                    .getParcelable(MASTER_ARGS);
            int masterPlacementOrdinal = savedInstanceState.getInt(MASTER_PLACEMENT);

            // restore the master placement from its ordinal
            mMasterPlacement = FragmentPlacement.values()[masterPlacementOrdinal];

            mMasterState = (Fragment.SavedState) savedInstanceState
                    .getParcelable(MASTER_STATE);
        }
    }

    /**
     * Create the dual panel from scratch. Load the first fragment and attach it
     * as the master; if there is no fragment, open the first navigation directly (none when no menu row makes one).
     */
    private void createDualPanel() {
        ReplaceInfo mainInfo =
                getFirstFragment();

        Fragment mainFragment = mainInfo.getReplacement();

        if (mainFragment != null) {
            mMasterClass = mainFragment.getClass();
            mMasterArguments = mainFragment.getArguments();

            setMasterPlacement(mainFragment);

            attachMasterFragment(mainFragment);
            updateTitle(mainFragment, null);
            // getFirstFragment is called a second time only to get the Nav for the menu selection
            // event.
            BusProvider.post(new ActiveFragmentInfo(getFirstFragment().getNav()));
        } else if (mainInfo.getNav() != null) {
            openNextFragment(mainInfo);

        }
    }

    /**
     * set according to the master placement
     * @param mainFragment the master
     */
    private void setMasterPlacement(Fragment mainFragment) {

        // The placement is read only from an AzimovFragment; otherwise the previous value is kept.
        if(mainFragment instanceof AzimovFragment){
            mMasterPlacement = ((AzimovFragment) mainFragment).getFragmentPlacement();
        }
        // A master cannot be a slave: a missing or SLAVE placement becomes INDEPENDENT, for
        // example a plain Fragment with no prior value ends up INDEPENDENT.
        if(mMasterPlacement == null || mMasterPlacement.equals(FragmentPlacement.SLAVE)){
            mMasterPlacement = FragmentPlacement.INDEPENDENT;
        }
    }

    private void restoreDualPanel() {


        // Get the slave
        Fragment slave = mView.getFragmentBySide(Side.right);

        // The left panel is rebuilt if empty, and a master copy left in the right frame, such as
        // one placed there by onSave, is removed.
        if (isDualMode()) {
            if(mView.getFragmentBySide(Side.left) == null){
                addMaster();
            }
            if (slave != null) {
                removeSlaveMaster(slave);
            }
        }

        // The title comes from the slave only, because master is passed as null.
        updateTitle(null, slave);

    }

    private void removeSlaveMaster(Fragment slave){
        // The slave is removed only when its exact class is the master class; any other slave
        // stays.
        if (slave.getClass() == mMasterClass) {

            // remove the slave if in the dual mode
            clearFragment(slave);

            // show the list
            mView.showSlave(false);
        }
    }

    private void addMaster(){

        try {
            Fragment fragment = mMasterClass.newInstance();
            fragment.setArguments(mMasterArguments);
            if(mMasterState != null) {
                fragment.setInitialSavedState(mMasterState);
            }
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            // Side.left.holder is the container id of the left panel.
            ft.replace(Side.left.holder, fragment);
            ft.commit();
            // Pending transactions are run right away, so the master is attached before the
            // listener is told.
            mFragmentManager.executePendingTransactions();
            notifyOnFragmentAttach();

        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    private void notifyOnFragmentAttach() {

        if(mOnMasterAttachedListener != null){
            mOnMasterAttachedListener.onAttach();
        }
    }

    @Override
    public boolean isDualMode() {

        return mMode.equals(LayoutMode.dual);
    }

    /**
     * update the fragment transaction with the specific fragment 
     * @param fragment the new fragment
     * @param transaction the transaction
     * @param tag the tag
     */
    private void updateTransactionWith(Fragment fragment, FragmentTransaction transaction, String tag){
        // Always targets the slave frame, whatever fragment is passed in.
        transaction.replace(R.id.frame_slave,
                fragment, tag);
    }
    /**
     * attach the master fragment to the frame
     *
     * @param fragment the master fragment
     */
    private void attachMasterFragment(Fragment fragment) {

        FragmentTransaction transaction = mFragmentManager.beginTransaction();

        int frameId = R.id.frame_master;

        // With no left holder in the layout (single mode), the master goes into the slave frame;
        // otherwise the master has its own panel and the slave is hidden.
        if(mView.getActivity().findViewById(Side.left.holder) == null){
            frameId = R.id.frame_slave;
        } else {
            mView.showSlave(false);
        }

        transaction.replace(frameId,
                fragment, MASTER);
        executeTransactionNow(transaction);
    }

    private void executeTransactionNow(FragmentTransaction transaction) {

        // Only commits; the transaction runs when the fragment manager next processes pending
        // work, not before this method returns.
        transaction.commit();
    }

    /**
     * Replace the slave with a fragment taking into account a possible back stack
     *
     * @param fragmentInfo
     *            the fragment information
     */
    private void replaceSlaveWithFragment(final FragmentInfo fragmentInfo) {
        Fragment fragment = fragmentInfo.getReplacement();


        if (fragment != null) {

            FragmentTransaction transaction = mFragmentManager
                    .beginTransaction();
            updateTransactionWith(fragment, transaction, SLAVE);

            // Back-stack entries are added only on request; popping them fires the back-stack
            // listener, which may restore the master.
            if (fragmentInfo.shouldAddToBackStack()) {
                transaction.addToBackStack(null);
            }

            if(fragmentInfo.getNav().isFromMaps()){
                transaction.commit();
            } else{

                executeTransactionNow(transaction);
            }

            // The slave panel is made visible after the commit in both branches.
            mView.showSlave(true);
        } else {
            // A missing replacement fragment is only logged, and the panels are left as they are.
            Log.e(TAG,
                    "INVALID FRAGMENT FOR " + fragmentInfo.getNav().toString());
        }
    }
}
