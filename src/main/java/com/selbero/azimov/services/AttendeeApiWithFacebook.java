/*
 * Facebook login: authenticate asks FacebookApi for the user's id and email, and the parent's
 * listener then moves on to the authentication request. importProfile fetches the Facebook profile
 * and hands it to the parent's profile listener.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.interfaces.OnFinishListener;

/**
 * Facebook login for Attendee API.
 */
public class AttendeeApiWithFacebook extends AttendeeApiWithSocialNetwork {

    @Override
    protected SocialNetwork getSocialNetwork() {
        return SocialNetwork.FACEBOOK;
    }

    @Override
    public void authenticate(FragmentActivity activity, OnFinishListener onFinishListener) {
        FacebookApi.getInstance()
                .getFacebookIdAndEmail(
                        activity,
                        getOnSocialNetworkIdAndEmailListener(activity, onFinishListener)
                );
    }

    @Override
    protected void importProfile(Activity activity, OnFinishListener onFinishListener) {
        FacebookApi.getInstance()
                .getFacebookProfile(
                        activity,
                        getOnSocialNetworkProfileListener(activity, onFinishListener)
                );
    }
}
