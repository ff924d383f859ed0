package com.zalsavo.faar.service.location.airplane;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalsavo.faar.service.location.AirplaneModeAwareMonitor;

/**
 * Lets the monitor re-apply its state when airplane mode is switched.
 */
public final class AirplaneModeBroadcastReceiver extends BroadcastReceiver {
    private final AirplaneModeAwareMonitor monitor;

    public AirplaneModeBroadcastReceiver(AirplaneModeAwareMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        monitor.onStateChanged();
    }
}
