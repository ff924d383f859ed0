/*
 * Builds the main multi-event picker screen with a tab pager and a login or logout action bar
 * item. On first creation it collects upper-cased tab titles and adds a pager fragment built from
 * them. A local login broadcast causes the options menu to be rebuilt, so the item matches the
 * current login state. Logout asks for confirmation, then recreates the activity. The receiver
 * registered in onCreate is unregistered in onDestroy.
 */
package com.selbero.azimov;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.multievent.MultiEventPickerMainTabs_F;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeApiWithUsernamePassword;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.List;

public class MultiEventPickerMain_Activity extends MultiEventPicker_Activity {

    /**
     * Ignores the intent contents and only forces onCreateOptionsMenu to run again, so the login
     * item becomes a logout item after a login elsewhere.
     */
    private BroadcastReceiver mReceiverLogin = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            supportInvalidateOptionsMenu();
        }
    };


    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Only on a fresh start; after a restore the fragment manager brings back the existing
        // pager, and adding another here would stack a second one.
        if (savedState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The list order is the tab order: all events is always first, then my events when its
            // URL string is non-empty, then recently viewed when the flag is set. For example, an
            // empty URL with the flag on gives two tabs, all events and recently viewed.
            ArrayList<String> mTabNames = new ArrayList<String>();
            mTabNames.add(getString(R.string.multievent_picker_main_all_events).toUpperCase());

            // add 'My Events' tab
            if (!TextUtils.isEmpty(getResources().getString(R.string.API_myevents_url))) {
                mTabNames.add(getString(R.string.multievent_picker_main_my_events).toUpperCase());
            }
            if (getResources().getBoolean(R.bool.CONFIG_multievent_main_show_recently_viewed)) {
                mTabNames.add(getString(R.string.multievent_catalog_header_recently_viewed).toUpperCase());
            }

            // Built through the protected initTabPager, which a subclass may override while
            // keeping the same titles.
            MultiEventPickerMainTabs_F tabsPager_f = initTabPager(mTabNames);
            ft.add(R.id.layout, tabsPager_f);
            ft.commit();
        }

        // listen to login events
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLogin,
                new IntentFilter("com.selbero.azimov.AttendeeAuthentication_Activity.INTENT_ACTION_LOGIN"));

        // track page
        AnalyticsUtils.getInstance().trackPageView("Multi-Event Picker");
    }

    /**
     * Copies the titles into an array sized to the list and hands it to the pager's factory
     * method.
     */
    protected MultiEventPickerMainTabs_F initTabPager(List<String> tabNames) {
        return MultiEventPickerMainTabs_F.newInstance(tabNames.toArray(new String[tabNames.size()]));
    }

    @Override
    protected void onDestroy() {

        // make sure receiver is unregistered
        try {
            // An IllegalArgumentException here is logged and swallowed, so super.onDestroy still
            // runs.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLogin);
        } catch (IllegalArgumentException e) {
            Log.e(this, "checkAppUpdate", e);
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stays false unless the login item is added. The item needs the live authenticate
        // endpoint enabled, multi-profile turned off, and a username/password attendee API.
        boolean menuCreated = false;

        // add login MenuItem, if enabled
        if ((EbApiEndpoint.live_authenticate.isEnabled())
            && !getResources().getBoolean(R.bool.CONFIG_attendee_multi_profile)
            && (AttendeeApi.getInstance() instanceof AttendeeApiWithUsernamePassword)) {

            MenuItem menuItem;

            // Login state is read each time the menu is built, which is why the login receiver
            // invalidates the menu.
            if (!AttendeeApi.getInstance().isLoggedIn(this)) {
                // create login menu
                menuItem = menu.add(R.string.login)
                        .setIcon(R.drawable.ic_login)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // show login page
                                showLoginPage();

                                return true;
                            }
                        });

            } else {

                // create logout menu
                menuItem = menu.add(R.string.logout)
                        .setIcon(R.drawable.ic_logout)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // logout
                                logout();

                                return true;
                            }
                        });
            }

            // always show
            MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuCreated = true;
        }

        // The login or logout item is added before the base class adds its About and search items.
        // The result is true if either part added something.
        return super.onCreateOptionsMenu(menu) || menuCreated;
    }

    /**
     * Opens the authentication screen on top of this one; this activity stays in the back stack.
     */
    private void showLoginPage() {
        Intent intent = new Intent(this, AttendeeAuthentication_Activity.class);
        startActivity(intent);
    }

    /**
     * Ask for confirmation, then log out the user and recreate the activity
     */
    private void logout() {
        // Captured because inside the dialog listeners `this` refers to the listener.
        final Activity self = this;

        // Cancel only dismisses the dialog; nothing changes until OK is pressed.
        new AlertDialog.Builder(this).setMessage(R.string.logout_prompt)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // nothing here
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The steps run in order: track the event, log out, then recreate the
                        // activity by its runtime class. A subclass is therefore recreated as
                        // itself, and its menu and tabs are rebuilt in the logged-out state.
                        AnalyticsUtils.getInstance().trackEvent("Multi-Event Picker", "Logout", "", 0);

                        // logout
                        AttendeeApi.getInstance().logout(self);

                        // force reload
                        Util.recreateActivity(self, self.getClass());
                    }
                }).create().show();
    }

}
