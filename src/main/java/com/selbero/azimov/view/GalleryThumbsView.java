/*
 * Builds a row of three photo thumbnails whose images come from a provider class named by a string
 * and created through its static getInstance(Context) method. Once shown, the thumbs are filled
 * from the provider, and a repeating task swaps one thumb every three seconds, going left, center,
 * right and back to left. Bitmaps found by the provider callbacks reach the views only as messages
 * to mHandler, which fades the thumb in and tags it with the photo position. A tapped thumb asks
 * the provider to open that position. Rotation runs only between onResume and onPause.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.GalleryHeaderThumbsListener;
import com.selbero.azimov.interfaces.GalleryHeaderThumbsProvider;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Shows three gallery thumbs that are periodically replaced by the next photo
 * of a provider loaded by class name.
 */
public class GalleryThumbsView extends RelativeLayout {

	private static final String TAG = GalleryThumbsView.class.getCanonicalName();
	private GalleryHeaderThumbsProvider mImageProvider;
	/**
	 * TOTAL_THUMBS is a static field, so it is already 3 when this instance initializer sizes the
	 * array.
	 */
	private ImageView[] mImageViews = new AzimovImageView[TOTAL_THUMBS];
	private static int TOTAL_THUMBS = 3;
	private Context mContext;

	/**
	 * INTERVAL OF IMAGE CHANGE IN SECS
	 */
	private static final int CHANGE_INTERVAL = 3;
	private static final int FADE_DURATION = 1 * 1000;

	private static final int MSG_UPDATE_THUMB = 0;

	/**
	 * Each getInstance call overwrites this, and the update task stops once it is null.
	 */
	private static GalleryThumbsView mInstance;

	/**
	 * Built on the thread that creates the view, so every thumb change made in handleMessage runs
	 * on that thread's looper.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_UPDATE_THUMB:
				ThumbUpdater u = (ThumbUpdater) msg.obj;
				GalleryThumbsView.this.addAnimation(mImageViews[u.index]);

				// The tag holds the provider's photo position so that the click listener can open
				// the matching detail.
				mImageViews[u.index].setTag(u.position);
				mImageViews[u.index].setImageBitmap(u.thumb);
				break;
			}
		}
	};
	private int mIndex;
	private Runnable mUpdateTask;

	/**
	 * If the provider class is missing or its getInstance call fails, nothing is inflated and
	 * mUpdateTask stays null, so onResume starts no rotation.
	 */
	private GalleryThumbsView(Context context, String providerClass) {
		super(context);

		mContext = context;

		Class<?> provider = Util.getClassFromString(providerClass);

		if (provider != null) {
			try {
				Class[] partypes = { Context.class };
				Method method = provider.getMethod("getInstance", partypes);
				mImageProvider = (GalleryHeaderThumbsProvider) method.invoke(
						provider, context);
			} catch (NoSuchMethodException e) {
				Log.e(this, "GalleryThumbsView " + providerClass, e);
				return;
			} catch (InvocationTargetException e) {
				Log.e(this, "GalleryThumbsView " + providerClass, e);
				return;
			} catch (IllegalAccessException e) {
				Log.e(this, "GalleryThumbsView " + providerClass, e);
				return;
			}

			LayoutInflater inflater = LayoutInflater.from(context);

			View v = inflater.inflate(R.layout.gallery_thumbs, null, false);

			mImageViews[0] = (ImageView) v
					.findViewById(R.id.gallery_thumb_left);
			mImageViews[1] = (ImageView) v
					.findViewById(R.id.gallery_thumb_center);
			mImageViews[2] = (ImageView) v
					.findViewById(R.id.gallery_thumb_right);

			RelativeLayout.LayoutParams lp_t = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			lp_t.addRule(RelativeLayout.CENTER_IN_PARENT);

			addView(v, lp_t);

			for (int i = 0; i < TOTAL_THUMBS; i++) {
				mImageViews[i].setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {

						// The tag is set only once a first photo has loaded, so a tap before that
						// does nothing.
						if (view.getTag() == null
								|| !(view.getTag() instanceof Integer))
							return;

						mImageProvider.launchDetailViewInContext(
								(Integer) view.getTag(), mContext);
					}
				});
				updatePhoto(i);
			}

			// Example: with mIndex at 2, the task updates the right thumb, wraps mIndex to 0 and
			// runs again 3000 ms later.
			mUpdateTask = new Runnable() {

				@Override
				public void run() {
					if (mInstance == null)
						return;
					updatePhoto(mIndex);
					mIndex++;
					if (mIndex >= TOTAL_THUMBS) {
						mIndex = 0;
					}

					// Removing pending copies first keeps a single chain of posts, so the rotation
					// does not speed up.
					mHandler.removeCallbacks(mUpdateTask);
					mHandler.postDelayed(mUpdateTask, 1000 * CHANGE_INTERVAL);

				}
			};
		} else {
			Log.e(this, "Class not found: " + providerClass);
		}
	}

	public static synchronized GalleryThumbsView getInstance(Context context,
			String providerClass) {
		mInstance = new GalleryThumbsView(context, providerClass);

		return mInstance;
	}

	private Context getViewContext() {
		return mContext;
	}

	private void setViewContext(Context context) {
		this.mContext = context;
	}

	/**
	 * Example: getBitmapFromUrl returns a bitmap at once when the image is ready. Otherwise it
	 * returns null, and the listener later loads the image again with no listener. Either way the
	 * result is posted to mHandler.
	 */
	private void updatePhoto(final int index) {
		mImageProvider.getNextPhotoUrl(new GalleryHeaderThumbsListener() {

			@Override
			public void onPhotoUrl(final String url, final int position) {
				if (TextUtils.isEmpty(url))
					return;

				Bitmap image = ImageUtil.getBitmapFromUrl(url,
						new FileCache.Listener() {

							@Override
							public void resourceLoaded(String uri,
									File fileDownloaded, String error,
									boolean requestInView) {
								Message msg = mHandler.obtainMessage();
								msg.what = MSG_UPDATE_THUMB;
								msg.obj = new ThumbUpdater(index, position,
										ImageUtil.getBitmapFromUrl(url, null));
								mHandler.sendMessage(msg);
							}
						});
				if (image != null) {
					Message msg = mHandler.obtainMessage();
					msg.what = MSG_UPDATE_THUMB;
					msg.obj = new ThumbUpdater(index, position, image);
					mHandler.sendMessage(msg);
				}
			}
		});

	}

	/**
	 * Fades the given thumb in.
	 * 
	 * @param i
	 *            the thumb view
	 */
	private void addAnimation(ImageView i) {
		// The thumb starts at 30% opacity and reaches full opacity after FADE_DURATION, which is
		// 1000 ms. Fill-after keeps it opaque once the fade ends.
		final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.3f, 1.0f);
		fadeInAnimation.setDuration(FADE_DURATION);
		fadeInAnimation.setFillAfter(true);
		i.startAnimation(fadeInAnimation);

	}

	/**
	 * HOLDER TO UPDATE THE THUMB
	 */
	private class ThumbUpdater {

		/**
		 * index picks the ImageView (0 is left, 1 center, 2 right), and position is the provider's
		 * photo position used for clicks.
		 */
		public ThumbUpdater(int Index, int Pos, Bitmap bp) {
			index = Index;
			position = Pos;
			thumb = bp;
		}

		int index;
		int position;
		Bitmap thumb;
	}

	public void onResume() {
		// Posts with a delay rather than running at once, because the constructor already filled
		// all three thumbs.
		if (mUpdateTask != null) {
			mHandler.removeCallbacks(mUpdateTask);
			mHandler.postDelayed(mUpdateTask, 1000 * CHANGE_INTERVAL);
		}
	}

	public void onPause() {
		mHandler.removeCallbacks(mUpdateTask);
	}

}
