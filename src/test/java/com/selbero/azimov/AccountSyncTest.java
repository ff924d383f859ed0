package com.selbero.azimov;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.model.userData.NoteFavorites;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.FavoriteSyncApi;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.services.SyncLoginRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The user's account on the stand-in's web API: login from the app's login dialog, a wrong password, a token
 * refreshed when expired, and user data synced both ways with another device of the same user.
 */
public class AccountSyncTest extends AppTestCase {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final int[] mLogin = new int[1];

    private void login(DualPanelActivity activity, String user, String pass) throws Exception {
        SyncLoginRequest.run(activity, new SyncLoginRequest.OnSyncLoginRequest() {
            @Override
            public void onFullyFinished(boolean success, int errorCode) {
                mLogin[0] = success ? 1 : -1 - errorCode;
            }

            @Override
            public void onNetworkError() {
                mLogin[0] = -100;
            }
        }, user, pass, true);
        waitFor(() -> mLogin[0] != 0);
    }

    /** A call of the web API made by another device of the user, outside the app. */
    private static JSONObject otherDevice(String path, JSONObject body) throws Exception {
        String token = new JSONObject(http("v1/live/authenticate", null,
                new JSONObject().put("user", "ada@example.org").put("pass", "engine").put("pid", PID))).getString("token");
        return new JSONObject(http(path, token, body));
    }

    private static String http(String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/" + path).openConnection();
        if (token != null) {
            c.setRequestProperty("Authorization", token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void loginDialogSignsInTheStandInsUser() throws Exception {
        DualPanelActivity activity = launch(null);
        final boolean[] activated = new boolean[1];
        AttendeeApi.getInstance().login(activity, new AttendeeApi.OnAttendeeActivatedListener() {
            @Override
            public void onAttendeeActivated(boolean created) {
                activated[0] = true;
            }

            @Override
            public void onFail() {
            }

            @Override
            public void onCancel() {
            }
        });
        settle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("login")).getDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText("ada@example.org");
        ((EditText) dialog.findViewById(R.id.password)).setText("engine");
        dialog.findViewById(R.id.login).performClick();
        waitFor(() -> activated[0]);
        assertTrue(AttendeeApi.getInstance().isLoggedIn(mContext));
        assertEquals("Ada", Sync.getUserData(mContext, "first_name"));
    }

    @Test
    public void wrongPasswordIsRefusedAndExpiredTokenIsRefreshed() throws Exception {
        DualPanelActivity activity = launch(null);
        login(activity, "ada@example.org", "wrong");
        assertEquals(-2, mLogin[0]);
        assertNull(Sync.getToken(mContext));

        mLogin[0] = 0;
        login(activity, "ada@example.org", "engine");
        String token = Sync.getToken(mContext);
        Sync.getSharedPrefs(mContext, null).edit().putLong(Sync.PREF_TOKEN_EXPIRES, 1L).commit();
        final Boolean[] synced = new Boolean[1];
        FavoriteSyncApi.getInstance().syncFavorites(activity, success -> synced[0] = success);
        waitFor(() -> synced[0] != null);
        assertTrue(synced[0]);
        assertNotEquals(token, Sync.getToken(mContext));
        assertTrue(Sync.getTokenExpire(mContext) > System.currentTimeMillis());
    }

    @Test
    public void favoritesSyncCarriesAChangeBothWays() throws Exception {
        DualPanelActivity activity = launch(null);
        login(activity, "ada@example.org", "engine");
        new Event(1).setFavorite(activity);
        FavoriteSyncApi.getInstance().syncFavorites(activity, null);
        JSONObject server = waitFor(() -> {
            JSONObject json = otherDevice("v1/favorite/sync", null);
            return json.getJSONObject("favorites").has("schedule_list") ? json : null;
        });
        assertEquals(1, server.getJSONObject("favorites").getJSONArray("schedule_list").getJSONObject(0).getInt("object_id"));

        otherDevice("v1/favorite/sync", new JSONObject("{favorites:{schedule_list:[{object_id:2,value:1,"
                + "timestamp:'2030-01-01T00:00:00Z'}]}}"));
        FavoriteSyncApi.getInstance().syncFavorites(activity, null);
        assertTrue(waitFor(() -> EventFavorites.isFavorite(2)));
        assertTrue(EventFavorites.isFavorite(1));
    }

    @Test
    public void startSyncsAllUserDataOfALoggedInUser() throws Exception {
        DualPanelActivity activity = launch(null);
        login(activity, "ada@example.org", "engine");
        otherDevice("v1/favorite/sync", new JSONObject("{favorites:{schedule_list:[{object_id:3,value:1,"
                + "timestamp:'2030-01-01T00:00:00Z'}]}}"));
        otherDevice("v1/note/sync", new JSONObject("{notes:{schedule_list:[{object_id:2,note:'bring the slides',active:1,"
                + "timestamp:'2030-01-01T00:00:00Z'}]}}"));
        Robolectric.buildActivity(DualPanelActivity.class, activity.getIntent()).setup();
        assertTrue(waitFor(() -> EventFavorites.isFavorite(3)));
        assertEquals("bring the slides", waitFor(() -> {
            NoteFavorites.Note note = NoteFavorites.loadNote("event", 2);
            return note == null || note.text.isEmpty() ? null : note.text;
        }));
    }
}
