package com.selbero.azimov.factories;

import android.database.Cursor;
import android.support.v4.app.LoaderManager;

import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.userData.Lead;

/**
 * Builds the sections of a lead in edit mode; the names in the header are the lead's own
 * columns.
 */
public class LeadEditableDetailsSectionFactory extends EditableDetailsSectionFactory {

    public LeadEditableDetailsSectionFactory(DataObject dataObject, DetailsView view,
            LoaderManager.LoaderCallbacks<Cursor> callbacks) {
        super(dataObject, view, callbacks);
    }

    @Override
    protected DetailsSection createHeaderSection(Cursor sectionInfo) {
        return new EditableHeaderSection(sectionInfo, mView, mDataObject) {

            @Override
            protected String getFirstName() {
                return ((Lead) mDataObject).firstName();
            }

            @Override
            protected String getLastName() {
                return ((Lead) mDataObject).lastName();
            }
        };
    }
}
