/*
 * Profile tile, enabled only while the attendee is logged in, whose click opens a Code 39 barcode
 * dialog by posting it on the event bus.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.selbero.azimov.R;
import com.selbero.azimov.dialogs.BarcodeCode39DialogFragment;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.DialogPostWrapper;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;

/**
 * Barcode display profile tile. Show code39 barcode
 */
public class BarcodeCode39Tile extends BaseTile {

    public BarcodeCode39Tile(String title) {
        super(title);
    }

    @Override
    public Nav getNav() {
        return null;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_my_profile_registration;
    }

    @Override
    public boolean isEnabled(Context context) {
        // Login state is read from the given context on every call, so enablement follows the
        // current session.
        return AttendeeApi.getInstance().isLoggedIn(context);
    }

    @Override
    public View.OnClickListener getOnClickListener(Fragment currentFragment) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog fragment is built on each click; it is not shown here but wrapped
                // in DialogPostWrapper and posted on the bus.
                BarcodeCode39DialogFragment fragment = new BarcodeCode39DialogFragment();
                BusProvider.post(new DialogPostWrapper(fragment));
            }
        };
    }
}
