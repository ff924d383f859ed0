/*
 * Turns each alarm broadcast into a CloudService request to process its event queue.
 */
package com.elrozo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver
{

	private static final String TAG = "AlarmReceiver";

	public void onReceive(Context ctx, Intent intent)
	{
		Log.d(TAG,"ALARM RECEIVED");
		Intent i = new Intent(ctx, CloudService.class);
		// Type 2 makes CloudService flush the queue whatever its size.
		i.putExtra("message_type",2);
		ctx.startService(i);
	}

}
