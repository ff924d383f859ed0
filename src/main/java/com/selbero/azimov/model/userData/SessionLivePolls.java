/*
 * Stores live session polls in a local SQLite table and wraps one row of that table as an object.
 * Static methods create and upgrade the table, upsert polls, record the user's answers, flag
 * answers once they have been sent, and build cursor loaders. The constructor reads a row by
 * column position, so it only works on cursors built from getProjection, and the two must change
 * together. Two-round polls are linked through group_id, and getOtherRound loads the sibling round
 * when asked. Most queries and updates filter on Model.getPid() and use the shared user database
 * from UserDataBase.
 */
package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.Util;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class SessionLivePolls extends UserDataBase {

    public static final String CREATE_TABLE =
            "CREATE TABLE SessionLivePolls ( " +
                    "_id INTEGER PRIMARY KEY, " +
                    "session_id TEXT, " +
                    "pid TEXT, " +
                    "question TEXT, " +
                    "type TEXT, " +
                    "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                    "options TEXT, " +
                    "results TEXT, " +
                    "num_users INTEGER, " +
                    "answers TEXT, " +
                    "answers_sent INTEGER DEFAULT(0), " +
                    "time_open TIMESTAMP, " +
                    "time_close TIMESTAMP, " +
                    "active INTEGER DEFAULT(1), " +
                    "group_id INTEGER, " +
                    "chart_type TEXT, " +
                    "pvalue TEXT " +
                    ");";

    public static final String TABLE_NAME = "SessionLivePolls";
    /**
     * Upgrade statements: UPDATE_v8a to UPDATE_v16 add exactly the six columns that CREATE_TABLE
     * has beyond CREATE_v7.
     */
    public static final String UPDATE_v8a = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN time_open TIMESTAMP";
    public static final String UPDATE_v8b = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN time_close TIMESTAMP";
    public static final String UPDATE_v8c = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN active INTEGER DEFAULT(1)";

    public static final String UPDATE_v12a = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN group_id INTEGER";
    public static final String UPDATE_v12b = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN chart_type TEXT";

    public static final String UPDATE_v16 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN pvalue TEXT";
    /**
     * Older schema without time_open, time_close, active, group_id, chart_type and pvalue.
     */
    public static final String CREATE_v7 =
            "CREATE TABLE SessionLivePolls ( " +
                    "_id INTEGER PRIMARY KEY, " +
                    "session_id TEXT, " +
                    "pid TEXT, " +
                    "question TEXT, " +
                    "type TEXT, " +
                    "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                    "options TEXT, " +
                    "results TEXT, " +
                    "num_users INTEGER, " +
                    "answers TEXT, " +
                    "answers_sent INTEGER DEFAULT(0)" +
                    ");";
    public static final String COL_ID = "_id";
    public static final String COL_SESSION_ID = "session_id";
    public static final String COL_PID = "pid";
    public static final String COL_QUESTION = "question";  //text to show
    public static final String COL_TYPE = "type";	//one of the PollType values
    public static final String COL_TIMESTAMP = "timestamp";	// creation timestamp
    public static final String COL_OPTIONS = "options";	//json array of options
    public static final String COL_RESULTS = "results";	//json array of results
    public static final String COL_NUM_USERS = "num_users";	//total number of users
    public static final String COL_ANSWERS = "answers";	//json array of answers
    public static final String COL_ANSWERS_SENT = "answers_sent";	//whether the answers were sent
    public static final String COL_TIME_OPEN = "time_open";
    public static final String COL_TIME_CLOSE = "time_close";
    public static final String COL_ACTIVE = "active";
    public static final String COL_GROUP_ID = "group_id";
    public static final String COL_CHART_TYPE = "chart_type";
    public static final String COL_PVALUE = "pvalue";
    /**
     * Not a stored column: getProjection computes it per row as an alias, holding the open or
     * closed section title.
     */
    public static final String VIRTUAL_COLUMN_OPEN_CLOSED_HEADER = "header";
    private int mId;
    private String mQuestion;
    private PollType mPollType;
    private List<String> mOptions;
    private List<Integer> mResults;
    private int mNumUsers;
    private List<Integer> mAnswers;
    private boolean mIsAnswerSent;
    /**
     * Parsed from time_close, which may be NULL in the table; isClosed dereferences it directly.
     */
    private Date mTimeClosed;
    /**
     * Null when the poll is not part of a round group; otherwise the id of the round-1 poll.
     */
    private Integer mGroupId;
    private PollChartType mPollChartType;
    private String mPValue;

    /**
     * Reads by position, following the order in getProjection: index 11 is the virtual header, so
     * pvalue is read from index 12.
     */
    public SessionLivePolls(Cursor c) {
        mId = c.getInt(0);
        mQuestion = c.getString(1);
        // Types are stored lowercase, for example "multi" becomes MULTI; any text that is not a
        // PollType name makes valueOf throw.
        mPollType = PollType.valueOf(c.getString(2).toUpperCase(Locale.ROOT));
        mOptions = Util.jsonArrayToStringList(c.getString(3));
        mResults = Util.jsonArrayToIntegerList(c.getString(4));
        mNumUsers = c.getInt(5);
        mAnswers = Util.jsonArrayToIntegerList(c.getString(6));
        mIsAnswerSent = (c.getInt(7) == 1);
        mTimeClosed = DateUtil.datetime_from_utc(c.getString(8));
        mGroupId = c.isNull(9) ? null : c.getInt(9);
        // A NULL chart_type falls back to VERT.
        mPollChartType = c.isNull(10) ? PollChartType.VERT : PollChartType.valueOf(c.getString(10).toUpperCase());
        mPValue  = c.getString(12);
    }

    /**
     * Returns -1 for a cursor without the header alias; with addHeader false the column is present
     * but holds an empty string.
     */
    public static int getOpenClosedHeaderColumnIndex(Cursor cursor) {
        return cursor.getColumnIndex(VIRTUAL_COLUMN_OPEN_CLOSED_HEADER);
    }

    public static String[] getProjection(Context context, boolean addHeader) {
        final String openHeader = context.getString(R.string.session_live_poll_section_open);
        final String closedHeader = context.getString(R.string.session_live_poll_section_closed);
        // Example: a row with time_close in the past gets the closed title, and one with a future
        // close time gets the open title. A NULL time_close makes the comparison NULL, so that row
        // falls to ELSE and is labelled open.
        return new String[] {
                COL_ID,
                COL_QUESTION,
                COL_TYPE,
                COL_OPTIONS,
                COL_RESULTS,
                COL_NUM_USERS,
                COL_ANSWERS,
                COL_ANSWERS_SENT,
                COL_TIME_CLOSE,
                COL_GROUP_ID,
                COL_CHART_TYPE,
                (addHeader ? "CASE WHEN " + COL_TIME_CLOSE + " <= datetime('now') THEN '" + closedHeader + "' ELSE '" + openHeader + "' END" : "''") + " AS " + VIRTUAL_COLUMN_OPEN_CLOSED_HEADER,
                COL_PVALUE,
        };
    }

    /**
     * Loader for the polls that users see in one session, with section headers computed.
     */
    public static SqlCursorLoader getPollsBySessionId(Context context, String sessionId) {

        String[] projection = getProjection(context,  true);

        // Only active rows, and only those whose open time has passed or was never set, so
        // scheduled polls stay hidden until time_open.
        String selection = COL_PID + " = ? AND " + COL_SESSION_ID + "=? AND " + COL_ACTIVE + "=1 AND (" + COL_TIME_OPEN + " <= datetime('now') OR " + COL_TIME_OPEN + " IS NULL)";
        String[] selectionArgs = new String[]{Model.getPid(), sessionId};
        // Later close times come first; in SQLite NULLs sort last under DESC, so polls with no
        // close time end the list. Ties keep insertion order by _id.
        String sortOrder = COL_TIME_CLOSE + " DESC, " + COL_ID + " ASC";

        return new SqlCursorLoader(context, getDb(context), TABLE_NAME, projection, selection, selectionArgs, sortOrder);
    }
    /**
     * Filters on _id alone, with no pid or session check; no header is computed.
     */
    public static SqlCursorLoader getPollById(Context context, Integer idPoll) {

        String[] projection = getProjection(context,  false);

        String selection = COL_ID + " = ?";
        String[] selectionArgs = new String[]{idPoll.toString()};

        return new SqlCursorLoader(context, getDb(context), TABLE_NAME, projection, selection, selectionArgs, null);
    }
    /**
     * Given a round-1 poll id, returns the other rows in its group: group_id equals the id, and
     * the id itself is excluded.
     */
    public static SqlCursorLoader getPollByGroupId(Context context, Integer idPoll) {

        String[] projection = getProjection(context,  false);

        String selection = COL_GROUP_ID + " = ? AND " + COL_ID + " != ?";
        String[] selectionArgs = new String[]{idPoll.toString(), idPoll.toString()};

        return new SqlCursorLoader(context, getDb(context), TABLE_NAME, projection, selection, selectionArgs, null);
    }

    /**
     * Returns a raw cursor that the caller must close. Rows stay in this result until
     * setAnswersSent or updateAnswers with synched set marks them.
     */
    public static Cursor getUnSentPollAnswersBySessionId(Context context, String sessionId) {
        return getDb(context).query(TABLE_NAME, new String[]{COL_ID, COL_ANSWERS}, COL_PID + " = ? AND " + COL_SESSION_ID + " = ? AND " + COL_ANSWERS_SENT + "=0 AND " + COL_ANSWERS + " IS NOT NULL", new String[]{Model.getPid(), sessionId}, null, null, null);
    }

    /**
     * Upsert by poll id. Null arguments, a negative numUsers and the literal string "null" for the
     * open or close time mean "leave unchanged", so an update only overwrites the fields that were
     * supplied.
     */
    public static void addOrUpdatePoll( // id and session_id are required
                                        Context context,
                                        String sessionId,
                                        Integer id,
                                        String question,
                                        PollType pollType,
                                        String options,
                                        String timestamp,
                                        String results,
                                        int numUsers,
                                        String timeOpen,
                                        String timeClose,
                                        Boolean active,
                                        Integer groupId,
                                        PollChartType pollChartType,
                                        String pValue
    ) {
        ContentValues contentValues = new ContentValues();
        if (question != null) {
            contentValues.put(COL_QUESTION, question);
        }
        if (pollType != null) {
            // Stored lowercase; the constructor uppercases it again when reading.
            contentValues.put(COL_TYPE, pollType.name().toLowerCase());
        }
        if (options != null) {
            contentValues.put(COL_OPTIONS, options);
        }
        if (results != null) {
            contentValues.put(COL_RESULTS, results);
        }
        // -1 is the "not supplied" marker for this primitive argument.
        if (numUsers > -1) {
            contentValues.put(COL_NUM_USERS, numUsers);
        }
        if (active != null) {
            contentValues.put(COL_ACTIVE, active);
        }
        if( groupId != null ) {
            contentValues.put(COL_GROUP_ID, groupId);
        }
        if( pValue != null ) {
            contentValues.put(COL_PVALUE, pValue);
        }
        if( pollChartType != null ) {
            contentValues.put(COL_CHART_TYPE, pollChartType.name().toLowerCase());
        }
        if (timestamp != null) {
            // Each timestamp is parsed as ISO 8601 and rewritten as a UTC string, so comparisons
            // with datetime('now') are made in UTC.
            timestamp = DateUtil.getDatetimeAsUtcIsoString(DateUtil.datetimeFromIso8601(timestamp));
            contentValues.put(COL_TIMESTAMP, timestamp);
        }
        if (timeOpen != null && !timeOpen.equals("null")) {
            timeOpen = DateUtil.getDatetimeAsUtcIsoString(DateUtil.datetimeFromIso8601(timeOpen));
            contentValues.put(COL_TIME_OPEN, timeOpen);
        }
        if (timeClose != null && !timeClose.equals("null")) {
            timeClose = DateUtil.getDatetimeAsUtcIsoString(DateUtil.datetimeFromIso8601(timeClose));
            contentValues.put(COL_TIME_CLOSE, timeClose);
        }
        // Existence is checked by _id alone, while the update below also requires a matching pid
        // and session.
        boolean pollAlreadyExists = getDb(context).query(
                TABLE_NAME,
                new String[]{COL_ID},
                "_id=?",
                new String[]{Integer.toString(id)}, null, null, null)
                .getCount() > 0;

        if (pollAlreadyExists) { // poll already exists so just update
            getDb(context).update(TABLE_NAME, contentValues, COL_PID + " = ? AND " + COL_SESSION_ID + " = ? AND _id=?", new String[]{Model.getPid(), sessionId, Integer.toString(id)});

        } else { // poll does not exist so create new record
            // Identity columns are written only when inserting, so the caller's id becomes the
            // primary key.
            contentValues.put(COL_ID, id);
            contentValues.put(COL_SESSION_ID, sessionId);
            contentValues.put(COL_PID, Model.getPid());
            getDb(context).insert(TABLE_NAME, null, contentValues);
        }

    }

    /**
     * Always replaces the stored answers with the serialised JSON array.
     */
    public static void updateAnswers(Context context, String sessionId, int pollId, JSONArray answers, boolean synched) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(COL_ANSWERS, answers.toString());

        // The sent flag is only ever raised here, never cleared; with synched false, an earlier 1
        // stays.
        if( synched ) {
            contentValues.put(COL_ANSWERS_SENT, 1);
        }

        String clause = COL_PID + " = ? AND " + COL_SESSION_ID + " = ? AND _id=?";

        getDb(context).update(TABLE_NAME, contentValues, clause, new String[]{Model.getPid(), sessionId, Integer.toString(pollId)});
    }

    /**
     * Example: ids [3, 7] give "_id IN (3,7)"; the ids are joined into the SQL text, while pid is
     * bound as an argument.
     */
    public static void setAnswersSent(Context context, List<Integer> pollIds) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(COL_ANSWERS_SENT, 1);

        getDb(context).update(
                TABLE_NAME, contentValues,
                COL_ID + " IN (" + TextUtils.join(",", pollIds) + ") AND " + COL_PID + " = ?",
                new String[]{Model.getPid()});
    }

    public int getId() {
        return mId;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public PollType getPollType() {
        return mPollType;
    }

    public List<String> getOptions() {
        return mOptions;
    }

    public List<Integer> getResults() {
        return mResults;
    }

    public int getNumUsers() {
        return mNumUsers;
    }

    public List<Integer> getAnswers() {
        return mAnswers;
    }

    public boolean isAnswerSent() {
        return mIsAnswerSent;
    }

    public Date getTimeClosed() {
        return mTimeClosed;
    }

    /**
     * Round 1 finds its sibling through getPollByGroupId; round 2 loads the poll whose id is its
     * group id. Example: poll 41 in group 40 loads poll 40, and poll 40 loads poll 41. Returns
     * null when the poll is ungrouped or no sibling row exists.
     */
    public SessionLivePolls getOtherRound(Context context) {
        Integer thisIndex = getRoundIndex();

        if (thisIndex == null) {
            return null;
        } else {
            SqlCursorLoader otherRoundCursor;
            if( thisIndex == 1 ) {
                otherRoundCursor = getPollByGroupId(context, mGroupId);
            } else {
                otherRoundCursor = getPollById(context, mGroupId);
            }

            // Runs the query synchronously on the calling thread.
            Cursor nextRound = otherRoundCursor.loadInBackground();

            if (!nextRound.moveToFirst()) {
                return null;
            }

            // Works because both loaders use getProjection, which matches the positional reads in
            // the constructor.
            return new SessionLivePolls(nextRound);
        }
    }

    /**
     * Returns this poll when it is round 1; otherwise it loads the sibling, or returns null if
     * ungrouped.
     */
    public SessionLivePolls getRound1(Context context) {
        return Integer.valueOf(1).equals(getRoundIndex()) ? this : getOtherRound(context);
    }

    /**
     * Round 2 returns itself; a round-1 poll loads its sibling, which may be null.
     */
    public SessionLivePolls getRound2(Context context) {
        Integer roundIndex = getRoundIndex();

        return Integer.valueOf(2).equals(roundIndex) ? this : getOtherRound(context);
    }

    /**
     * Round 1 is the poll whose group id equals its own id; any other grouped poll counts as round
     * 2. The int is unboxed before the comparison.
     */
    public Integer getRoundIndex() {
        return mGroupId == null ? null : mGroupId == mId ? 1 : 2;
    }

    public PollChartType getPollChartType() {
        return mPollChartType;
    }

    public boolean isMulti() {
        return mPollType == PollType.MULTI;
    }

    /**
     * Compares the close time with the core model's current time, not with the database clock.
     */
    public boolean isClosed() {
        return mTimeClosed.before(com.pritelor.core.model.Model.currentDateTime());
    }

    public String getPValue() { return mPValue; }

    /**
     * Persisted by lowercase name in the type column.
     */
    public enum PollType {
        SINGLE,
        MULTI
    }

    /**
     * Persisted by lowercase name in chart_type; VERT is the default when the column is NULL.
     */
    public enum PollChartType {
        HORZ,
        VERT
    }
}
