/*
 * Defines the profile tile for notes. It supplies a fixed icon, badge name and background name, is
 * always enabled, and opens the notes fragment through a Nav built from its class. The badge shows
 * the current note count as text, e.g. "0" when there are no notes.
 */
package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.R;
import com.selbero.azimov.fragments.Notes_Activity_Fragment;
import com.selbero.azimov.model.userData.NoteFavorites;
import com.selbero.azimov.pojo.Nav;

public class NoteTile extends AbsBadgeTile{

    public NoteTile(final String title) {
        super(title);
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_my_profile_notes;
    }

    @Override
    public boolean isEnabled(Context context) {
        return true;
    }

    @Override
    protected String getCustomBadgeName() {
        return "my_profile_notes_circle";
    }

    @Override
    public Nav getNav() {
        return Nav.byClassName(Notes_Activity_Fragment.class);
    }

    @Override
    protected String getBackgroundName() {
        return "my_profile_notes_bg";
    }

    @Override
    public String getBadgeCount(Context context) {
        return "" + NoteFavorites.getNbNotes();
    }
}
