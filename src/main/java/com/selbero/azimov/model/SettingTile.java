/*
 * A main-view tile for settings: it is always enabled, shows a fixed icon, navigates to the Nav
 * found for Settings_Activity_Fragment, and names its background resource; BaseTile supplies the
 * rest.
 */
package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.R;
import com.selbero.azimov.fragments.Settings_Activity_Fragment;
import com.selbero.azimov.pojo.Nav;

/**
 * Represents a setting tile in the main view
 */
public class SettingTile extends BaseTile {

    public SettingTile(String title) {
        super(title);
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_my_profile_settings;
    }

    @Override
    public boolean isEnabled(Context context) {
        return true;
    }

    @Override
    public Nav getNav() {
        return Nav.byClassName(Settings_Activity_Fragment.class);
    }

    @Override
    protected String getBackgroundName() {
        return "my_profile_settings_bg";
    }
}
