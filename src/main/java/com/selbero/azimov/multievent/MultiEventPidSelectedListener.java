package com.selbero.azimov.multievent;

import android.app.Activity;
import android.content.Intent;

import com.selbero.azimov.PidDetails_Activity;
import com.selbero.azimov.fragments.PidDetails_F;
import com.selbero.azimov.model.Pid;

/**
 * Shows the details of the event chosen in the picker.
 */
public class MultiEventPidSelectedListener implements OnPidSelectedListener {

    private final Activity mActivity;

    public MultiEventPidSelectedListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onPidSelected(Pid pid) {
        if (mActivity == null) {
            return;
        }
        Intent intent = new Intent(mActivity, PidDetails_Activity.class);
        intent.putExtra(PidDetails_F.EXTRA_PID_OBJ, pid);
        mActivity.startActivity(intent);
    }
}
