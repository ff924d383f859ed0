package com.selbero.azimov.pojo.info;

import android.support.v4.app.Fragment;

import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.pojo.Nav;

/**
 * Bus event asking the shown activity to navigate to a {@link Nav}.
 */
public class ReplaceInfo extends FragmentInfo {

    public ReplaceInfo(Nav nav) {
        super(nav);
    }

    public ReplaceInfo(Nav nav, Fragment replacement) {
        super(nav, replacement);
    }

    /**
     * @return the placement the new fragment asks for; a navigation without a
     *         fragment goes to the slave side where it is reported as invalid
     */
    public FragmentPlacement getFragmentPlacement() {
        Fragment fragment = getReplacement();
        if (fragment == null) {
            return FragmentPlacement.SLAVE;
        }
        if (fragment instanceof AzimovFragment) {
            FragmentPlacement placement = ((AzimovFragment) fragment).getFragmentPlacement();
            if (placement != null) {
                return placement;
            }
        }
        return FragmentPlacement.INDEPENDENT;
    }
}
