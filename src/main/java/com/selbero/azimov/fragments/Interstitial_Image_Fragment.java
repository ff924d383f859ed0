/*
 * Shows a full-screen interstitial image with a themed skip label, and leaves it either when the
 * user taps skip or when a timer runs out. Both exits go through openRedirect, which pops this
 * fragment off the back stack and posts a new Nav built from the current Nav's redirect target.
 * The image URI, skip visibility, duration and redirect all come from getNav(). The view is set up
 * once in onViewCreated, and the timer starts at the end of that setup.
 */
package com.selbero.azimov.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Interstitial_Image_Fragment extends AzimovFragmentImpl {

    /**
     * Fallback delay, in seconds, used when the Nav gives no positive duration.
     */
    private static final int DEFAULT_SECONDS_TIMEOUT = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_interstital_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        runAnalytics();

        TextView tvSkip = (TextView) view.findViewById(R.id.tv_skip);

        // set text and style
        tvSkip.setBackgroundColor(Theme.getColor(getApplicationContext(), R.color.interstitial_skip_bgColor));
        tvSkip.setText(Theme.getString(getApplicationContext(), "interstitial_skip_text"));
        tvSkip.setTextSize(Theme.getDimensionSp("interstitial_skip_textSize", R.dimen.interstitial_skip_textSize));
        tvSkip.setTypeface(null, Theme.getDimensionIntRes("interstitial_skip_textStyle", R.integer.interstitial_skip_textStyle));
        tvSkip.setTextColor(Theme.getColor(getApplicationContext(), R.color.interstitial_skip_textColor));

        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRedirect();
            }
        });

        // The label is still styled and wired above; hiding it only removes the manual exit, so
        // the timer becomes the only way out.
        if (getNav().isSkipButtonHidden()) {
            tvSkip.setVisibility(View.GONE);
        }

        ImageView ivPicture = (ImageView) view.findViewById(R.id.iv_picture);
        Drawable uriDrawable = Theme.getDrawable(getNav().getInterstitialImageUri(), true);
        ivPicture.setImageDrawable(uriDrawable);

        initTimeOut();
    }

    private void runAnalytics() {
        Analytics.getInstance().trackEvent("Advertising/Interstitials", "Impression", "");
    }

    private void openRedirect() {
        // Pops this screen off the back stack, then posts a Nav for the redirect target; the skip
        // tap and the timeout both end here.
        getFragmentManager().popBackStack();
        Nav nav = new Nav(getNav().getRedirect());
        ReplaceInfoUtil.post(nav);
    }


    private void initTimeOut() {
        int duration = getNav().getInterstitialDuration();

        // we default the time out to 3 seconds
        if (duration <= 0) {
            // A zero or negative duration, for example an unset value of 0, becomes 3 seconds
            // here.
            duration = DEFAULT_SECONDS_TIMEOUT;
        }

        // A one-thread scheduler is made per view creation; calling shutdown right after schedule
        // still lets the delayed task run once, and the thread ends after it.
        ScheduledExecutorService worker = new ScheduledThreadPoolExecutor(1);
        // we schedule a task to finish
        worker.schedule(new Runnable() {
            @Override
            public void run() {
                // just in case we check if we are attached
                // and we make sure we do the update on the UI thread
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The scheduled task is not cancelled when the fragment goes away, so this
                        // check stops a second redirect after skip was tapped or the screen was
                        // left; isRemoving is true once removal has started.
                        if (Interstitial_Image_Fragment.this.isVisible() && !Interstitial_Image_Fragment.this.isRemoving()) {
                            openRedirect();
                        }
                    }
                });
            }
        }, duration, TimeUnit.SECONDS);
        // the scheduled task still runs, then the thread ends
        worker.shutdown();
    }

}
