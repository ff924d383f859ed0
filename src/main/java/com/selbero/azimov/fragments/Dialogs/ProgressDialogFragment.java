package com.selbero.azimov.fragments.Dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.annotations.ProgressDialogStyle;

/**
 * Fragment to handle a progress dialog so we can retain it on rotate, etc.
 */
public class ProgressDialogFragment extends DialogFragment {

    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this fragment, and the mProgressDialog field, across
        // rotation, so later setMax and setProgress calls still reach a dialog.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mProgressDialog = new ProgressDialog(getActivity());

        int styleSpinner = 0;
        if(null != getArguments() && getArguments().containsKey(ProgressDialogStyle.class.getName())) {
            styleSpinner = getArguments().getInt(ProgressDialogStyle.class.getName());
        }

        // When no style argument is given, 0 is passed, which is ProgressDialog.STYLE_SPINNER.
        mProgressDialog.setProgressStyle(styleSpinner);
        mProgressDialog.setMessage(getMessage());

        return mProgressDialog;
    }

    /**
     * Returns the message to display in the progress dialog.
     *
     * If no message is set, use the default loading string.
     */
    private CharSequence getMessage() {

        Bundle args = getArguments();

        // Default message to display if none is given
        String defaultMessage = getString(R.string.loading);

        String message = defaultMessage;

        if(null != args) {

            String argMessage = args.getString("message");
            // A missing, null or empty "message" argument falls back to the default loading
            // string.
            message = TextUtils.isEmpty(argMessage) ? defaultMessage : argMessage;
        }

        return message;
    }

    /**
     * Sets the progress indicator's max-value
     */
    public void setMax(int max) {
        // This does nothing until onCreateDialog has built the dialog.
        if(null != mProgressDialog) {
            mProgressDialog.setMax(max);
        }
    }

    /**
     * Sets the progress indicator's current-value
     */
    public void setProgress(int progress) {
        if(null != mProgressDialog) {
            mProgressDialog.setProgress(progress);
        }
    }
}
