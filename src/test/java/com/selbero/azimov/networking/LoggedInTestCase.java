package com.selbero.azimov.networking;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.selbero.azimov.AppTestCase;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.services.AttendeeApi;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * App tests of a signed-in attendee: the login dialog of the app signs in a user of examples/event/users.json.
 */
public abstract class LoggedInTestCase extends AppTestCase {

    /** Fills and sends the login dialog the app shows (the dialog must be showing). */
    protected static void fillLoginDialog(DualPanelActivity activity, String user, String pass) throws Exception {
        settle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("login");
        View form = dialog.getDialog().findViewById(R.id.login).getRootView();
        ((EditText) form.findViewById(R.id.username)).setText(user);
        ((EditText) form.findViewById(R.id.password)).setText(pass);
        form.findViewById(R.id.login).performClick();
    }

    /** Logs in through AttendeeApi's login dialog and waits for the attendee database. */
    protected static void login(DualPanelActivity activity, String user, String pass) throws Exception {
        AttendeeApi.getInstance().login(activity, null);
        fillLoginDialog(activity, user, pass);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AttendeeApi.getInstance().isDBPresent(RuntimeEnvironment.getApplication());
            }
        });
        settle();
    }

    /** Calls the stand-in server's web API as another client would; answers the JSON reply. */
    protected static JSONObject api(String path, String token, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/" + path).openConnection();
        if (token != null) {
            conn.setRequestProperty("Authorization", token);
        }
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            for (int b; (b = in.read()) >= 0; ) {
                bytes.write(b);
            }
        }
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Signs in on the stand-in server outside the app; answers the token. */
    protected static String apiLogin(String user, String pass) throws Exception {
        return api("v1/live/authenticate", null, new JSONObject().put("user", user).put("pass", pass)
                .put("pid", PID)).getString("token");
    }

    /** The first view under root showing this text, or null. */
    protected static View findText(View root, String text) {
        if (root instanceof android.widget.TextView && text.equals(String.valueOf(((android.widget.TextView) root).getText()))) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of the list showing this text, built by the list's adapter, or null. */
    protected static View row(android.widget.ListView list, String text) throws Exception {
        java.util.List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        settle();
        for (View row : rows) {
            if (findText(row, text) != null) {
                return row;
            }
        }
        return null;
    }

    /**
     * The account singleton keeps the Application it was made with; each test has a new one, as a new
     * process would.
     */
    @org.junit.Before
    public void newAccount() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        java.lang.reflect.Field instance = com.selbero.azimov.model.EventbaseUser.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new com.selbero.azimov.model.EventbaseUser());
    }

    /** Clicks the view showing this text, or its nearest clickable parent. */
    protected static void clickText(View root, String text) throws Exception {
        View view = findText(root, text);
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        view.performClick();
        settle();
    }
}
