package com.selbero.azimov.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.DatabaseProgressObserver;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.RetryDBDownload;
import com.selbero.azimov.util.Util;

/**
 * Dialog shown while the first event database is downloaded over the packaged one.
 * Follows the download progress; on an error it shows the message and offers a retry,
 * which is posted on the bus as {@link RetryDBDownload}.
 */
public class DatabaseDownloadDialogFragment extends DialogFragment implements DatabaseProgressObserver {

    private static final String TAG = DatabaseDownloadDialogFragment.class.getSimpleName();

    private static final String STATE_PROGRESS = "STATE_PROGRESS";

    private ProgressDialog mProgressDialog;

    private int mProgress;

    private String mErrorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mProgress = savedInstanceState.getInt(STATE_PROGRESS);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(mProgress);
        mProgressDialog.setMessage(getString(R.string.downloading_new_schedule_));
        mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.quiz_finish_action_retry),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mErrorMessage = null;
                        BusProvider.getInstance().post(new RetryDBDownload());
                    }
                });
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.close),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissAllowingStateLoss();
                    }
                });
        mProgressDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button retry = ((ProgressDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                if (retry != null) {
                    retry.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mErrorMessage = null;
                            BusProvider.getInstance().post(new RetryDBDownload());
                            showState();
                        }
                    });
                }
                showState();
            }
        });
        return mProgressDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PROGRESS, mProgress);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mProgressDialog = null;
    }

    @Override
    public void onProgress(int progress) {
        mProgress = progress;
        mErrorMessage = null;
        Util.runOnUiThread(this, new Runnable() {

            @Override
            public void run() {
                if (mProgress >= 100) {
                    if (isAdded()) {
                        dismissAllowingStateLoss();
                    }
                } else {
                    showState();
                }
            }
        });
    }

    @Override
    public void onDatabaseDownloadError(String message) {
        mErrorMessage = message;
        Util.runOnUiThread(this, new Runnable() {

            @Override
            public void run() {
                showState();
            }
        });
    }

    /**
     * Shows the progress, or the error and the retry button when the download failed.
     */
    private void showState() {
        if (mProgressDialog == null) {
            return;
        }
        boolean error = mErrorMessage != null;
        mProgressDialog.setProgress(mProgress);
        mProgressDialog.setMessage(error ? mErrorMessage : getString(R.string.downloading_new_schedule_));
        Button retry = mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (retry != null) {
            retry.setVisibility(error ? View.VISIBLE : View.GONE);
        }
    }
}
