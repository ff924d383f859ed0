/*
 * Turns a fired alarm broadcast into a notification that opens Loader. The request code, title and
 * subtitle come from the intent extras. If reading them throws, for example when the intent has no
 * extras, the notification still goes out with code 0, the title "Reminder" and an empty subtitle.
 */
package com.selbero.azimov.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selbero.azimov.Loader;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Notifications;

public class AlarmReceiver extends BroadcastReceiver {
    
    public static final String TAG = "AlarmReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent)  {
        int requestCode = 0;
        String title = "Reminder";
        String subtitle = "";
        try {
            Bundle bundle = intent.getExtras();
            requestCode = bundle.getInt("requestCode");
            title = bundle.getString("title");
            subtitle = bundle.getString("subtitle");
        } catch (Exception e) { Log.e(TAG, e.toString()); }
        Notifications.launchNotif(context, title, subtitle, Loader.class, requestCode);
    }
}
