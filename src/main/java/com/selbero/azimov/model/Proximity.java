package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.fragments.ScheduleFilter_F;

import java.util.ArrayList;

/**
 * The proximity filter of the schedule: only the events within a distance of the user.
 */
public class Proximity {

    public static final int ALL = -1;

    private static final int[] DISTANCES = {1, 5, 10, 25, 50};

    /**
     * @return the distances offered by the filter, -1 first for no limit
     */
    public static ArrayList<Integer> distances() {
        ArrayList<Integer> distances = new ArrayList<Integer>();
        distances.add(ALL);
        for (int distance : DISTANCES) {
            distances.add(distance);
        }
        return distances;
    }

    /**
     * @return the selected distance in km, -1 for no limit
     */
    public static double getSelected(Context context) {
        return ScheduleFilter_F.getScheduleFilters().getDistanceFilterKm();
    }

    /**
     * @return true when a distance limit is selected
     */
    public static boolean isActive(Context context) {
        return getSelected(context) != ALL;
    }
}
