package com.selbero.azimov.otto;

/**
 * Bus event showing or hiding the loading spinner.
 */
public class ShowSpinner {

    public final boolean show;

    public ShowSpinner(boolean show) {
        this.show = show;
    }
}
