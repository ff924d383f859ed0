package com.selbero.azimov;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.PlayUrl;
import com.selbero.azimov.otto.RefreshMenuItems;
import com.selbero.azimov.util.Log;

/**
 * Base of the app's content hosts (Navigation_Activity, DualPanelActivity): bus registration, the
 * activity indicator, the right (filter) drawer, the menu drawer refresh and the kill-all broadcast.
 */
public class Azimov_Activity extends AzimovBase_Activity {

    private static final String TAG = Azimov_Activity.class.getSimpleName();

    public static final String ACTIVITY_KILL = "com.selbero.azimov.Azimov_Activity.ACTIVITY_KILL";
    public static final String EXTRA_INTENT_ACTION_KILL_ALL = "com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_KILL_ALL";
    public static final String EXTRA_INTENT_ACTION_BAR_TITLE = "com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_BAR_TITLE";

    // delay of the second "resumed from background" event
    private static final long RESUME_DELAY_MILLIS = 3000;

    // number of started activities of the app; 0 while the app is in the background
    private static int sStartedActivities;
    private static boolean sWentToBackground;

    /** Bus event: the app came back from the background. */
    public static class OnResumeAppFromBackground {
    }

    /** Bus event: posted a little after OnResumeAppFromBackground, once fresh data may have arrived. */
    public static class OnResumeAppFromBackgroundWithDelay {
    }

    private final BroadcastReceiver mKillReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(EXTRA_INTENT_ACTION_KILL_ALL, false)) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(mKillReceiver, new IntentFilter(ACTIVITY_KILL));
        onCreateActivity(savedInstanceState);
        if (registerBusProviderOnCreateOnDestroy()) {
            BusProvider.register(this);
        }
    }

    /**
     * Builds the activity's views; subclasses that need another layout override it.
     */
    protected void onCreateActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_navigation);
    }

    /**
     * @return true when the activity has @Subscribe methods and stays on the bus from onCreate to onDestroy
     */
    protected boolean registerBusProviderOnCreateOnDestroy() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (sStartedActivities++ == 0 && sWentToBackground) {
            sWentToBackground = false;
            BusProvider.post(new OnResumeAppFromBackground());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BusProvider.post(new OnResumeAppFromBackgroundWithDelay());
                }
            }, RESUME_DELAY_MILLIS);
        }
    }

    @Override
    protected void onStop() {
        if (--sStartedActivities == 0) {
            sWentToBackground = true;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (registerBusProviderOnCreateOnDestroy()) {
            try {
                BusProvider.unregister(this);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "onDestroy", e);
            }
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mKillReceiver);
        super.onDestroy();
    }

    public void showActivityIndicator() {
        setSupportProgressBarIndeterminateVisibility(true);
    }

    public void hideActivityIndicators() {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    /**
     * Rebuilds the side menu (badges, login state...).
     */
    public void refreshMenuDrawer() {
        BusProvider.post(new RefreshMenuItems());
    }

    /**
     * Gives the child screen started by the intent this screen's title.
     */
    public void propagateTitleToChild(Intent intent) {
        CharSequence title = getAzimovTitle();
        if (title != null) {
            intent.putExtra(EXTRA_INTENT_ACTION_BAR_TITLE, title.toString());
        }
    }

    public CharSequence getAzimovTitle() {
        return getSupportActionBar() != null ? getSupportActionBar().getTitle() : getTitle();
    }

    /**
     * Plays the music link in the app's media player.
     */
    public void quickPlayMusic(String musicLink, String name, String imageUrl) {
        Log.d(TAG, "quickPlayMusic " + name);
        BusProvider.post(new PlayUrl(musicLink));
    }

    private DrawerLayout getDrawerLayout() {
        return (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    public boolean isRightDrawerOpened() {
        DrawerLayout drawerLayout = getDrawerLayout();
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END);
    }

    public void openRightDrawer() {
        DrawerLayout drawerLayout = getDrawerLayout();
        if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.END);
        }
    }

    public void closeRightDrawer() {
        DrawerLayout drawerLayout = getDrawerLayout();
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.END);
        }
    }

    public void enableRightDrawer() {
        DrawerLayout drawerLayout = getDrawerLayout();
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
        }
    }

    public void disableRightDrawer() {
        DrawerLayout drawerLayout = getDrawerLayout();
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
        }
    }
}
