package com.selbero.azimov.factories;

import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.enums.HeaderType;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.pojo.sections.DetailsSectionImpl;
import com.selbero.azimov.pojo.sections.EditableSection;
import com.selbero.azimov.pojo.sections.HeaderSectionImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the sections of a details screen in edit mode: the header edits the first and
 * last name, the text rows edit their data extension. Only the changed values are put in
 * the edit maps.
 */
public class EditableDetailsSectionFactory extends DetailsSectionFactory {

    public EditableDetailsSectionFactory(DataObject dataObject, DetailsView view,
            LoaderManager.LoaderCallbacks<Cursor> callbacks) {
        super(dataObject, view, callbacks);
    }

    @Override
    protected DetailsSection createSection(DetailsDisplay.EStyle style, Cursor sectionInfo) {
        if (isHeader(style)) {
            return createHeaderSection(sectionInfo);
        }
        return isText(style) ? new EditableTextSection(sectionInfo, mView, mDataObject, style) : null;
    }

    @Override
    protected DetailsSection createHeaderSection(Cursor sectionInfo) {
        return new EditableHeaderSection(sectionInfo, mView, mDataObject);
    }

    /**
     * @return true when the new value differs from the old one, an empty value and null being equal
     */
    protected static boolean hasChanged(String oldValue, String newValue) {
        return !TextUtils.equals(TextUtils.isEmpty(oldValue) ? "" : oldValue,
                TextUtils.isEmpty(newValue) ? "" : newValue);
    }

    /**
     * Header editing the first and last name; it stays the screen's header section
     */
    protected static class EditableHeaderSection extends HeaderSectionImpl implements EditableSection {

        private static final String KEY_FIRST_NAME = "first_name";
        private static final String KEY_LAST_NAME = "last_name";

        private EditText mFirstName;
        private EditText mLastName;

        public EditableHeaderSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
            super(sectionInfo, view, dataObject);
        }

        protected String getFirstName() {
            return mDataObject.getDataExtensionByKey(KEY_FIRST_NAME);
        }

        protected String getLastName() {
            return mDataObject.getDataExtensionByKey(KEY_LAST_NAME);
        }

        @Override
        protected View initView() {
            View view = View.inflate(getActivity(), R.layout.attendee_edit_details_header, null);
            if (getHeaderType() == HeaderType.TITLE) {
                view.findViewById(R.id.detail_picture_bg).setVisibility(View.GONE);
            } else {
                initHeaderImage((ImageView) view.findViewById(R.id.thumb), null, false);
            }
            mFirstName = (EditText) view.findViewById(R.id.first_name);
            mFirstName.setText(getFirstName());
            mLastName = (EditText) view.findViewById(R.id.last_name);
            mLastName.setText(getLastName());
            mFirstName.requestFocus();
            return view;
        }

        /**
         * The header is not reloaded while the user edits it
         */
        @Override
        public void onRefresh() {
        }

        @Override
        public Map<String, String> getEditMap() {
            Map<String, String> map = new HashMap<String, String>();
            if (mFirstName != null) {
                String firstName = mFirstName.getText().toString().trim();
                if (hasChanged(getFirstName(), firstName)) {
                    map.put(KEY_FIRST_NAME, firstName);
                }
                String lastName = mLastName.getText().toString().trim();
                if (hasChanged(getLastName(), lastName)) {
                    map.put(KEY_LAST_NAME, lastName);
                }
            }
            return map;
        }
    }

    /**
     * Edits the data extension of a text row
     */
    protected static class EditableTextSection extends DetailsSectionImpl implements EditableSection {

        private final DetailsDisplay.EStyle mTextStyle;

        private final String mOldValue;

        private EditText mEditText;

        public EditableTextSection(Cursor sectionInfo, DetailsView view, DataObject dataObject,
                DetailsDisplay.EStyle style) {
            super(sectionInfo, view, dataObject);
            mTextStyle = style;
            mOldValue = TextUtils.isEmpty(mDataExtensionKey) ? null : dataObject.getDataExtensionByKey(mDataExtensionKey);
        }

        @Override
        protected View initView() {
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(getActivity());
            title.setText(getHeaderTitle());
            layout.addView(title);
            mEditText = new EditText(getActivity());
            mEditText.setInputType(getInputType());
            mEditText.setText(mOldValue);
            layout.addView(mEditText);
            return layout;
        }

        private int getInputType() {
            switch (mTextStyle) {
                case ACTION_EMAIL:
                    return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                case ACTION_PHONE:
                    return InputType.TYPE_CLASS_PHONE;
                case ACTION_WEB:
                    return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                case MULTILINE_TEXT:
                case DESCRIPTION_SHOW_MORE:
                case ACTION_ADDRESS:
                    return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                default:
                    return InputType.TYPE_CLASS_TEXT;
            }
        }

        @Override
        public boolean hasHeader() {
            return false;
        }

        @Override
        protected boolean shouldThemeView() {
            return true;
        }

        @Override
        public Status getStatus() {
            return TextUtils.isEmpty(mDataExtensionKey) ? Status.NOT_ATTACHED : super.getStatus();
        }

        @Override
        public Map<String, String> getEditMap() {
            Map<String, String> map = new HashMap<String, String>();
            if (mEditText != null) {
                String newValue = mEditText.getText().toString().trim();
                // web links get http by default
                if (mTextStyle == DetailsDisplay.EStyle.ACTION_WEB && !TextUtils.isEmpty(newValue)
                        && !newValue.startsWith("http://") && !newValue.startsWith("https://")) {
                    newValue = "http://" + newValue;
                }
                if (hasChanged(mOldValue, newValue)) {
                    map.put(mDataExtensionKey, newValue);
                }
            }
            return map;
        }
    }
}
