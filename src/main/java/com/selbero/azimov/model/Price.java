package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.R;

import java.util.ArrayList;

/**
 * The price filter of the schedule: all events, free events or paid events.
 * The selection is kept in the preferences.
 */
public class Price {

    public static final int ALL = -1;
    public static final int FREE = 0;
    public static final int PAID = 1;

    public static final String PREF_NAME = "com.selbero.azimov.model.Price.SELECTED";

    /**
     * @return the ids of the price filter choices
     */
    public static ArrayList<Integer> prices() {
        ArrayList<Integer> prices = new ArrayList<Integer>();
        prices.add(ALL);
        prices.add(FREE);
        prices.add(PAID);
        return prices;
    }

    public static String getNameForId(Context context, Integer priceId) {
        switch (priceId) {
            case FREE:
                return context.getString(R.string.eventsfilters_price_free);
            case PAID:
                return context.getString(R.string.eventsfilters_price_paid);
            default:
                return context.getString(R.string.all);
        }
    }

    public static int getSelected(Context context) {
        return Prefs.getInstance().get(PREF_NAME, ALL);
    }

    public static void setSelected(Context context, int priceId) {
        Prefs.getInstance().put(PREF_NAME, priceId);
    }

    /**
     * @param priceId     the price filter
     * @param priceColumn the price column to test
     * @return the SQL condition keeping the events of the filter, or null for all events
     */
    static String getSqlCondition(int priceId, String priceColumn) {
        String free = "(" + priceColumn + " IS NULL OR TRIM(" + priceColumn + ") = '' OR " + priceColumn + " = '0')";
        switch (priceId) {
            case FREE:
                return free;
            case PAID:
                return "NOT " + free;
            default:
                return null;
        }
    }
}
