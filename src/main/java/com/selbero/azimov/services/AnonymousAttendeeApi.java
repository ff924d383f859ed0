/*
 * Signs in without credentials. It creates a random UUID, stores it as both the external user id
 * and the external token, then runs the external-auth sync login under the "unk" prefix. A network
 * error or a finished result is passed to the listener as plain success or failure. Login does not
 * require the database to be present, and no profile-created popup subtitle is given.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.Preference;

import java.util.UUID;

public class AnonymousAttendeeApi extends AttendeeApi {
    private static final String SSO_PREFIX = "unk";


    @Override
    public void authenticate(FragmentActivity activity, final OnFinishListener onFinishListener) {
        // A new UUID is generated on every call, so each authentication starts a fresh anonymous
        // identity.
        String guid = UUID.randomUUID().toString();

        final Preference prefs = Sync.getExtPreferences();

        prefs.put("external_user_id", guid);
        prefs.put("external_token", guid);

        SyncLoginRequestWithExternalAuth.run(SSO_PREFIX, activity, new SyncLoginRequest.OnSyncLoginRequest() {
            @Override
            public void onNetworkError() {
                onFinishListener.onFinish(false);
            }

            @Override
            public void onFullyFinished(boolean success, int errorCode) {
                onFinishListener.onFinish(success);
            }
        });
    }

    @Override
    protected boolean requiresDbPresentForLogin() {
        return false;
    }

    @Override
    protected String getProfileCreatedPopupSubtitle(Activity activity) {
        return null;
    }
}
