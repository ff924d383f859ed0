package com.selbero.azimov;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritelor.core.service.NetworkService;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.services.AlarmSetter;
import com.selbero.azimov.services.SyncLoginRequest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Platform services as the started app joins them: the connectivity monitor, the boot flag that re-arms
 * reminders, and access restrictions on menu rows.
 */
public class PlatformJobsTest extends AppTestCase {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(String.valueOf(((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    @Test
    public void connectivityChangeReachesTheMonitorsListeners() throws Exception {
        launch(null);
        final int[] type = {-2};
        NetworkService.IListener listener = connectionType -> type[0] = connectionType;
        NetworkService.registerNotify(listener);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(ConnectivityManager.TYPE_WIFI, type[0]);
        assertTrue(NetworkService.isWifiNetwork(mContext));
    }

    @Test
    public void bootFlagReArmsRemindersWhenTheAppStarts() throws Exception {
        DualPanelActivity activity = launch(null);
        Database.getDB().execSQL("INSERT INTO settings_kv (key, value) VALUES ('CONFIG_enable_reminders', '1')");
        Event event = new Event(2);
        EventFavorites.addEvent(event, 0, activity);
        EventFavorites.setReminder(event, 15);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.reset(); // the device restarts: its alarms are gone
        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        assertTrue(PrefsGlobal.getInstance().get(AlarmSetter.PREF_FRESH_BOOT, false));

        launch(null);
        ShadowAlarmManager.ScheduledAlarm alarm = waitFor(() -> shadowOf(am).getNextScheduledAlarm());
        assertNotNull(alarm);
        assertEquals(event.timeStart().getTime() - 15 * 60000L, alarm.triggerAtTime);
        assertFalse(PrefsGlobal.getInstance().get(AlarmSetter.PREF_FRESH_BOOT, true));
    }

    @Test
    public void restrictedMenuRowShowsOnlyForAUserWithThePermission() throws Exception {
        DualPanelActivity activity = launch(null);
        Database.getDB().execSQL("INSERT INTO navigation (serial, title, icon, classname, options, device, sort_order,"
                + " navigation_section_ref, link_url, access_restriction) VALUES (90, 'Exhibitor desk', 'ic_about', 'About_Activity',"
                + " '{}', 'all', 9, 3, '/about', '{\"exhibitor\":1}')");
        activity = launch(null); // the menu is built from the database opened at the start
        assertFalse(texts(activity.findViewById(R.id.navigation_items_layout), new ArrayList<>()).contains("Exhibitor desk"));

        final int[] login = new int[1];
        SyncLoginRequest.run(activity, new SyncLoginRequest.OnSyncLoginRequest() {
            @Override
            public void onFullyFinished(boolean success, int errorCode) {
                login[0] = success ? 1 : -1;
            }

            @Override
            public void onNetworkError() {
                login[0] = -1;
            }
        }, "charles@example.org", "difference", true);
        waitFor(() -> login[0] != 0);
        activity = launch(null);
        assertTrue(texts(activity.findViewById(R.id.navigation_items_layout), new ArrayList<>()).contains("Exhibitor desk"));
    }
}
