package com.selbero.azimov;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.elrozo.AlarmReceiver;
import com.elrozo.CloudService;
import com.elrozo.EventDatabase;
import com.selbero.azimov.util.Elrozo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Event capture: an event recorded by the app (a share's tag) goes to com.elrozo.CloudService, which keeps it
 * in its queue while there is no network and retries from its alarm. The capture server itself is outside
 * (https://KEY.capture.events.example), so the flush's post fails and the event is kept.
 */
public class AnalyticsTest extends AppTestCase {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private int queued() {
        Cursor c = new EventDatabase(mContext).getAllEvents();
        int n = c.getCount();
        c.close();
        return n;
    }

    private void runService(Intent intent) throws Exception {
        assertEquals(CloudService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(CloudService.class, intent).create().startCommand(0, 1);
        settle();
    }

    @Test
    public void taggedEventWaitsForTheNetworkAndIsFlushedByTheRetryAlarm() throws Exception {
        launch(null);
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        assertTrue(Elrozo.getInstance(mContext).isSetupComplete());
        Elrozo.getInstance(mContext).tag(new String[]{"Sharing", "Mail"});
        Intent record = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(1, record.getIntExtra("message_type", 0));
        runService(record);
        assertEquals(1, (int) waitFor(() -> queued() == 1 ? 1 : null));

        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm retry = shadowOf(am).getNextScheduledAlarm();
        assertNotNull(retry);
        Intent alarm = shadowOf(retry.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), alarm.getComponent().getClassName());

        shadowOf(cm).setActiveNetworkInfo(network);
        mContext.sendBroadcast(alarm);
        settle();
        Intent flush = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(2, flush.getIntExtra("message_type", 0));
        runService(flush);
        // the post toward the capture server fails here, and the event stays queued for the next try
        assertNotNull(waitFor(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventCloudService")) {
                if (item.type == Log.ERROR) {
                    return item;
                }
            }
            return null;
        }));
        assertEquals(1, queued());
    }
}
