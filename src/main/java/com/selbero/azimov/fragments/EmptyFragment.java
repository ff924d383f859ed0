/*
 * List fragment that only shows a fixed message. newInstance stores the text in the arguments, and
 * onViewCreated wraps it in a visible EmptyViewAdapter that serves as the whole list. initDataset
 * does nothing, so no loader or query is started.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.selbero.azimov.adapter.EmptyViewAdapter;

public class EmptyFragment extends AzimovList_F {

    private final static String ARG_EMPTY_TEXT = "ARG_EMPTY_TEXT";

    public static Fragment newInstance(String emptyString) {

        EmptyFragment emptyFrag = new EmptyFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_EMPTY_TEXT, emptyString);
        emptyFrag.setArguments(bundle);

        return emptyFrag;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without the argument, no adapter is set and setListShown(true) is never called here.
        if (getArguments() != null && getArguments().containsKey(ARG_EMPTY_TEXT)) {
            EmptyViewAdapter adapter = new EmptyViewAdapter(getArguments().getString(ARG_EMPTY_TEXT));
            adapter.show();

            setListAdapter(adapter);
            setListShown(true);
        }

    }

    @Override
    protected void initDataset() {
        // NOP
    }
}
