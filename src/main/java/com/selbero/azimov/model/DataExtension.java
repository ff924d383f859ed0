package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;

/**
 * Special data extensions
 *
 */
public class DataExtension {

    /**
     * Pseudo-group meaning every group; the group query drops the grouping filter for it.
     */
    public static final String ALL = "All";

    /**
     * The data extensions table name
     */
    public static final String TABLE_NAME = "data_extensions";

    /**
     * Key for the video data extension
     */
    public static final String DATA_EXTENSION_KEY_VIDEO = "videos";

    /**
     * Key for the description data extension
     */
    public static final String DATA_EXTENSION_KEY_DESCRIPTION = "description";

    /**
     * Key for the music data extension
     */
    public static final String DATA_EXTENSION_KEY_MUSIC = "music";

    /**
     * Get the cursor for the group names based on the data extension key type.
     * These are the groups used to organise the data extensions
     */
    public static Cursor getGroupsByKeyCursor(Context context, String dataExtensionKey) {

        // return all groups
        String sql = "SELECT ";

        // group id
        sql += "'" + ALL + "' AS _id, ";

        // count of all items
        sql += "count(serial), ";

        // the sort order
        sql += "0 AS sort_order ";

        // FROM
        sql += "FROM " + TABLE_NAME + " ";

        // WHERE
        sql += "WHERE key = ?";

        // UNION
        sql += " UNION ";

        // SELECT
        sql += "SELECT ";

        // group id
        sql += "grouping AS _id, ";

        // count of all items
        sql += "count(serial), ";

        // the sort order
        sql += "ifnull(sort_order,1) ";

        // FROM
        sql += "FROM " + TABLE_NAME + " ";

        // WHERE
        sql += "WHERE key = ? ";

        // GROUP BY
        sql += "GROUP BY grouping ";

        // ORDER
        sql += "ORDER BY sort_order";

        // The first SELECT adds an All row counting every item with this key, with sort order 0.
        // The second adds one row per grouping, with missing sort orders taken as 1. Both
        // placeholders bind the same key. The _id alias is the column Android's CursorAdapter
        // needs.
        return Database.getDB(context).query(sql, new String[]{dataExtensionKey, dataExtensionKey});
    }

    /**
     * Get the cursor for the data extensions in the specified group
     */
    public static Cursor getDataExtensionsInGroupCursor(Context context, String dataExtensionKey, String dataExtensionGroup) {

        // data extension fields
        String sql = "SELECT ";

        // the sort order
        sql += "sort_order as _id, ";

        // the value
        sql += "value, ";

        // title
        sql += "title, ";

        // subtitle
        sql += "subtitle, ";

        // link
        sql += "link, ";

        // pic url
        sql += "picture_url, ";

        // table name
        sql += "table_name, ";

        sql += "serial_ref ";

        // FROM
        sql += "FROM " + TABLE_NAME + " ";

        // WHERE
        sql += "WHERE key = ?";

        String params[] = null;
        // The parameter count must match the placeholders: one for All, two when a group is named.
        // The match is exact, so "all" is treated as a group name.
        if (dataExtensionGroup.equals(ALL)) {
            params = new String[1];
            params[0] = dataExtensionKey;
        } else {
            // add the group
            sql += " AND grouping = ?";

            params = new String[2];
            params[0] = dataExtensionKey;
            params[1] = dataExtensionGroup;
        }

        // ORDER
        sql += " ORDER BY sort_order";

        // sort_order serves as _id here, so rows with equal sort orders share an id.
        return Database.getDB(context).query(sql, params);
    }
}
