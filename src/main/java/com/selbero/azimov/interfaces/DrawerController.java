package com.selbero.azimov.interfaces;

import android.content.res.Configuration;
import android.view.MenuItem;

import com.selbero.azimov.listeners.OnMasterAttachListener;
import com.selbero.azimov.pojo.info.ReplaceInfo;

/**
 * Controls the left menu drawer and the right drawer of the dual panel activity.
 */
public interface DrawerController extends LifeCycleObserver, OnMasterAttachListener {

    /**
     * Use the right drawer of the fragment the info replaces with
     */
    void updateRightDrawer(ReplaceInfo info);

    boolean onOptionsItemSelected(MenuItem item);

    boolean isDrawerOpen(int gravity);

    void syncState();

    void onConfigurationChanged(Configuration newConfig);
}
