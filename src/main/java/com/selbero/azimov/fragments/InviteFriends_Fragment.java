/*
 * Reuses the friends-list screen to show friends who do not yet share their schedule; tapping a
 * row sends that friend an invitation to share. It supplies its own adapter click handler, cursor
 * loader and empty text, adds no headers, and hides the bottom bar.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.FriendAdapter;
import com.selbero.azimov.services.ShareMySchedule;

public class InviteFriends_Fragment extends FriendsList_Fragment {

    @Override
    protected void initAdaptater() {
        mFriendAdapter = new FriendAdapter(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view's tag is cast to the Friend to invite.
                ShareMySchedule.Friend friend = (ShareMySchedule.Friend) v.getTag();
                ShareMySchedule.getInstance(getActivity()).inviteFriendToShareHisSchedule(getActivity(), friend);
            }
        });
    }

    @Override
    protected void addHeaders(MergeAdapter mergeAdapter) {
    }

    @Override
    protected String getEmptyText() {
        // The empty-text string resource is chosen per social network from the base name
        // share_my_sched_all_friends.
        return getString(ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "string", "share_my_sched_all_friends"));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return ShareMySchedule.getInstance(getActivity()).getFriendsWhoDontShareCursorLoader(getActivity());
    }

    @Override
    protected void addInviteFriendsBottomAction() {
        getView().findViewById(R.id.lin_bottom_bar).setVisibility(View.GONE);
    }

}
