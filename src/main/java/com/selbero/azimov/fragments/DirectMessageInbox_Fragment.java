/*
 * Shows the attendee's direct-message inbox as a cursor-backed list, with an empty-state row
 * placed after it in a merge adapter. initDataset builds both adapters, hides the list and starts
 * the loader. If the device is online, it also asks the messaging API to sync messages. The bus
 * events for a conversation being read and for new messages being synced both restart the loader.
 * Each load result swaps the cursor, shows or hides the empty row and reveals the list.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.DirectMessageInboxAdapter;
import com.selbero.azimov.adapter.EmptyViewAdapter;
import com.selbero.azimov.model.userData.DirectMessages;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.util.NetworkUtil;

public class DirectMessageInbox_Fragment extends AzimovList_F {

    private DirectMessageInboxAdapter mDirectMessageAdapter;
    private EmptyViewAdapter mEmptyViewAdapter;


    @Override
    protected boolean registerBusProviderOnResumeOnPause() {
        // Opts this fragment into bus registration, which the two @Subscribe handlers below need
        // in order to receive events.
        return true;
    }

    @Subscribe
    public void onDirectMessageThreadRead(AttendeeMessagingApi.OnDirectMessageConversationRead onDirectMessageConversationRead) {
        launchLoader();
    }

    @Subscribe
    public void onNewDirectMessageReceived(AttendeeMessagingApi.OnNewDirectMessagesSynced onNewDirectMessagesSynced) {
        launchLoader();
    }

    @Override
    protected void initDataset() {

        // Runs before launchLoader, so the inbox query is made after the database has been
        // attached.
        AttendeeApi.getInstance().attachDB(getActivity(), false);

        MergeAdapter mergeAdapter = new MergeAdapter();

        mDirectMessageAdapter = new DirectMessageInboxAdapter(this);

        mergeAdapter.addAdapter(mDirectMessageAdapter);

        mEmptyViewAdapter = new EmptyViewAdapter(Settings.getString("SEMANTICS_attendee_direct_message_empty", R.string.attendee_direct_message_empty));
        // Starts hidden so the empty message does not appear before the first load result;
        // toggleEmptyView decides later.
        mEmptyViewAdapter.hide();
        mergeAdapter.addAdapter(mEmptyViewAdapter);

        setListAdapter(mergeAdapter);

        // The list stays hidden until onLoadFinished calls setListShown(true).
        setListShown(false);

        launchLoader();

        // Local data is loaded whether or not the device is online; only the sync needs a
        // connection.
        if (NetworkUtil.isInternetConnected(getApplicationContext())) {
            AttendeeMessagingApi.getInstance().syncDirectMessages(getApplicationContext());
        }
    }

    private void launchLoader() {
        // restartLoader rather than initLoader, so every call drops the previous query and runs
        // onCreateLoader again for fresh data.
        getLoaderManager().restartLoader(LOADER_ADAPTER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        Loader<Cursor> loader = null;

        loader = DirectMessages.getDirectMessagesInbox(getApplicationContext());

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mDirectMessageAdapter.swapCursor(cursor);

        toggleEmptyView(cursor);

        // The list should now be shown.
        setListShown(true);

        super.onLoadFinished(loader, cursor);
    }

    /**
     * Show or hide the empty view
     *
     * @param cursor Cursor used by the adapter
     */
    private void toggleEmptyView(Cursor cursor) {

        // A null cursor counts as empty, so the empty row is shown both for a null result and for
        // zero rows.
        if (cursor != null && cursor.getCount() > 0) {
            if (mEmptyViewAdapter != null) {
                mEmptyViewAdapter.hide();
            }
        } else {
            if (mEmptyViewAdapter != null) {
                mEmptyViewAdapter.show();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
