package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.controllers.ActionBarProgressControllerImpl;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Log;

/**
 * Your average DialogFragment
 *
 */
public class AzimovDialog_F extends DialogFragment
	implements AzimovHelper_F.helper, AzimovFragment {

	protected String mGAPageUri;
	protected boolean mGATrackPage = false;
	private int mProgressToken;

	private Handler mHandler = new Handler();
	protected boolean mIsFragmentPaused = false;

	/**
	 * Will return a Nav object (if exists)
	 *
	 * @return Nav object (or null)
	 */
	@Override
	public Nav getNav() {
		return getNavFromArgs();
	}


	/**
	 * Called AFTER views have been created, so that dataset can be done in one-shot
	 *
	 * @param savedInstanceState
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		// Order matters here. initGA runs before the page view check, so subclasses can set
		// mGAPageUri and mGATrackPage there. onFragmentCreated runs before initDataset.
		super.onActivityCreated(savedInstanceState);

		// initialize GA environment
		initGA();
		// launches fragment events
		onFragmentCreated(savedInstanceState);
		// initializes data set
		initDataset(savedInstanceState);
		// insuring that this is done contextually
		if (!TextUtils.isEmpty(mGAPageUri) && mGATrackPage) {
			// Tracked only when both the URI and the flag are set.
			AnalyticsUtils.getInstance().trackPageView(mGAPageUri);
		}

		// register/unregister events
		if (registerBusProviderOnCreateOnDestroy()) {
			// The matching unregister is in onDestroyView.
			BusProvider.getInstance().register(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsFragmentPaused = false;

		// register//unregister
		if (registerBusProviderOnResumeOnPause()) {
			// Paired with the unregister in onPause, so events arrive only while resumed.
			BusProvider.getInstance().register(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mIsFragmentPaused = true;

		// register//unregister
		if (registerBusProviderOnResumeOnPause()) {
			BusProvider.getInstance().unregister(this);
		}
	}


	/**
	 * Called when the fragment has been created
	 *
	 * @param savedInstanceState
	 */
	public void onFragmentCreated(Bundle savedInstanceState) {

	}

	/**
	 * Will be called on data set creation
	 * @param savedInstanceState
	 */
	protected void initDataset(Bundle savedInstanceState) {

	}

	protected void GATrackEvent(String action, String label, int value) {
		if (!TextUtils.isEmpty(mGAPageUri))
			AnalyticsUtils.getInstance().trackEvent(mGAPageUri, action, label, value);
	}


	/**
	 * Initialize GA tracker
	 */
	protected void initGA() {
		// does nothing by default.
	}


	/**
	 * Are we running in a dialog context?
	 * @return yes if we do.
	 */
	public boolean isDialog() {
		// Only true when shown as a dialog. When embedded as a plain fragment there is no Dialog.
		return getDialog() != null;
	}

    /**
     * Create a new instance of DialogFragment
     *
     * @param title
     * @param message
     * @return a DialogFragment with the argument set.
     */
	public static AzimovDialog_F newInstance(String title, String message) {
		
		AzimovDialog_F frag = new AzimovDialog_F();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        frag.setArguments(args);
		
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog dialog;
		// A plain alert is built only when both keys are present. Otherwise the default dialog is
		// used.
		if (getArguments() != null && getArguments().containsKey("title") && getArguments().containsKey("message")) {
			String title = getArguments().getString("title");
			String message = getArguments().getString("message");
			
			dialog = new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setMessage(message)
			.create();
		}
		else {
			dialog = super.onCreateDialog(savedInstanceState);
		}
		
	    return dialog;
	}

	public void showActivityIndicator() {
		// Only the latest token is kept, so a hide call stops the bar started by the most recent
		// call.
		mProgressToken = ActionBarProgressControllerImpl.startProgressBarGetToken();
	}

	public void showActivityIndicators(int nbToShow) {
		// nbToShow is not read, and this behaves like showActivityIndicator.
		mProgressToken = ActionBarProgressControllerImpl.startProgressBarGetToken();
	}

	public void hideActivityIndicator() {
		ActionBarProgressControllerImpl.stopProgressBar(mProgressToken);
	}

	public void hideActivityIndicators() {
		ActionBarProgressControllerImpl.stopProgressBar(mProgressToken);
	}

	public void setSupportProgress(long current, long max) {
		// noop
	}

    /**
     * Default implementation
     *
     * @return false
     */
	public boolean onBackPress() {
		return false;
	}

	/**
	 * Will try to get the Navigation from the arguments
	 *
	 * @return Nav object (or null)
	 */
	protected Nav getNavFromArgs() {
		Nav nav = null;
		Bundle bundle = getArguments();
		if (bundle != null)
		{
			// Navigation is stored as a parcelable Uri under "navigation". With no arguments or no
			// key, the result is null.
			Uri navUri = bundle.getParcelable("navigation");
			if (navUri != null)
			{
				nav = new Nav(navUri);
			}
		}
		return nav;
	}


	public CharSequence getTitle() {
		Nav nav = getNavFromArgs();
		return nav != null ? nav.getTitle() : null;
	}

	/**
	 * Application context, when it makes sense
	 * @return the activity's application context, or the controller's one if the fragment is detached
	 */
	@Override
	public Context getApplicationContext() {
		// getActivity() is null before attach and after detach, and then the controller's context
		// is used.
		return getActivity() != null ? getActivity().getApplicationContext() : Controller.getInstance().getApplicationContext();
	}

	public FragmentPlacement getFragmentPlacement()
	{
		return FragmentPlacement.INDEPENDENT;
	}
	
	/**
	 * Right drawer, when it makes sense
	 * @return right drawer fragment or null
	 */
	public Fragment getRightDrawer() {
		return null;
	}
	/**
	 * Should the fragment register itself on Bus event?
	 * @return yes/no
     */
	public boolean registerBusProviderOnCreateOnDestroy()
	{
		return false;
	}

	public boolean registerBusProviderOnResumeOnPause()
	{
		return false;
	}

	/**
	 * Invalidate the optionsMenu of the embedding activity
	 */
	public void invalidateOptionsMenu() {
		// The activity is null while detached, so nothing is invalidated then.
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (registerBusProviderOnCreateOnDestroy())
		{
			// Otto throws IllegalArgumentException when unregistering an object that is not
			// registered. It is logged here so view teardown still completes.
			try
			{
				BusProvider.unregister(this);
			}
			catch (IllegalArgumentException iae) {
				Log.e(this, "onDestroyView", iae);
			}
		}
	}
}
