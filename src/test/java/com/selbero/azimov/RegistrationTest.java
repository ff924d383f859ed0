package com.selbero.azimov;

import android.content.Intent;

import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.services.SyncGetMyRegisteredEventSessions;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * The sessions the user registered for come from the server for the signed-in user.
 */
public class RegistrationTest extends AppTestCase {

    private Boolean mSuccess;

    private Boolean fetchRegisteredSessions(DualPanelActivity activity) throws Exception {
        SyncGetMyRegisteredEventSessions.run(activity, new OnSyncFinishListener() {
            @Override
            public void onFinish(boolean success, int errorCode) {
                mSuccess = success;
            }
        });
        return waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mSuccess != null;
            }
        });
    }

    @Test
    public void signedInUsersRegisteredSessionsAreFetched() throws Exception {
        DualPanelActivity activity = launch(null);
        AccountTest.logIn(this, activity, "ada@example.org", "engine");
        fetchRegisteredSessions(activity);
        assertEquals(Boolean.TRUE, mSuccess);
    }

    @Test
    public void signedOutUserIsAskedToAuthenticate() throws Exception {
        DualPanelActivity activity = launch(null);
        fetchRegisteredSessions(activity);
        assertEquals(Boolean.FALSE, mSuccess);
        Intent auth = waitForStartedActivity();
        assertEquals(AttendeeAuthentication_Activity.class.getName(), auth.getComponent().getClassName());
    }
}
