/*
 * Signs attendees in through the ActiveEvent conference service and offers a forgot-password
 * dialog. doLoginWithExternalAuth posts the configured API token and the URL-encoded credentials
 * to login.do. On success it stores any returned name and email in this pid's sync preferences and
 * reports the user ref and key to the listener. The authentication view reuses the parent's layout
 * but makes its help button visible. That button opens the dialog, whose submit posts the email to
 * forgotPassword.do.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.Preference;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ViewUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveEventAttendeeApi extends AttendeeApiWithExternalAuth {
    public static final String TAG = "com.selbero.azimov.services.ActiveEventAttendeeApi";

    @Override
    protected void doLoginWithExternalAuth(final Activity activity, String usernameOrEmail, String password,
                                           final OnLoginWithExternalAuthFinishListener onFinishListener) {
        // The placeholders are filled in order: token, username, password. The credentials are
        // URL-encoded so characters such as & or = cannot split the form fields, but the token
        // goes in as it is stored.
        String postString = "apiToken=%s&userName=%s&password=%s&format=json";

        postString = String.format(postString, Settings.getString("API_active_conf_token"),
                Uri.encode(usernameOrEmail), Uri.encode(password));

        // The endpoint name is appended straight onto the configured base URL, with no separator
        // added.
        String requestUrl = Settings.getString("API_active_conf_baseUrl") + "login.do";

        // Both built-in auth options are switched off for this request, so the apiToken field in
        // the POST body carries the app's credential.
        ApiRequest.with(activity, requestUrl)
                .withPostString(postString)
                .withoutXomoTokenAuth()
                .withoutXomoBasicAuth()
                .withCastArrayToObject(true)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject json) {
                        boolean loggedIn = false;

                        try {
                            if ( success ) {
                                // getJSONObject and getString throw when user, userKey or userRef
                                // is missing, and the catch then falls through to the failure path
                                // below.
                                JSONObject user = json.getJSONObject("user");
                                String userKey = user.getString("userKey");
                                String userRef = user.getString("userRef");


                                // The name and email are saved before the userKey check, so they
                                // stay in the preferences even when the login is then rejected.
                                Preference prefs = Sync.getPreference(activity, Model.getPid());

                                String userFullName = user.optString("name");
                                if ( !TextUtils.isEmpty(userFullName) )
                                    prefs.put("external_user_profile_name", userFullName);

                                String email = user.optString("email");
                                if ( !TextUtils.isEmpty(email) )
                                    prefs.put("external_user_profile_email", email);

                                // A successful request with an empty userKey still counts as a
                                // failed login.
                                loggedIn = !TextUtils.isEmpty(userKey);

                                if( loggedIn ) {
                                    onFinishListener.onFinish(true, userRef, userKey);
                                    // Returning here skips the alert below. Every other path,
                                    // including a JSON error, ends there and reports failure with
                                    // a null ref and key.
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "doLoginWithExternalAuth", e);
                        }

                        String textString;
                        // The server's own message in #text is shown when present. A null
                        // response, or one without that field, gets the generic login-failed text.
                        if (json == null || !json.has("#text")) {
                            textString = activity.getString(R.string.login_failed_generic_msg);
                        } else {
                            textString = json.optString("#text");
                        }

                        ViewUtil.displayAlertMsgOnUI(activity, textString);
                        onFinishListener.onFinish(false, null, null);
                    }
                })
                .startRequest();

    }

    @Override
    protected String getSsoPrefix() {
        // Identifies this provider to the parent class, as "unk" does for the anonymous sync
        // login.
        return "ac";
    }

    @Override
    public void populateAttendeeAuthenticationView(final FragmentActivity activity, View existingAuthView, OnFinishListener onFinishListener) {
        // The parent fills in the shared view first. This only reconfigures that view's
        // account_help button, which must exist there as a Button.
        super.populateAttendeeAuthenticationView(activity, existingAuthView, onFinishListener);

        Button accountHelpView = (Button) existingAuthView.findViewById(R.id.account_help);
        accountHelpView.setText(activity.getString(R.string.sync_forgot_password));
        accountHelpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForgotPswDialog(activity);
            }
        });
        accountHelpView.setVisibility(View.VISIBLE);

    }

    public void showForgotPswDialog(final Activity activity) {
        // Inflated with no parent, because the AlertDialog takes the view through setView.
        View forgotPswView = LayoutInflater.from(activity).inflate(R.layout.forgot_psw, null, false);
        final Dialog dialog = new AlertDialog.Builder(activity)
                .setView(forgotPswView)
                .create();


        View submit = forgotPswView.findViewById(R.id.submit);
        final TextView emailTv = (TextView) forgotPswView.findViewById(R.id.email);
        View cancelBtn = forgotPswView.findViewById(R.id.cancel);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailTv.getText().toString();
                // The dialog closes on submit even when the email is empty, but no request is sent
                // in that case.
                dialog.dismiss();
                if (!TextUtils.isEmpty(email))
                    sendApiCallForForgotPsw(activity, email);
            }
        });
        dialog.show();
    }

    private void sendApiCallForForgotPsw(final Activity activity, String email) {

        String postString = "apiToken=%s&email=%s&format=json";

        postString = String.format(postString, Settings.getString("API_active_conf_token"), Uri.encode(email));

        String requestUrl = Settings.getString("API_active_conf_baseUrl") + "forgotPassword.do";

        ApiRequest.with(activity, requestUrl)
                .withPostString(postString)
                .withoutXomoTokenAuth()
                .withoutXomoBasicAuth()
                .withJsonArrayListener(new ApiRequest.OnJsonArrayListener() {
                    @Override
                    public void onJsonArrayReady(boolean success, JSONArray json) {
                        // Any exception, such as a missing first element or @code field, falls
                        // back to the generic error alert.
                        try {
                            // Only the first array element is read. A code of "0" means success;
                            // any other code shows the server's #text message, or the generic
                            // error when that is null.
                            JSONObject item = json.getJSONObject(0);
                            String code = item.getString("@code");
                            if ( !TextUtils.isEmpty(code) && code.equals("0") ) {
                                ViewUtil.displayInfoMsgOnUI(activity, activity.getString(R.string.attendee_reset_password_success));
                            } else {
                                if (!item.isNull("#text"))
                                    ViewUtil.displayAlertMsgOnUI(activity, item.getString("#text"));
                                else
                                    ViewUtil.displayAlertMsgOnUI(activity, R.string.generic_error_msg);
                            }

                        } catch (Exception e) {
                            //error invalid json format
                            ViewUtil.displayAlertMsgOnUI(activity, R.string.generic_error_msg);
                        }
                    }
                })
                .startRequest();

    }

}
