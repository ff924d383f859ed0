package com.zalsavo.faar.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralrelix.android.util.TimeProvider;
import com.zalsavo.faar.service.location.MonitorType;

/**
 * Sets the wake-up alarm of a monitor.
 */
public final class Scheduler {
    public static final String ACTION_ALARM = "com.zalsavo.faar.ALARM";

    private final Context context;
    private final TimeProvider timeProvider;

    public Scheduler(Context context, TimeProvider timeProvider) {
        this.context = context;
        this.timeProvider = timeProvider;
    }

    /**
     * Schedule the alarm of the monitor type to go off after the delay (ms), replacing its previous one.
     */
    public void scheduleAlarm(long delay, MonitorType type) {
        Intent intent = new Intent(ACTION_ALARM).setPackage(context.getPackageName()).putExtra("type", type.name());
        PendingIntent operation = PendingIntent.getBroadcast(context, type.ordinal(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeProvider.now() + delay, operation);
    }
}
