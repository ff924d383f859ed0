/*
 * Adds event-row click handling for dual-pane event lists. When its view is created, it takes the
 * parent fragment as the OnEventSelectedListener. Its shared click listener turns the tapped row's
 * event serial into an Event posted through ReplaceInfoUtil, and records the row's position for
 * highlighting.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.View;

import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.interfaces.OnEventSelectedListener;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.util.ReplaceInfoUtil;

/**
 * A {@link DualPaneList_F} extended to provide supporting item click event logic.
 */
public abstract class DualPaneEventList_F extends DualPaneList_F {

    protected OnEventSelectedListener mOnEventSelectedListener;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get on-selected listener
        try {
            // A null parent casts without error and leaves the listener null; only a parent of the
            // wrong type reaches the catch.
            mOnEventSelectedListener = (OnEventSelectedListener) getParentFragment();
        } catch (Exception e) {
            throw new ClassCastException(getParentFragment().toString() + " must implement OnEventSelectedListener");
        }
    }

    /**
     * Click listener to handle event selection
     */
    protected View.OnClickListener mOnItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            long objSerial = EventAdapter.getEventSerialFromViewTag(v);
            // Serials of zero or less are ignored, so taps on such rows change neither the
            // selection nor the detail pane.
            if (objSerial > 0) {

                mCurCheckPosition = getListView().getPositionForView(v);
                // Subtracting the headers stores a data index; for example, list position 3 with
                // one header gives 2.
                mCurCheckPosition -= getListView().getHeaderViewsCount();

                Event event = new Event(objSerial);

                ReplaceInfoUtil.post(event);

            }

        }
    };
}
