package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.multievent.PidCursorAdapter;

/**
 * Fragment that shows the most recent list of events that the user has recently interacted with
 */
public class MultiEventPickerRecent_F extends AbsMultiEventPicker_F {


    protected PidCursorAdapter mRecentPidCursorAdapter;


    /**
     * {@inheritDoc}
     * <p/>
     * Adds the recent events list; a long click on an event asks whether to
     * remove it from the list.
     */
    @Override
    public void customizeAdapters(final Context context, MergeAdapter adapter) {
        // No header title; long clicks on a row go to the removal dialog below.
        mRecentPidCursorAdapter = new PidCursorAdapter(context, R.layout.row_2lines, null, null, onPidClickListener, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                new AlertDialog.Builder(context).setMessage(getString(R.string.multievent_picker_recent_remove_confirm)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tag is read when the user confirms, not when the row is
                        // long-clicked.
                        Pid p = (Pid) v.getTag();
                        if (p != null) {
                            // Clearing the access time takes the PID out of getRecentPids; the
                            // reload then shows the shorter list.
                            CachePidTable.getInstance(context).removePidAccessTime(p.getId());
                            loadCatalogFromCache(context);
                        }
                    }

                }).setNegativeButton(R.string.cancel, null).show();
                // Returning true consumes the long click, so the row's normal click listener does
                // not also fire.
                return true;
            }

        });
        adapter.addAdapter(mRecentPidCursorAdapter);
    }

    /**
     * Load data into the Adapter from the database Cache
     *
     * @param context the {@link android.content.Context} of the caller
     */
    @Override
    public void loadCatalogFromCache(Context context) {

        // Only detachment is checked here; the attach check that MultiEventPickerMain_F makes is
        // not repeated.
        if (!isDetached()) {

            Cursor recentCursor = CachePidTable.getInstance(context).getRecentPids();
            mRecentPidCursorAdapter.swapCursor(recentCursor);
            // check if there is anything to show, if not set catalog to empty
            if (recentCursor.getCount() <= 0) {
                mLoadState = State.EMPTY;
                updateStatusIndicator();
            } else {
                mLoadState = State.SUCCESS;
                updateStatusIndicator();
            }

        }
    }

    @Override
    public void refreshCache(final Context context, final String response) {
        // this is a no-op because there is no remote object to get when refreshing a recent cache
    }
}
