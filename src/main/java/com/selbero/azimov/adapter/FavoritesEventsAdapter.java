package com.selbero.azimov.adapter;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * The event adapter of the favourites lists (the user's starred events, a friend's schedule).
 */
public class FavoritesEventsAdapter extends EventAdapter {

    public static FavoritesEventsAdapter newInstance(Fragment fragment, Cursor cursor,
                                                     View.OnClickListener itemClickListener, String GAPageUri) {
        return new FavoritesEventsAdapter(fragment, cursor, itemClickListener, GAPageUri);
    }

    public FavoritesEventsAdapter(Fragment fragment, Cursor cursor, View.OnClickListener itemClickListener,
                                  String GAPageUri) {
        super(fragment.getActivity(), cursor, itemClickListener, GAPageUri);
    }
}
