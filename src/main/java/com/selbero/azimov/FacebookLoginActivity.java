package com.selbero.azimov;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.FacebookApi;

/**
 * Opens the Facebook session (the SDK's login UI when needed) for FacebookApi, which waits for the
 * OnFacebookLogin bus event.
 */
public class FacebookLoginActivity extends AzimovBase_Activity {

    private boolean mAnswered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.openActiveSession(this, true, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (state.isOpened()) {
                    answer(true);
                } else if (state.isClosed() || exception != null) {
                    answer(false);
                }
            }
        });
    }

    private void answer(boolean success) {
        if (!mAnswered) {
            mAnswered = true;
            BusProvider.getInstance().post(new FacebookApi.OnFacebookLogin(success));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }
}
