/*
 * Adds an optional Facebook sign-in to the username/password login. The option is on unless the
 * Settings flag says otherwise. When it is on, a different layout is inflated and its Facebook
 * button is wired after all of the base wiring. A click sets the shared trying-login flag, shows a
 * loading dialog and asks FacebookApi for the Facebook id. On success it reads the id from
 * PrefsGlobal and calls doLoginWithFacebook. Every path closes the loading dialog on the UI thread
 * before the result goes to the listener. doLoginWithFacebook has an empty body here, so that path
 * finishes only in a subclass that fills it in.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.util.Util;

public class AttendeeApiWithUsernamePasswordOrFacebook extends AttendeeApiWithUsernamePassword {

    @Override
    public View getAttendeeAuthenticationView(LayoutInflater inflater, ViewGroup parent) {
        // Both layouts are chosen by the same Settings flag that
        // populateAttendeeAuthenticationView checks, so the wiring always matches the inflated
        // view.
        return isLoginWithFacebookEnabled() ? inflater.inflate(
                R.layout.fragment_attendee_authentication_or_facebook, parent, false)
                : super.getAttendeeAuthenticationView(inflater, parent);
    }

    @Override
    public void populateAttendeeAuthenticationView(final FragmentActivity activity,
            final View attendeeAuthView, final OnFinishListener onFinishListener) {
        // The base wiring runs first and looks up the base view ids. The Facebook layout must
        // therefore contain those ids as well as login_with_facebook.
        super.populateAttendeeAuthenticationView(activity, attendeeAuthView, onFinishListener);

        if (isLoginWithFacebookEnabled()) {
            attendeeAuthView.findViewById(R.id.login_with_facebook)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Setting the flag keeps a dismissal of the login dialog during the
                            // Facebook round trip from being reported as a cancel.
                            mIsTryingLogin = true;
                            final DialogFragment progressDialog =
                                    DialogController.showLoadingDialog();
                            FacebookApi.getInstance()
                                    .getFacebookIdAndEmail(activity, new OnFinishListener() {
                                        @Override
                                        public void onFinish(Boolean success) {
                                            if (success != null && success) {
                                                // The callback carries only a Boolean, so the id is
                                                // read from PrefsGlobal under this key. It falls
                                                // back to an empty string when the key is missing.
                                                String facebookId = PrefsGlobal.getInstance()
                                                        .get("Sync_social_network_id", "");
                                                doLoginWithFacebook(activity, facebookId,
                                                        new OnFinishListener() {
                                                            @Override
                                                            public void onFinish(Boolean success) {
                                                                Util.runOnUiThread(activity,
                                                                        new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                // Uses dismissAllowingStateLoss and checks only
                                                                                // isAdded, not the activity's state as onLogin does.
                                                                                if (progressDialog
                                                                                        != null
                                                                                        && progressDialog.isAdded()) {
                                                                                    progressDialog
                                                                                            .dismissAllowingStateLoss();
                                                                                }
                                                                            }
                                                                        });
                                                                onFinishListener.onFinish(success);
                                                            }
                                                        });
                                            } else {
                                                // On a false or null result the same value is passed
                                                // on, so a null from FacebookApi reaches the
                                                // listener as a cancel.
                                                Util.runOnUiThread(activity, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (progressDialog != null
                                                                && progressDialog.isAdded()) {
                                                            progressDialog
                                                                    .dismissAllowingStateLoss();
                                                        }
                                                    }
                                                });
                                                onFinishListener.onFinish(success);
                                            }
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * Boxed Boolean read from Settings. It is true when the setting is absent.
     */
    private Boolean isLoginWithFacebookEnabled() {
        return Settings.getBoolean("CONFIG_login_with_fb_enabled", true);
    }

    /**
     * Receives the Facebook id read from PrefsGlobal, which may be an empty string. The body here
     * is empty and never calls onFinishListener.
     */
    protected void doLoginWithFacebook(final Activity activity, String facebookId,
            final OnFinishListener onFinishListener) {
        // implementation must be overridden by the extending classes
    }
}
