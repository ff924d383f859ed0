package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.selbero.azimov.R;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.util.ViewUtil;

import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * A list of messages (a conversation) with a box to write and send a new one.
 * Subclasses give the adapter, the loader of the messages and what sending does.
 */
public abstract class MessageList_F extends AzimovDialog_F implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = MessageList_F.class.getSimpleName();

    protected static final int LOADER_MESSAGES = 0;

    protected RowAdapter mAdapter;

    protected ListView mListView;

    private EditText mMessageET;

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        super.initDataset(savedInstanceState);

        mListView = (ListView) getView().findViewById(android.R.id.list);
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mListView.setStackFromBottom(true);
        mAdapter = getAdapter();
        mListView.setAdapter(mAdapter);

        mMessageET = (EditText) getView().findViewById(R.id.txt_submit);
        getView().findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String enteredMessage = mMessageET.getText().toString().trim();
                if (TextUtils.isEmpty(enteredMessage)) {
                    ViewUtil.displayMsgOnUI(getActivity(), getMandatoryMessageWarningResId(), Style.ALERT);
                } else {
                    mMessageET.setText("");
                    sendMessage(enteredMessage);
                }
            }
        });

        launchLoader();
        refreshData();
    }

    /**
     * Sends a message of the user and refreshes the conversation
     */
    protected void sendMessage(String message) {
        onMessageSent(message);
        launchLoader();
        refreshData();
    }

    /**
     * (Re)loads the messages
     */
    protected void launchLoader() {
        getLoaderManager().restartLoader(LOADER_MESSAGES, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
        if (mAdapter.getCount() > 0) {
            mListView.setSelection(mAdapter.getCount() - 1);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    /**
     * @return the adapter showing the messages
     */
    protected abstract RowAdapter getAdapter();

    /**
     * Syncs the messages with the server
     */
    protected abstract void refreshData();

    /**
     * Stores / sends the message the user entered
     */
    protected abstract void onMessageSent(String enteredMessage);

    /**
     * @return the string shown when the user sends an empty message
     */
    protected abstract int getMandatoryMessageWarningResId();
}
