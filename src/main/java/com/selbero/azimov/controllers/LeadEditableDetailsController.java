/*
 * Edits a lead: it keeps the inherited Cancel/Save menu and edit-map merging, builds sections with
 * the lead editable factory, and saves locally instead of through AttendeeApi.
 */
package com.selbero.azimov.controllers;

import com.selbero.azimov.factories.DetailsSectionFactory;
import com.selbero.azimov.factories.LeadEditableDetailsSectionFactory;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.userData.Lead;
import com.selbero.azimov.services.LeadSyncApi;
import com.selbero.azimov.util.ReplaceInfoUtil;

import java.util.Map;

public class LeadEditableDetailsController extends EditableDetailsController {

    public LeadEditableDetailsController(DetailsView view) {
        super(view);
    }

    @Override
    protected DetailsSectionFactory getDetailsSectionFactory() {

        return new LeadEditableDetailsSectionFactory(mDataObject, mView,
                mView.getCallBack());
    }

    @Override
    protected void submitProfile(Map<String, String> attendeeDataMap) {

        // Writes the edits into the lead for the current serial and opens the returned serial
        // after starting a lead sync. Unlike the parent, no loading dialog is shown and
        // closeEditMode is not called.
        long serial = Lead.updateOrCreateLead(mDataObject.serial(), attendeeDataMap, 0);

        Lead leadToOpen = new Lead(serial);

        LeadSyncApi.getInstance().syncLeads();
        ReplaceInfoUtil.post(leadToOpen);
    }
}
