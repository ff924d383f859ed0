package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.selbero.azimov.controllers.AdController;
import com.selbero.azimov.model.IBanner;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.Util;

import java.util.List;

/**
 * A banner carousel: shows each banner for a while, then slides to the next one.
 * Clicking a banner opens its link.
 */
public class AdGallery extends ImageSwitcher {

    private static final String ANALYTICS_CATEGORY = "Advertising/Banners";

    private final List<IBanner> mBanners;
    private final Bitmap[] mBitmaps;
    private final long mDurationMs;
    private final boolean mIsTabletDualPane;
    private final Handler mHandler = new Handler();

    private int mCurrentPosition = 0;
    private boolean mTimerRunning;
    private boolean mFirstImageShown;
    private Runnable mOnFirstImageDownloadedListener;

    private final Runnable mNextBannerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mTimerRunning) {
                return;
            }
            showBanner((mCurrentPosition + 1) % mBanners.size());
            mHandler.postDelayed(this, mDurationMs);
        }
    };

    /**
     * @param fragment   the fragment showing the banners
     * @param banners    the banners
     * @param durationMs how long each banner is shown
     */
    public AdGallery(Fragment fragment, List<IBanner> banners, int durationMs) {
        this(fragment, banners, durationMs, AdController.getBannerAdAnimationDurationMs());
    }

    /**
     * @param fragment    the fragment showing the banners
     * @param banners     the banners
     * @param durationMs  how long each banner is shown
     * @param animationMs how long the slide to the next banner lasts
     */
    public AdGallery(Fragment fragment, List<IBanner> banners, long durationMs, long animationMs) {
        super(fragment.getActivity());
        mBanners = banners;
        mBitmaps = new Bitmap[banners.size()];
        mDurationMs = durationMs;
        mIsTabletDualPane = Util.isTabletDualPane(fragment);

        setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView imageView = new ResizableImageView(getContext(), null);
                imageView.setAdjustViewBounds(true);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));
                return imageView;
            }
        });

        if (banners.size() > 1) {
            setInAnimation(slideAnimation(1f, 0f, animationMs));
            setOutAnimation(slideAnimation(0f, -1f, animationMs));
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBanners.isEmpty()) {
                    return;
                }
                IBanner banner = mBanners.get(mCurrentPosition);
                Analytics.getInstance().trackEvent(ANALYTICS_CATEGORY, "Click Through", banner.text());
                Util.OpenWebSite.with(getContext(), banner.url_link()).open();
            }
        });

        if (!banners.isEmpty()) {
            showBanner(0);
        }
    }

    private static Animation slideAnimation(float fromX, float toX, long duration) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(duration);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        return animation;
    }

    private void showBanner(final int position) {
        mCurrentPosition = position;
        if (mBitmaps[position] != null) {
            setImageDrawable(new BitmapDrawable(getResources(), mBitmaps[position]));
            return;
        }
        Context context = getContext();
        mBanners.get(position).loadPicture(context, Util.isLandscape(context), mIsTabletDualPane,
                new FileCache.ListenerBitmap() {
                    @Override
                    public void resourceLoaded(String uri, final Bitmap bitmap, boolean newThread) {
                        if (bitmap == null) {
                            return;
                        }
                        post(new Runnable() {
                            @Override
                            public void run() {
                                mBitmaps[position] = bitmap;
                                if (mCurrentPosition == position) {
                                    setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                                }
                                if (!mFirstImageShown) {
                                    mFirstImageShown = true;
                                    if (mOnFirstImageDownloadedListener != null) {
                                        mOnFirstImageDownloadedListener.run();
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Starts (or restarts) switching banners.
     */
    public void startTimer() {
        mHandler.removeCallbacks(mNextBannerRunnable);
        if (mBanners.size() > 1) {
            mTimerRunning = true;
            mHandler.postDelayed(mNextBannerRunnable, mDurationMs);
        }
    }

    /**
     * Stops switching banners.
     */
    public void pauseTimer() {
        mTimerRunning = false;
        mHandler.removeCallbacks(mNextBannerRunnable);
    }

    /**
     * Records an impression of the banner shown.
     */
    public void trackImpression() {
        if (!mBanners.isEmpty()) {
            Analytics.getInstance().trackEvent(ANALYTICS_CATEGORY, "Impression", mBanners.get(mCurrentPosition).text());
        }
    }

    /**
     * @param listener run once the first banner picture is downloaded (when the gallery gets its height)
     */
    public void setOnFirstImageDownloadedListener(Runnable listener) {
        mOnFirstImageDownloadedListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startTimer();
        trackImpression();
    }

    @Override
    protected void onDetachedFromWindow() {
        pauseTimer();
        super.onDetachedFromWindow();
    }
}
