/*
 * Shows a login prompt until the attendee is logged in, then moves on to the page it was opened
 * for. Each resume checks the login state through AttendeeApi: a logged-in user is redirected at
 * once, otherwise the empty view is filled with a login title, subtitle and login control. The bus
 * registration in onCreate lets an AttendeeApi.OnAttendeeLogin event trigger the same redirect.
 * The target comes from the fragment's Nav, and mRedirected makes any later redirect pop the back
 * stack instead of opening the target again.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.builders.EmptyViewBuilder;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.view.emptyview.EmptyView;

public class Login_Fragment extends AzimovFragmentImpl {

    /**
     * Set once the redirect target has been posted; after that, redirect() only pops the back
     * stack, so a later resume or a second login event does not reopen the target.
     */
    private boolean mRedirected = false;
    private EmptyView mEmptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForBus();
    }

    @Override
    public CharSequence getTitle() {
        // Falls back to the login title string when the inherited title is null or empty.
        CharSequence title = super.getTitle();

        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.title_login);
        }

        return title;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmptyView = (EmptyView) view.findViewById(R.id.ev_empty);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a user who logged in elsewhere and came back is redirected
        // rather than shown the prompt again.
        displayLogin();
    }

    @Subscribe
    public void onAttendeeLogin(AttendeeApi.OnAttendeeLogin in) {
        redirect();
    }

    private void displayLogin() {
        if (isValidUser()) {
            redirect();
        } else {
            initInvalidUser();
        }
    }

    private boolean isValidUser() {
        return AttendeeApi.getInstance().isLoggedIn(Controller.getContext());
    }

    /**
     * Initialize an empty view which allows the user to try and login
     */
    private void initInvalidUser() {

        String title = Controller.getContext().getString(R.string.login_title);
        String subtitle = Controller.getContext().getString(R.string.login_subtitle);

        final EmptyViewBuilder builder = new EmptyViewBuilder();

        if (!AttendeeApi.getInstance().isLoggedIn(Controller.getContext())) {
            builder.loginEnabled(getActivity());
        }

        // Create the empty view
        builder.withEmptyView(mEmptyView);
        // The builder is given the existing view before build(), and the result is stored back in
        // mEmptyView so later calls work on the configured view.
        mEmptyView = builder.title(title).subtitle(subtitle).build();
        mEmptyView.setState(0);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    private void redirect() {
        // Pops back when a redirect was already made or the Nav's redirect text is empty.
        // Otherwise it copies the target into a new Nav with force-login off, so the target does
        // not send the user to login again, and posts it through ReplaceInfoUtil.
        if (mRedirected || getNav().getRedirect().toString().isEmpty()) {
            getFragmentManager().popBackStack();
        } else {
            mRedirected = true;
            Nav redirect = new Nav(getNav().getRedirect());
            redirect.setForceLogin(false);
            ReplaceInfoUtil.post(redirect);
        }
    }
}
