/*
 * Builds the detail sections for the data object named in a view's arguments. The constructor
 * resolves the object from the navigation Uri and, for attendees, asks AuxAttendeeSyncApi to load
 * it. createSections then turns each detail display row for the object into a section through a
 * factory. One header section is kept apart; the others are filtered, registered with the view for
 * lifecycle calls when they observe it, and served by list or by id.
 */
package com.selbero.azimov.controllers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;

import com.selbero.azimov.Controller;
import com.selbero.azimov.factories.DetailsSectionFactory;
import com.selbero.azimov.fragments.DynamicDetails_F;
import com.selbero.azimov.interfaces.DetailsController;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.sections.HeaderSectionImpl;
import com.selbero.azimov.pojo.sections.InvalidSection;
import com.selbero.azimov.services.AuxAttendeeSyncApi;
import com.selbero.azimov.util.SectionUtil;

import java.util.ArrayList;
import java.util.List;

public class DetailsControllerImpl implements DetailsController {

    /**
     * Held apart from mSections, so getSectionById and reloadSections never reach it. Stays null
     * until createSections meets a header row.
     */
    protected HeaderSectionImpl mHeaderSection;

    /**
     * Non-header sections, in the order of the display cursor.
     */
    protected List<DetailsSection> mSections = new ArrayList<DetailsSection>();

    protected final Context mContext;

    protected final DetailsView mView;

    protected final DataObject mDataObject;

    /**
     * The view's arguments must carry a "navigation" Uri. The data object is resolved before
     * getData, which reads its type and serial.
     */
    public DetailsControllerImpl(DetailsView view) {
        mView = view;

        mContext = mView.getActivity().getApplicationContext();

        // load the data
        mDataObject = getDataObjectFromArgs();
        getData();

    }

    /**
     * The attendee load starts only when attendee data is extended from the web; its result is not
     * used here.
     */
    private void getData() {
        // Grab an updated attendee object
        if (mDataObject.isType("attendee") && AuxAttendeeSyncApi.isDataExtensionFromWeb()) {
            AuxAttendeeSyncApi apiHandler = new AuxAttendeeSyncApi(
                    Long.toString(mDataObject.serial()));
            apiHandler.loadAttendee();
        }

    }

    public FragmentActivity getActivity() {
        return (FragmentActivity) mView.getActivity();
    }

    /**
     * Reads the Uri stored under "navigation" and lets Nav turn it into the data object.
     */
    private DataObject getDataObjectFromArgs() {
        Uri uri = (Uri) mView.getArguments().getParcelable("navigation");
        Nav n = new Nav(uri);
        return n.obj();
    }

    /**
     * Linear search by id. A missing id returns a new InvalidSection rather than null, so callers
     * can use the result without a null check.
     */
    @Override
    public DetailsSection getSectionById(int id) {
        for (DetailsSection current : mSections) {
            if (current.getId() == id) {
                return current;
            }
        }
        return new InvalidSection();
    }

    /**
     * Refreshes non-header sections only.
     */
    @Override
    public void reloadSections() {
        for (DetailsSection s : mSections) {
            s.onRefresh();
        }
    }

    @Override
    public DataObject getDataObject() {
        return mDataObject;
    }

    @Override
    public void createMenu(Menu menu) {
    }

    /**
     * Each row becomes a section through the factory, and null results are dropped. A header
     * replaces any earlier one, so the last header wins. Other sections must pass
     * SectionUtil.shouldAdd, and lifecycle observers are registered with the view before being
     * appended. Repeated calls append to the existing list.
     */
    @Override
    public void createSections() {

        // get the cursor
        Cursor mSectionsCursor = getDetailsDisplaysForDataObjCursor();

        DetailsSectionFactory factory = getDetailsSectionFactory();

        while (mSectionsCursor.moveToNext()) {

            DetailsSection section = factory.getDetailsSectionFrom(mSectionsCursor);

            if (section != null) {
                // we only allow one header
                if (section instanceof HeaderSectionImpl) {
                    mHeaderSection = ((HeaderSectionImpl) section);
                } else if (SectionUtil.shouldAdd(section)) {
                    if (section instanceof LifeCycleObserver) {
                        registerObserver((LifeCycleObserver) section);
                    }
                    mSections.add(section);
                }
            }
        }

        mSectionsCursor.close();
    }

    /**
     * Protected so subclasses can supply another factory; it receives the data object, the view
     * and the view's callback.
     */
    protected DetailsSectionFactory getDetailsSectionFactory() {
        return Controller.getInstance().getDetailsSectionFactory(mDataObject, mView,
                mView.getCallBack());
    }

    @Override
    public List<DetailsSection> getSections() {
        return mSections;
    }

    @Override
    public String getDetailsType() {
        return mDataObject.getDetailsDisplayType();
    }

    /**
     * The false flag and the optional style list go to DetailsDisplay; getStringArray returns null
     * when the key is absent.
     */
    private Cursor getDetailsDisplaysForDataObjCursor() {
        // only the styles the opener asked for, if it did (the feedback list asks for the form)
        return DetailsDisplay
                .getDetailsDisplaysForDataObjCursor(mContext, mDataObject, false,
                        mView.getArguments().getStringArray(DynamicDetails_F.KEY_DETAILS_DISPLAY_STYLES_IN_ONLY));
    }

    /**
     * Lifecycle calls for the section come from the view, not from this controller.
     */
    public void registerObserver(LifeCycleObserver observer) {
        mView.addLifeCycleObserver(observer);
    }

    /**
     * May be null when no header row was found or createSections has not run.
     */
    @Override
    public DetailsSection getHeaderSection() {
        return mHeaderSection;
    }

}
