package com.selbero.azimov;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selbero.azimov.fragments.AttendeeAuthentication_F;

/**
 * The attendee login screen; closes once AttendeeAuthentication_F broadcasts a successful login.
 */
public class AttendeeAuthentication_Activity extends AzimovBase_Activity {

    public static final String INTENT_ACTION_LOGIN = "com.selbero.azimov.AttendeeAuthentication_Activity.INTENT_ACTION_LOGIN";

    private final BroadcastReceiver mReceiverLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AttendeeAuthentication_Activity.this.setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        getSupportActionBar().setTitle(R.string.app_name);
        if (savedInstanceState == null) {
            AttendeeAuthentication_F fragment = new AttendeeAuthentication_F();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.layout, fragment).commit();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLogin,
                new IntentFilter(INTENT_ACTION_LOGIN));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLogin);
        super.onDestroy();
    }
}
