package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.Util;

import java.util.List;
import java.util.Map;

/**
 * the game user action table
 */

public class GameUserAction extends UserDataBase
{
    public static final String TABLE_NAME = "GameUserAction";
    // database fields
    public static final String COL_ID = "_id";
    public static final String COL_PID = "pid";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_SYNCHRONISED = "synchronised";

    public static final String COL_ACTION_TYPE = "action_type";
    public static final String COL_DATA = "ref";

    /**
     * expose the create table, for upgrade Helper
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( "
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_PID + " TEXT, "
            + COL_ACTION_TYPE + " TEXT, "
            + COL_DATA + " TEXT, "
            + COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
            + COL_SYNCHRONISED + " INTEGER DEFAULT(0) "
            + " );";


    public static final String CREATE_TABLE_v18 = "CREATE TABLE " + TABLE_NAME + " ( "
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_PID + " TEXT, "
            + COL_ACTION_TYPE + " TEXT, "
            + COL_DATA + " TEXT, "
            + COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
            + COL_SYNCHRONISED + " INTEGER DEFAULT(0) "
            + " );";

    /**
     * @return cursor over the not synchronised items
     */
    public static Cursor getAllUnSynchronised()
    {
        return getDb().query(TABLE_NAME,
                new String[]{COL_ID, COL_ACTION_TYPE, COL_DATA, COL_TIMESTAMP},
                COL_PID + " = ? AND " + COL_SYNCHRONISED + "=0",
                new String[]{Model.getPid()}, null, null, null);
    }

    /**
     * add a game user action to the game user action table
     *
     * @param gameActionType the type of the action
     * @param data           the information related to this action (player, level, rewards, etc... depending on action)
     */
    public static void addGameUserAction(String gameActionType, Map<String, Object> data)
    {
        // initialize saving values
        ContentValues contentValues = new ContentValues();

        // set the values
        contentValues.put(COL_SYNCHRONISED, 0);
        contentValues.put(COL_ACTION_TYPE, gameActionType);

        if (data != null)
        {
            contentValues.put(COL_DATA, Util.mapToJsonObject(data).toString());
        }

        contentValues.put(COL_PID, Model.getPid());

        // save
        getDb().insert(TABLE_NAME, null, contentValues);

    }

    /**
     * mark the given actions as synchronised
     *
     * @param messages the row ids of the actions
     */
    public static void setSynchronised(List<Integer> messages)
    {
        // initialize saving values
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_SYNCHRONISED, 1);

        // save
        getDb().update(TABLE_NAME, contentValues,
                COL_ID + " IN (" + TextUtils.join(",", messages) + ") AND " + COL_PID + " = ?", new String[]{Model.getPid()});
    }

}
