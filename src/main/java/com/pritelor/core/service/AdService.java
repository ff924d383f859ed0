package com.pritelor.core.service;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.model.Advertising;
import com.pritelor.core.model.DBStatus;
import com.pritelor.core.model.KV;
import com.pritelor.core.util.Util;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton class to display ads.
 */

public class AdService {
  // The duration of the animation to bring up an ad.
  private static final double AD_ANIMATION_DURATION = 0.7;

  /**
   * Created lazily on first call to sharedInstance().
   */
  private static AdService sInstance;

  private final Object mBottomAdsSync = new Object();

  private boolean mStarted;
  private Timer mTimer;
  private Advertising[] mBottomAds;
  private final Random mRandom = new Random();

  /**
   * Constructor
   */
  public AdService() {
    DBStatus.registerNotify(new DBStatus.IListener() {
      @Override
      public void dbStatusChanged(DBStatus status) {
        // The cached ads are dropped after a database update so the next getBottomAds() reloads
        // them.
        if (status.getType() == DBStatus.Type.UPDATE_FINISHED) {
          synchronized (mBottomAdsSync) {
            mBottomAds = null;
          }
        }
      }
    });
  }

  /**
   * Get the shared instance of the ad service.
   *
   * @return The shared instance.
   */
  public static AdService sharedInstance() {
    if (sInstance == null) {
      sInstance = new AdService();
    }

    return sInstance;
  }

  /**
   * Start displaying ads.
   */
  public void start() {
    // Restarting cancels the running timer before scheduling a new one.
    if (mStarted) {
      stop();
    }

    mBottomAds = Advertising.getBottomAds();

    // With no bottom ads nothing is scheduled and mStarted stays false.
    if (mBottomAds.length > 0) {
      // The ads are enabled.
      launchAdsDisplay();
      mStarted = true;
    }
  }

  /**
   * Stop displaying ads.
   */
  public void stop() {
    if (mStarted) {
      mStarted = false;

      if (mTimer != null) {
        mTimer.cancel();
        mTimer = null;
      }
    }
  }


  private void launchAdsDisplay() {
    // For debug builds use a fixed frequency of fifteen seconds.
    // Otherwise use the values from the kv database.
    double frequency;
    if (Util.isDebugBuild()) {
      frequency = 15;
    } else {
      frequency = KV.INFO_banner_ad_frequency_secs();
    }

    final double duration = KV.INFO_banner_ad_duration_secs();

    // Now make sure the frequency value ensures the ad is animated in before
    // the next timer callback happens.
    if (frequency - duration < AD_ANIMATION_DURATION * 2) {
      frequency = duration + AD_ANIMATION_DURATION * 2; // Add twice the AD_ANIMATION_DURATION.
    }

    if (mTimer != null) {
      mTimer.cancel();
      mTimer = null;
    }

    mTimer = new Timer(getClass().getSimpleName());
    // Delay and period are in milliseconds, so 15 seconds becomes 15000. The first run comes one
    // full period after scheduling.
    mTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        updateAdAfterTime(duration);
      }
    }, (long) (frequency * 1000), (long) (frequency * 1000));
  }

  // Called on a separate thread to update the ad.
  private void updateAdAfterTime(final double duration) {
  }

  @NonNull
  private Advertising[] getBottomAds() {
    synchronized (mBottomAdsSync) {
      if (mBottomAds == null) {
        mBottomAds = Advertising.getBottomAds();
      }

      return mBottomAds;
    }
  }

  @Nullable
  private Advertising getRandomBottomAd() {
    final Advertising[] bottomAds = getBottomAds();
    // Returns null when there are no ads.
    return (bottomAds.length > 0) ? bottomAds[mRandom.nextInt(bottomAds.length)] : null;
  }

}
