package com.selbero.azimov.controllers;

import android.app.Activity;
import android.os.Bundle;

import com.selbero.azimov.interfaces.ActionBarProgressController;
import com.selbero.azimov.util.Log;

public class ActionBarProgressControllerImpl implements ActionBarProgressController {

    private static final String TAG = ActionBarProgressController.class.toString();
    private final Activity mActivity;

    // only one controller should be active at any time
    private static ActionBarProgressControllerImpl mLiveInstance = null;

    // when starting the progress bar you get a token
    private static int mToken =0;

    // when stopping the progress bar we need to use a token
    // if an older token is given we should not stop progress bar
    private static int mLastReturnedToken =0;

    // each controller needs to know when the aciton bar was started
    // when using multiple running progress bars only the latest run is valid
    // we need a token system so that when a new progress bar is started
    // the token of all the previous progress bars are discarded
    // when coming back from onStop we need to know if we should show the progress bar again
    // this local toke is used so we know if the operation has finished while the activity was stopped
    private int mLocalToken;


    /**
     * Each call issues a new, higher token and shows the bar on the live instance; pass the token
     * back to stopProgressBar.
     */
    public static int startProgressBarGetToken() {
        mToken++;
        if (mLiveInstance!=null)
            mLiveInstance.showActionBar(mToken);
        return mToken;
    }

    /**
     * Only the newest token hides the bar, so an older task finishing cannot hide it during a
     * newer one. Example: starts return 1 then 2; stop(1) is ignored, stop(2) hides. Once the
     * counter sits at Integer.MAX_VALUE any token is accepted. With no live instance nothing is
     * recorded.
     */
    public static void stopProgressBar(int token)  {
        if (mLiveInstance!=null) {
            if (mToken > token) {
                if (mToken==Integer.MAX_VALUE) {
                    runStopProgressBar(token);
                } else {
                    Log.d(TAG, "Cheating of the token system will not be tolerated");
                }
            } else {
                runStopProgressBar(token);
            }
        }
    }

    private static void runStopProgressBar(int token) {
        mLiveInstance.stopActionBar();
        // Kept so an instance that returns through onStart can tell its run already ended.
        mLastReturnedToken = token;
    }

    private void stopActionBar() {
        mActivity.setProgressBarIndeterminateVisibility(false);
    }

    private void showActionBar(int token) {
        mLocalToken = token;
        mActivity.setProgressBarIndeterminateVisibility(true);
    }

    public ActionBarProgressControllerImpl(Activity activity) {
        activity.setProgressBarIndeterminate(true);
        mActivity = activity;
        // The newest controller takes over the static slot; onStart takes it back.
        mLiveInstance = this;
    }

    @Override
    public void onCreate(Bundle savedState) {

    }

    @Override
    public void onStart() {
        mLiveInstance = this;
        checkTokenStatus();
    }

    private void checkTokenStatus() {
        // The run this activity started ended while it was stopped. Example: local token 3 and
        // last stopped token 3 hides the bar.
        if (mLocalToken <= mLastReturnedToken) {
            mActivity.setProgressBarIndeterminateVisibility(false);
        }
    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onRestore(Bundle savedState) {

    }

    @Override
    public void onSave(Bundle stateToSave) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean onBackPress() {
        return false;
    }
}
