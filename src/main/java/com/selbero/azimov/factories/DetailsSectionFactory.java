package com.selbero.azimov.factories;

import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.adapter.DataExtensionAdapter;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Meeting;
import com.selbero.azimov.pojo.sections.DataExtensionSection;
import com.selbero.azimov.pojo.sections.DetailsSectionImpl;
import com.selbero.azimov.pojo.sections.FeedbackSection;
import com.selbero.azimov.pojo.sections.HeaderSectionImpl;
import com.selbero.azimov.pojo.sections.MeetingHeaderSection;
import com.selbero.azimov.pojo.sections.MeetingSchedule;
import com.selbero.azimov.pojo.sections.NotesSection;
import com.selbero.azimov.pojo.sections.ParentObjSection;
import com.selbero.azimov.pojo.sections.ParticipantsSection;
import com.selbero.azimov.pojo.sections.ReminderSection;
import com.selbero.azimov.pojo.sections.SessionLiveSection;
import com.selbero.azimov.pojo.sections.WhosHereSection;

/**
 * Builds the sections of a details screen from the details_display rows of its object.
 * Every section gets the loader callbacks of the screen, which dispatch the loads to the
 * section with the loader's id.
 */
public class DetailsSectionFactory {

    private static final String TAG = DetailsSectionFactory.class.getSimpleName();

    private static final int COL_STYLE = 2;

    protected final DataObject mDataObject;

    protected final DetailsView mView;

    protected final LoaderManager.LoaderCallbacks<Cursor> mCallbacks;

    public DetailsSectionFactory(DataObject dataObject, DetailsView view,
            LoaderManager.LoaderCallbacks<Cursor> callbacks) {
        mDataObject = dataObject;
        mView = view;
        mCallbacks = callbacks;
    }

    /**
     * @param sectionInfo a details_display row
     * @return the section for the row, or null when the row has no section on this screen
     */
    public DetailsSection getDetailsSectionFrom(Cursor sectionInfo) {
        DetailsSection section = createSection(getStyle(sectionInfo), sectionInfo);
        if (section != null) {
            section.setLoaderCallback(mCallbacks);
        }
        return section;
    }

    protected static DetailsDisplay.EStyle getStyle(Cursor sectionInfo) {
        DetailsDisplay.IStyle style = DetailsDisplay.DisplayStyle.with(sectionInfo.getString(COL_STYLE)).getStyle();
        return (style instanceof DetailsDisplay.EStyle) ? (DetailsDisplay.EStyle) style : DetailsDisplay.EStyle.DEFAULT;
    }

    protected static boolean isHeader(DetailsDisplay.EStyle style) {
        switch (style) {
            case HEADER:
            case HEADER_WIDE:
            case HEADER_CENTERED_TITLE:
            case HEADER_LONGBREATHED_TITLE_AND_CATEGORY:
                return true;
            default:
                return false;
        }
    }

    /**
     * @return true for the styles showing the text of a data extension
     */
    protected static boolean isText(DetailsDisplay.EStyle style) {
        switch (style) {
            case DEFAULT:
            case SINGLE_LINE:
            case MULTILINE_TEXT:
            case DESCRIPTION_SHOW_MORE:
            case ACTION_WEB:
            case ACTION_EMAIL:
            case ACTION_PHONE:
            case ACTION_ADDRESS:
                return true;
            default:
                return false;
        }
    }

    protected boolean isMeeting() {
        return mDataObject instanceof Meeting;
    }

    protected DetailsSection createSection(DetailsDisplay.EStyle style, Cursor sectionInfo) {
        if (isHeader(style)) {
            return createHeaderSection(sectionInfo);
        }
        switch (style) {
            case SCHEDULE:
                return isMeeting() ? new MeetingSchedule(sectionInfo, mView, mDataObject) : null;
            case NOTES:
                return new NotesSection(sectionInfo, mView, mDataObject);
            case ADD_REMINDER:
                return new ReminderSection(sectionInfo, mView, mDataObject);
            case PARTICIPANTS:
                return new ParticipantsSection(sectionInfo, mView, mDataObject);
            case PARENT_OBJS:
                return new ParentObjSection(sectionInfo, mView, mDataObject);
            case FEEDBACK:
                return new FeedbackSection(sectionInfo, mView, mDataObject);
            case SESSION_LIVE_STREAM:
            case SESSION_LIVE_POLLS:
            case SESSION_LIVE_TWITTER:
                return new SessionLiveSection(sectionInfo, mView, mDataObject);
            case SESSION_LIVE_RADAR:
                return new WhosHereSection(sectionInfo, mView, mDataObject);
            default:
                // the data extensions acting on a tap (web, e-mail, phone...) are drawn by their adapter
                return DataExtensionAdapter.isClickableStyle(style) ? new DataExtensionSection(sectionInfo, mView, mDataObject)
                        : createTextSection(style, sectionInfo);
        }
    }

    protected DetailsSection createHeaderSection(Cursor sectionInfo) {
        return isMeeting() ? new MeetingHeaderSection(sectionInfo, mView, mDataObject)
                : new HeaderSectionImpl(sectionInfo, mView, mDataObject);
    }

    protected DetailsSection createTextSection(DetailsDisplay.EStyle style, Cursor sectionInfo) {
        return isText(style) ? new TextSection(sectionInfo, mView, mDataObject) : null;
    }

    /**
     * Shows the value of the row's data extension; not attached when the object has none.
     */
    protected static class TextSection extends DetailsSectionImpl {

        private String mValue;

        public TextSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
            super(sectionInfo, view, dataObject);
            if (!TextUtils.isEmpty(mDataExtensionKey)) {
                mValue = dataObject.getDataExtensionByKey(mDataExtensionKey);
            }
        }

        @Override
        protected View initView() {
            TextView textView = new TextView(getActivity());
            textView.setAutoLinkMask(Linkify.ALL);
            textView.setText(mValue);
            return textView;
        }

        @Override
        protected boolean shouldThemeView() {
            return true;
        }

        @Override
        public Status getStatus() {
            return TextUtils.isEmpty(mValue) ? Status.NOT_ATTACHED : super.getStatus();
        }
    }
}
