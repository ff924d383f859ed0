/*
 * Shared flow for social network logins. A subclass fetches the user's id and email and reports
 * through getOnSocialNetworkIdAndEmailListener. On success, that listener runs
 * SocialNetworkAuthRequest and hands its result to the caller's OnFinishListener. The subclass's
 * enum value also fills the subtitle of the profile-created popup.
 */
package com.selbero.azimov.services;

import android.app.Activity;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;

/**
 * Parent class for Attendee API with social network.
 */
public abstract class AttendeeApiWithSocialNetwork extends AttendeeApi {

    /**
     * Get the social network enum.
     */
    protected abstract SocialNetwork getSocialNetwork();

    @Override
    protected String getProfileCreatedPopupSubtitle(Activity activity) {
        // Uses the enum constant name as it is, for example FACEBOOK, not a display name.
        return activity.getString(
                R.string.attendee_profile_created_popup_subtitle,
                getSocialNetwork().name()
        );
    }

    /**
     * Authenticate with the social network
     */
    protected void authenticateWithSocialNetwork(
            Activity activity,
            final OnFinishListener onFinishListener
    ) {
        SocialNetworkAuthRequest.run(
                activity,
                new SyncLoginRequest.OnSyncLoginRequest() {
                    @Override
                    public void onFullyFinished(boolean success, int code) {
                        onFinishListener.onFinish(success);
                    }

                    @Override
                    public void onNetworkError() {
                        // A network error is reported as false.
                        onFinishListener.onFinish(false);
                    }
                }
        );
    }

    /**
     * Listener for ID and email.
     */
    protected OnFinishListener getOnSocialNetworkIdAndEmailListener(
            final Activity activity,
            final OnFinishListener onFinishListener
    ) {
        return new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                // A null or false result skips the auth request and forwards the value unchanged,
                // null included.
                if (success != null && success) {
                    authenticateWithSocialNetwork(activity, onFinishListener);
                } else {
                    onFinishListener.onFinish(success);
                }
            }
        };
    }
}
