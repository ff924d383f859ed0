package com.selbero.azimov.networking;

import android.support.v4.app.Fragment;
import android.view.View;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.FriendsList_Fragment;
import com.selbero.azimov.fragments.ShareMyScheduleActivate_F;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Friends and Share-My-Schedule: until the user links a social network (Facebook, not available here), the
 * friends screen offers the activation.
 */
public class FriendsTest extends LoggedInTestCase {

    @Test
    public void friendsScreenOffersToActivateSharing() throws Exception {
        DualPanelActivity activity = launch(null);
        login(activity, "ada@example.org", "engine");
        Fragment friends = open(activity, "azimov://guide/friends");
        assertTrue(String.valueOf(friends), friends instanceof FriendsList_Fragment);
        assertEquals(View.VISIBLE, friends.getView().findViewById(R.id.activate).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activate) instanceof ShareMyScheduleActivate_F);
    }
}
