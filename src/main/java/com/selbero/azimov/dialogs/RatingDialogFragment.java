package com.selbero.azimov.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.selbero.azimov.R;
import com.selbero.azimov.fragments.About_F;
import com.selbero.azimov.model.Prefs;

/**
 * Asks the user, some days after the install, to rate the app in the market. Once the
 * market was opened ("market_opened") or refused, the dialog is not offered again.
 */
public class RatingDialogFragment extends DialogFragment {

    private static final String TAG = RatingDialogFragment.class.getSimpleName();

    public static final String PREF_MARKET_OPENED = "market_opened";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_this_app)
                .setPositiveButton(R.string.rate_this_app, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Prefs.getInstance().put(PREF_MARKET_OPENED, true);
                        About_F.rateThisApp(getActivity());
                    }
                })
                .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Prefs.getInstance().put(PREF_MARKET_OPENED, true);
                    }
                })
                .create();
    }
}
