/*
 * Shows an intro screen for turning on schedule sharing with the chosen social network, taking its
 * layout and strings from resources looked up per network through
 * ShareMySchedule.getResourceIdForChosenSocialNetwork. Tapping connect checks connectivity, shows
 * a modal spinner, then either activates at once or first starts attendee login; after a login,
 * activation is driven by the OnAttendeeLogin bus event. On success it posts a status-changed
 * event. If configuration allows and the Prefs flag is not yet set, it then offers a dialog to
 * post a note to the network's feed.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnFinishListenerWithErrorMsg;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.FacebookApi;
import com.selbero.azimov.services.LinkedIn;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

public class ShareMyScheduleActivate_F extends Azimov_F {

    /**
     * Any OnAttendeeLogin event received while the fragment is on the bus starts activation, not
     * only logins begun by connectSocialNetwork.
     */
    @Subscribe
    public void onAttendeeLogin(AttendeeApi.OnAttendeeLogin event) {
        activate();
    }

    @Override
    public boolean registerBusProviderOnResumeOnPause() {
        return true;
    }

    /**
     * Created lazily by showLoadingSpinner and reused after each dismiss.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout resource is chosen by name for the current social network, so each network
        // can have its own screen.
        int layoutId = ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "layout", "fragment_share_my_sched_activate");
        View rootView = inflater.inflate(layoutId, null);

        TextView titleTV = (TextView) rootView.findViewById(R.id.title);
        int titleResourceId = ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "string", "share_my_sched_activate_title");
        // A configured text is used when present, with the network-specific string passed as the
        // fallback; the subtitle below works the same way.
        titleTV.setText(Settings.getString("SEMANTICS_share_my_schedule_intro_title", titleResourceId));

        TextView subtitleTV = (TextView) rootView.findViewById(R.id.subtitle);
        int subtitleResourceId = ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "string", "share_my_sched_activate_subtitle");
        subtitleTV.setText(Settings.getString("SEMANTICS_share_my_schedule_intro_desc", subtitleResourceId));

        Button connect = (Button) rootView.findViewById(R.id.connect);
        connect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                connectSocialNetwork();
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void connectSocialNetwork() {
        // When offline, the helper returns false and nothing else happens, so the spinner never
        // appears.
        if (NetworkUtil.internetConnectedOrCrouton(getActivity())) {
            showLoadingSpinner();

            // When logged out, onAttendeeActivated does nothing and the spinner stays up, because
            // activate is called from onAttendeeLogin. A failed or cancelled login only hides the
            // spinner.
            if (!AttendeeApi.getInstance().isLoggedIn(getApplicationContext())) {
                // get attendee login first; activation follows on the login event
                AttendeeApi.getInstance().login(getActivity(), new AttendeeApi.OnAttendeeActivatedListener() {

                    @Override
                    public void onAttendeeActivated(boolean profileJustCreated) {
                    }

                    @Override
                    public void onFail() {
                        hideLoadingSpinner();
                    }

                    @Override
                    public void onCancel() {
                        hideLoadingSpinner();
                    }
                });
            } else {
                activate();
            }
        }
    }

    private void activate() {
        // The spinner is hidden before the result is handled. A null success shows nothing. A
        // false result shows the returned error text, or a generic message naming the chosen
        // network when that text is empty.
        ShareMySchedule.getInstance(getActivity()).activate(getActivity(), new OnFinishListenerWithErrorMsg() {

            @Override
            public void onFinish(final Boolean success, final String errorMsg) {
                hideLoadingSpinner();

                if (success != null) {
                    if (success) {
                        onShareMyScheduleEnabled();
                    } else {
                        // Error accessing the social network account
                        if (!TextUtils.isEmpty(errorMsg)) {
                            ViewUtil.displayAlertMsgOnUI(getActivity(),
                                                         errorMsg);
                        } else {
                            ViewUtil.displayAlertMsgOnUI(getActivity(),
                                                         getString(R.string.Error_access_x_account,
                                                                   ShareMySchedule.getChosenSocialNetwork()));
                        }
                    }
                }

            }
        });
    }

    /**
     * Only whether the key exists is checked; the stored value 1 has no meaning.
     */
    private static final String PREF_POST_POPUP_SHOWN = "pref_post_popup_shown";
    private static final String TAG = ShareMyScheduleActivate_F.class.getSimpleName();

    /**
     * Posts to the UI thread, so the login and activation callbacks can call it from any thread.
     */
    private void hideLoadingSpinner() {
        Util.runOnUiThread(getActivity(), new Runnable() {

            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    private void showLoadingSpinner() {
        // Built once and not cancelable, so only hideLoadingSpinner can close it; later calls just
        // show the same dialog again.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(false);
        }

        mProgressDialog.show();
    }

    private void onShareMyScheduleEnabled() {

        Log.d(TAG, "onShareMyScheduleEnabled");

        final FragmentActivity activity = getActivity();
        ViewUtil.runOnUiThread(activity, new Runnable() {

            @Override
            public void run() {
                // Other subscribers learn that sharing is now on before any prompt is shown.
                BusProvider.getInstance().post(new ShareMySchedule.OnShareMyScheduleStatusChanged(true));

                Prefs prefs = Prefs.getInstance();

                // If user wants to use the feature, post a note about it onto
                // the FB or LI
                // Feed. Give the Attendee a chance to "Post" it first.
                boolean shouldShowChooserPrompt = Settings.getBoolean("CONFIG_share_my_schedule_show_prompt",
                                                                      true) && !prefs.contains(PREF_POST_POPUP_SHOWN);

                // True only when the config flag, passed true as its fallback, allows the prompt
                // and the Prefs key has not yet been written.
                if (shouldShowChooserPrompt) {
                    View view = View.inflate(activity,
                                             ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(),
                                                                                                 "layout",
                                                                                                 "share_my_sched_activated_prompt"),
                                             null);

                    // Use a dialog to show an explanation of the sharing
                    // feature and to enable the attendee to post a note on it
                    AlertDialog.Builder prompt = new AlertDialog.Builder(activity);
                    prompt.setView(view);
                    // The positive button is Skip, and the negative button, labelled per network,
                    // does the posting.
                    prompt.setPositiveButton(getString(R.string.skip), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    prompt.setNegativeButton(ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(),
                                                                                                 "string",
                                                                                                 "share_my_sched_activated_post_to"),
                                             new DialogInterface.OnClickListener() {

                                                 @Override
                                                 public void onClick(DialogInterface dialog, int which) {

                                                     // A null result shows no message. True shows the
                                                     // success info message, and false shows the failure
                                                     // alert.
                                                     final OnFinishListener onFinishListener = new OnFinishListener() {

                                                         @Override
                                                         public void onFinish(Boolean success) {
                                                             if (success != null) {
                                                                 if (success) {
                                                                     ViewUtil.displayInfoMsgOnUI(getActivity(),
                                                                                                 R.string.share_my_sched_post_success);
                                                                 } else {
                                                                     ViewUtil.displayAlertMsgOnUI(getActivity(),
                                                                                                  R.string.share_my_sched_post_fail);
                                                                 }
                                                             }
                                                         }
                                                     };

                                                     // Only FACEBOOK and LINKEDIN post anything; for any
                                                     // other value the dialog is still dismissed with no
                                                     // message.
                                                     switch (ShareMySchedule.getChosenSocialNetwork()) {
                                                         case FACEBOOK: {
                                                             FacebookApi.getInstance().postShareMySchedule(activity,
                                                                                                           onFinishListener);
                                                             break;
                                                         }
                                                         case LINKEDIN: {
                                                             LinkedIn.postShareMySchedule(activity, onFinishListener);
                                                             break;
                                                         }
                                                     }
                                                     dialog.dismiss();
                                                 }
                                             });

                    prompt.create();
                    // The key is written right after show, so the prompt counts as seen even if
                    // the attendee skips it or never answers.
                    prompt.show();

                    // Show it only once
                    prefs.put(PREF_POST_POPUP_SHOWN, 1);
                }
            }
        });

    }
}
