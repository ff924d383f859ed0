package com.selbero.azimov.messaging;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.Settings_Activity_Fragment;
import com.selbero.azimov.networking.LoggedInTestCase;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Ada switches direct messages in Settings; her choice reaches her profile on the server.
 */
public class MessagingOptInTest extends LoggedInTestCase {

    @Test
    public void directMessagesSwitchReachesTheProfile() throws Exception {
        DualPanelActivity activity = launch(null);
        login(activity, "ada@example.org", "engine");
        Fragment settings = open(activity, "azimov://guide/settings");
        assertTrue(String.valueOf(settings), settings instanceof Settings_Activity_Fragment);
        CompoundButton optIn = find(settings.getView(), activity.getString(R.string.settings_direct_message_opt_in));
        assertTrue(optIn != null && optIn.isEnabled());

        optIn.setChecked(true);
        optIn.performClick();
        String allowed = waitFor(() -> {
            JSONObject profile = new JSONObject(new OtherUser(null, null).call("v1/live/authenticate", new JSONObject()
                    .put("user", "ada@example.org").put("pass", "engine").put("pid", PID)));
            String value = profile.getJSONObject("user").getJSONObject("profile").getJSONObject("data").optString("allow_instant");
            return "0".equals(value) ? value : null;
        });
        assertEquals("0", allowed);
    }

    private static CompoundButton find(View view, String text) {
        if (view instanceof CompoundButton && text.equals(((CompoundButton) view).getText().toString())) {
            return (CompoundButton) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CompoundButton found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
