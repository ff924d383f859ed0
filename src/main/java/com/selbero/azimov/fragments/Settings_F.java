/*
 * Builds a settings screen as a vertical column of switches, one for each feature that is enabled
 * in configuration and allowed for the current attendee, plus a logout button for logged-in
 * attendees. The static has...Setting checks decide both whether the screen has anything to show
 * and which rows onCreateView adds, so each row's visibility rule lives in one place. The
 * attendee-list, direct-message and email switches call attendee APIs and show an activity
 * indicator until their OnFinishListener reports back. The push, analytics and beacon switches
 * call their services directly. Opting out of the attendee list disables both messaging switches.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.pritelor.core.model.Product;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.DualScreenUtils;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

public class Settings_F extends Azimov_F {

    /**
     * Whether the settings screen has anything to show
     * @return true if at least one setting is available
     */
    public static boolean hasSettings(Context c) {
        // The OR short-circuits, so later checks, including the beacon service lookup, run only
        // while earlier ones are false. The logout button is not counted, so a logged-in attendee
        // with every toggle hidden still gets false here.
        return hasAttendeeListOptInSetting(c)
                || hasDirectMessagingOptInSetting(c)
                || hasEmailOptInSetting(c)
                || hasPushNotificationOptInSetting(c)
                || hasAnalyticsOptOutSetting()
                || hasBeaconsSettings();
    }

    /**
     * Needs both the config flag, which is passed true as its fallback, and the attendee_list
     * permission from Restrictions. The result is built from primitives, so the boxed Boolean is
     * never null.
     */
    public static Boolean hasAttendeeListOptInSetting(Context context) {
        return Settings.getBoolean("CONFIG_settings_show_attendee_optin", true) &&
        Restrictions.getInstance().isAllowed(context, Restrictions.Permission.attendee_list);
    }

    /**
     * Shown when the config flag allows it and the current attendee has direct-message permission;
     * whether they have actually opted in is read separately in onCreateView.
     */
    public static Boolean hasDirectMessagingOptInSetting(Context context) {
        return Settings.getBoolean("CONFIG_settings_show_direct_message_optin", true)
                && AttendeeMessagingApi.hasCurrentAttendeeDirectMessagePermission(context);
    }

    public static Boolean hasEmailOptInSetting(Context context) {
        return Settings.getBoolean("CONFIG_settings_show_email_optin", true)
                && AttendeeMessagingApi.hasCurrentAttendeeEmailPermission(context);
    }

    /**
     * Visibility needs the config flag and the push feature being enabled; the user's own on/off
     * state is read separately when the switch is built.
     */
    private static boolean hasPushNotificationOptInSetting(Context context) {
        return Settings.getBoolean("CONFIG_settings_show_push_notif_optin", true) && PushServiceAdapter.getInstance()
                .isFeatureEnabled();
    }

    /**
     * This is the only check whose config fallback is false, so the analytics row stays hidden
     * unless configuration turns it on.
     */
    private static boolean hasAnalyticsOptOutSetting() {
        return Settings.getBoolean("CONFIG_settings_show_analytics_optout", false);
    }

    /**
     * isFeatureEnabled only decides whether the row appears; the switch state comes from
     * isUserEnabled below.
     */
    private static boolean hasBeaconsSettings() {
        return Settings.getBoolean("CONFIG_settings_show_ibeacon", true) && Product.getInstance().getBeaconService().isFeatureEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Held in a final local so the anonymous listeners below can use it after onCreateView
        // returns.
        final FragmentActivity activity = getActivity();

        // create the layout where we'll place our settings elements and
        // populate it
        LinearLayout llContainer = new LinearLayout(activity);
        llContainer.setOrientation(LinearLayout.VERTICAL);
        // The same 5dp value pads the container and margins every row. Margins do not collapse in
        // a LinearLayout, so two neighbouring rows sit 10dp apart.
        int margin = Util.dpToPixel(5);
        llContainer.setPadding(margin, margin, margin, margin);

        // A single params instance shared by every row added below.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, margin, margin, margin);

        if (hasAttendeeListOptInSetting(activity)) {
            CompoundButton btn = Reflect.getSwitchCompoundButton(activity);
            btn.setText(Settings.getString("SEMANTICS_settings_attendee_optin", R.string.settings_attendee_list_opt_in));
            // The switch is worded as an opt-in, so its checked state is the inverse of the stored
            // opt-out flag. It is set before the listener is attached, so this initial value does
            // not trigger an API call.
            btn.setChecked(!AttendeeApi.getInstance().hasAttendeeListOptOut(activity));
            btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    showActivityIndicator();

                    OnFinishListener listener = new OnFinishListener() {

                        @Override
                        public void onFinish(Boolean success) {
                            // A null success counts as failure. Only an explicit true stores the
                            // new state, as an opt-out, hence the negation of isChecked.
                            if ((success != null) && (success)) {
                                Sync.setHasAttendeeListOptOut(activity, !isChecked);
                            }

                            // The indicator and the parent layout are changed inside
                            // Util.runOnUiThread, however the callback arrives.
                            Util.runOnUiThread(Settings_F.this, new Runnable() {

                                @Override
                                public void run() {
                                    hideActivityIndicator();

                                    // reinit the layout in the panel (this
                                    // removes the optOut box from the optIn box
                                    // if needed)
                                    if (getParentFragment() instanceof Settings_Activity_Fragment) {
                                        ((Settings_Activity_Fragment) getParentFragment()).setFragmentLayout();
                                    }
                                }
                            });
                        }
                    };

                    AttendeeApi api = AttendeeApi.getInstance();

                    // Both directions share the one listener, so the stored flag and the layout
                    // refresh behave the same way for opt-in and opt-out.
                    if (isChecked) {
                        api.optInAttendeeList(getActivity(), listener);
                    } else {
                        api.optOutAttendeeList(getActivity(), listener);
                    }

                }
            });
            llContainer.addView(btn, layoutParams);
        }

        if (hasDirectMessagingOptInSetting(activity)) {
            CompoundButton btn = Reflect.getSwitchCompoundButton(activity);
            btn.setText(Settings.getString("SEMANTICS_settings_direct_message_optin", R.string.settings_direct_message_opt_in));

            // If this attendee has opted out of the attendee list then disable
            // the option
            if (AttendeeApi.getInstance().hasAttendeeListOptOut(activity)) {
                // A disabled, unchecked switch with no listener, so the attendee cannot turn on
                // direct messages while off the attendee list.
                btn.setEnabled(false);
                btn.setChecked(false);
            } else {

                boolean hasOptedInForDirectMessages = AttendeeMessagingApi.hasCurrentAttendeeAllowedDirectMessages(activity); 
				btn.setChecked(hasOptedInForDirectMessages);

                // A click listener is used rather than a checked-change listener, so only user
                // taps reach the API. The setChecked reset on failure therefore does not start a
                // second request.
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        showActivityIndicator();
                        // Read after the tap has toggled the switch, so this is the requested new
                        // state. Example: the switch was off and is tapped, isChecked is true, the
                        // call fails, and the switch is set back to false.
                        final boolean isChecked = ((CompoundButton) v).isChecked();
                        AttendeeMessagingApi.getInstance().optInOutDirectMessages(
                        activity, isChecked,
                                    new OnFinishListener() {

                                        @Override
                                        public void onFinish(final Boolean success) {
                                            Util.runOnUiThread(Settings_F.this,
                                                               new Runnable() {

                                                                   @Override
                                                                   public void run() {
                                                                       // A null result is treated like false: an alert is
                                                                       // shown and the toggle is undone.
                                                                       if ((success == null)
                                                                               || (success == false)) {
                                                                           ViewUtil.displayAlertMsgOnUI(
                                                                                   activity,
                                                                                   R.string.generic_error_msg);
                                                                           // reset
                                                                           // state
                                                                           ((CompoundButton) v).setChecked(!isChecked);
                                                                       }

                                                                       // Runs on both the success and failure paths, after
                                                                       // any reset.
                                                                       hideActivityIndicator();
                                                                   }
                                                               });
                                        }
                                    });
                    }
                });
            }
            llContainer.addView(btn, layoutParams);
        }

        if (hasEmailOptInSetting(activity)) {
            CompoundButton btn = Reflect.getSwitchCompoundButton(activity);
            btn.setText(Settings.getString("SEMANTICS_settings_email_optin", R.string.settings_email_opt_in));

            // If this attendee has opted out of the attendee list then he/she
            // opted out of everything
            if (AttendeeApi.getInstance().hasAttendeeListOptOut(activity)) {
                // Follows the same rule as the direct-message row: no listener is attached while
                // the attendee-list opt-out is set.
                btn.setEnabled(false);
                btn.setChecked(false);
            } else {
                boolean hasOptedInForEmailMessages = AttendeeMessagingApi.hasCurrentAttendeeAllowedEmailMessages(activity);
                btn.setChecked(hasOptedInForEmailMessages);

				// Same click-then-confirm flow as direct messages, but sent through
				// optInOutEmails.
				btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        showActivityIndicator();
                        final boolean isChecked = ((CompoundButton) v).isChecked();
                        AttendeeMessagingApi.getInstance().optInOutEmails(
                        activity, isChecked,
                                    new OnFinishListener() {

                                        @Override
                                        public void onFinish(final Boolean success) {
                                            Util.runOnUiThread(Settings_F.this,
                                                               new Runnable() {

                                                                   @Override
                                                                   public void run() {
                                                                       // On a null or false result the switch returns to
                                                                       // its state before the tap.
                                                                       if ((success == null)
                                                                               || (success == false)) {
                                                                           ViewUtil.displayAlertMsgOnUI(
                                                                                   activity,
                                                                                   R.string.generic_error_msg);
                                                                           // reset
                                                                           // state
                                                                           ((CompoundButton) v).setChecked(!isChecked);
                                                                       }

                                                                       hideActivityIndicator();
                                                                   }
                                                               });
                                        }
                                    });
                    }
                });
            }
            llContainer.addView(btn, layoutParams);

        }

        if (hasPushNotificationOptInSetting(activity)) {
            CompoundButton btn = Reflect.getSwitchCompoundButton(activity);
            btn.setText(Settings.getString("SEMANTICS_settings_push_optin", R.string.settings_push_opt_in));
            // Reflects the user's push choice. The listener below passes the new state straight
            // on, with no indicator and no result handling.
            btn.setChecked(PushServiceAdapter.getInstance().isPushEnabled());
            btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    PushServiceAdapter.getInstance().optInPushNotifications(isChecked);
                }
            });
            llContainer.addView(btn, layoutParams);
        }

        if (hasAnalyticsOptOutSetting()) {
            CompoundButton btn = Reflect.getSwitchCompoundButton(activity);
            btn.setText(Settings.getString("SEMANTICS_settings_analytics_optout", R.string.settings_analytics_opt_out));
            // The label is an opt-out, so checked means analytics are disabled. Checking the
            // switch calls disable(), and unchecking calls enable().
            btn.setChecked(!AnalyticsUtils.isAnalyticsEnabled(activity));
            btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    if (isChecked) {
                        Analytics.getInstance().disable();
                    } else {
                        Analytics.getInstance().enable();
                    }
                }
            });
            llContainer.addView(btn, layoutParams);
        }

        if (hasBeaconsSettings()) {
            CompoundButton btn = Reflect.getSwitchCompoundButton(activity);
            btn.setText(Settings.getString("SEMANTICS_settings_beacons", R.string.settings_beacons));
            // Shows and changes the user-level beacon setting on the shared beacon service from
            // Product.
            btn.setChecked(Product.getInstance().getBeaconService().isUserEnabled());
            btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    if (isChecked) {
                        Product.getInstance().getBeaconService().enable();
                    } else {
                        Product.getInstance().getBeaconService().disable();
                    }
                }
            });
            llContainer.addView(btn, layoutParams);
        }

        // Needs a logged-in attendee and the logout config flag, which is passed true as its
        // fallback. This is a plain Button, not a switch, and hasSettings does not count it.
        if (AttendeeApi.getInstance().isLoggedIn(activity) && Settings.getBoolean("CONFIG_settings_show_logout", true)) {
            Button btn = new Button(activity);
            btn.setText(R.string.logout);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Asks for confirmation first. Cancel has a null listener, so it only closes
                    // the dialog.
                    new AlertDialog.Builder(Settings_F.this.getActivity()).setTitle(R.string.logout)
                            .setMessage(R.string.logout_prompt)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Logs out first, then leaves the screen through the activity
                                    // captured when the view was built.
                                    AttendeeApi.getInstance().logout(getActivity());
                                    DualScreenUtils.goToPreviousScreen(activity);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .create()
                            .show();
                }
            });
            llContainer.addView(btn, layoutParams);
        }

        // The whole view is built in code, so inflater and container are not used.
        return llContainer;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears any indicator still shown by a toggle whose request has not finished when the
        // fragment pauses.
        hideActivityIndicators();
    }
}
