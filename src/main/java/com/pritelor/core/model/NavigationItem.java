package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.SqliteDB;
import com.selbero.azimov.pojo.Nav;

public class NavigationItem extends ScheduleDBObject {
//schema

    private static final String TABLE_NAME = "navigation";

//fields
    private String mAccessRestriction;
    private String mAccessEffect;
    private Nav mNav;


    @Override @NonNull
    public DataObject createWithUid(@Nullable final String uid) {
        return new NavigationItem(uid);
    }

//constructors

    protected NavigationItem(final String uid) {
        super(uid);
    }

    NavigationItem(final String uid, final String name, final String pictureUrl, final String accessRestriction, final String accessEffect, final Nav nav) {
        this(uid);
        mName = name;
        mPictureUrl = pictureUrl;
        mAccessRestriction = accessRestriction;
        mAccessEffect = accessEffect;
        mNav = nav;
        mHydrated = true;
    }

//DataObject singleton

    @NonNull
    public static DataObject helper() {
        return DataObject.helper(NavigationItem.class);
    }

//table info

    /** the table name */
    @Override @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }
    /** the type name */
    @Override @Nullable
    public String getDbTypeName() { return "n"; }
//linking

    @Override @Nullable
    public String getLinkUrl() {
        return (mNav == null) ? null : mNav.link_url();  //get from NAV
    }
    @Override @Nullable
    public String getBadgeText() {
        String ret = null;
        if (mNav != null) {
            if ("/inbox".equals(mNav.getPath())) {
                final int unreadCount = Message.messagesUnreadCount(Model.sharedInstance().getLoadedDataSet(), 0);
                if (unreadCount > 0) {
                    ret = Integer.toString(unreadCount);
                }
            }
            else if ("/session_evaluation".equals(mNav.getPath())) {
                int badgeNumber = 0;
                if (badgeNumber > 0) {
                    ret = Integer.toString(badgeNumber);
                }
            }
        }
        return ret;
    }

//access restrictions

    @Nullable @Override
    public String getAccessRestriction() {
        return mAccessRestriction;
    }
    @Nullable @Override
    public String getAccessEffect() {
        return mAccessEffect;
    }
    @Override
    public boolean doTypeHasAccessRestriction() {
        final SqliteDB db = getDb();
        return (db != null && db.columnExists(getDbTableName(), "access_restriction") && (db.getInt("SELECT COUNT(*) FROM " + getDbTableName() + " WHERE access_restriction IS NOT NULL AND access_restriction != ''") > 0));
    }
}
