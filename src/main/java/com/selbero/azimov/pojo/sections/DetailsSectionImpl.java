package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.enums.DetailsType;
import com.selbero.azimov.fragments.DynamicDetails_F;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.listeners.SectionUpdateListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the details sections. A section is built from a details_display row
 * (sort_order, header_title, style, data_extension_key, options, access_restriction, serial)
 * and builds its view once, in {@link #initView()}.
 */
public abstract class DetailsSectionImpl implements DetailsSection {

    private static final String TAG = DetailsSectionImpl.class.getSimpleName();

    private static final int COL_HEADER_TITLE = 1;
    private static final int COL_STYLE = 2;
    private static final int COL_DATA_EXTENSION_KEY = 3;
    private static final int COL_OPTIONS = 4;
    private static final int COL_ACCESS_RESTRICTION = 5;
    private static final int COL_SERIAL = 6;

    protected final Context mContext;

    protected final DetailsView mDetailsView;

    protected DataObject mDataObject;

    /**
     * The view of the section, built by {@link #initView()}
     */
    protected View mView;

    protected JSONObject mStyleOptions;

    protected final String mDataExtensionKey;

    private final int mId;

    private final String mHeaderTitle;

    private final DetailsDisplay.EStyle mStyle;

    private final String mAccessRestriction;

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback;

    private SectionUpdateListener mSectionUpdateListener;

    public DetailsSectionImpl(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        mDetailsView = view;
        mContext = view.getActivity().getApplicationContext();
        mDataObject = dataObject;

        mHeaderTitle = sectionInfo.getString(COL_HEADER_TITLE);
        DetailsDisplay.IStyle style = DetailsDisplay.DisplayStyle.with(sectionInfo.getString(COL_STYLE)).getStyle();
        mStyle = (style instanceof DetailsDisplay.EStyle) ? (DetailsDisplay.EStyle) style : DetailsDisplay.EStyle.DEFAULT;
        mDataExtensionKey = sectionInfo.getString(COL_DATA_EXTENSION_KEY);
        String options = sectionInfo.getString(COL_OPTIONS);
        if (!TextUtils.isEmpty(options)) {
            try {
                mStyleOptions = new JSONObject(options);
            } catch (JSONException e) {
                Log.e(TAG, "Error while parsing the options: " + options, e);
            }
        }
        mAccessRestriction = sectionInfo.getString(COL_ACCESS_RESTRICTION);
        mId = sectionInfo.getColumnCount() > COL_SERIAL ? sectionInfo.getInt(COL_SERIAL) : sectionInfo.getInt(0);
    }

    /**
     * Build the view of the section
     */
    protected abstract View initView();

    /**
     * @return true to apply the details text and divider colors to the view
     */
    protected boolean shouldThemeView() {
        return false;
    }

    @Override
    public View createView() {
        if (mView == null) {
            mView = initView();
            if (mView != null && shouldThemeView()) {
                DynamicDetails_F.applyDetailsViewTheme(mView, mContext);
            }
        }
        return mView;
    }

    protected Context getContext() {
        return mContext;
    }

    protected FragmentActivity getActivity() {
        return (FragmentActivity) mDetailsView.getActivity();
    }

    /**
     * The analytics category of the details page the section belongs to.
     */
    protected String getGAString() {
        return Model.getPid() + "/" + mDataObject.getTableName() + "/" + mDataObject.serial();
    }

    public DataObject getDataObject() {
        return mDataObject;
    }

    protected boolean isType(DetailsType type) {
        return mDataObject != null && mDataObject.isType(type.getType());
    }

    protected LoaderManager.LoaderCallbacks<Cursor> getLoaderCallback() {
        return mLoaderCallback;
    }

    @Override
    public DetailsDisplay.EStyle getStyle() {
        return mStyle;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public boolean hasHeader() {
        return !TextUtils.isEmpty(mHeaderTitle);
    }

    @Override
    public String getHeaderTitle() {
        return mHeaderTitle;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onTabSelected() {
    }

    @Override
    public String getTabCount() {
        return "";
    }

    @Override
    public boolean hasTabExtras() {
        return false;
    }

    @Override
    public void setLoaderCallback(LoaderManager.LoaderCallbacks<Cursor> callback) {
        mLoaderCallback = callback;
    }

    /**
     * Tell the listener the section changed
     */
    @Override
    public void onRefresh() {
        if (mSectionUpdateListener != null) {
            mSectionUpdateListener.onSectionUpdated(this);
        }
    }

    @Override
    public void setSectionUpdateListener(SectionUpdateListener listener) {
        mSectionUpdateListener = listener;
    }

    /**
     * A section the user has no access to is not attached
     */
    @Override
    public Status getStatus() {
        return Restrictions.getInstance().isAllowed(mContext, mAccessRestriction) ? Status.VISIBLE : Status.NOT_ATTACHED;
    }

    @Override
    public boolean hasPadding() {
        return true;
    }

    /**
     * @return the options of the section, empty when the row has none
     */
    @Override
    public JSONObject getStyleOptions() {
        return mStyleOptions != null ? mStyleOptions : new JSONObject();
    }
}
