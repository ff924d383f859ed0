/*
 * Gives beacon devices their own cached data object type, stored in the beacon_device table under
 * the "b" cache type key. Everything else comes from the schedule database base class.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Beacon device.
 *
 */
public class Beacon extends ScheduleDBObject {
    private static final String TAG = "eb.Beacon";
    private static final String TABLE_NAME = "beacon_device";

    /**
     * Reuses the store's cached instance for the uid, caching only new objects with a non-null
     * uid. A null-uid object is marked hydrated so it never loads. With no store, each call
     * returns a fresh object.
     */
    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        Store store = getStore();
        DataObject obj;
        if (store != null) {
            obj = store.getCachedObject(uid, getDbTypeName());

            if (obj == null) {
                obj = new Beacon(uid);

                if (uid != null) {
                    store.setCachedObject(obj);
                } else {
                    obj.mHydrated = true;
                }
            }

        } else {
            obj = new Beacon(uid);
        }

        return obj;
    }

    protected Beacon(String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(Beacon.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName() {
        return "b";
    }
}
