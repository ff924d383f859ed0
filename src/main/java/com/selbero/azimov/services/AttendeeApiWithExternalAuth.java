/*
 * Logs a user in with a username and password in two steps. First, a subclass checks the
 * credentials with an external server through doLoginWithExternalAuth. If that succeeds, the
 * external username, user id and token are saved to Sync's external preferences, and then
 * authorizeInXomoAPI runs SyncLoginRequestWithExternalAuth with the subclass's SSO prefix. The
 * caller's OnFinishListener gets a single result from whichever step ends the flow.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.Preference;

/**
 * Login using email and password which get validated against an external id server
 */
public abstract class AttendeeApiWithExternalAuth extends AttendeeApiWithUsernamePassword {

    @Override
    public boolean isLoggedIn(Context context) {
        // Both conditions must hold, so an external id saved by the first login step is not enough
        // on its own.
        return super.isLoggedIn(context) && Sync.containsExtUserId(context);
    }

    /**
     * Validate credentials with external server
     */
    protected abstract void doLoginWithExternalAuth(
            Activity activity,
            String username,
            String password,
            OnLoginWithExternalAuthFinishListener listener
    );

    protected abstract String getSsoPrefix();

    @Override
    protected void doLogin(final Activity activity, final String username, final String password, final OnFinishListener onFinishListener) {
        doLoginWithExternalAuth(
                activity,
                username,
                password,
                new OnLoginWithExternalAuthFinishListener() {
                    @Override
                    public void onFinish(Boolean success, String extUserId, String extToken) {
                        // A null success counts as failure and is passed on unchanged as null.
                        if (success != null && success) {
                            Preference preferences = Sync.getExtPreferences();
                            preferences.put("external_username", username);
                            preferences.put("external_user_id", extUserId);
                            preferences.put("external_token", extToken);
                            // The external data stays saved even if the following authorization
                            // fails.
                            authorizeInXomoAPI(activity, onFinishListener);
                        } else {
                            onFinishListener.onFinish(success);
                        }
                    }
                }
        );
    }

    /**
     * Authorize our user against the Xomo API
     */
    protected void authorizeInXomoAPI(Activity activity, final OnFinishListener onFinishListener) {
        SyncLoginRequestWithExternalAuth.run(getSsoPrefix(), activity, new SyncLoginRequest.OnSyncLoginRequest() {
            @Override
            public void onFullyFinished(boolean success, int code) {
                onFinishListener.onFinish(success);
            }

            @Override
            public void onNetworkError() {
                // A network error reports false, just as a failed authorization does.
                onFinishListener.onFinish(false);
            }
        });
    }

    /**
     * Final callback for the above request
     */
    public interface OnLoginWithExternalAuthFinishListener {
        void onFinish(Boolean success, String extUserId, String extToken);
    }
}
