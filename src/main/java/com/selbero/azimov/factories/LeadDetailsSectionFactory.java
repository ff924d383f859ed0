package com.selbero.azimov.factories;

import android.database.Cursor;
import android.support.v4.app.LoaderManager;

import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsDisplay;

/**
 * Builds the sections of a lead's details: a lead is user data, not an object of the event
 * database, so it only has its header and the text of its data extensions.
 */
public class LeadDetailsSectionFactory extends DetailsSectionFactory {

    public LeadDetailsSectionFactory(DataObject dataObject, DetailsView view,
            LoaderManager.LoaderCallbacks<Cursor> callbacks) {
        super(dataObject, view, callbacks);
    }

    @Override
    protected DetailsSection createSection(DetailsDisplay.EStyle style, Cursor sectionInfo) {
        if (isHeader(style)) {
            return createHeaderSection(sectionInfo);
        }
        return createTextSection(style, sectionInfo);
    }
}
