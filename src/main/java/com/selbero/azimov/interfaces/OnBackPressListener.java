package com.selbero.azimov.interfaces;

/**
 * Gets a chance to consume a back press before the activity handles it.
 */
public interface OnBackPressListener {

    /**
     * @return true when the back press was consumed
     */
    boolean onBackPress();
}
