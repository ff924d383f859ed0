/*
 * Gives the details screen lead sections by returning a LeadDetailsSectionFactory; everything else
 * comes from DetailsControllerImpl.
 */
package com.selbero.azimov.controllers;

import com.selbero.azimov.factories.DetailsSectionFactory;
import com.selbero.azimov.factories.LeadDetailsSectionFactory;
import com.selbero.azimov.interfaces.DetailsView;

public class LeadDetailsController extends DetailsControllerImpl {

	public LeadDetailsController(DetailsView view) {
		super(view);
	}

	@Override
	protected DetailsSectionFactory getDetailsSectionFactory() {
		
		
		return new LeadDetailsSectionFactory(mDataObject, mView,
				mView.getCallBack());
	}


}
