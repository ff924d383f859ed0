/*
 * A profile tile for adding a lead, shown only when the current attendee has lead generation
 * permission. Its click handler checks the device for a camera with autofocus: with one, it hands
 * the click to the base tile's handler; without one, it shows a toast and opens a lead for editing
 * directly.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AddLead_Fragment;
import com.selbero.azimov.model.userData.Lead;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.LeadGenerationApi;

public class LeadAddTile extends BaseTile {

    public LeadAddTile(String name) {
        super(name);
    }

    @Override
    public boolean isEnabled(Context context) {
        return LeadGenerationApi.hasCurrentAttendeeLeadGenPermission(context);
    }

    @Override
    public Nav getNav() {
        return Nav.byClassName(AddLead_Fragment.class);
    }

    @Override
    public View.OnClickListener getOnClickListener(final Fragment fragment) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PackageManager pm = fragment.getActivity().getPackageManager();
                // Both camera features are required, so a device with a fixed-focus camera takes
                // the else branch too.
                if (null != pm &&
                        pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                        pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {

                    // The qualified super call reaches the base tile's listener from inside the
                    // anonymous class, where a plain super call would not resolve to the tile.
                    LeadAddTile.super.getOnClickListener(fragment).onClick(view);
                }
                else {
                    Toast.makeText(fragment.getActivity().getApplicationContext(),
                            R.string.lead_gen_no_camera,
                            Toast.LENGTH_LONG)
                            .show();
                    // lead has to be created since we don't have a camera to take the picture with
                    Lead.openLeadForEditing(-1L);
                }

            }
        };
    }

    @Override
    public int getIconResId() {
        return R.drawable.profile_tile_new_lead;
    }

    @Override
    protected String getBackgroundName() {
        return "my_profile_add_lead_bg";
    }
}
