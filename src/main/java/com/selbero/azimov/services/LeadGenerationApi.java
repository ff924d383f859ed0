package com.selbero.azimov.services;

import android.content.Context;

/**
 * Lead generation (scanning attendees' badges) for exhibitors.
 */
public final class LeadGenerationApi {

    private LeadGenerationApi() {
    }

    /**
     * @return true when the signed-in user may collect leads
     */
    public static boolean hasCurrentAttendeeLeadGenPermission(Context context) {
        return AttendeeApi.getInstance().isLoggedIn(context)
                && Restrictions.getInstance().isAllowed(context, Restrictions.Permission.exhibitor_leadgen);
    }
}
