package com.selbero.azimov.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;

/**
 * Full screen video interstitial (/interstitial_video): plays the video of the Nav,
 * then (or on skip) opens the redirect of the Nav.
 */
public class Interstitial_Video_Fragment extends AzimovFragmentImpl {

    private static final String TAG = Interstitial_Video_Fragment.class.getSimpleName();

    private boolean mRedirected;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // the video player layout with a skip button over it
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.videoplayer, container, false);
        TextView tvSkip = new TextView(getActivity());
        tvSkip.setId(R.id.tv_skip);
        int padding = Util.dpToPixel(8);
        tvSkip.setPadding(padding, padding, padding, padding);
        layout.addView(tvSkip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Analytics.getInstance().trackEvent("Advertising/Interstitials", "Impression", "");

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

        if (getNav().isSkipButtonHidden()) {
            tvSkip.setVisibility(View.GONE);
        }

        final View loading = view.findViewById(R.id.loading);
        VideoView videoView = (VideoView) view.findViewById(R.id.surface_view);

        String videoUri = getNav().getInterstitialVideoUri();
        if (TextUtils.isEmpty(videoUri)) {
            openRedirect();
            return;
        }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                loading.setVisibility(View.GONE);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                openRedirect();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "cannot play " + what + "/" + extra);
                openRedirect();
                return true;
            }
        });
        videoView.setVideoURI(Uri.parse(videoUri));
        videoView.start();
    }

    private void openRedirect() {
        if (mRedirected || !isAdded()) {
            return;
        }
        mRedirected = true;
        getFragmentManager().popBackStack();
        Nav nav = new Nav(getNav().getRedirect());
        ReplaceInfoUtil.post(nav);
    }
}
