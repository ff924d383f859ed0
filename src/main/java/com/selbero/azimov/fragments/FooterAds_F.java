package com.selbero.azimov.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.AdOld;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.util.TimerTask;

/**
 * Fragment that cycles a bottom banner between shown and hidden on Model.TIMER. The ad fields are
 * static, so every instance of this fragment shares them.
 */
public class FooterAds_F extends Azimov_F {

    private static final String TAG = "FooterAds_F";

    /** Serial of the ad currently displayed */
    public static int AD_SERIAL;

    /**
     * URL to access when clicking on the current add
     */
    public static String URL_LINK;


    /** Current advertisement */
    public static AdOld CURRENT_AD;

    /** Current banner ad */
    private ImageView bannerAd;

    /** Current animator for the ad */
    private AdAnimator adAnimator;
    /**
     * Time at which the current wait before the next show began. onPause subtracts it from the
     * clock to store the wait that is still left.
     */
    private long startBannerWait = System.currentTimeMillis();

    /** Current ad BMP */
    public static Bitmap CURRENT_AD_BMP;

    /** Used to show ads every 10 seconds */
    private boolean testMode = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_footer_ads, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initDataset(Bundle arguments)
    {
        initGA();

        // load banner ad
        bannerAd = (ImageView)getView().findViewById(R.id.banner_ad);
        bannerAd.setBackgroundColor(Theme.getColor(getActivity(), R.color.footer_banner_bg));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // ensure to hide current ad
        hideAd();

        // check to start timer
        if(AdOld.PROVIDER.hasAd()) {
            startAds();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if(adAnimator != null) {
            adAnimator.cancel();
            // A pause while the banner is visible stores -1. That is outside the range, so the
            // next startAds waits the full hide duration.
            if(bannerAd.getVisibility() == View.VISIBLE) {
                // set -1 in order to look for offset based on current ad being displayed
                // on the next resume
                Model.nextBannerTime = -1;
                
            } else {
                saveNextBannerTimeForLaterUse();
            }
        }
    }

    /**
     * Stores the remaining wait time before the next banner, for the next resume.
     */
    private void saveNextBannerTimeForLaterUse() {
        // Example: with 30000 ms stored (inside the range) and 12000 ms elapsed, 18000 ms is kept.
        // If the stored value is outside the range, the wait is the hide duration minus the
        // elapsed time.
        long elapsedWaitTime = System.currentTimeMillis() - startBannerWait;
        if(isNextBannerTimeInsideRange()) {
            Model.nextBannerTime -= elapsedWaitTime;
        }else {
            Model.nextBannerTime = AdOld.getBannerAdHideDurationMs() - elapsedWaitTime;
        }
        // Test mode replaces the stored value with a 10 second cycle.
        if(testMode) {
            Model.nextBannerTime = 10000 - elapsedWaitTime;
        }
    }

    public void showAd()
    {
        // Until one ad bitmap has loaded, nothing is shown and the banner stays hidden.
        if(CURRENT_AD_BMP == null)
            return;

        // get current activity handle
        final Activity a = getActivity();
        if(a != null) {
            // AdAnimator calls this from the Timer thread, so views are only touched on the UI
            // thread. Nothing happens if the fragment is detached.
            a.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // reset bitmap
                    bannerAd.setVisibility(View.VISIBLE);
                    bannerAd.setImageBitmap(CURRENT_AD_BMP);

                    // GA Tracking
                    if(CURRENT_AD != null) {
                        GATrackEvent("Ad Bottom Impression", CURRENT_AD.picture_url(), 0);
                    }
                    
                    // could have no URL
                    if(!TextUtils.isEmpty(URL_LINK)) {
                        // attach onclick listener
                        bannerAd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // GA Tracking
                                GATrackEvent("Ad Bottom Click", URL_LINK, 0);
                                Util.browser_intent(a, URL_LINK, getString(R.string.open_in_browser_question));
                            }
                        });
                    }
                }
            });
        }
    }

    private void hideAd()
    {
        final Activity a = getActivity();
        if(a != null) {
            a.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // Hide banner now
                    bannerAd.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * @return <code>true</code> if next banner time is inside range.
     */
    public boolean isNextBannerTimeInsideRange()
    {
        return !isNextBannerTimeOutsideRange();
    }

    /**
     * @return <code>true</code> if next banner is outside of range
     */
    public boolean isNextBannerTimeOutsideRange()
    {
        // The valid range is 0 to the hide duration, both ends included.
        return Model.nextBannerTime < 0 || Model.nextBannerTime > AdOld.getBannerAdHideDurationMs();
    }

    /**
     * Loads an ad and schedules the first show after the stored wait. A stored wait outside the
     * range falls back to the full hide duration.
     */
    public void startAds()
    {
        // reload first ad
        loadNextAd();

        // check with offset onresume
        if(isNextBannerTimeOutsideRange()) {
            Model.nextBannerTime = AdOld.getBannerAdHideDurationMs();
            if(testMode)
                Model.nextBannerTime = 10000;
        }

        // add schedule for next ad display
        adAnimator = new AdAnimator(true);

        // schedule at the next hi time
        Model.TIMER.schedule(adAnimator, Model.nextBannerTime);

        // reset offset
        startBannerWait = System.currentTimeMillis();
    }

    /**
     * CURRENT_AD is always replaced. The bitmap, link and serial change only when the new ad's
     * picture decodes, so otherwise they keep the previous ad's values.
     */
    private static void loadNextAd()
    {
        // Load the new ad
        CURRENT_AD = AdOld.PROVIDER.next();
        // load only if an ad is available
        if(CURRENT_AD != null) {
            Bitmap bmp = CURRENT_AD.picture(null);
            if(bmp != null) {
                CURRENT_AD_BMP = bmp;
                URL_LINK = CURRENT_AD.url_link();
                AD_SERIAL = CURRENT_AD.serial();
            }
        }
    }

    /**
     * Alternately shows and hides the banner, scheduling the opposite task each time.
     */
    public final class AdAnimator extends TimerTask {

        // show or hide operation
        private final boolean show_;

        // Create a new add task with flag for show or hide operation
        public AdAnimator(boolean show) { this.show_ = show; }

        /**
         * Each run creates and schedules the opposite task. adAnimator always points at the
         * pending task, which is the one onPause cancels.
         */
        @Override
        public void run() {

            int timer = AdOld.getBannerAdDurationMs();
            int hideTimer = AdOld.getBannerAdFrequencyMs();
            
            adAnimator = new AdAnimator(!show_);

            // add controls
            if(show_) {
                showAd();

                // timer indicate how much time we wait before this is taken into account
                Model.TIMER.schedule(adAnimator, timer);
                // -1 while shown means no hide wait is stored, so the following hide step takes
                // the out-of-range branch.
                Model.nextBannerTime = -1;

            } else {
                hideAd();

                // load next ad immediately
                loadNextAd();

                // reset to wait in range only
                if(isNextBannerTimeOutsideRange()) {
                    // Example: a frequency of 60000 ms and a duration of 15000 ms give a 45000 ms
                    // hidden wait, so a show starts every 60000 ms.
                    Model.nextBannerTime = hideTimer - timer;
                    if(testMode)
                        Model.nextBannerTime = 10000;
                }
                // schedule throws on a negative delay or on a cancelled timer or task. The error
                // is only logged and the show/hide cycle stops.
                try{
                    Model.TIMER.schedule(adAnimator, Model.nextBannerTime);
                }catch(Exception e){
                    Log.e(TAG, "TimerTask is canceled");
                }
                // reset offset
                startBannerWait = System.currentTimeMillis();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initGA(){
        mGAPageUri = Model.getPid()+"/Advertising";
    }
}
