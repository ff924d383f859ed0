/*
 * Gates the location monitor and the sensor controller on three conditions: its own enabled flag,
 * the system airplane-mode setting, and the geofence permission in the settings store. Every
 * trigger checks all three again in applyState, then starts or stops both components together. The
 * triggers are start, stop, a change of the allowGeofence key, a settings change and a state
 * change. The constructor subscribes the monitor to the settings store for that key.
 */
package com.zalsavo.faar.service.location;

import android.content.Context;
import android.provider.Settings;

import com.ralrelix.internal.LogFactory;
import com.ralrelix.internal.settings.SettingChangeListener;
import com.ralrelix.internal.settings.SettingsStore;
import com.ralrelix.logging.Logger;
import com.zalsavo.faar.service.location.sensors.SensorController;

import java.util.ArrayList;

public class AirplaneModeAwareMonitor
    implements SettingChangeListener, SettingsStateListener
{

    private static final Logger LOG = LogFactory.getLogger(AirplaneModeAwareMonitor.class.getName());
    /**
     * Only start and stop set this flag. It begins false, so nothing runs until start is called,
     * whatever airplane mode and the geofence setting say.
     */
    private boolean enabled;
    private final Context context;
    private final ArrayList listeners;
    private final LocationMonitor locationMonitor;
    private final SensorController sensorController;
    private SettingsStore settings;

    public AirplaneModeAwareMonitor(Context context, LocationMonitor locationmonitor, SensorController sensorcontroller, SettingsStore settingsstore)
    {
        enabled = false;
        this.context = context;
        locationMonitor = locationmonitor;
        sensorController = sensorcontroller;
        settings = settingsstore;
        settingsstore.addListener(this, "allowGeofence");
        listeners = new ArrayList();
    }

    /**
     * Works out the full state on every call rather than tracking what changed. A call with
     * unchanged inputs therefore issues the same start/resume or stop/pause pair again.
     */
    private void applyState()
    {
        // monitoring runs only when enabled, airplane mode is off and geofencing is allowed
        if (enabled && Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0) == 0
                && settings.isGeofenceAllowed()) {
            locationMonitor.start();
            sensorController.resume();
        } else {
            locationMonitor.stop();
            sensorController.pause();
        }
    }

    public final void drainListeners()
    {
        synchronized (listeners) {
            // the entries are walked without being notified
            for (Object listener : listeners) {
            }
        }
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public final void onSettingChanged(String key, Object value)
    {
        if ("allowGeofence".equals(key))
            applyState();
    }

    @Override
    public final void onSettingsChanged()
    {
        applyState();
    }

    @Override
    public final void onStateChanged()
    {
        applyState();
    }

    public final void start()
    {
        enabled = true;
        applyState();
    }

    public final void stop()
    {
        enabled = false;
        applyState();
    }

    /**
     * Suspends only the location monitor and leaves the sensor controller and the enabled flag
     * alone. The next applyState call decides the state again.
     */
    public final void suspend()
    {
        locationMonitor.suspend();
    }

}
