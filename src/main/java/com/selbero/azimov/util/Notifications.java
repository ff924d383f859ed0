package com.selbero.azimov.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.selbero.azimov.Controller;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.pojo.Nav;

/**
 * Event reminder notifications: the alarm set for a favorite event, and the notification it shows.
 */
public class Notifications {

    private static final String TAG = Notifications.class.getSimpleName();

    private static final String EXTRA_REQUEST_CODE = "requestCode";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_SUBTITLE = "subtitle";

    /**
     * @param serial        the event serial, also the request code of the pending intent
     * @param receiverClass the broadcast receiver showing the reminder when the alarm goes off
     * @return the pending broadcast for the alarm manager (the same one for setting and cancelling an alarm)
     */
    public static PendingIntent preparePendingIntent(int serial, String title, String subtitle, Class<?> receiverClass) {
        Context context = Controller.getContext();
        Intent intent = new Intent(context, receiverClass);
        intent.putExtra(EXTRA_REQUEST_CODE, serial);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_SUBTITLE, subtitle);
        return PendingIntent.getBroadcast(context, serial, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Shows the reminder of an event; tapping it starts the activity class, opening the event details
     *
     * @param requestCode the event serial
     */
    public static void launchNotif(Context context, String title, String subtitle, Class<?> activityClass, int requestCode) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(DualPanelActivity.EXTRA_NAVIGATION, new Nav(new Event(requestCode)).toUri());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int icon = context.getApplicationInfo().icon;
        if (icon == 0) {
            icon = R.drawable.ic_beacon_notif;
        }

        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(subtitle).setBigContentTitle(title))
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(requestCode, notification);
    }
}
