package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.Locale;

/**
 * An action tile of the home / action links screen, read from the action_link table. Links are grouped in
 * sections (action_link_section) and may have children (rows, columns and sub groups).
 */
public class ActionLink {

    private static final String TAG = ActionLink.class.getSimpleName();

    public static final String TABLE_NAME = "action_link";
    public static final String SECTIONS_TABLE_NAME = "action_link_section";

    /**
     * Columns read by the constructor, in this order
     */
    private static final String COLUMNS = "al.serial AS _id, al.title, al.type, al.value, al.picture_url, al.picture_ratio, al.access_restriction, al.picture_url_android";

    /**
     * What a link does, from its type column
     */
    public enum ActionType {
        YOUTUBE, WEBSITE, HTML, PDF, ABOUTUS, RSS, LXPGALLERY, LXPPOSTPHOTO, SUBGROUP, INSTAGRAM_PHOTO_GALLERY,
        FLICKR_PHOTO_GALLERY, FLICKR_SET_PHOTO_GALLERY, FLICKR_POST_PHOTO, EMAIL, SLIDESHOW, UAINBOX, AURASMA,
        GROUPME, DATA_EXTENSION, PHOTOCREATION, APP_PREFERENCES, RATE_THIS_APP, TELL_A_FRIEND, SEND_FEEDBACK,
        DISABLE_GOOGLE_ANALYTICS, BANNER, GALLERYPREVIEW, ROW, COLUMN, HTMLTILE, BLANK;

        /**
         * @return the type of the column value, or null if unknown
         */
        static ActionType fromString(String type) {
            if (TextUtils.isEmpty(type)) {
                return null;
            }
            try {
                return valueOf(type.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "unknown action type " + type);
                return null;
            }
        }
    }

    /**
     * The galleries a gallery preview can show
     */
    public enum GalleryPreviewType {
        LXPGALLERY, INSTAGRAM_PHOTO_GALLERY, FLICKR_PHOTO_GALLERY
    }

    public final String serial;
    public final String title;
    public final ActionType actionType;
    public final String actionValue;
    public final String pictureUrl;
    public final String pictureRatio;
    public final boolean isRestricted;

    /**
     * @param cursor positioned on a row of the link cursors of this class
     */
    public ActionLink(Cursor cursor) {
        serial = cursor.getString(0);
        title = cursor.getString(1);
        actionType = ActionType.fromString(cursor.getString(2));
        actionValue = cursor.getString(3);
        pictureUrl = SqliteDB.string(cursor, 4, "");
        pictureRatio = cursor.getString(5);
        String accessRestriction = cursor.getString(6);
        isRestricted = !TextUtils.isEmpty(accessRestriction)
                && !Restrictions.getInstance().isAllowed(Controller.getContext(), accessRestriction);
    }

    /**
     * @return cursor of the sections (section serial, name) having links for the parent and navigation page,
     * the links without a section coming first under section "0"
     */
    public static Cursor getSectionsCursor(Context context, String parentRef, String navigationPageRef) {
        SqlQuery sql = new SqlQuery();
        sql.sqlAppend("SELECT DISTINCT IFNULL(al.section_ref, 0) AS section, s.name FROM " + TABLE_NAME + " al");
        sql.sqlAppend(" LEFT JOIN " + SECTIONS_TABLE_NAME + " s ON s.serial = al.section_ref");
        appendWhere(sql, parentRef, navigationPageRef);
        sql.sqlAppend(" ORDER BY IFNULL(s.sort_order, 0), section");
        return Database.getDB(context).query(sql);
    }

    /**
     * @return loader of the links of a section, for the parent and navigation page
     */
    public static SqlCursorLoader getLinksCursorLoader(Context context, String sectionRef, String parentRef, String navigationPageRef) {
        SqlQuery sql = new SqlQuery();
        sql.sqlAppend("SELECT " + COLUMNS + " FROM " + TABLE_NAME + " al");
        appendWhere(sql, parentRef, navigationPageRef);
        sql.sqlAppend(" AND CAST(IFNULL(al.section_ref, 0) AS TEXT) = ?");
        sql.sqlArgsAppend(TextUtils.isEmpty(sectionRef) ? "0" : sectionRef);
        sql.sqlAppend(" ORDER BY al.sort_order, al.serial");
        return new SqlCursorLoader(context, sql);
    }

    /**
     * @return cursor of the links inside a row, column or sub group link
     */
    public static Cursor getChildrenCursor(Context context, String parentSerial) {
        SqlQuery sql = new SqlQuery();
        sql.sqlAppend("SELECT " + COLUMNS + " FROM " + TABLE_NAME + " al WHERE CAST(al.parent_ref AS TEXT) = ?");
        sql.sqlArgsAppend(parentSerial);
        sql.sqlAppend(" ORDER BY al.sort_order, al.serial");
        return Database.getDB(context).query(sql);
    }

    private static void appendWhere(SqlQuery sql, String parentRef, String navigationPageRef) {
        // the arguments are text: compare the refs as text, whatever their column type
        sql.sqlAppend(" WHERE CAST(IFNULL(al.parent_ref, 0) AS TEXT) = ?");
        sql.sqlArgsAppend(TextUtils.isEmpty(parentRef) ? "0" : parentRef);
        sql.sqlAppend(" AND CAST(IFNULL(al.navigation_page_ref, 0) AS TEXT) = ?");
        // Nav gives -1 when the link names no navigation page
        sql.sqlArgsAppend(TextUtils.isEmpty(navigationPageRef) || navigationPageRef.startsWith("-") ? "0" : navigationPageRef);
    }

    /**
     * @return the gallery offered by the action links, whose thumbnails the gallery preview shows
     * (the live gallery when none is offered)
     */
    public static GalleryPreviewType getGalleryPreviewType() {
        Cursor cursor = null;
        try {
            cursor = Database.getDB().query("SELECT LOWER(type) FROM " + TABLE_NAME
                    + " WHERE LOWER(type) IN ('instagram_photo_gallery', 'flickr_photo_gallery', 'lxpgallery')"
                    + " ORDER BY sort_order LIMIT 1");
            if (cursor != null && cursor.moveToFirst()) {
                return GalleryPreviewType.valueOf(cursor.getString(0).toUpperCase(Locale.US));
            }
        } catch (Throwable t) {
            Log.e(TAG + ".getGalleryPreviewType()", t.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return GalleryPreviewType.LXPGALLERY;
    }
}
