/*
 * Lists the image assets in the Slideshow asset folder and shows them in a ViewPager, one
 * ImageView_F page per asset. onCreate fills mGalleryItems before any view exists, and the adapter
 * set in onActivityCreated reads that array for the page count and for each page's "asset"
 * argument.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.R;
import com.selbero.azimov.util.Log;

import java.io.File;
import java.io.IOException;

public class Slideshow_F extends Azimov_F {

	/**
	 * Paths relative to the assets root: listing "a.jpg" stores "Slideshow/a.jpg". The array is
	 * not assigned if listing throws.
	 */
	private String[] mGalleryItems;
	private View mLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayout = inflater.inflate(R.layout.fragment_slideshow, container, false);
		return mLayout;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ViewPager pager = (ViewPager) mLayout.findViewById(R.id.pager);
		// The child fragment manager scopes page fragments to this fragment;
		// FragmentStatePagerAdapter may destroy off-screen pages and recreate them through
		// getItem.
		pager.setAdapter(new ScreenSlidePagerAdapter(getChildFragmentManager()));
	}

	/**
	 * Gets all items within the Slideshow directory of the assets
	 */
	protected void initData() {
		try {
			String[] galleryItems = getActivity().getAssets().list("Slideshow");
			mGalleryItems = new String[galleryItems.length];
			for (int i = 0; i < galleryItems.length; i++) {
				mGalleryItems[i] = "Slideshow" + File.separator + galleryItems[i];
			}

		} catch (IOException e) {
			Log.e(this, "initData", e);
		}
	}

	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each call builds a new page fragment, and the asset path travels to it as the
			// "asset" argument.
			Fragment imageFrag = new ImageView_F();

			Bundle myBundle = new Bundle();
			myBundle.putString("asset", mGalleryItems[position]);
			imageFrag.setArguments(myBundle);

			return imageFrag;
		}

		@Override
		public int getCount() {
			return mGalleryItems.length;
		}
	}
}
