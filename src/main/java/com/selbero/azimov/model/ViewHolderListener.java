package com.selbero.azimov.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;

import java.io.File;

/**
 * Utility Class which handle default image displaying. To work properly this
 * object will provide the view where the image should be displayed its progress
 * view and the activity which triggers the operation
 * 
 */
public class ViewHolderListener implements FileCache.Listener {

	private Activity mActivity;
	public ImageView imageView;
	public ImageView progressView;
	public Bitmap bitmap;

	/**
	 * Default constructor
	 * 
	 * @param activity
	 *            the activity which the background work is running into
	 */
	public ViewHolderListener(Activity activity) {
		mActivity = activity;
	}

	/**
	 * fileDownloaded and errorMsg are ignored, and the bitmap is looked up by URL whatever the
	 * outcome.
	 */
	@Override
	public void resourceLoaded(String targetUrl, File fileDownloaded,
			String errorMsg, boolean newThread) {
		bitmap = ImageUtil.getBitmapFromUrl(targetUrl, null);
		displayImage();
	}

	public void displayImage() {
		// Views are touched only through runOnUiThread. Without an activity, nothing is displayed,
		// but the bitmap is still kept.
		if (mActivity != null) {
			mActivity.runOnUiThread(ImageUtil.makeBitmapDisplayer(imageView,
					bitmap, progressView));
		}
	}
};
