package com.selbero.azimov.fragments.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AzimovDialog_F;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.AnalyticsUtils;

/**
 * Asks the user to confirm the logout (/logout_dialog, drawer logout row), then logs out.
 * The listener, if any, gets true when the user logged out, false when he cancelled.
 */
public class LogoutDialog_Fragment extends AzimovDialog_F {

    private static final String TAG = LogoutDialog_Fragment.class.getSimpleName();

    private OnFinishListener mOnFinishListener;

    public LogoutDialog_Fragment() {
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        mOnFinishListener = onFinishListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.logout_prompt)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyFinish(false);
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsUtils.getInstance().trackEvent("Menu", "Logout", "", 0);
                        AttendeeApi.getInstance().logout(getActivity());
                        notifyFinish(true);
                    }
                })
                .create();
    }

    @SuppressWarnings("unchecked")
    private void notifyFinish(boolean loggedOut) {
        if (mOnFinishListener != null) {
            mOnFinishListener.onFinish(loggedOut);
        }
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.logout);
    }
}
