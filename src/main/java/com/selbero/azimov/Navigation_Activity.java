package com.selbero.azimov;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.fragments.DynamicDetails_F;
import com.selbero.azimov.fragments.VideoPlayer_F;
import com.selbero.azimov.geofence.SimpleGeofence;
import com.selbero.azimov.interfaces.OnBackPressListener;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.otto.OnProgressRunning;
import com.selbero.azimov.model.userData.FeedbackAnswers;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.EventbriteApi;
import com.selbero.azimov.services.VideoReceiveTransitionsIntentService;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NavUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for Navigation Bar Activity
 *
 */
public class Navigation_Activity extends Azimov_Activity implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener{

	public static final String CONFIG_video_geofences = "config_video_geofences";
	public static final String ARGS_DEEP_LINK = "ARGS_DEEP_LINK";
	private static final String TAG = "com.selbero.azimov.Navigation_Activity";
	public static final String ARGS_FRAGMENT_CLASS_TO_OPEN = "ARGS_FRAGMENT_CLASS_TO_OPEN";
	private static final String PREFS_ALREADY_PLAYED_VIDEO = "prefs_already_played_video";
	private static final String EXPIRATION = "expirationTimestamp";
	private static final String LONG = "long";
	private static final String LAT = "lat";
	private static final String TRANSITION = "transition";
	// configuration: show rating dialog after days
	private static final double DAYS_BEFORE_RATE_REQUEST = 4.0d;
	// shared preference: install time
	private static final String PREF_RATE_APP_INSTALL_TIME = "rate_app_install_time";
	// shared preference: dialog shown
	private static final String PREF_RATE_APP_DIALOG_SHOWN = "rate_app_dialog_shown";

	private enum Transitions {
		enter(Geofence.GEOFENCE_TRANSITION_ENTER),
		exit(Geofence.GEOFENCE_TRANSITION_EXIT),
		dwell(Geofence.GEOFENCE_TRANSITION_DWELL);

		private final int transition;

		Transitions(int transition) {
			this.transition = transition;
		}

		public int getTransition() {
			return this.transition;
		}
	}

	private boolean mLocationConnectionInProgress = false;

	private List<Geofence> mCurrentGeofences;

	// broadcast action related to playing video
	private static final String BROADCAST_PLAY_VIDEO = "broadcast_play_video";

	// reference to singleton
	private static Navigation_Activity sInstance;

	// weak reference to the OnBackPressListener hooked into the back press
	private static WeakReference<OnBackPressListener> mWeakBackPressListenerStack;

	// flag which informs whether activity is visible or not
	private boolean mIsActivityVisible;

	@Subscribe
	public void OnProgressChanged(OnProgressRunning message) {
		if (message.mProgressRunning) {
			showActivityIndicator();
		} else {
			hideActivityIndicators();
		}
	}

	/**
	 * Sets back press listener
	 *
	 * @param listener
	 * @return the previously set listener, if still alive
	 */
	public OnBackPressListener setBackPressListener(OnBackPressListener listener) {
		OnBackPressListener oldListener = null;
		if (mWeakBackPressListenerStack != null) {
			oldListener = mWeakBackPressListenerStack.get();
		}
		mWeakBackPressListenerStack = new WeakReference<OnBackPressListener>(listener);
		return oldListener;
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onAttendeeProfileUpdated(AttendeeApi.OnAttendeeProfileUpdated message) {
		refreshMenuDrawer();
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onAttendeeLogout(AttendeeApi.OnAttendeeLogout message) {
		refreshMenuDrawer();
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onAttendeeLogin(AttendeeApi.OnAttendeeLogin message) {
		refreshMenuDrawer();
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onRequiredFeedbackChanged(FeedbackAnswers.OnRequiredFeedbackChanged message) {
		if (NavigationTabs.getInstance(getApplicationContext()).hasFeedbackList()) {
			refreshMenuDrawer();
		}
	}

	/**
	 * Register to this event, so that state of the menu icons
	 * where sessions suggestion list exists is properly loaded
	 *
	 * @param message
	 */
	@SuppressWarnings("unused")
	@Subscribe
	public void onOnAttendeeDbReady(AttendeeApi.OnAttendeeDbReady message) {
		refreshMenuDrawer();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
	}

	@Override
	protected void onCreateActivity(Bundle savedInstanceState) {
		super.onCreateActivity(savedInstanceState);

		if (savedInstanceState == null) {
			showFragment();
		}
	}

	private void showFragment() {
		Bundle extras = getIntent().getExtras();

		Fragment fragment = null;
		if (extras != null && extras.containsKey(ARGS_FRAGMENT_CLASS_TO_OPEN)) {
			// 1) if a fragment class name is provided, instantiate it
			fragment = Util.getFragmentFromString(extras.getString(ARGS_FRAGMENT_CLASS_TO_OPEN), null);
			// clean up
			extras.remove(ARGS_FRAGMENT_CLASS_TO_OPEN);
		}

		// 2) if none, lets take first fragment from navigation
		if (fragment == null) {
			fragment = NavigationTabs.getInstance(getApplicationContext()).getFirstFragment();
		}

		if (extras != null && fragment != null) {
			Bundle fragmentArguments = fragment.getArguments();
			if (fragmentArguments != null) {
				extras.putAll(fragmentArguments);
			}
			fragment.setArguments(extras);
		}

		if (fragment != null) {
			addFragment(fragment);
		}

		// check if we need to show tutorial
		if (Prefs.getInstance().get("show_tutorial", false)) {
			// Launch tutorial
			try {
				String tutorialFragmentName = Settings.getString("CONFIG_tutorial_fragment");
				Fragment tutorialFragment = (Fragment) Class.forName(tutorialFragmentName).newInstance();
				if (tutorialFragment != null) {
					addFragment(tutorialFragment);
					// show it just once
					Prefs.getInstance().put("show_tutorial", false);
				}
			} catch (InstantiationException instantiationException) {
				Log.e(TAG, "showFragment", instantiationException);
			} catch (IllegalAccessException illegalAccessException) {
				Log.e(TAG, "showFragment", illegalAccessException);
			} catch (ClassNotFoundException classNotFoundException) {
				Log.e(TAG, "showFragment", classNotFoundException);
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		showFragment();
	}

	@Override
	public void onBackPressed() {
		// let the registered listener consume the back press first
		if (mWeakBackPressListenerStack != null) {
			OnBackPressListener onBackPressListener = mWeakBackPressListenerStack.get();
			if (onBackPressListener != null && onBackPressListener.onBackPress()) {
				return;
			}
		}

		// check whether we are on fullscreen map
		Fragment currentFragmentOnStack = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (currentFragmentOnStack != null && currentFragmentOnStack.getChildFragmentManager() != null) {
			Fragment currentFragmentInFragment = currentFragmentOnStack.getChildFragmentManager()
					.findFragmentById(com.selbero.azimov.R.id.layout);
			if (currentFragmentInFragment != null && currentFragmentInFragment instanceof DynamicDetails_F) {
				if (((DynamicDetails_F) currentFragmentInFragment).isFullScreenMap()) {
					((DynamicDetails_F) currentFragmentInFragment).hideFullScreenMap();
					return;
				}
			}
		}

		// nested fragment back key handling
		if (currentFragmentOnStack != null && currentFragmentOnStack.getChildFragmentManager() != null
				&& currentFragmentOnStack.getChildFragmentManager().getBackStackEntryCount() > 0) {

			currentFragmentOnStack.getChildFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Show fragment in root view
	 *
	 * @param fragment
	 */
	@Deprecated
	public static void addFragment(final Fragment fragment) {
		Nav nav = Nav.byClassName(fragment.getClass());
		if (nav == null) {
			// a class without a Nav path is shown under a path named after it
			nav = new Nav("/" + fragment.getClass().getSimpleName());
		}
		// the fragment keeps its arguments and gets the nav the screens read their title from
		Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
		NavUtil.insertNavToBundle(nav, args);
		fragment.setArguments(args);
		BusProvider.post(new ReplaceInfo(nav, fragment));
	}


	@Override
	protected boolean registerBusProviderOnCreateOnDestroy() {
		return true;
	}

	/**
	 * Remove the last fragment on the stack
	 *
	 * @param activity required parameter
	 */
	public static void removeLastFragment(final FragmentActivity activity) {
		removeLastFragments(activity, 1);
	}

	/**
	 * Removes the last x-number of fragments on the stack
	 *
	 * @param nbFragmentsToRemove
	 * @param activity
	 */
	public static void removeLastFragments(final FragmentActivity activity, int nbFragmentsToRemove) {
		if (activity != null) {
			final FragmentManager fm = activity.getSupportFragmentManager();

			while (nbFragmentsToRemove-- > 0) {
				fm.popBackStack();
			}
			fm.executePendingTransactions();
		}
	}

	@Override
	protected void onStop() {
		// unregister receiver
		LocalBroadcastManager. getInstance(this).unregisterReceiver(playGeoVideoReceiver);
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// sync user data
		AttendeeApi.getInstance().syncAllUserData(this);
		if(EventbriteApi.isEnabled()) {
			EventbriteApi.getInstance().sync(getApplicationContext());
		}

		requestToRateApp(this);

		LocalBroadcastManager. getInstance(this).registerReceiver(playGeoVideoReceiver, new IntentFilter(BROADCAST_PLAY_VIDEO));
	}

	private BroadcastReceiver playGeoVideoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			shouldPlayVideo();
		}
	};

	/**
	 * Request user to rate this app (the main screens ask on start)
	 */
	static void requestToRateApp(Azimov_Activity activity) {
		Boolean alreadyShown = Prefs.getInstance().get(PREF_RATE_APP_DIALOG_SHOWN, false);
		if (alreadyShown) {
			return;
		}

		// first install time - milliseconds
		long installTime = Prefs.getInstance().get(PREF_RATE_APP_INSTALL_TIME, 0l);
		// current time - milliseconds
		long currentTime = System.currentTimeMillis();
		if (installTime <= 0) {
			// on the first time remember install time
			Prefs.getInstance().put(PREF_RATE_APP_INSTALL_TIME, currentTime);
			// no logic to perform further more
			return;
		}
		// get the configured value for days before request for Review
		double daysBeforeRate = Settings.getDouble("CONFIG_rate_this_app_days", DAYS_BEFORE_RATE_REQUEST);
		// install time + x days - number of milliseconds in days before rating
		// is accessible
		double dayBefore = installTime + (daysBeforeRate * 24 * 60 * 60 * 1000);

		if (dayBefore < currentTime) {
			DialogFragment dialog = Util.getRatingDialog(activity);
			if (dialog != null) {
				dialog.show(activity.getSupportFragmentManager(), "rating");
				Prefs.getInstance().put(PREF_RATE_APP_DIALOG_SHOWN, true);
			}
		}
	}

	/**
	 * Called when startActivityForResult on this Activity is resumed with some extras.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// forward the result to the current fragment
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (currentFragment != null) {
			currentFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		enableVideoGeofence();
	}

	@Override
	public void onDisconnected() {
		mLocationConnectionInProgress = false;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e(TAG, "Connection failed");
	}

	@Override
	protected void onResume() {
		super.onResume();
		shouldPlayVideo();
		mIsActivityVisible = true;
	}


	@Override
	protected void onPause() {
		super.onPause();
		mIsActivityVisible = false;
	}

	public boolean isActivityVisible() {
		return mIsActivityVisible;
	}


	private void shouldPlayVideo() {
		// check if already played video
		boolean played = Prefs.getInstance().get(PREFS_ALREADY_PLAYED_VIDEO, false);
		if (!played) {
			boolean play = false;
			// check when we should play video
			JSONArray videoJson = Settings.getJSONArray(CONFIG_video_geofences);
			if(videoJson != null && videoJson.length() > 0) {
				JSONObject currentGeo = videoJson.optJSONObject(0);
				if(currentGeo != null) {
					long startTime = currentGeo.optLong("startTimestamp", -1);
					if(System.currentTimeMillis() > startTime && startTime > 0) {
						play = Prefs.getInstance().get("play_video", false);
					}
					if(play) {
						// reset the pending play request
						Prefs.getInstance().put("play_video", false);
						// set prefs to remember user has already played a video
						Prefs.getInstance().put(PREFS_ALREADY_PLAYED_VIDEO, true);
						// launch video
						VideoPlayer_F videoPlayer = new VideoPlayer_F();
						Bundle args = new Bundle();


						int id = this.getResources().getIdentifier("welcome_video", "raw", this.getApplication().getPackageName());
						args.putString("com.selbero.azimov.constants.Constants.KEY_URL", "android.resource://" + this.getApplication().getPackageName() + "/" + id);
						videoPlayer.setArguments(args);
						// launch fragment
						Navigation_Activity.addFragment(videoPlayer);
					}
				}
			}
		}
	}

	private void enableVideoGeofence() {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
			addGeofences();
		}
	}

	private void addGeofences() {
		getVideoGeofences();
	}

	private PendingIntent getVideoTransitionPendingIntent() {
		Intent intent = new Intent(this, VideoReceiveTransitionsIntentService.class);
		return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private List<Geofence> getVideoGeofences() {

		List<Geofence> videoFenceList = new ArrayList<Geofence>();

		JSONArray videoJson = Settings.getJSONArray(CONFIG_video_geofences);

		for (int i = 0; i < videoJson.length(); i++) {
			JSONObject geoJson = videoJson.optJSONObject(i);
			if (geoJson == null) {
				continue;
			}
			try {
				double lat = geoJson.getDouble(LAT);
				double lon = geoJson.getDouble(LONG);
				float radius = Float.parseFloat(geoJson.getString("radius"));
				long expiration = geoJson.getLong(EXPIRATION);
				String id = geoJson.getString("id");
				String transitionString = geoJson.optString(TRANSITION, "");
				int transition = getTransitionFromString(transitionString);
				SimpleGeofence videoFence = new SimpleGeofence(id, lat, lon, radius, expiration, transition);
				videoFenceList.add(videoFence.toGeofence());
			} catch (JSONException exception) {
				Log.e(TAG, "getVideoGeofences", exception);
			}
		}
		return videoFenceList;
	}

	private int getTransitionFromString(String transitionString) {
		Transitions transitions;
		try {
			transitions = Transitions.valueOf(transitionString);
		} catch (Exception exception) {
			Log.e(TAG, "getTransitionFromString", exception);
			// set enter as default
			transitions = Transitions.enter;
		}

		return transitions.getTransition();
	}

	public static void showCrouton(String msg) {
		ViewUtil.displayMsgOnUI(sInstance, msg, Style.INFO);
	}

	public static Navigation_Activity getInstance() {
		return sInstance;
	}
}
