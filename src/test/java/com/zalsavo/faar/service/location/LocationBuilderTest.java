package com.zalsavo.faar.service.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.dorrizo.usercontext.internal.service.UserContextService;
import com.ralrelix.internal.settings.SettingChangeListener;
import com.ralrelix.internal.settings.SettingsStore;
import com.zalsavo.faar.service.places.activity.detection.ActivityDetector;
import com.zalsavo.faar.service.places.PlaceListener;
import com.zalsavo.faar.service.util.UserContextProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK runs without the app's own Application
public class LocationBuilderTest {

    @Test
    public void buildsAndRunsTheMonitor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Runnable> registered = new CopyOnWriteArrayList<>();
        List<PlaceListener> placeListeners = new ArrayList<>();
        LocationBuilder builder = new LocationBuilder(context, new UserContextProperties(context),
                new ActivityDetector() { }, placeListeners::add, registered::add, new UserContextService() { });
        assertEquals(1, placeListeners.size());
        assertEquals(1, registered.size()); // run once under the wake lock while stopped

        AirplaneModeAwareMonitor monitor = builder.getLocationMonitor(context, builder, new SettingsStore() {
            public void addListener(SettingChangeListener listener, String key) {
            }

            public boolean isGeofenceAllowed() {
                return true;
            }
        });
        long start = System.currentTimeMillis();
        monitor.start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (int i = 0; i < 250 && alarms.peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(20);
        }
        monitor.stop();
        assertNotNull(alarms.peekNextScheduledAlarm());
        // next check: the 5 minute interval with up to 15 s of jitter
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= start + 5 * 60000L - 15000L);
        assertEquals(2, registered.size());
    }
}
