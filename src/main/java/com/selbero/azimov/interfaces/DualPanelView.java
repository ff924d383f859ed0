package com.selbero.azimov.interfaces;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.selbero.azimov.enums.Side;
import com.selbero.azimov.pojo.info.ReplaceInfo;

/**
 * The activity hosting a dual panel, as seen by its DualPanelController.
 */
public interface DualPanelView {

    Fragment getFragmentBySide(Side side);

    void showSlave(boolean show);

    void setTitle(CharSequence title);

    /**
     * Switch to a newly downloaded database before navigating
     */
    void switchDB();

    /**
     * @return true when the layout has room for the master panel
     */
    boolean hasHelper();

    /**
     * @return the navigation given in the activity extras, or null
     */
    ReplaceInfo getInfoFromExtras();

    Activity getActivity();

    int getDrawerScrollPosition();
}
