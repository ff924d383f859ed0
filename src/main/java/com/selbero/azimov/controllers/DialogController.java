package com.selbero.azimov.controllers;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.annotations.ProgressDialogStyle;
import com.selbero.azimov.fragments.Dialogs.LogoutDialog_Fragment;
import com.selbero.azimov.fragments.Dialogs.ProgressDialogFragment;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.AlertClicked;
import com.selbero.azimov.otto.DialogPostWrapper;
import com.selbero.azimov.services.AttendeeApi;

/**
 * Simple controller for handling dialog instances through
 * the otto queue. It is associated with the support library Dialog Fragments
 *
 * This allows dialogs to be created in non activity/fragment contexts
 */
public class DialogController implements LifeCycleObserver {

    public static enum Action {
        NO_ACTION,
        action,
        LEADS_LOGOUT
    }

    private final static String LOADING = "loading";
    private final static String LOGOUT = "logout";

    private FragmentManager mManager;

    /**
     * Constructor for setting the fragment manager
     *
     * @param manager The manager to use
     */
    public DialogController(FragmentManager manager) {
        this.mManager = manager;
    }

    /**
     * On a new Dialog waiting to be shown in an activity
     *
     * @param wrapper The wrapper for the dialog
     */
    @Subscribe
    public void onAttachDialog(DialogPostWrapper wrapper) {
        DialogFragment dialog = wrapper.dialog;
        // Every wrapped dialog gets the "loading" tag, whatever its type.
        dialog.show(mManager, LOADING);
    }

    /**
     * Listen to an alert click associated with this controller
     *
     * @param action The configured alert clicked object
     */
    @Subscribe
    public void onAlertClicked(AlertClicked action) {
        switch (action.action) {
            case LEADS_LOGOUT:
                // Only a positive click logs out; other click types and other actions do nothing.
                if (action.type.equals(AlertClicked.Type.POSITIVE)) {
                    // Set the flag before logging out so the leads prompt is skipped afterwards.
                    Prefs.getInstance().put("prefs_ignore_leads_prompt", true);
                    AttendeeApi.getInstance().logout(Controller.getContext());
                }
                break;
        }
    }

    /**
     * Show the loading dialog which can then be passed to any async tasks as needed
     * which will then manage the dialog
     *
     * @return The created dialog
     */
    public static DialogFragment showLoadingDialog() {
        // An empty message gives a spinner with no text.
        return showLoadingDialog("", ProgressDialog.STYLE_SPINNER);
    }

    /**
     * Show the loading dialog
     *
     * @param loadingMessage The optional text to show when loading
     * @param progressStyle  The style of the dialog
     * @return The dialog created
     */
    public static ProgressDialogFragment showLoadingDialog(String loadingMessage, int progressStyle) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("message", loadingMessage);
        // The key is the annotation's class name, so the fragment must read the style under that
        // same key.
        arguments.putInt(ProgressDialogStyle.class.getName(), progressStyle);
        dialog.setArguments(arguments);

        // Showing happens in whichever controller is registered on the bus, not here, so the
        // returned dialog may not be on screen yet.
        BusProvider.post(new DialogPostWrapper(dialog));

        return dialog;
    }

    /**
     * On a new Dialog waiting to be shown in an activity
     *
     * @param dialog The dialog to show
     */
    @Subscribe
    public void onAttachDialog(LogoutDialog_Fragment dialog) {
        dialog.show(mManager, LOGOUT);
    }

    /**
     * Show the logout dialog
     *
     * @param onFinishListener LogoutDialogFragment callback
     * @return The created dialog
     */
    public static DialogFragment showLogoutDialog(OnFinishListener onFinishListener) {
        LogoutDialog_Fragment dialog = new LogoutDialog_Fragment();
        dialog.setOnFinishListener(onFinishListener);
        // The fragment itself is the event; Otto routes it by type to
        // onAttachDialog(LogoutDialog_Fragment).
        BusProvider.post(dialog);
        return dialog;
    }

    /**
     * Show the logout dialog without a callback
     *
     * @return The created dialog
     */
    public static DialogFragment showLogoutDialog() {
        return showLogoutDialog(null);
    }

    /******* Life Cycle Methods *******/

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
    public void onStart() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {
        // Register only while resumed, so dialogs are shown only when the host can take fragment
        // transactions. A dialog posted while paused reaches no handler in this controller and is
        // not shown by it.
        BusProvider.register(this);
    }

    @Override
    public void onPause() {
        // Must mirror the registration in onResume; Otto rejects unregistering an object that is
        // not registered.
        BusProvider.unregister(this);
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onBackPress() {
        return false;
    }

}
