package com.zalsavo.faar.service;

import android.content.Context;
import android.os.PowerManager;

import com.zalsavo.faar.service.location.MonitorType;

/**
 * Runs a monitor task while holding a partial wake lock.
 */
public final class WakeLocker {
    private final Runnable task;
    private final MonitorType type;

    public WakeLocker(Runnable task, MonitorType type) {
        this.task = task;
        this.type = type;
    }

    public void acquire(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "faar:" + type.name());
        wakeLock.acquire();
        try {
            task.run();
        } finally {
            wakeLock.release();
        }
    }
}
