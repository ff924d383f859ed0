package com.selbero.azimov.otto;

/**
 * Bus event: a day of the schedule was selected.
 */
public class DaySelected {

    public final int position;

    public DaySelected(int position) {
        this.position = position;
    }
}
