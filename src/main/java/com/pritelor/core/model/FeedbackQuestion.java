/*
 * Models one feedback question row that is read lazily from the feedback_question table, and lists
 * the questions that belong to a feedback set. Instances come from createWithUid, which reuses a
 * store cache. Each getter calls hydrate on first use, which runs one SELECT by serial and fills
 * the name, type, options, choices, hint and required flag, plus original_serial when that column
 * exists. The type string is mapped to a QUESTION_TYPE_* code, and the options JSON is normalized
 * so parseChoices can turn its "choices" array into Choice objects. cursorForFilters yields the
 * serials of a set's questions in set order, and filteredParticipants picks which participants an
 * event-type-link question asks about.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackQuestion extends ScheduleDBObject {
    /**
     * Codes returned by getType; 0 also stands for any type string getTypeFromString does not
     * recognize, including null.
     */
    public static final int QUESTION_TYPE_UNKNOWN = 0;
    public static final int QUESTION_TYPE_DESCRIPTION = 1;
    public static final int QUESTION_TYPE_MULTIPLE_CHOICE = 2;
    public static final int QUESTION_TYPE_SINGLE_SELECT = 3;
    public static final int QUESTION_TYPE_NUMBER = 4;
    public static final int QUESTION_TYPE_SLIDER = 5;
    public static final int QUESTION_TYPE_STAR = 6;
    public static final int QUESTION_TYPE_YESNO = 7;
    public static final int QUESTION_TYPE_EVENT_TYPE_LINK = 8;
    public static final int QUESTION_TYPE_DROPDOWN = 9;
    public static final int QUESTION_TYPE_BUTTON = 10;

    /**
     * Type strings as stored in the type column; getTypeFromString matches them exactly and
     * case-sensitively.
     */
    private static final String DESCRIPTION = "description";
    private static final String MULTIPLE_CHOICE = "multi";
    private static final String SINGLE_CHOICE = "single";
    private static final String NUMBER = "number";
    private static final String BUTTON = "button";
    private static final String SLIDER = "slider";
    private static final String STAR = "star";
    private static final String YESNO = "yesno";
    private static final String EVENT_TYPE_LINK = "event_type_link";
    private static final String DROPDOWN = "dropdown";

    /**
     * Keys read from object-form entries in the choices array.
     */
    private static final String KEY = "key";
    private static final String NAME = "name";

    private static final String TABLE_NAME = "feedback_question";
    private static final String TAG = "eb.FeedbackQuestion";

    /**
     * Returns the store's cached instance for this uid when one exists, so each uid maps to one
     * shared object. A new object with a null uid is marked hydrated, so hydrate never runs a
     * query for it and its getters return defaults.
     */
    @Override @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        DataObject obj;
        Store store = getStore();

        if (store != null) {
            obj = store.getCachedObject(uid, getDbTypeName());
            if (obj == null) {
                obj = new FeedbackQuestion(uid);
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
            obj = new FeedbackQuestion(uid);
        }

        return obj;
    }

    protected FeedbackQuestion(String uid) {
        super(uid);
    }

    @NonNull
    public static DataObject helper() {
        return helper(FeedbackQuestion.class);
    }

    @Nullable
    @Override
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Nullable
    @Override
    public String getDbTypeName() {
        return "fq";
    }

    /**
     * One selectable answer of a question, holding its display name and its position in the
     * choices array.
     */
    public static class Choice extends DataObject {
        private final String mName;
        private final int mIndex;

        public Choice(String uid, String name, int index) {
            super(uid, null);

            mName = name;
            mIndex = index;
        }

        @Nullable @Override public String getName() {
            return mName;
        }

        /**
         * Returns a one-character label for the choice. When the name is null, empty, or has a
         * letter or digit as its third character, the label is a letter taken from the index, e.g.
         * "Yes" at index 1 gives "B". Otherwise the name is taken to start with its own label,
         * e.g. "c) Maybe" gives "c". A name of one or two characters yields its first character.
         */
        @Nullable public String getNumber() {
            if (mName == null || mName.isEmpty() || ( mName.length() >= 3 && Character.isLetterOrDigit(mName.charAt(2)) ) ) {
                return Character.toString((char) ((int) 'A' + mIndex));
            }
            return mName.substring(0, 1);
        }
    }

    /**
     * Filled by hydrate only when the table has an original_serial column; otherwise it stays
     * null.
     */
    private String mOriginalSerial;

    /**
     * Set only through the setters below; hydrate never touches these fields.
     */
    private Date mTimeStart;
    private Date mTimeStop;

    private String mHint;
    private int mType;
    /**
     * Stays null when the options value yields neither a JSONObject nor a JSONArray.
     */
    private JSONObject mOptions;
    private FeedbackQuestion.Choice[] mChoices;
    private boolean mIsRequired;

    /**
     * Builds choices from a JSON array whose entries are either plain strings, used as both uid
     * and name, or objects that give a key and a name. Other entries are skipped, but the index
     * passed to Choice is still the array position, so for ["Red", 5, "Blue"] Blue gets index 2
     * and the label "C". A null array yields an empty result.
     */
    @NonNull
    private static FeedbackQuestion.Choice[] parseChoices(@Nullable JSONArray jsa) {
        ArrayList<FeedbackQuestion.Choice> choices = new ArrayList<>();

        int len = jsa == null ? 0 : jsa.length();

        for (int ii = 0; ii < len; ii++) {
            Object obj = JsonUtil.nullObj(jsa, ii);
            if (obj instanceof String) {
                String objStr = (String) obj;
                FeedbackQuestion.Choice choice = new FeedbackQuestion.Choice(objStr, objStr, ii);
                choices.add(choice);
            }
            else if (obj instanceof JSONObject) {
                JSONObject jso = (JSONObject) obj;
                String key = JsonUtil.nullString(jso, KEY);
                String name = JsonUtil.nullString(jso, NAME);
                FeedbackQuestion.Choice choice = new FeedbackQuestion.Choice(key, name, ii);
                choices.add(choice);
            }
        }

        FeedbackQuestion.Choice[] choiceArr = new FeedbackQuestion.Choice[choices.size()];
        choiceArr = choices.toArray(choiceArr);
        return choiceArr;
    }

    @Override
    protected void hydrate() {
        // Runs at most once, because mHydrated is set on every exit path: a missing db, a missing
        // row or a query error. A failed load is therefore not retried, and mValid stays false.
        if (!mHydrated) {
            mValid = false;

            SqliteDB db = getDb();
            if (db == null) {
                Log.e(TAG, "hydrate no db");
                mHydrated = true;
            }
            else {
                String table = getDbTableName();

                String sql = "SELECT title, type, options, hint, required";
                Log.xpire(this, "2016-01-01", "Should have original_serial by now");
                // The column list gains original_serial only if that column is present, so index 5
                // below is read only in that case.
                boolean hasOriginalSerial = db.columnExists(table, "original_serial");
                if (hasOriginalSerial) {
                    sql = sql + ", original_serial";
                }
                sql = sql + " FROM " + table + " WHERE serial = ?";
                Cursor cursor = null;
                try {
                    cursor = db.query(sql, mUid);

                    if (cursor.moveToNext()) {
                        mName = SqliteDB.string(cursor, 0, null);

                        String typeStr = SqliteDB.string(cursor, 1, null);
                        mType = getTypeFromString(typeStr);

                        String optionsStr = SqliteDB.string(cursor, 2, null);
                        // Options may be stored as a bare choices array; wrapping it as
                        // {"choices": [...]} lets the choices lookup below work the same way for
                        // both forms.
                        Object obj = JsonUtil.jsoOrJsa(optionsStr);
                        if (obj instanceof JSONArray) {
                            mOptions = new JSONObject();
                            mOptions.put("choices", obj);
                        }
                        else if (obj instanceof JSONObject) {
                            mOptions = (JSONObject) obj;
                        }

                        // Choices are parsed whatever form the options took; parseChoices turns a
                        // null array into an empty one.
                        JSONArray choices = JsonUtil.nullJsa(mOptions, "choices");
                        mChoices = parseChoices(choices);

                        mHint = SqliteDB.string(cursor, 3, null);
                        mIsRequired = SqliteDB.bool(cursor, 4, false);

                        if (hasOriginalSerial) {
                            mOriginalSerial = SqliteDB.string(cursor, 5, null);
                        }

                        mValid = true;
                    }
                }
                catch (Exception ee) {
                    // Any exception is logged, leaving mValid false, and is not passed on to the
                    // getter that triggered hydrate.
                    Log.e(TAG, Log.currentMethodName() + " " + sql, ee);
                }
                finally {
                    // Closing in finally releases the cursor on both success and failure; an error
                    // while closing is only logged.
                    if (cursor != null) {
                        try {
                            cursor.close();
                        }
                        catch (SQLiteException ee) {
                            Log.e(TAG, Log.currentMethodName() + " close " + sql, ee);
                        }
                    }
                }

                mHydrated = true;
            }
        }
    }

    /**
     * Each getter hydrates on its first call, so the first access to any field costs one database
     * query and later calls read the stored values.
     */
    @Nullable
    public String getHint() {
        if (!mHydrated) {
            hydrate();
        }

        return mHint;
    }

    public int getType() {
        if (!mHydrated) {
            hydrate();
        }

        return mType;
    }

    public boolean isRequired() {
        if (!mHydrated) {
            hydrate();
        }

        return mIsRequired;
    }

    @Nullable
    public JSONObject getOptions() {
        if (!mHydrated) {
            hydrate();
        }

        return mOptions;
    }

    @NonNull
    public FeedbackQuestion.Choice[] getChoices() {
        if (!mHydrated) {
            hydrate();
        }

        // Returns an empty array instead of null when hydrate found no row or failed.
        return mChoices == null ? new FeedbackQuestion.Choice[0] : mChoices;
    }

    @Override
    @NonNull
    public String getOriginalSerial() {
        if (!mHydrated) {
            hydrate();
        }

        return mOriginalSerial;
    }

    /**
     * Adds a required marker to the title, e.g. "Rating" becomes "Rating (*)". A null name stays
     * null, and isRequired is then not consulted.
     */
    @Nullable @Override public String getCellTitle() {
        String title = getName();
        if (title != null && isRequired()) {
            title = title + " (*)";
        }

        return title;
    }

    /**
     * Maps a stored type string to a QUESTION_TYPE_* code; a null or unknown string is logged and
     * gives 0, the unknown code.
     */
    private static int getTypeFromString(String typeStr) {
        int result = 0;
        if (DESCRIPTION.equals(typeStr)) {
            result = FeedbackQuestion.QUESTION_TYPE_DESCRIPTION;
        }
        else if (MULTIPLE_CHOICE.equals(typeStr)) {
            Log.xpire(TAG, "2016-02-01", "All multiple choice cells should be multi, all single choice should be single by now");

            // "multi" becomes single select instead of multiple choice when
            // KV.CONFIG_feedback_multi_is_single_choice() returns true.
            if (KV.CONFIG_feedback_multi_is_single_choice()) {
                result = FeedbackQuestion.QUESTION_TYPE_SINGLE_SELECT;
            }
            else {
                result = FeedbackQuestion.QUESTION_TYPE_MULTIPLE_CHOICE;
            }
        }
        else if (NUMBER.equals(typeStr)) {
            result = FeedbackQuestion.QUESTION_TYPE_NUMBER;
        }
        else if (SLIDER.equals(typeStr)) {
            result = FeedbackQuestion.QUESTION_TYPE_SLIDER;
        }
        else if (STAR.equals(typeStr)) {
            result = FeedbackQuestion.QUESTION_TYPE_STAR;
        }
        else if (YESNO.equals(typeStr)) {
            result = FeedbackQuestion.QUESTION_TYPE_YESNO;
        }
        else if (SINGLE_CHOICE.equals(typeStr)) {
            result = FeedbackQuestion.QUESTION_TYPE_SINGLE_SELECT;
        }
        else if (EVENT_TYPE_LINK.equals(typeStr)) {
            result = FeedbackQuestion.QUESTION_TYPE_EVENT_TYPE_LINK;
        }
        else if (DROPDOWN.equals(typeStr)) {
            result = FeedbackQuestion.QUESTION_TYPE_DROPDOWN;
        }
        else if (BUTTON.equals(typeStr)) {
            result = FeedbackQuestion.QUESTION_TYPE_BUTTON;
        }
        else {
            Log.e(TAG, "Unrecognized type?: " + typeStr);
        }

        return result;
    }

    @Nullable @Override public Date getTimeStart() {
        return mTimeStart;
    }

    public void setTimeStart(Date timeStart) {
        mTimeStart = timeStart;
    }

    @Nullable @Override public Date getTimeStop() {
        return mTimeStop;
    }

    public void setTimeStop(Date timeStop) {
        mTimeStop = timeStop;
    }

    /**
     * Returns the participants of the container that an event-type-link question applies to. The
     * obj-types setting takes priority: if it is non-empty, it is split on commas and only
     * participants whose getDetailsDisplayType is in the list are kept, e.g. "speaker,sponsor"
     * keeps those two display types. Otherwise a non-empty entities setting selects whole groups
     * from getParticipantsByEntity by key. When both settings are empty, all participants are
     * returned. A null container gives EMPTY_ARRAY.
     */
    @NonNull public static DataObject[] filteredParticipants(@Nullable DataObject container) {
        DataObject[] result;
        DataObject[] participants;

        if (container == null) {
            participants = EMPTY_ARRAY;
        }
        else {
            participants = container.getParticipants();
        }
        if (participants.length == 0) {
            result = participants;
        }
        else {
            String filterStr = KV.CONFIG_feedback_event_type_link_obj_types();
            // Entries are compared as split, without trimming, so "a, b" yields " b" with a
            // leading space.
            String[] typeFilters = filterStr == null || filterStr.length() == 0 ? null : filterStr.split(",");
            HashSet<String> typeFilterSet = typeFilters == null ? null : new HashSet<>(Arrays.asList(typeFilters));
            if (typeFilterSet != null) {
                ArrayList<DataObject> list = new ArrayList<>();
                for (DataObject obj : participants) {
                    String displayType = obj.getDetailsDisplayType();
                    if (displayType != null && typeFilterSet.contains(displayType)) {
                        list.add(obj);
                    }
                }
                result = new DataObject[list.size()];
                result = list.toArray(result);
            }
            else {
                filterStr = KV.CONFIG_feedback_event_type_link_entities();
                String[] entityFilters = filterStr == null || filterStr.length() == 0 ? null : filterStr.split(",");
                HashSet<String> entityFilterSet = entityFilters == null ? null : new HashSet<>(Arrays.asList(entityFilters));
                if (entityFilterSet != null) {
                    ArrayList<DataObject> list = new ArrayList<>();
                    // The result follows the map's key iteration order, not the order of the
                    // participants array.
                    HashMap<String, DataObject[]> map = container.getParticipantsByEntity();
                    Set<String> keys = map.keySet();
                    for (String key : keys) {
                        if (entityFilterSet.contains(key)) {
                            DataObject[] objs = map.get(key);
                            list.addAll(Arrays.asList(objs));
                        }
                    }
                    result = new DataObject[list.size()];
                    result = list.toArray(result);
                }
                else {
                    result = participants;
                }
            }
        }

        return result;
    }

    /**
     * Builds a query that returns question serials only. The section is checked only to log
     * unsupported values and never changes the SQL.
     */
    @Override
    @Nullable
    protected Cursor cursorForFilters(@Nullable FilterSet filterSet, @NonNull Sort sort, @NonNull Section section) {
        Cursor cursor = null;

        SqliteDB db = getDb();
        try {
            if (db != null) {
                String table = getDbTableName();

                String sql = "SELECT DISTINCT fq.serial";
                String where = "";
                String leftJoin = "";
                String from = " FROM " + table + " AS fq";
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

                if (filterSet != null) {
                    DataObject obj = filterSet.parentObj;
                    // With a real parent set, the join keeps only questions linked to that set,
                    // and the set's uid is bound as the only parameter, e.g. SELECT DISTINCT
                    // fq.serial FROM feedback_question AS fq JOIN feedback_set AS fs ON fq.serial
                    // = fs.feedback_question_ref AND fs.set_id = ? WHERE fs.set_id IS NOT NULL
                    // ORDER BY fs.sort_order + 0, fq.serial.
                    if (obj != null && obj.isReal()) {
                        leftJoin = leftJoin + " JOIN feedback_set AS fs ON fq.serial = fs.feedback_question_ref AND fs.set_id = ?";
                        params.add(obj.getUid());

                        where = where + ( ( where.length() == 0 ) ? " WHERE" : " AND" );
                        where = where + " fs.set_id IS NOT NULL";

                        orderBy = orderBy + ( ( orderBy.length() > 0 ) ? "," : " ORDER BY" );
                        // Adding 0 makes SQLite compare sort_order numerically, so 10 sorts after
                        // 2 even when the values are stored as text.
                        orderBy = orderBy + " fs.sort_order + 0";
                    }
                }

                switch (sort) {
                    case SORT_DEFAULT:
                        // The default sort appends serial after any set order; it acts as a
                        // tie-breaker, or as the only order when there is no parent.
                        orderBy = orderBy + ( ( orderBy.length() > 0 ) ? "," : " ORDER BY" );
                        orderBy = orderBy + " fq.serial";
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
            // Errors are logged and a null cursor is returned; a null cursor is also returned when
            // there is no db.
            Log.e(this, Log.currentMethodName(), ee);
        }

        return cursor;
    }
}
