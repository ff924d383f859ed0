/*
 * Loads the banner serials for one page from the local database on a background thread, picks a
 * random start position, then on the UI thread sets up the ImageSwitcher's view factory, slide
 * animations, click tracking and layout listener. startAds waits for that load thread, then
 * schedules a fixed-rate task that advances the position, records an impression and asks the
 * banner to load its picture; the bitmap comes back through fileDownloadListener and is posted to
 * the switcher. stopAds cancels the task and shuts the scheduler down. mAds, mCurrentAdPosition
 * and mAdStarted are shared between the load thread, the timer thread and the UI thread.
 */
package com.selbero.azimov.controllers;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.AdControllerObserver;
import com.selbero.azimov.model.Ad;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.IBanner;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.ResizableImageView;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * AdController will load a list of ads to be displayed on the view. It cycles trough the 
 * list of ads shown displaying them in a queue every X seconds.
 */
public class AdController {

	private static final String TAG = AdController.class.toString();
	public static final String TABLE_NAME = "advertising_banners";
	public static final String LINKS_TABLE_NAME = "advertising_links";
	private boolean isImageSet;
    /**
     * Replaced as a whole by the load thread; read by the timer task and the click listener.
     */
    public ArrayList<IBanner> mAds = new ArrayList<IBanner>();
    /**
     * Non-null only while a rotation is scheduled; startAds treats null as not running.
     */
    private ScheduledFuture <?> mFutureToCancel;
    private ScheduledExecutorService mScheduler;
    private ImageSwitcher mSwitcher;
    /**
     * Index into mAds of the banner shown or being loaded.
     */
    private int mCurrentAdPosition = 0;
	private Context mContext = Controller.getContext();
	private AdControllerObserver mObserver;
	private final Animation mHideAnimation;
	/**
	 * Null when the page was Page.empty and no load was started.
	 */
	private Thread mLoadBanners;
	/**
	 * Set by startAds before scheduling and cleared by stopAds, so startAds schedules at most once
	 * between stops.
	 */
	private boolean mAdStarted;

	
	private FileCache.ListenerBitmap fileDownloadListener = new FileCache.ListenerBitmap() {
		
		@Override
		public void resourceLoaded(String uri, final Bitmap fileDownloaded,
				boolean newThread) {
			
			// A failed download leaves the current image in place.
			if(fileDownloaded == null) {
				return;
			}
			 
			// post queues the update on the switcher's UI thread, whatever thread delivered the
			// callback.
			mSwitcher.post(new Runnable() {
				
				@Override
				public void run() {
					Drawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), fileDownloaded);

					if (mSwitcher != null) {
						mSwitcher.setImageDrawable(bitmapDrawable);
						isImageSet = true;
					}
				}
			});
		}
	};
	
	/**
	 * Runnable which will change the current ad on a scheduled basis. Specified under
	 * "info_banner_ad_duration_secs" key-value.
	 */
	private Runnable mSwitchRunnable = new Runnable() {
		
		@Override
		public void run() {
			// stopAds cancels with interruption, so a tick that is interrupted before it starts
			// does nothing.
			if (Thread.currentThread().isInterrupted())
				return;
			
			if (mAds.isEmpty()) {
				return;
			}
			// Advances with wrap-around: with 3 ads, position 2 moves to 3 and is reset to 0. The
			// first tick runs at once, so the first ad shown is the one after the random start.
			mCurrentAdPosition++;
			if (mCurrentAdPosition >= mAds.size()) {
				mCurrentAdPosition = 0;
			}
			
			loadAd();
			// With a single ad, rotation stops after that ad has been loaded once.
			if(mAds.size() < 2) {
				stopAds();
			}
		}
	};

    private View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Reports the switcher's new height, e.g. top 0 and bottom 150 give 150.
            mObserver.onNewAdShown(bottom - top);
        }
    };

	public AdController(Page page, ImageSwitcher switcher, AdControllerObserver observer) {
		mHideAnimation = AnimationUtils.loadAnimation(Controller.getContext(), R.anim.ad_slide_out_top);
		mHideAnimation.setAnimationListener(getAnimationListener());
		// mScheduler is non-null from here on, which stopAds needs when it calls shutdown.
		mScheduler = Executors.newScheduledThreadPool(1);
		mSwitcher = switcher;
		mObserver = observer;
		initAdController(page);
	}

    public void startAds() {
        
    	// Runs on its own thread because join blocks until the banners are loaded. The lock below
    	// is taken on the new Runnable itself, so it is per call; initTimer is synchronized on the
    	// controller.
    	new Thread(new Runnable() {
			@Override
			public void run() {
				
				synchronized(this) {
					
					try {
						if(mLoadBanners != null) {
							// Waiting here means mAds is filled before initTimer checks
							// hasBanners.
							mLoadBanners.join();
						}
					
						// Schedules only when no task is pending or the previous scheduler was
						// shut down by stopAds.
						if (mScheduler.isShutdown() || mFutureToCancel == null) {
							// Check if the Ads are already running. If its the case,
							// don't re-run them.
							if(mAdStarted == false) {
								mAdStarted = true;
								initTimer();
							}
						}
						
					} catch(InterruptedException iE) {
						// If interrupted while waiting, rotation is not started.
						iE.printStackTrace();
					}
				}
			}
		}).start();
    }

	/** Load the resource of the current ad */
    protected void loadAd() {

    	// Orientation and the is_dual flag are passed on so the banner can choose which picture to
    	// load.
    	boolean isLandscape = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    	boolean isTablet = mContext.getResources().getBoolean(R.bool.is_dual);
    	IBanner banner = mAds.get(mCurrentAdPosition);

    	// An impression is recorded on every tick, before the picture has arrived.
    	trackBanner(banner, "Impression");
    	banner.loadPicture(mContext, isLandscape, isTablet, fileDownloadListener);
	}

    private void trackBanner(IBanner banner, String action) {
        String label = banner.text();
        Analytics.getInstance().trackEvent("Advertising/Banners", action, label);
    }

	public void showAd(boolean show) {
		if (show) {
			mSwitcher.setVisibility(View.VISIBLE);
			mSwitcher.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.ad_slide_in_top));
		}
		else {
			// Hidden at once with GONE; the hide animation's end listener then sets INVISIBLE.
			mSwitcher.setVisibility(View.GONE);
			mSwitcher.startAnimation(mHideAnimation);
		}
	}

	/** Initialize a brand new banner controller  */
	public void initAdController(final Page page) {
		// For Page.empty nothing is loaded, so mAds stays empty and no ads are ever scheduled.
		if (pageIsValid(page)) {
			
			Runnable loadBanners = new Runnable() {
				
				@Override
				public void run() {
					mAds = getBannersForPage(page);
					Random rand = new Random();
					// Random start only when there is at least one banner; nextInt(0) would throw.
					if (mAds.size() > 0)
						mCurrentAdPosition = rand.nextInt(mAds.size());

					// The switcher is set up on the UI thread, after mAds is known, since the
					// animations depend on its size.
					Util.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							initSwitcher();
						}
					});
				}
			};
			
			mLoadBanners = new Thread(loadBanners);
			mLoadBanners.start();
		}
	}

	protected Animation.AnimationListener getAnimationListener() {
		Animation.AnimationListener l = new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				mSwitcher.setVisibility(View.INVISIBLE);

			}

			public void onAnimationRepeat(Animation animation) {
			}
		};
		return l;
	}

	private boolean hasBanners() {
		return mAds.size() > 0;
	}

	private boolean pageIsValid(Page page) {
		return page != Page.empty;
	}

	/** Start the timer that rotates the ads */
	private synchronized void initTimer() {
		// Without banners nothing is scheduled and mFutureToCancel stays null.
		if (hasBanners()) {
			// A fresh scheduler each time, since stopAds shuts down the previous one.
			mScheduler = Executors.newScheduledThreadPool(1);
			// Period is display time plus animation time: with defaults 5000 + 1000 = 6000 ms;
			// first run after no delay.
			mFutureToCancel = mScheduler.scheduleAtFixedRate(mSwitchRunnable, 0, getBannerAdDurationMs() + getBannerAdAnimationDurationMs(), TimeUnit.MILLISECONDS);
		}
	}

	private void initSwitcher() {
		// Adding In & Out animation only if there is more than one ad
		if (mAds.size() < 2) 
		{
			mSwitcher.setInAnimation(null);
			mSwitcher.setOutAnimation(null);
		}
		else
		{
			mSwitcher.setInAnimation(inFromRightAnimation(getBannerAdAnimationDurationMs()));
			mSwitcher.setOutAnimation(outToLeftAnimation());
		}
		mSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

			public View makeView() {

				ImageView myView = new ResizableImageView(mContext, null);

				// Each switcher view is capped at 100 dp high and spans the parent's width.
				int pixels = Util.dpToPixel(100);
				myView.setMaxHeight(pixels);
				myView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
				return myView;
			}
		});
		
		mSwitcher.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the link of the ad at the current position when clicked.
				IBanner banner = mAds.get(mCurrentAdPosition);
				trackBanner(banner, "Click Through");
				Util.OpenWebSite.with(mContext, banner.url_link()).open();
			}
		});

        mSwitcher.addOnLayoutChangeListener(onLayoutChangeListener);
	}

	private Animation inFromRightAnimation(long duration) {

		// Slides in from one parent width to the right back to its place over the given duration.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(duration);
		inFromRight.setInterpolator(new AccelerateDecelerateInterpolator());
		return inFromRight;
	}

	private Animation outToLeftAnimation() {
		// Slides out one parent width to the left over the animation duration setting.
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(getBannerAdAnimationDurationMs());
		outtoLeft.setInterpolator(new AccelerateDecelerateInterpolator());
		return outtoLeft;
	}

	/**
	 * Retrieve Banners to display on the provided Page.
	 * @param page Where the ads are going to be displayed
	 * @return list of banners to display
	 */
	public ArrayList<IBanner> getBannersForPage(final Page page) {
		ArrayList<IBanner> banners;
		// Uses the page-specific join unless the page is events and the links table is missing or
		// empty, in which case every banner is returned.
		if (!page.equals(Page.events) || 
				(SqliteDB.tableExists(Database.getDB(mContext), LINKS_TABLE_NAME) && !DataObject.isTableEmpty(mContext, LINKS_TABLE_NAME))) {
			banners = new ArrayList<IBanner>();

			try { 
				Cursor c;
				// The page bound here is page.toString(), so for favorites it may be
				// "matches-tablet" or "matches-portrait"; LIKE with "banner" and no wildcard
				// matches that type only, ignoring ASCII case in SQLite.
				String sqlQuery = "SELECT serial FROM " + AdController.TABLE_NAME + "  JOIN " + AdController.LINKS_TABLE_NAME + " " +
						"ON serial = serial_ref AND page = ? WHERE ad_type LIKE ? ";

				// Orders by sort_order when that column exists, otherwise by serial.
				if(SqliteDB.fieldExists(Database.getDB(mContext), "advertising_banners", "sort_order")) {
					sqlQuery += "ORDER BY sort_order";
				} else {
					sqlQuery += "ORDER BY serial";
				}

				c = Database.getDB(mContext).query(sqlQuery, new String[] {
						page.toString(),
						"banner"
				});

				if (c != null) {
					while (c.moveToNext()) {
						banners.add(new Ad(c.getInt(0)));
					}
					c.close();
				}
			} catch (Throwable t) {
				// Trap any exception
			}
		}
		else {
			// Get all banners
			banners = getBanners(mContext);
		}
		return banners;
	}

	public static ArrayList<IBanner> getBanners(Context context) {
		ArrayList<IBanner> banners = new ArrayList<IBanner>();
		
		try {
			Cursor c;
			// Every banner row regardless of page.
			String sqlQuery = "SELECT serial FROM " + AdController.TABLE_NAME + " WHERE ad_type LIKE ?1";

			if(SqliteDB.fieldExists(Database.getDB(context), "advertising_banners", "sort_order")) {
				sqlQuery += "ORDER BY sort_order";
			} else {
				sqlQuery += "ORDER BY serial";
			}

			c = Database.getDB(context).query(sqlQuery, new String[]{"banner"});

			if (c != null) {
				while (c.moveToNext()) {
					banners.add(new Ad(c.getInt(0)));
				}
				c.close();
			}
		} catch (Throwable t) {
			// Errors are logged and the list built so far is returned.
			Log.e(TAG + ".getBanners()", t.toString());
		}
		return banners;
	}

	public static int getBannerAdDurationMs() {
		// Setting is in seconds: the default 5 gives 5000 ms.
		return Settings.getInt("info_banner_ad_duration_secs", 5) * 1000;
	}

	public static int getBannerAdAnimationDurationMs() {
		// Setting is fractional seconds: 1.0 gives 1000 ms, 0.25 gives 250 ms.
		return (int)(Settings.getFloat("CONFIG_whatson_banner_animation_sec", 1.0f) * 1000);
	}


	/** Stop displaying the ads */
	public synchronized void stopAds() {
    	// Clearing the flag lets a later startAds schedule again, which builds a new scheduler in
    	// initTimer.
    	mAdStarted = false;
		if (mFutureToCancel != null) {
			// true interrupts a tick that is running, which the switch task checks at its start.
			mFutureToCancel.cancel(true);
			mFutureToCancel = null;
		}
		mScheduler.shutdown();

	}

	/**
	 * Pages that can display advertising.
	 */
	public enum Page {
		events,
		empty,
		matches,
		/**
		 * With CONFIG_advertising_page_matches_enabled on, favorites reads banners stored as
		 * "matches-tablet" in landscape or "matches-portrait" otherwise; with it off it uses
		 * "favorites".
		 */
		favorites {

			@Override
			public String toString() {
				return Settings.getBoolean("CONFIG_advertising_page_matches_enabled", false) ?
						((Controller.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
								"matches-tablet" : "matches-portrait") 
								: super.toString();
			}
		}
	}
}
