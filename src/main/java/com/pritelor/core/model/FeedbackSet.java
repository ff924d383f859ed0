/*
 * Represents one feedback set, keyed by set_id, whose rows in feedback_set link the set to its
 * questions. createWithUid shares instances through the store cache, and hydrate loads only
 * original_serial. getQuestions lists the set's questions through FeedbackQuestion's filtered
 * query and caches them on the object. The required-question checks then walk that list, asking
 * the given object for stored answers per question and, for event-type-link questions, per
 * filtered participant.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;

import java.util.ArrayList;
import java.util.Arrays;

public class FeedbackSet extends ScheduleDBObject {
    private static final String TABLE_NAME = "feedback_set";
    private static final String TAG = "eb.FeedbackSet";

    /**
     * Follows the same caching rule as FeedbackQuestion: one shared instance per uid, while a null
     * uid gives an uncached object marked hydrated so it never queries.
     */
    @Override @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        DataObject obj;
        Store store = getStore();

        if (store != null) {
            obj = store.getCachedObject(uid, getDbTypeName());
            if (obj == null) {
                obj = new FeedbackSet(uid);
                if (uid != null) {
                    // only objects with a uid are cached
                    store.setCachedObject(obj);
                }
                else {
                    obj.mHydrated = true;
                }
            }
        }
        else {
            obj = new FeedbackSet(uid);
        }

        return obj;
    }

    protected FeedbackSet(String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(FeedbackSet.class);
    }

    @Nullable
    @Override
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Nullable
    @Override
    public String getDbTypeName() {
        return "fs";
    }

    /**
     * Checks the store cache first and queries the table only on a cache miss; a null or empty uid
     * is reported as absent. On the db path, the set counts as found only when getInt yields a
     * value above zero.
     */
    @Override
    public boolean existsInDb(@Nullable String uid) {
        boolean exists = false;

        if (uid != null && uid.length() != 0) {
            Store store = getStore();

            exists = store != null && store.getCachedObject(uid, getDbTypeName()) != null;
            if (!exists) {
                SqliteDB db = getDb();

                exists = db != null && db.getInt("SELECT set_id FROM feedback_set WHERE set_id = ? LIMIT 1", uid) > 0;
            }
        }

        return exists;
    }

    /**
     * Looks up the set_id for an original_serial and returns the cached or new instance for it.
     * Returns null when the serial is empty, there is no db, or no row matches.
     */
    @Nullable @Override
    public DataObject findByOriginalSerial(@Nullable String originalSerial) {
        DataObject obj = null;

        SqliteDB db = getDb();

        if ( originalSerial != null && originalSerial.length() > 0 && db != null) {
            String setId = db.getString("SELECT set_id FROM feedback_set WHERE original_serial = ?", originalSerial);

            if (setId != null) {
                obj = createWithUid(setId);
            }
        }

        return obj;
    }

    @Override
    protected void hydrate() {
        // Marked hydrated on every path, so it runs once; without the original_serial column no
        // query runs and mValid stays false.
        if (!mHydrated) {
            mValid = false;

            SqliteDB db = getDb();
            if (db == null) {
                Log.e(TAG, "hydrate no db");
                mHydrated = true;
            }
            else {
                String table = getDbTableName();

                String sql = "SELECT original_serial";
                Log.xpire(this, "2016-01-01", "Should have original_serial by now");
                boolean hasOriginalSerial = db.columnExists(table, "original_serial");
                if (hasOriginalSerial) {
                    sql = sql + " FROM " + table;
                    sql = sql + " WHERE set_id = ?";
                    Cursor cursor = null;
                    try {
                        cursor = db.query(sql, mUid);

                        // Only the first matching row is read.
                        if (cursor.moveToNext()) {
                            mOriginalSerial = SqliteDB.string(cursor, 0, null);

                            mValid = true;
                        }
                    }
                    catch (Exception ee) {
                        Log.e(TAG, Log.currentMethodName() + " " + sql, ee);
                    }
                    finally {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            }
                            catch (SQLiteException ee) {
                                Log.e(TAG, Log.currentMethodName() + " close " + sql, ee);
                            }
                        }
                    }
                }

                mHydrated = true;
            }
        }
    }

    private String mOriginalSerial;
    /**
     * Filled lazily by getQuestions and kept for the life of the object, so later changes to the
     * table are not seen.
     */
    private FeedbackQuestion[] mQuestions;

    @Override
    @Nullable
    public String getName() {
        // The set id doubles as the display name, so no hydrate is needed.
        return mUid;
    }

    @Override
    @Nullable
    public String getOriginalSerial() {
        if (!mHydrated) {
            hydrate();
        }

        return mOriginalSerial;
    }

    /**
     * Asks FeedbackQuestion for the questions joined to this set, ordered by set order and then
     * serial. copyOf with FeedbackQuestion[].class requires every listed object to be a
     * FeedbackQuestion; otherwise it throws ArrayStoreException.
     */
    @NonNull
    public FeedbackQuestion[] getQuestions() {
        if (mQuestions == null) {
            FilterSet filterSet = new FilterSet();
            filterSet.parentObj = this;

            DataObject[] objs = FeedbackQuestion.helper().listForFilters(filterSet, DataObject.Sort.SORT_DEFAULT);
            mQuestions = Arrays.copyOf(objs, objs.length, FeedbackQuestion[].class);
        }

        return mQuestions;
    }

    /**
     * Stops at the first required question; each isRequired call may hydrate that question.
     */
    public boolean hasRequiredQuestion() {
        boolean result = false;

        FeedbackQuestion[] questions = getQuestions();
        for (FeedbackQuestion question : questions) {
            if (question.isRequired()) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Returns false as soon as one required question lacks an answer. An event-type-link question
     * needs an answer from dataObj for every filtered participant, and with no participants it
     * counts as answered; any other question needs at least one answer. For example, two required
     * questions where the second has no answers give false. With no required questions the result
     * is true.
     */
    public boolean isRequiredComplete(DataObject dataObj) {
        boolean result = false;

        FeedbackQuestion[] questions = getQuestions();
        for (FeedbackQuestion question : questions) {
            if (question.isRequired()) {
                if (question.getType() == FeedbackQuestion.QUESTION_TYPE_EVENT_TYPE_LINK) {
                    DataObject[] participants = FeedbackQuestion.filteredParticipants(dataObj);
                    if (participants.length != 0) {
                        for (DataObject participant : participants) {
                            String[] answers = dataObj.getFeedback(question.getUid(), participant);
                            if (answers.length == 0) {
                                return false;
                            }
                        }
                    }
                }
                else {
                    String[] answers = dataObj.getFeedback(question.getUid());
                    if (answers.length == 0) {
                        return false;
                    }
                }
            }
        }

        result = true;

        return result;
    }

    /*
    Oops... what if the question is entity link?
     */
    @Nullable
    public String hackSetUidForQuestionUid(String questionUid) {
        // Returns the lowest set_id, by the ORDER BY, among the sets linked to the question, or
        // null when there is no db or no match.
        SqliteDB db = getDb();

        return db == null ? null : db.getString("SELECT set_id FROM feedback_set WHERE feedback_question_ref = ? ORDER BY set_id LIMIT 1", questionUid);
    }

    /**
     * Lists the serial of every set. filterSet is ignored and the section only logs unsupported
     * values, while the default sort orders by serial.
     */
    @Override
    @Nullable
    protected Cursor cursorForFilters(@Nullable FilterSet filterSet, @NonNull Sort sort, @NonNull Section section) {
        Cursor cursor = null;

        SqliteDB db = getDb();
        try {
            if (db != null) {
                String table = getDbTableName();

                String sql = "SELECT DISTINCT fs.serial";
                String where = "";
                String leftJoin = "";
                String from = " FROM " + table + " AS fs";
                String orderBy = "";

                ArrayList<Object> params = new ArrayList<>();

                switch (section) {
                    case SECTION_DEFAULT:
                    case SECTION_NAME_INDEX:
                    case SECTION_NAME_INDEX_FIRST_LETTER:
                    case SECTION_ENTITY_NAME:
                    case SECTION_WHATSON:
                        Log.e(this, "Unsupported section " + section);
                        break;
                    default:
                        break;
                }

                switch (sort) {
                    case SORT_DEFAULT:
                        orderBy = orderBy + " ORDER BY fs.serial";
                        break;
                    case SORT_NAME:
                    case SORT_DISTANCE:
                    case SORT_DATE:
                    case SORT_TIME_FROM_NOW:
                        Log.e(this, "Unsupported sort " + sort);
                        break;
                    default:
                        break;
                }

                sql = sql + from + leftJoin + where + orderBy;
                cursor = db.query(sql, params);
            }
        }
        catch (Exception ee) {
            // Errors are logged and a null cursor is returned, the same result as when there is no
            // db.
            Log.e(this, Log.currentMethodName(), ee);
        }

        return cursor;
    }
}
