/*
 * Signs an attendee in with a username and password. authenticate logs in straight away when both
 * external credentials are stored. Otherwise it keeps the caller's listener in mOnFinishListener
 * and shows LoginDialogFragment on the UI thread. That dialog gets this api through
 * AttendeeApi.getInstance(), builds and wires the login view, and passes each result on to the
 * stored listener. A login press goes through onLogin, which checks the network, validates the
 * fields, shows a loading dialog and calls doLogin. The static mIsTryingLogin flag is shared with
 * the dialog and decides whether dismissing it reports a cancel as null.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.Preference;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AttendeeApiWithUsernamePassword extends AttendeeApi {

    /**
     * Here the inherited url field holds an email address. execute passes it as the only element
     * of the String array given to Util.email, and every other argument is null.
     */
    private static class AccountHelpEmailAction extends AccountHelpAction {

        private AccountHelpEmailAction(@StringRes int label, String url) {
            super(label, url);
        }

        @Override
        public void execute(FragmentActivity context) {
            Util.email(context, new String[]{url}, null, null, null, null);
        }
    }

    /**
     * A help entry that pairs a string resource label with a target string. By default execute
     * opens the url through the Util.OpenWebSite builder chain, as a dialog with the login check
     * disabled.
     */
    protected static class AccountHelpAction {
        protected final int label;
        protected final String url;

        /**
         * The constructor is private, so only code inside AttendeeApiWithUsernamePassword can
         * create entries, including the nested email subclass. Subclasses declared in other files
         * can override getHelpActions but cannot construct new entries.
         */
        private AccountHelpAction(@StringRes int label, String url) {
            this.label = label;
            this.url = url;
        }

        public int getLabel() {
            return label;
        }

        public String getUrl() {
            return url;
        }

        public void execute(FragmentActivity context) {
            Util.OpenWebSite
                    .with(context, url)
                    .openAsDialog()
                    .disableLoginCheck()
                    .open();
        }
    }


    /**
     * Set only on authenticate's dialog branch. LoginDialogFragment reads it through
     * getOnFinishListener on the instance that AttendeeApi.getInstance() returns.
     */
    protected OnFinishListener mOnFinishListener;

    /**
     * Static so that the static nested LoginDialogFragment can read it. It is true while a login
     * attempt is running or after one succeeds. When it is false, dismissing the dialog is treated
     * as a user cancel.
     */
    protected static boolean mIsTryingLogin = false;

    @Override
    public void authenticate(final FragmentActivity activity, boolean isRecover,
            final OnFinishListener onFinishListener) {
        final Preference prefs = Sync.getExtPreferences();
        // Both keys must be present to skip the dialog. In that case the result goes straight to
        // onFinishListener through doLogin, and mOnFinishListener is left as it was.
        if (prefs.contains("external_username") && prefs.contains(
                "external_password")) {
            doLogin(activity,
                    prefs.get("external_username", ""),
                    prefs.get("external_password", ""),
                    onFinishListener);
        } else {
            mOnFinishListener = onFinishListener;

            // The flag is reset before the dialog is shown, so a dismissal with no login attempt
            // reports null to the stored listener.
            Util.runOnUiThread(activity, new Runnable() {
                @Override
                public void run() {
                    mIsTryingLogin = false;
                    DialogFragment dialog = new LoginDialogFragment();
                    dialog.show(
                            activity.getSupportFragmentManager(),
                            "login");
                }
            });
        }
    }

    @Override
    public void authenticate(final FragmentActivity activity,
            final OnFinishListener onFinishListener) {
        // Delegates with isRecover set to true.
        authenticate(activity, true, onFinishListener);
    }

    @Override
    protected void importProfile(Activity activity, OnFinishListener onFinishListener) {
        // we do not import the profile
        Map<String, String> attendeeDataMap = Collections.emptyMap();
        // The profile-success callback receives an empty immutable map, so the rest of the profile
        // flow runs with no attendee fields.
        getOnSocialNetworkProfileListener(activity, onFinishListener)
                .onSocialNetworkProfileSuccess(attendeeDataMap);
    }

    @Override
    protected String getProfileCreatedPopupSubtitle(Activity activity) {
        return null;
    }

    public View getAttendeeAuthenticationView(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false, so the caller decides where the view goes. LoginDialogFragment
        // passes a null parent and hands the view to an AlertDialog.
        return inflater.inflate(R.layout.fragment_attendee_authentication, parent, false);
    }

    public void populateAttendeeAuthenticationView(final FragmentActivity activity,
            final View attendeeAuthView, final OnFinishListener onFinishListener) {
        TextView loginTitleTV = (TextView) attendeeAuthView.findViewById(R.id.sign_in);
        loginTitleTV.setText(
                Settings.getString("SEMANTICS_login_title", R.string.login_to_your_account));

        //User Name
        mUsernameET = (EditText) attendeeAuthView.findViewById(R.id.username);

        //Password
        final EditText passwordET = (EditText) attendeeAuthView.findViewById(R.id.password);

        passwordET.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId,
                            KeyEvent keyEvent) {
                        // Either the IME "Go" action or an Enter key event submits the form.
                        // Returning false leaves the event unconsumed, so default editor handling
                        // still runs.
                        if (actionId == EditorInfo.IME_ACTION_GO || (keyEvent != null
                                && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            onLogin(activity, attendeeAuthView, mUsernameET, passwordET,
                                    onFinishListener);
                        }
                        return false;
                    }
                });

        mUsernameET.setHint(Settings.getString("SEMANTICS_login_hint_username",
                R.string.attendee_auth_username));
        passwordET.setHint(Settings.getString("SEMANTICS_login_hint_password",
                R.string.attendee_auth_password));

        Button accountHelpView = (Button) attendeeAuthView.findViewById(R.id.account_help);
        // With more than one action, the button shows the generic help label and opens a chooser.
        // With exactly one, it shows that action's own label and runs it directly. With none, it
        // is hidden. For example, password recovery plus sign-up gives two entries and the
        // chooser.
        final List<AccountHelpAction> accountHelpActions = getHelpActions();
        if (accountHelpActions.size() > 1) {
            accountHelpView.setText(activity.getString(R.string.sync_account_help).toUpperCase());
            accountHelpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showHelpDialog(activity, accountHelpActions);
                }
            });
        } else if (accountHelpActions.size() == 1) {
            final AccountHelpAction action = accountHelpActions.get(0);
            final @StringRes int textResId = action.getLabel();
            accountHelpView.setText(activity.getString(textResId).toUpperCase());
            accountHelpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    accountHelpAction(activity, action);
                }
            });
        } else {
            accountHelpView.setVisibility(View.GONE);
        }

        //Login Button
        Button loginBtn = (Button) attendeeAuthView.findViewById(R.id.login);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsTryingLogin = true;
                onLogin(activity, attendeeAuthView, mUsernameET, passwordET,
                        onFinishListener);
            }
        });
    }

    /**
     * Entries are added in a fixed order: password recovery (its url built from mPid), support
     * email, then sign-up. Each is included only when its AccountHelpConfiguration check returns
     * true. The chooser's item indices depend on this order.
     */
    protected List<AccountHelpAction> getHelpActions() {
        final List<AccountHelpAction> result = new ArrayList<>();
        final AccountHelpConfiguration helpConfiguration = new AccountHelpConfiguration();

        if (helpConfiguration.isPasswordRecoveryEnabled()) {
            result.add(new AccountHelpAction(
                    R.string.sync_forgot_password,
                    helpConfiguration.getPasswordRecoveryUrl(mPid)));
        }
        if (helpConfiguration.isSupportEmailEnabled()) {
            result.add(
                    new AccountHelpEmailAction(R.string.sync_email_support,
                            helpConfiguration.getSupportEmailAddress()));
        }
        if (helpConfiguration.isSignupUrlEnabled()) {
            result.add(new AccountHelpAction(R.string.sync_new_user_sign_up,
                    helpConfiguration.getSignupUrl()));
        }
        return result;
    }

    /**
     * Hook that subclasses can override. By default it just runs the action.
     */
    protected void accountHelpAction(FragmentActivity activity, AccountHelpAction action) {
        action.execute(activity);
    }

    /**
     * Gets the api from AttendeeApi.getInstance() and casts it. The cast throws ClassCastException
     * unless the singleton is this class or a subclass.
     */
    public static class LoginDialogFragment extends DialogFragment {

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            // After a successful login the flag is true, so this skips the null report and the
            // listener is not told twice.
            if (!mIsTryingLogin) {
                // it's ok - the response will be null -> the user has cancelled the operation
                final AttendeeApiWithUsernamePassword api =
                        (AttendeeApiWithUsernamePassword) AttendeeApi.getInstance();
                final OnFinishListener listener = api.getOnFinishListener();
                if (listener != null) {
                    listener.onFinish(null);
                }
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final FragmentActivity activity = getActivity();
            final AttendeeApiWithUsernamePassword api =
                    (AttendeeApiWithUsernamePassword) AttendeeApi.getInstance();
            final View attendeeAuthView = api.getAttendeeAuthenticationView(
                    LayoutInflater.from(activity),
                    null);

            // The hosting activity must be an ActionBarActivity with a support action bar. The
            // dialog is built with the action bar's themed context.
            final ActionBar actionBar = ((ActionBarActivity) activity).getSupportActionBar();
            final Context actionBarContext = actionBar.getThemedContext();
            api.populateAttendeeAuthenticationView(activity, attendeeAuthView,
                    new OnFinishListener() {
                        @Override
                        public void onFinish(Boolean success) {
                            // Trace: on success the flag becomes true, the dialog is dismissed and
                            // the listener gets true. On false or null the flag is false and the
                            // dialog stays open for another try. If the user then closes it,
                            // onDismiss reports null.
                            mIsTryingLogin = success != null && success;
                            if (success != null && success) {
                                dismiss();
                            }

                            if (api != null) {
                                OnFinishListener listener = api.getOnFinishListener();
                                if (listener != null) {
                                    listener.onFinish(success);
                                }
                            }
                        }
                    });

            final AlertDialog loginDialog = new AlertDialog.Builder(actionBarContext)
                    .setCancelable(true)
                    .setView(attendeeAuthView)
                    .create();
            // A cancel (back press or touch outside, since setCancelable is true) reports null to
            // the stored listener.
            loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    api.getOnFinishListener().onFinish(null);
                }
            });

            return loginDialog;
        }

    }

    private void showHelpDialog(final FragmentActivity activity,
            final List<AccountHelpAction> accountHelpActions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.sync_account_help);

        // Labels are added in list order, so the index of a clicked item is also the index of its
        // action in accountHelpActions.
        ArrayList<String> items = new ArrayList<>(3);
        for (AccountHelpAction action : accountHelpActions) {
            items.add(activity.getString(action.getLabel()));
        }

        DialogInterface.OnClickListener share_listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                final AccountHelpAction action = accountHelpActions.get(item);
                accountHelpAction(activity, action);
            }
        };

        builder.setItems(items.toArray(new String[items.size()]), share_listener);
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * The username field currently wired by populateAttendeeAuthenticationView. It is protected,
     * so subclasses can read it.
     */
    protected EditText mUsernameET;

    protected void onLogin(final Activity activity, View attendeeAuthView, final EditText userNameET,
            final EditText passwordET, final OnFinishListener onFinishListener) {

        // If there is no connection, nothing after this happens and onFinishListener is never
        // called, so the login dialog stays open.
        mIsTryingLogin = false;
        if (NetworkUtil.internetConnectedOrCrouton(activity)) {
            // The username comes through the overridable getUsername. The password is trimmed
            // here, so input that is only whitespace counts as empty.
            String username = getUsername(attendeeAuthView, userNameET);
            String password = passwordET.getText().toString().trim();

            boolean valid = validateFields(attendeeAuthView, userNameET, passwordET, username,
                    password);
            if (valid) {
                mIsTryingLogin = true;
                final DialogFragment progressDialog = DialogController.showLoadingDialog();
                // The loading dialog is dismissed on the UI thread, and only while it is still
                // added and the activity is neither finishing nor destroyed.
                doLogin(activity, username, password, new OnFinishListener() {
                    @Override
                    public void onFinish(Boolean success) {
                        Util.runOnUiThread(activity, new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null && progressDialog.isAdded()
                                        && activity != null && !activity.isFinishing()
                                        && !activity.isDestroyed()) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                        // This runs outside the UI-thread Runnable, so the listener gets the
                        // result on the thread that called back and may run before the loading
                        // dialog closes.
                        onFinishListener.onFinish(success);
                    }
                });
            }
        }
    }

    /**
     * Both checks always run, so with both fields empty both errors show at once and false is
     * returned. Error texts come from Settings, with string resources as the fallback.
     */
    protected boolean validateFields(View dialogView, EditText userNameET, EditText passwordET,
            String username, String password) {
        boolean valid = true;

        if (TextUtils.isEmpty(username)) {
            userNameET.setError(
                    Settings.getString("SEMANTICS_login_error_mandatory_username",
                            R.string.attendee_signin_mandatory_username));
            valid = false;
        }

        if (TextUtils.isEmpty(password)) {
            passwordET.setError(
                    Settings.getString("SEMANTICS_login_error_mandatory_password",
                            R.string.attendee_signin_mandatory_password));
            valid = false;
        }

        return valid;
    }

    /**
     * Overridable hook. The default trims the username field's text and does not use loginView.
     */
    protected String getUsername(View loginView, EditText userNameET) {
        return userNameET.getText().toString().trim();
    }

    protected void doLogin(final Activity activity, String username, String password,
            final OnFinishListener onFinishListener) {
        // onFullyFinished passes on only the success flag and drops errorCode. The last argument
        // to SyncLoginRequest.run is false.
        SyncLoginRequest.run(activity, new SyncLoginRequest.OnSyncLoginRequest() {
            @Override
            public void onFullyFinished(boolean success, int errorCode) {
                onFinishListener.onFinish(success);
            }

            @Override
            public void onNetworkError() {
                // no connection: show an error and report failure
                Toast.makeText(activity, R.string.login_failed_generic_msg, Toast.LENGTH_LONG)
                        .show();
                onFinishListener.onFinish(false);
            }
        }, username, password, false);
    }

    /**
     * Returns the listener stored by the dialog branch of authenticate. It is null if that branch
     * has not run on this instance.
     */
    public OnFinishListener getOnFinishListener() {
        return mOnFinishListener;
    }
}
