/*
 * LinkedIn login: authenticate fetches the user's email and id, and the parent's listener then
 * moves on to the authentication request. importProfile fetches the LinkedIn profile and passes it
 * to the parent's profile listener.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.interfaces.OnFinishListener;

/**
 * LinkedIn login for Attendee API.
 */
public class AttendeeApiWithLinkedIn extends AttendeeApiWithSocialNetwork {

    @Override
    protected SocialNetwork getSocialNetwork() {
        return SocialNetwork.LINKEDIN;
    }

    @Override
    public void authenticate(FragmentActivity activity, OnFinishListener onFinishListener) {
        LinkedIn.getLinkedInEmailAndId(
                activity,
                getOnSocialNetworkIdAndEmailListener(activity, onFinishListener)
        );
    }

    @Override
    protected void importProfile(Activity activity, OnFinishListener onFinishListener) {
        LinkedIn.getLinkedInProfile(
                activity,
                getOnSocialNetworkProfileListener(activity, onFinishListener)
        );
    }
}
