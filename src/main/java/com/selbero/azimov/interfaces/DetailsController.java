package com.selbero.azimov.interfaces;

import android.view.Menu;

import com.selbero.azimov.model.DataObject;

import java.util.List;

/**
 * Loads the object of a details screen and builds its sections.
 */
public interface DetailsController {

    /**
     * @return the section with this id (also its loader id), or an invalid section
     */
    DetailsSection getSectionById(int id);

    void reloadSections();

    DataObject getDataObject();

    void createMenu(Menu menu);

    void createSections();

    List<DetailsSection> getSections();

    /**
     * @return the details display type of the object
     */
    String getDetailsType();

    DetailsSection getHeaderSection();
}
