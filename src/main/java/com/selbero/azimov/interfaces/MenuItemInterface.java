package com.selbero.azimov.interfaces;

import android.view.View;

/**
 * A row of the side menu.
 */
public interface MenuItemInterface {

    /**
     * @return the serial of the navigation item of this row
     */
    long getSerial();

    View getView();

    void setTag(int tag);

    void setUpperCase(boolean uppercase);

    void setTextSize(float textSize);

    void setTextColor(int color);

    void refreshView();

    /**
     * Start listening to the bus events that update the row
     */
    void register();

    void unregister();
}
