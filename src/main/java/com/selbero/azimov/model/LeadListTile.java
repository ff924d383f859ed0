/*
 * A profile tile that opens the lead list, enabled by the same lead generation permission as the
 * add-lead tile, with a badge showing how many leads are stored.
 */
package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.R;
import com.selbero.azimov.fragments.LeadList_Fragment;
import com.selbero.azimov.model.userData.Lead;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.LeadGenerationApi;

public class LeadListTile extends AbsBadgeTile {

    public LeadListTile(String name) {
        super(name);
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_my_profile_leads;
    }

    @Override
    public boolean isEnabled(Context context) {
        return LeadGenerationApi.hasCurrentAttendeeLeadGenPermission(context);
    }

    @Override
    protected String getCustomBadgeName() {
        return "my_profile_lead_list_circle";
    }

    @Override
    public Nav getNav() {
        return Nav.byClassName(LeadList_Fragment.class);
    }

    @Override
    protected String getBackgroundName() {
        return "my_profile_leads_bg";
    }

    @Override
    public String getBadgeCount(Context context) {
        // String concatenation turns the lead count into the badge text.
        return "" + Lead.getCount(context);
    }
}
