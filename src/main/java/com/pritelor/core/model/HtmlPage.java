/*
 * Represents one row of the "page" table whose HTML content is loaded the first time it is
 * requested. getContent selects content by serial equal to the uid. When page_image has rows for
 * this page, the content is passed through StringUtil.inject together with a map of 'page_img_'
 * keys to images. The cached result also serves as the description and the HTML description.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.util.HashMap;

public class HtmlPage extends ScheduleDBObject {
    private static final String TABLE_NAME = "page";

    @Override @NonNull
    public DataObject createWithUid( @Nullable String uid ) {
        return new HtmlPage( uid );
    }

    /**
     * Marked hydrated at once because no fields are loaded up front; content is fetched on demand
     * in getContent.
     */
    protected HtmlPage( String uid ) {
        super( uid );
        mHydrated = true;
    }

    @NonNull
    public static DataObject helper() {
        return helper( HtmlPage.class );
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return "html";
    }

    private String mContent;

    /**
     * Runs the query only while mContent is null. When there are no images, missing content is
     * stored as an empty string, so later calls skip the query and still return null.
     */
    @Nullable
    public String getContent() {
        if( mContent == null ) {
            SqliteDB db = getDb();
            if( db != null ) {
                String str = db.getString( "SELECT content FROM " + TABLE_NAME + " WHERE serial = ?", getUid() );
                HashMap<String,String> imageMap = getContentImages();
                if( imageMap.size() == 0 ) {
                    if( str == null || str.length() == 0 )
                        str = "";

                    mContent = str;
                }
                else {
                    mContent = StringUtil.inject( str, imageMap );
                }
            }
        }
        // Empty content is reported as null, so callers never receive an empty string.
        return mContent != null && mContent.length() != 0 ? mContent : null;
    }

    @Override @Nullable
    public String getDesc() {
        return getContent();
    }

    @Override @Nullable
    public String getDescHtml() {
        return getContent();
    }

    /**
     * Falls back to EMPTY_MAP when there is no database, no page_image table or no result, so the
     * return value is never null. Keys are 'page_img_' joined to the image serial, so serial 7
     * gives page_img_7.
     */
    @NonNull
    private HashMap<String,String> getContentImages() {
        HashMap<String,String> result = null;

        SqliteDB db = getDb();
        if( db != null && db.tableExists( "page_image" ) ) {
            String query = "SELECT 'page_img_' || serial, image FROM page_image WHERE page_serial = ?";
            result = db.getStringMap( query, this.getUid() );
        }

        if (result == null) {
            result = StringUtil.EMPTY_MAP;
        }
        return result;
    }
}
