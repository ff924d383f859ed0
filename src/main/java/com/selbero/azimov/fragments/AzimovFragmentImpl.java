/*
 * Provides a base fragment that hands its lifecycle events to weakly held observers and supplies
 * default answers for the AzimovFragment interface. Each lifecycle callback forwards to
 * notifyStateObservers, which dispatches on a ViewStates value and prunes observers that have been
 * garbage collected. The Nav comes from a Uri stored under the "navigation" argument and is cached
 * once built; getTitle reads from it. Bus registration is opt-in: registerForBus sets a flag that
 * onResume and onPause check. Back presses go to observers in the order they were added.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.pritelor.core.model.Prefs;
import com.pritelor.core.util.ActivityUtil;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Themer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * AzimovFragmentImpl extends both {@link Fragment} and
 * {@link AzimovFragment}. This abstract class provides default implementation
 * for most of the {@link AzimovFragment} method so custom fragments don't have
 * to worry about implementing these.
 */

public abstract class AzimovFragmentImpl extends Fragment implements
        AzimovFragment {
    /**
     * Set only by registerForBus and never cleared, so once set, every later resume registers on
     * the bus and every pause unregisters.
     */
    private boolean mRegisteredForBus;
    /**
     * Weak references keep this list from holding observers alive, so a caller must keep its own
     * strong reference or the observer drops out after garbage collection. The copy-on-write list
     * iterates over a snapshot, so observers can be added or removed during a callback without
     * breaking the loop.
     */
    private List<WeakReference<LifeCycleObserver>> viewObservers = new CopyOnWriteArrayList<WeakReference<LifeCycleObserver>>();
    /**
     * Stays null until getNav finds a "navigation" Uri in the arguments, then is reused for the
     * fragment's life.
     */
    private Nav mNav = null;

    /**
     * Return the {@link Nav} object for this fragment
     */
    @Override
    public Nav getNav() {
        // While mNav is null, each call reads the arguments again, so a fragment without a
        // "navigation" Uri returns null every time and caches nothing.
        if (mNav == null) {
            Bundle args = getArguments();
            if (args != null) {
                Uri nav = (Uri) args.getParcelable("navigation");
                if (nav != null) {
                    mNav = new Nav(nav);
                }
            }
        }

        return mNav;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells the host to deliver options menu callbacks to this fragment and to every subclass.
        setHasOptionsMenu(true);
    }

    /**
     * This only sets the flag; the actual registration happens in the next onResume. Call it
     * before the fragment resumes if events are needed from the first resume.
     */
    protected void registerForBus() {
        // used by fragments that need otto events
        mRegisteredForBus = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Themer.theme(this);
        // Observers' onCreate fires here, at view creation rather than in the fragment's onCreate,
        // and receives the same saved state that the view receives.
        notifyStateObservers(savedInstanceState, LifeCycleObserver.ViewStates.create);
        // The debug gesture listener is attached only when Prefs reports debug mode or a debug
        // build.
        if (Prefs.sharedInstance().getDebugModeOrBuild()) {
            ActivityUtil.addDebugGestureListener(getActivity(), this);
        }
    }

    /**
     * This method is called any time an Android life-cycle event occurs in
     * this fragment. The method notifies all the objects that implement the
     * LifeCycleObserver interface
     */
    protected void notifyStateObservers(Bundle savedInstanceState, LifeCycleObserver.ViewStates state) {
        Iterator<WeakReference<LifeCycleObserver>> iterator = viewObservers.iterator();
        List<WeakReference<LifeCycleObserver>> emptyReferences = new ArrayList<WeakReference<LifeCycleObserver>>();

        // The loop walks a snapshot of the list. Cleared references are gathered here and removed
        // in one removeAll afterwards, so the copy-on-write array is copied once instead of once
        // per dead entry.
        while (iterator.hasNext()) {
            WeakReference<LifeCycleObserver> tmpViewObserver = iterator.next();
            LifeCycleObserver observer = tmpViewObserver.get();
            if (observer != null) {
                switch (state) {
                    case create:
                        observer.onCreate(savedInstanceState);
                        break;
                    case resume:
                        observer.onResume();
                        break;
                    case pause:
                        observer.onPause();
                        break;
                    case save:
                        observer.onSave(savedInstanceState);
                        break;
                    case destroy:
                        observer.onDestroy();
                        break;
                    case start:
                        observer.onStart();
                        break;
                    case restore:
                        observer.onRestore(savedInstanceState);
                        break;
                    case stop:
                        observer.onStop();
                        break;
                }
            } else {
                // remove reference
                emptyReferences.add(tmpViewObserver);
            }
        }
        viewObservers.removeAll(emptyReferences);
    }

    private LifeCycleObserver getViewObserver(WeakReference<LifeCycleObserver> tmpViewObserver) {
        LifeCycleObserver observer = tmpViewObserver.get();
        if (observer == null) {
            viewObservers.remove(tmpViewObserver);
        }
        return observer;
    }

    /**
     * Use this method to add observers that should be notified about different
     * Android Life cycle events
     */
    public void addLifeCycleObserver(LifeCycleObserver lifeCycleObserver) {
        // Duplicates are not checked, so adding the same observer twice delivers each event to it
        // twice.
        viewObservers.add(new WeakReference(lifeCycleObserver));
    }

    /**
     * Matches by identity and removes every reference that holds the observer. Passing null also
     * removes references whose observer has already been collected.
     */
    public void removeViewObserver(LifeCycleObserver lifeCycleObserver) {
        for (WeakReference<LifeCycleObserver> reference : viewObservers) {
            if (reference.get() == lifeCycleObserver) {
                viewObservers.remove(reference);
            }
        }
    }
	
	/* Azimov Fragment Interface */

    @Override
    public boolean onBackPress() {
        // Observers are asked in the order they were added; the first one that returns true
        // consumes the press, and the observers after it are not asked.
        boolean backFired = false;
        Iterator<WeakReference<LifeCycleObserver>> iterator = viewObservers.iterator();
        while (iterator.hasNext()) {
            LifeCycleObserver observer = iterator.next().get();
            if (observer != null && observer.onBackPress()) {
                backFired = true;
                break;
            }
        }
        return backFired;
    }

    @Override
    public CharSequence getTitle() {
        // fetch from Nav
        Nav nav = getNav();
        if (nav == null) {
            return null;
        }
        String title = nav.getTitle();
        return title;
    }

    @Override
    public Context getApplicationContext() {
        // Dereferences getActivity() directly, so it needs the fragment to be attached.
        return getActivity().getApplicationContext();
    }

    @Override
    public FragmentPlacement getFragmentPlacement() {
        return FragmentPlacement.INDEPENDENT;
    }

    @Override
    public Fragment getRightDrawer() {
        return null;
    }

    @Override
    public void onStop() {
        // Observers are told about stop, save, restore and destroy before the superclass runs, and
        // about start and resume after it, so they always see the fragment in its still-active
        // state.
        notifyStateObservers(null, LifeCycleObserver.ViewStates.stop);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        notifyStateObservers(null, LifeCycleObserver.ViewStates.start);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        notifyStateObservers(outState, LifeCycleObserver.ViewStates.save);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        notifyStateObservers(savedInstanceState, LifeCycleObserver.ViewStates.restore);
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onPause() {
        // Unregistering before observers are told about the pause means no bus event reaches the
        // fragment while its observers are pausing.
        if (mRegisteredForBus) {
            BusProvider.unregister(this);
        }
        notifyStateObservers(null, LifeCycleObserver.ViewStates.pause);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRegisteredForBus) {
            // Registers before the resume notification, so events can arrive while observers are
            // still handling onResume.
            BusProvider.register(this);
        }
        notifyStateObservers(null, LifeCycleObserver.ViewStates.resume);
    }

    @Override
    public void onDestroy() {
        notifyStateObservers(null, LifeCycleObserver.ViewStates.destroy);
        super.onDestroy();
    }

    /**
     * Returns the host activity cast to {@link DualPanelActivity}.
     */
    // FIXME: Check if this actually returns an actual ActionBarActivity!
    protected DualPanelActivity getDualPanelActivity() {
        // The cast throws ClassCastException when the host activity is not a DualPanelActivity.
        return ((DualPanelActivity) getActivity());
    }

    /**
     * Returns the support action bar of the host activity.
     */
    // FIXME: Check if this actually returns an actual ActionBarActivity!
    protected ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }


}
