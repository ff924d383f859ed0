/*
 * Shows a single TextView, created in code rather than inflated. Its text comes from the "message"
 * argument once the view exists; with no arguments the view stays blank.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Displays dummy text
 */
public class DummyTextFragment extends AzimovFragmentImpl {

    private TextView mTxtMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTxtMessage = new TextView(getActivity());

        return mTxtMessage;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Done here rather than in onCreate because mTxtMessage is only assigned in onCreateView.
        setTextFromBundle(getArguments());
    }

    private void setTextFromBundle(Bundle args) {

        if (args != null) {
            String message = args.getString("message");
            mTxtMessage.setText(message);
        }
    }

}
