package com.selbero.azimov.interfaces;

import android.view.Menu;
import android.view.MenuInflater;

/**
 * Adds the share action of an object to the options menu.
 */
public interface ShareController {

    void createMenu(Menu menu, MenuInflater inflater);
}
