/*
 * Plays one video from a URL in the fragment arguments, in a VideoView with standard media
 * controls. initDataset reads the URL and calls playVideo, which attaches the controller, sets the
 * URI and shows a loading view until the player is prepared. Playback starts in onResume and
 * pauses in onPause, and the activity is told of completion if it implements OnCompletionListener.
 */
package com.selbero.azimov.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.selbero.azimov.R;

/**
 * Video player fragment
 */
public class VideoPlayer_F extends Azimov_F {
	static final String TAG = "VideoPlayer_F";

	private String mVideoUrl;
	private VideoView mVideoView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.videoplayer, container, false);
	}

	@Override
	protected void initDataset(Bundle savedInstanceState) {
		mVideoView = (VideoView) getView().findViewById(R.id.surface_view);

		Bundle data = getArguments();
		if (data != null && data.containsKey("com.selbero.azimov.constants.Constants.KEY_URL")) {
			mVideoUrl = data.getString("com.selbero.azimov.constants.Constants.KEY_URL");
		}

		playVideo();
	}

	protected void playVideo() {
		// Starting the video
		final Uri uri = Uri.parse(mVideoUrl);

		MediaController mediaController = new MediaController(mVideoView.getContext());
		// this will show the controller over the video view that we pass to it
		mediaController.setAnchorView(mVideoView);

		mVideoView.setMediaController(mediaController);
		mVideoView.setVideoURI(uri);

		// Hides the loading view that playVideo shows as its last step.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

			@Override
			public void onPrepared(MediaPlayer mp) {
				// hide the progress bar
				toggleLoadingView(false);

			}

		});

		mVideoView.requestFocus();

		// Completion goes to the activity only when it implements the listener; otherwise no
		// completion listener is set.
		if (getActivity() instanceof MediaPlayer.OnCompletionListener) {
			mVideoView.setOnCompletionListener((MediaPlayer.OnCompletionListener) getActivity());
		}

		toggleLoadingView(true);
	}

	private void toggleLoadingView(boolean show) {
		final View view = getView();

		// toggle loading view
		View loading = view.findViewById(R.id.loading);
		loading.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// If the video is not prepared yet, VideoView begins playback once it is.
		mVideoView.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		mVideoView.pause();
	}

}
