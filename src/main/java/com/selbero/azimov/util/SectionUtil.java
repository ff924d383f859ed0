/*
 * Decides whether a details section should be added and whether a shown object is the signed-in
 * attendee, by comparing its serial with the current attendee id from AttendeeApi.
 */
package com.selbero.azimov.util;

import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.services.AttendeeApi;

public class SectionUtil {

	public static boolean shouldAdd(DetailsSection section) {
		DetailsSection.Status status = section.getStatus();
		
        // Both VISIBLE and HIDDEN sections are added, so a hidden section is still built; any
        // other status leaves it out.
        switch (status) {
        case VISIBLE:
        case HIDDEN:
            return true;
        }
        return false;
	}
	
	/**
	 * Returns true if the object being displayed represents the
	 * signed in Attendee
	 */
	public static boolean isAttendeeSignedInUser(DataObject mDataObject) {
		boolean bRet = false;
		
		if(mDataObject.isType("attendee")) {
			Attendee att = (Attendee)mDataObject;
			
			long serialID = AttendeeApi.getInstance().getCurrentAttendeeId(Controller.getContext());
			
			if(att.serial() == serialID) {
				bRet = true;
			}
		}
		
		return bRet;
	}
	
}
