/*
 * Provides a base fragment that builds its Nav from the "navigation" argument on every call rather
 * than caching it. It runs a fixed startup order in onActivityCreated: initDataset, then optional
 * page-view tracking, then optional bus registration. Subclasses opt into bus registration through
 * two hooks: one pairs onActivityCreated with onDestroyView, and the other pairs onResume with
 * onPause. Activity indicators go through ActionBarProgressControllerImpl by token, and numeric
 * progress goes through AzimovHelper_F using this fragment's Handler.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.controllers.ActionBarProgressControllerImpl;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Log;

abstract public class Azimov_F extends Fragment implements AzimovHelper_F.helper,
        AzimovFragment {

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment,
     * which is where progress updates are posted.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds only the most recent token, so after two show calls a single hide stops the second
     * progress bar.
     */
    private int mProgressToken;

    /**
     * Set in onPause and not cleared here, so it reports whether the fragment has paused at least
     * once.
     */
    protected boolean hasPaused = false;

    protected boolean mGATrackPage = false;
    /**
     * A page view is tracked only when this is non-empty and mGATrackPage is true, and both must
     * be set before onActivityCreated runs.
     */
    protected String mGAPageUri;

    @Override
    public Nav getNav() {
        return getNavFromArgs();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (useThemeBackground()) {
            // means this fragment will have the themed default main background
            Reflect.setViewBackgroundDrawable(getView(),
                    Theme.DrawableBuilder.with(getActivity())
                            .res(R.color.default_main_bg)
                            .build());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initDataset runs before bus registration, so no bus events arrive while the dataset is
        // being set up.
        super.onActivityCreated(savedInstanceState);
        // inits the dataset
        initDataset(savedInstanceState);

        if (!TextUtils.isEmpty(mGAPageUri) && mGATrackPage) {
            AnalyticsUtils.getInstance().trackPageView(mGAPageUri);
        }

        // Because this is paired with unregistering in onDestroyView, a recreated view runs
        // onActivityCreated again and registers again.
        if (registerBusProviderOnCreateOnDestroy()) {
            BusProvider.getInstance().register(this);
        }
    }

    public Nav getNavFromArgs() {
        Nav nav = null;

        Bundle args = getArguments();
        if (args != null) {
            Uri uri = (Uri) args.getParcelable("navigation");
            if (uri != null) {
                nav = new Nav(uri);
            }
        }
        return nav;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (registerBusProviderOnResumeOnPause()) {
            BusProvider.getInstance().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hasPaused = true;
        if (registerBusProviderOnResumeOnPause()) {
            BusProvider.getInstance().unregister(this);
        }
    }

    protected boolean useThemeBackground() {
        return false;
    }

    /**
     * On first creation savedInstanceState is null; it is non-null only when the fragment is being
     * restored.
     */
    protected void initDataset(Bundle savedInstanceState) {
    }

    protected void GATrackEvent(String action, String label, int value) {
        // Events are dropped when no page URI is set.
        if (!TextUtils.isEmpty(mGAPageUri)) {
            AnalyticsUtils.getInstance().trackEvent(mGAPageUri, action, label, value);
        }

    }

    protected void initGA() {

    }

    @Override
    public void showActivityIndicator() {
        // Delegates with a count of 1; showActivityIndicators starts one progress bar whatever
        // count it receives.
        this.showActivityIndicators(1);
    }

    @Override
    public void showActivityIndicators(int nbIndicators) {
        mProgressToken = ActionBarProgressControllerImpl.startProgressBarGetToken();
    }

    @Override
    public void hideActivityIndicator() {
        ActionBarProgressControllerImpl.stopProgressBar(mProgressToken);
    }

    @Override
    public void hideActivityIndicators() {
        hideActivityIndicator();
    }

    @Override
    public void setSupportProgress(final long progress, final long durationTotal) {
        // The helper scales progress to 0..10000 and posts the update to mHandler; for example,
        // 250 of 1000 becomes 2500. durationTotal must be non-zero because the helper divides by
        // it.
        AzimovHelper_F.setSupportProgress(getActivity(), mHandler, progress, durationTotal);
    }

	/* Azimov Fragment Interface */

    @Override
    public boolean onBackPress() {
        return false;
    }

    @Override
    public CharSequence getTitle() {
        // fetch from Nav
        Nav nav = getNavFromArgs();
        if (nav == null) {
            return null;
        }
        String title = nav.getTitle();
        return title;
    }

    /**
     * This just safely encapsulates calls to getActivity().getApplicationContext()
     */
    @Override
    public Context getApplicationContext() {
        // Falls back to the Controller's context when the fragment is detached, so this never
        // dereferences a null activity.
        return getActivity() != null ? getActivity().getApplicationContext() :
                Controller.getInstance().getApplicationContext();
    }

    @Override
    public FragmentPlacement getFragmentPlacement() {
        return FragmentPlacement.INDEPENDENT;
    }

    @Override
    public Fragment getRightDrawer() {
        return null;
    }

    @Override
    public boolean registerBusProviderOnCreateOnDestroy() {
        return false;
    }

    @Override
    public boolean registerBusProviderOnResumeOnPause() {
        return false;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (registerBusProviderOnCreateOnDestroy()) {
            // An IllegalArgumentException from unregister is logged and swallowed, so view
            // teardown completes either way.
            try {
                BusProvider.getInstance().unregister(this);
            } catch (IllegalArgumentException e) {
                // not a big deal anyway
                Log.e(this, "onDestroyView", e);
            }
        }

    }
}
