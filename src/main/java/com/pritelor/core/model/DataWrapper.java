/*
 * Wraps an optional model object for display and adds its own subtitle and picture overlay URL,
 * which override the wrapped object's values when set. Both constructors pass no store and mark
 * the wrapper hydrated, so it never loads from a table. With a null object, existence checks
 * return false and the getters return only what was set on the wrapper.
 */
package com.pritelor.core.model;

import android.support.annotation.Nullable;

public class DataWrapper extends DataObject {
    private final DataObject mObj;
    private String mSubtitle;
    private String mPictureOverlayUrl;
    
    public DataWrapper(@Nullable final String uid) {
        super(uid, null);
        mObj = null;
        mHydrated = true;
    }
    
    public DataWrapper(@Nullable final DataObject obj) {
        super(obj == null ? null : obj.getUid(), null);
        mObj = obj;
        mHydrated = true;
    }
    
    @Override
    public String getDbTableName() {
        return null;
    }
    
    @Override
    public String getDbTypeName() {
        return null;
    }
    
    @Override
    public boolean existsInDb(String uid) {
        return mObj!=null&&mObj.existsInDb(uid);
    }
    
    @Override
    public String getUidForOriginalSerial(final String originalSerial) {
        return null;
    }
    
    public DataObject getObj() {
        return mObj;
    }
    
    @Override @Nullable public String getSubtitle() {
        // Any subtitle that was set, even an empty one, wins; only null falls back to the wrapped
        // object.
        return null == mSubtitle && null != mObj ? mObj.getSubtitle() : mSubtitle;
    }
    
    public void setSubtitle( final String subtitle ) {
        mSubtitle = subtitle;
    }
    
    @Override @Nullable public String getPictureOverlayUrl() {
        return null == mPictureOverlayUrl && null != mObj ? mObj.getPictureOverlayUrl() : mPictureOverlayUrl;
    }
    
    public void setPictureOverlayUrl( final String pictureOverlayUrl ) {
        mPictureOverlayUrl = pictureOverlayUrl;
    }
}
