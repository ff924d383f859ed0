/*
 * Adapts a picture URL and a click URL into an IBanner that has no text and loads its picture from
 * that URL.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;

public class MultiEventBanner implements IBanner {
	private String mPictureUrl;
	private String mOnClickUrl;

	public MultiEventBanner(String picture_url, String onClick_url) {
		mPictureUrl = picture_url;
		mOnClickUrl = onClick_url;
	}

	@Override
	public int serial() {
		// The class does not override hashCode, so this is the identity hash and two banners with
		// equal URLs get different serials.
		return hashCode();
	}

	@Override
	public String url_link() {
		return mOnClickUrl;
	}

	@Override
	public String pictureUrl() {
		return mPictureUrl;
	}

	@Override
	public String text() {
		return "";
	}

	@Override
	public void loadPicture(Context c, boolean isLandscape,
			boolean isTabletDualPane, FileCache.ListenerBitmap l) {
		// With no picture URL, the listener is handed the bundled multi-event header bitmap.
		if (TextUtils.isEmpty(mPictureUrl)) {
			l.resourceLoaded(null,
					BitmapFactory.decodeResource(c.getResources(),
							R.drawable.multievent_header), false);
		}

		ImageUtil.LoadBitmapFromUrl.with(c, mPictureUrl, l).run();
	}

	@Override
	public String getTypeName() {
		return "multi-event banner";
	}
}
