/*
 * Base activity for multi-event picker screens. On creation it switches the app into multi-event
 * mode, sets the layout and styles the action bar: the app name as title, an optional named icon
 * that replaces the title, the custom font on the platform title view, and a named background
 * drawable or a fallback colour. It finishes itself when the app-wide kill broadcast asks for
 * multi-event screens too, and unregisters that receiver in onDestroy. The options menu adds an
 * optional About item and a search item. Up navigation always leads to the main picker, building a
 * fresh task when this screen was started from another one.
 */
package com.selbero.azimov;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.multievent.MultiEventMode;
import com.selbero.azimov.util.CustomFont;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

/**
 * Multi-Event Picker activity
 *
 */
public class MultiEventPicker_Activity extends AzimovBase_Activity {

    /**
     * Finishes only when both extras are true. A kill-all broadcast without the include-multi
     * extra (true, false) leaves this screen open.
     */
    private BroadcastReceiver mReceiverActivityFinish = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_KILL_ALL", false)
                    && intent.getBooleanExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_KILL_ALL_INCLUDE_MULTI", false)) {
                finish();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // set flag
        MultiEventMode.enterMultieventMode(this);

        // set view
        setContentView();

        // set actionbar title and style
        getSupportActionBar().setTitle(getString(R.string.app_name));

        // A positive id means the drawable exists. The icon is then shown with home display on and
        // the title text hidden.
        int iconResId = Reflect.getResourceId("drawable", "multievent_icon");
        if (iconResId > 0) {
            getSupportActionBar().setIcon(iconResId);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // apply font
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        // The title view id comes from the platform's own resources; zero means it was not found,
        // so the font step is skipped.
        if (actionBarTitleId > 0) {
            TextView actionBarTextView = (TextView) findViewById(actionBarTitleId);
            CustomFont.getInstance(this).applyfont(actionBarTextView);
        }

        // A null result means no drawable with that name, so a plain colour from the actionbar_bg
        // colour resource is used instead.
        Drawable actionbarBg = Reflect.getResourceDrawable(this, "actionbar_bg");
        if (actionbarBg == null) {
            actionbarBg = new ColorDrawable(getResources().getColor(R.color.actionbar_bg));
        }
        getSupportActionBar().setBackgroundDrawable(actionbarBg);

        // Registered after the action bar setup and paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverActivityFinish,
                new IntentFilter("com.selbero.azimov.Azimov_Activity.ACTIVITY_KILL"));

    }

    @Override
    protected void onDestroy() {
        // make sure receiver is unregistered
        try {
            // Any IllegalArgumentException is logged and swallowed, so super.onDestroy still runs.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverActivityFinish);
        } catch (IllegalArgumentException e) {
            Log.e(this, "checkAppUpdate", e);
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // add 'About' menu item, if class is specified
        if (!TextUtils.isEmpty(getString(R.string.CONFIG_multievent_about_class))) {
            MenuItem menuItem = menu.add(R.string.info)
                    .setIcon(R.drawable.ic_multievent_about)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Intent intent = new Intent(getBaseContext(),
                                    Util.getClassFromString(getString(R.string.CONFIG_multievent_about_class)));
                            startActivity(intent);

                            return true;
                        }
                    });
            MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // add search menu
        if (Settings.getBoolean("CONFIG_multi_picker_enable_search", true)) {

            // mutable copy of the search icon
            Drawable searchIcon = getResources().getDrawable(R.drawable.ic_btn_search).mutate();

            MenuItem searchItem = menu.add(R.string.Search).setIcon(searchIcon)
                    // do onMenuItemClick if clicked, as opposed to onOptionsItemSelected()
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Intent intent = new Intent(getBaseContext(), MultiEventPickerSearch_Activity.class);
                            startActivity(intent);

                            return true;
                        }
                    });
            
            // Text beside the search icon is off by default; either way the item always stays in
            // the action bar.
            if (Settings.getBoolean("CONFIG_actionbar_show_search_text",false)){
                MenuItemCompat.setShowAsAction(searchItem,
                        MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }else{
                MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

        // Always true, so the menu is shown even if neither item was added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
        case android.R.id.home:
            // Up always targets the main picker, whichever subclass is showing.
            Intent upIntent = new Intent(this, MultiEventPickerMain_Activity.class);

            // True when this activity runs in another app's task. A new task is then started with
            // the main picker, and this screen is finished so it is not left behind.
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                // This activity is NOT part of this app's task, so create a new task when navigating up, with a
                // synthesized back stack.
                TaskStackBuilder.create(this)
                // Add all of this activity's parents to the back stack
                        .addNextIntent(upIntent)
                        // Navigate up to the closest parent
                        .startActivities();
                finish();
            } else {

                // This activity is part of this app's task, so simply navigate up to the logical parent activity.
                NavUtils.navigateUpTo(this, upIntent);
            }

            handled = true;
            break;
        default:
            // Any item other than home is passed to the base class, and its result is returned.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
