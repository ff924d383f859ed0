package com.selbero.azimov.model.baseDb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.util.Log;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cached categories of the multi-event catalogue: table pid_category of persistentstorage.db.
 */
public class CachePidCategoryTable {

    private static final String TAG = CachePidCategoryTable.class.getSimpleName();

    private static final String TABLE_NAME = "pid_category";

    private static CachePidCategoryTable sInstance;

    private final PersistentStorage mStorage;

    private CachePidCategoryTable(Context context) {
        mStorage = new PersistentStorage();
        mStorage.open(context.getApplicationContext());
    }

    public static synchronized CachePidCategoryTable getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CachePidCategoryTable(context);
        }
        return sInstance;
    }

    private SQLiteDatabase getDb() {
        return mStorage.getdb();
    }

    public Cursor getCachedCategories() {
        return getDb().query(TABLE_NAME, null, null, null, null, null, "_id");
    }

    public void deleteCategories() {
        getDb().delete(TABLE_NAME, null, null);
    }

    /**
     * @param categories the catalogue's categories: [{"id", "title", "count", "thumb_image"}]
     */
    public void addCategories(JSONArray categories) {
        if (categories == null) {
            return;
        }
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("cat_id", category.has("id") ? category.optInt("id") : category.optInt("cat_id"));
                values.put("title", category.optString("title"));
                values.put("count", category.optInt("count"));
                values.put("thumb_image", category.isNull("thumb_image") ? null : category.optString("thumb_image"));
                db.insert(TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            Log.e(TAG, "addCategories", e);
        } finally {
            db.endTransaction();
        }
    }
}
