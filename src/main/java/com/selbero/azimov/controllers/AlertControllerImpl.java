/*
 * Shows an in-app alert banner each time an AlertInfo event arrives on the Otto bus, and turns
 * taps on it into navigation posts. The controller gets events only between onResume, where it
 * registers with BusProvider, and onPause, where it unregisters, so alerts published while the
 * activity is paused are not delivered here. onAlertInfo reads the alert fields of the event's
 * Nav, styles a Crouton with theme colors, and wires its buttons or body through
 * getOnClickListenerForUrl. Every listener built there dismisses all visible Croutons before
 * posting its Nav, and the remaining lifecycle callbacks do nothing.
 */
package com.selbero.azimov.controllers;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.AlertController;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.InteractiveNotifAction;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.AlertInfo;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.ViewUtil.CroutonBuilder;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.net.URI;
import java.util.ArrayList;

public class AlertControllerImpl implements AlertController {

    private static final String TAG = AlertControllerImpl.class
            .getSimpleName();

    private final Activity mActivity;


    public AlertControllerImpl(Activity activity) {
        mActivity = activity;

    }

    @Subscribe
    public void onAlertInfo(AlertInfo alertInfo) {
        final Nav nav = alertInfo.getNav();

        Integer backgroundColor = Theme.GetColor.with(mActivity)
                .res(R.color.in_app_notif_bgColor)
                .getColor();
        Integer titleTextColor = Theme.GetColor.with(mActivity)
                .res(R.color.in_app_notif_title_textColor)
                .getColor();
        Integer messageTextColor = Theme.GetColor.with(mActivity)
                .res(R.color.in_app_notif_message_textColor)
                .getColor();
        Integer interactiveBtnTextColor = Theme.GetColor.with(mActivity)
                .res(R.color.in_app_notif_interactive_btn_textColor)
                .getColor();
        // The icon combines the Nav's alert picture name with the ic_beacon_notif resource and is
        // tinted with the title color, so it matches the title text.
        Drawable iconPlaceHolder = Theme.DrawableBuilder.with(mActivity)
                .name(nav.getAlertPicture())
                .res(R.drawable.ic_beacon_notif)
                .tint(titleTextColor)
                .build();

        String message = nav.getAlertMessage();
        // The banner is marked infinite, so the click listeners below are what clear it.
        CroutonBuilder croutonBuilder = CroutonBuilder.with(mActivity,
                message)
                .asInfinite()
                .withBackgroundColor(backgroundColor)
                .withTitleTextColor(titleTextColor)
                .withMessageTextColor(messageTextColor)
                .withTitle(nav.getAlertTitle())
                .withIconDrawable(iconPlaceHolder)
                .withInteractiveBtnTextColor(interactiveBtnTextColor);

        ArrayList<InteractiveNotifAction>
                interactiveActions = new ArrayList<InteractiveNotifAction>();

        Nav pressNav = nav.getAlertNav();
        OnClickListener onClickListener = getOnClickListenerForUrl(pressNav);
        // With an OK label, the press target becomes a button; without one, the whole banner gets
        // the same listener, so the press Nav is reachable either way. If getAlertNav returns
        // null, that listener is null in both cases.
        if (!TextUtils.isEmpty(nav.getAlertOk())) {
            interactiveActions.add(new InteractiveNotifAction(nav.getAlertOk(),
                    onClickListener));
        } else {
            croutonBuilder.withOnClickListener(onClickListener);
        }
        if (!TextUtils.isEmpty(nav.getAlertCancel())) {
            OnClickListener cancelOnCLickListener;
            // A cancel button with no URL of its own reuses the press listener, so both buttons
            // lead to the same Nav. A malformed cancel URL makes URI.create throw
            // IllegalArgumentException here, before the banner is shown.
            if (!TextUtils.isEmpty(nav.getAlertCancelUrl())) {
                cancelOnCLickListener = getOnClickListenerForUrl(new Nav(URI.create(nav.getAlertCancelUrl())));
            } else {
                cancelOnCLickListener = onClickListener;
            }
            interactiveActions.add(new InteractiveNotifAction(nav.getAlertCancel(),
                    cancelOnCLickListener));
        }
        // The list is empty when neither the OK nor the cancel label is set.
        croutonBuilder.withInteractiveActions(interactiveActions);

        croutonBuilder.show();
    }

    /**
     * Returns null for a null Nav, so an absent target passes straight through to the builder.
     */
    private OnClickListener getOnClickListenerForUrl(final Nav nav) {
        return nav == null ? null : new OnClickListener() {
            @Override public void onClick(View v) {
                // Clearing every Crouton first removes this banner, and any others, before the
                // navigation is posted.
                Crouton.cancelAllCroutons();
                ReplaceInfoUtil.post(nav);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedState) {

    }

    @Override
    public void onRestore(Bundle savedState) {

    }

    @Override
    public void onSave(Bundle stateToSave) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {
        BusProvider.register(this);
    }

    @Override
    public void onPause() {
        unregisterBus();
    }

    /**
     * Otto throws IllegalArgumentException when an object that is not registered is unregistered.
     * An onPause without a matching registration is therefore logged instead of crashing.
     */
    private void unregisterBus() {
        try {
            BusProvider.unregister(this);
        } catch (IllegalArgumentException e) {
            Log.e(TAG,
                    "unregisterBus(). Error while unregistering from the bus",
                    e);
        }
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onBackPress() {
        return false;
    }
}
