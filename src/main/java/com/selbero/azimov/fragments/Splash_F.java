package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.R;
import com.selbero.azimov.view.AzimovImageView;

/**
 * Splash screen that tells its host activity when it is attached.
 */
public class Splash_F extends Azimov_F {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception.
		try {
			((OnSplashAttachedListener) activity).OnSplashAttached();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSplashAttachedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_splash, container, false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The image is set again so the drawable is resolved against the new configuration.
		AzimovImageView splashImage = (AzimovImageView) getView().findViewById(
				R.id.splash_image);
		splashImage.setImageResource(R.drawable.splash_xomo);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The view exists by onActivityCreated, so getView is not null here.
		AzimovImageView splashImage = (AzimovImageView) getView().findViewById(
				R.id.splash_image);
		splashImage.setImageResource(R.drawable.splash_xomo);
	}

	/**
	 * This interface lets the hosting Activity know when this fragment has
	 * been attached.
	 */
	public static interface OnSplashAttachedListener {
		public void OnSplashAttached();
	}
}
