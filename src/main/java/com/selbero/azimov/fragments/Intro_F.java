/*
 * Renders one intro page (image, title, description and one or two buttons) from an Intro held in
 * the fragment arguments, and runs the action matching its type. Every path that finishes an intro
 * posts IntroPager_F.OnNextIntroPage on the bus instead of touching the pager, so the hosting
 * pager picks the next page. The fragment also listens for attendee login events from creation to
 * destruction. A LOGIN intro advances on login, while other intros refresh the user-name token in
 * their title. Results from social import, opt-in and badge activation come back through
 * OnFinishListener and decide whether to advance.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritelor.core.model.Product;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Intro;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.SocialNetwork;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

public class Intro_F extends Azimov_F {

    private final static String ARG_INTRO = "ARG_INTRO";

    private static final String TAG = "com.selbero.azimov.fragments.Intro_F";

    private Intro mIntro;

    /**
     * Uses the same arguments-bundle pattern as IntroPager_F.newInstance; getBundle is public, so
     * the same bundle can be built without creating a fragment.
     */
    public static Intro_F newInstance(Intro intro) {
        Bundle args = getBundle(intro);
        Intro_F f = new Intro_F();
        f.setArguments(args);
        return f;
    }

    public static Bundle getBundle(Intro intro) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_INTRO, intro);
        return args;
    }

    /**
     * Reads the Intro from the arguments on first call and caches it in mIntro, which stays null
     * until then.
     */
    public Intro getIntro() {
        if (mIntro == null) {
            mIntro = (Intro) getArguments().getSerializable(ARG_INTRO);
        }

        return mIntro;
    }

    @Override
    public boolean registerBusProviderOnCreateOnDestroy() {
        return true;
    }

    @Subscribe
    public void onAttendeeLogin(AttendeeApi.OnAttendeeLogin onAttendeeLogin) {
        // Reads the cached mIntro, which is set once getIntro() has run in onViewCreated.
        if (mIntro.getIntroType() == Intro.IntroType.LOGIN) {
            // For a LOGIN intro, a login event completes the page, so the login started by the
            // action button needs no callback of its own.
            gotToNextIntroPage();
        } else {
            // The subscription lasts until onDestroy, so the view may already be gone; the view
            // and the title lookup are both null-checked.
            View view = getView();
            if (view != null) {
                TextView titleTV = (TextView) view.findViewById(R.id.title);
                if (titleTV != null) {
                    replaceUserFullNameInTitle(titleTV);
                }
            }
        }
    }

    /**
     * Replace the title's token by the user name
     *
     * @param titleTV the TextView containing the title
     */
    private void replaceUserFullNameInTitle(TextView titleTV) {
        String title = titleTV.getText().toString();
        // Every occurrence of the token is replaced; once replaced, later calls find no token and
        // leave the title unchanged. If the profile has no full name, the raw token stays and a
        // warning is logged.
        if (title.contains("{:user_full_name:}")) {
            String name = AttendeeApi.getInstance().getProfile().getFullName();
            if (name != null) {
                titleTV.setText(title.replace("{:user_full_name:}", name));
            } else {
                Log.w(TAG, "unable to replace token {:user_full_name:}");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Intro intro = getIntro();

        // image
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        // Image loading is handed to PopulateImageView with the application context and the
        // intro's picture URL.
        ImageUtil.PopulateImageView.with(getApplicationContext(), imageView, intro.picture_url()).run();

        // title
        TextView titleTV = (TextView) view.findViewById(R.id.title);
        titleTV.setText(intro.name());
        // replace attendee's full name if user is logged in
        if (AttendeeApi.getInstance().isLoggedIn(getApplicationContext())) {
            replaceUserFullNameInTitle(titleTV);
        }

        // desc
        TextView descTV = (TextView) view.findViewById(R.id.desc);
        descTV.setText(intro.getDesc());

        // action
        Button positiveBtn = (Button) view.findViewById(R.id.action_positive);
        positiveBtn.setText(intro.getActionText());
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeAction(intro);
            }
        });

        // no thank you
        Button negativeBtn = (Button) view.findViewById(R.id.action_negative);
        // PLAIN and mandatory intros get no skip button, so the positive action is their only way
        // forward.
        if (intro.getIntroType() == Intro.IntroType.PLAIN || intro.isMandatory()) {
            negativeBtn.setVisibility(View.GONE);
        } else {
            // The label is read from the settings key SEMANTICS_intro_button_next, with
            // R.string.no_thanks passed as the default.
            negativeBtn.setText(Settings.getString("SEMANTICS_intro_button_next", R.string.no_thanks));
            negativeBtn.setVisibility(View.VISIBLE);
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotToNextIntroPage();
                }
            });
        }
    }

    /**
     * Triggers the intro's action
     *
     * @param intro the intro whose action is triggered
     */
    private void takeAction(Intro intro) {
        // Each type maps to one action; any type not listed falls to default and simply advances.
        switch (intro.getIntroType()) {
            case IMPORT_LINKEDIN:
            case IMPORT_FACEBOOK:

                // The inner switch is only reached for the two import types, so socialNetwork is
                // always set before it is passed on.
                SocialNetwork socialNetwork = null;
                switch (intro.getIntroType()) {
                    case IMPORT_LINKEDIN:
                        socialNetwork = SocialNetwork.LINKEDIN;
                        break;
                    case IMPORT_FACEBOOK:
                        socialNetwork = SocialNetwork.FACEBOOK;
                        break;
                }

                // The loading dialog is shown before the import and dismissed on the UI thread in
                // the callback, but only if it is still added.
                final DialogFragment progressDialog = DialogController.showLoadingDialog();
                AttendeeApi.getInstance().importProfileFromSocialNetwork(getActivity(), socialNetwork, new OnFinishListener() {
                    @Override
                    public void onFinish(final Boolean success) {
                        Util.runOnUiThread(Intro_F.this, new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null && progressDialog.isAdded()) {
                                    progressDialog.dismiss();
                                }
                                // A null or false result only dismisses the dialog and keeps the
                                // user on this page with no message.
                                if (success != null && success) {
                                    gotToNextIntroPage();
                                }
                            }
                        });

                    }
                });

                break;
            case LOGIN:
                // Does not advance here; the page moves on only when onAttendeeLogin arrives.
                AttendeeApi.getInstance().login(getActivity(), null, false);
                break;
            case ATTENDEES_OPTIN:
                showActivityIndicator();
                AttendeeApi.getInstance().optInAttendeeList(getActivity(), new OnFinishListener() {
                    @Override
                    public void onFinish(final Boolean success) {
                        Util.runOnUiThread(Intro_F.this, new Runnable() {
                            @Override
                            public void run() {
                                hideActivityIndicator();
                                // After hiding the indicator, a null result does nothing, a true
                                // result advances, and a false result shows the generic error and
                                // stays on the page.
                                if (success != null) {
                                    if (success) {
                                        gotToNextIntroPage();
                                    } else {
                                        ViewUtil.displayAlertMsgOnUI(getActivity(), R.string.generic_error_msg);
                                    }

                                }
                            }
                        });
                    }
                });
                break;
            case IBEACON:
                // Advances right after enabling the beacon service, without waiting for any result
                // from it.
                showActivityIndicator();
                Product.getInstance().getBeaconService().enable();
                gotToNextIntroPage();
                break;
            case ACTIVATE_BADGE:
                // Advances only on a true result; a null or false result leaves the page as is
                // with no message.
                AttendeeApi.getInstance().activateBadge(getActivity(), new OnFinishListener() {
                    @Override
                    public void onFinish(Boolean success) {
                        if (null != success && success) {
                            gotToNextIntroPage();
                        }
                    }
                });
                break;
            default:
                gotToNextIntroPage();
                break;
        }
    }

    /**
     * Posts an event on the bus telling the fragment hosting
     * the pager to go to the next page
     */
    private void gotToNextIntroPage() {
        // Posts a new event each time; IntroPager_F.onNextIntroPage handles it by marking the
        // current intro shown and moving to the next enabled one.
        BusProvider.getInstance().post(new IntroPager_F.OnNextIntroPage());
    }
}
