package com.selbero.azimov.pojo;

import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.selbero.azimov.interfaces.DatabaseProgressObserver;

/**
 * Shows the database download progress in the progress bar of the action bar's
 * custom view, and hides the bar when the download is done or failed.
 */
public class DatabaseDownloadActionBarObserver implements DatabaseProgressObserver {

    private final ActionBar mActionBar;

    public DatabaseDownloadActionBarObserver(ActionBar actionBar) {
        mActionBar = actionBar;
    }

    @Override
    public void onProgress(final int progress) {
        final ProgressBar progressBar = findProgressBar(mActionBar.getCustomView());
        if (progressBar != null) {
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(progress);
                    progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    @Override
    public void onDatabaseDownloadError(String message) {
        final ProgressBar progressBar = findProgressBar(mActionBar.getCustomView());
        if (progressBar != null) {
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    private static ProgressBar findProgressBar(View view) {
        if (view instanceof ProgressBar) {
            return (ProgressBar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ProgressBar progressBar = findProgressBar(group.getChildAt(i));
                if (progressBar != null) {
                    return progressBar;
                }
            }
        }
        return null;
    }
}
