package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.adapter.WhosHereAdapter;
import com.selbero.azimov.collection.AttendeesInSessionLive;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.SessionLiveApi;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.Util;

import org.json.JSONArray;

/**
 * Section of the session live radar: a button joining or leaving the session, and the
 * attendees who joined it
 */
public class WhosHereSection extends LinearAdapterSection {

    private final String mSessionId;

    private AttendeesInSessionLive mJoined;

    private Button mJoinButton;

    public WhosHereSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
        mSessionId = SessionLiveApi.getSessionIdByDataObject(dataObject);
    }

    @Override
    protected View initView() {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        mJoinButton = new Button(getActivity());
        mJoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasJoined()) {
                    SessionLiveApi.getInstance().leaveSession(getActivity(), mDataObject);
                } else {
                    SessionLiveApi.getInstance().joinSession(getActivity(), mDataObject);
                }
            }
        });
        layout.addView(mJoinButton);
        layout.addView(super.initView());
        // hears of the joins and leaves while on screen
        layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                BusProvider.register(WhosHereSection.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                BusProvider.unregister(WhosHereSection.this);
            }
        });
        onRefresh();
        return layout;
    }

    private boolean hasJoined() {
        return SessionLiveApi.getInstance().hasJoinedSession(mDataObject)
                && !SessionLiveApi.getInstance().hasLeftSession(mDataObject);
    }

    @Override
    protected RowAdapter getRowAdapter() {
        RowAdapter adapter = new WhosHereAdapter(getActivity(), null, "");
        adapter.setUseDetailsTheme();
        return adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return mJoined == null ? SqlCursorLoader.emptyLoader(getContext())
                : Attendee.getAttendeesCursorLoader(getContext(), TextUtils.join(",", mJoined.getSerialsOfJoinedAttendees()));
    }

    /**
     * Asks the server who joined the session, then lists them
     */
    @Override
    public void onRefresh() {
        if (mJoinButton == null) {
            return;
        }
        mJoinButton.setText(hasJoined() ? R.string.session_live_leave : R.string.session_live_join);
        SessionLiveApi.getInstance().getRadarUsers(getActivity(), mSessionId, new SessionLiveApi.OnGetRadarUsersListener() {
            @Override
            public void onSuccess(final JSONArray joinedUsersInfo) {
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDetailsView.isAlive()) {
                            mJoined = new AttendeesInSessionLive(joinedUsersInfo);
                            WhosHereSection.super.onRefresh();
                        }
                    }
                });
            }

            @Override
            public void onFail() {
            }
        });
    }

    @Subscribe
    public void onJoined(SessionLiveApi.OnCurrentsUserJoined joined) {
        if (mSessionId.equals(joined.mSessionId)) {
            onRefresh();
        }
    }

    @Subscribe
    public void onLeft(SessionLiveApi.OnCurrentsUserLeft left) {
        if (mSessionId.equals(left.mSessionId)) {
            onRefresh();
        }
    }
}
