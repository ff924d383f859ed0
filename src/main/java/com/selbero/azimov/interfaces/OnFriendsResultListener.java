package com.selbero.azimov.interfaces;

import com.selbero.azimov.services.ShareMySchedule;

import java.util.List;

/**
 * Receives the friends read from a social network.
 */
public interface OnFriendsResultListener {

    void onFriendsResultLoad(List<ShareMySchedule.Friend> friends);

    void onFriendsResultFail(String message);
}
