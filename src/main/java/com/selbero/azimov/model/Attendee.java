/*
 * Maps attendee records from the attached "attendees" database onto a DataObject and builds the
 * SQL for attendee lists, search and lookups. Every list loader first attaches that database and
 * checks its attendee table, returning an empty loader otherwise. It then appends joins, filters
 * and ordering to a SqlQuery, and the bound arguments must be added in the same order as their
 * placeholders appear in the text. When both permission tables exist, results are limited to
 * attendees with no permission link or with a link to one of the user's synced permissions.
 * Data-extension reads try the current user's synced data, then the attendee data_extensions
 * table, then, when enabled, aux_attendee_data in the user-data database.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.userData.AttendeeFavorites;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AuxAttendeeSyncApi;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MathUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class Attendee extends DataObject {
    private static final String TAG = "Attendee";
    public static final String TYPE = "attendee";
    public static final String TYPE_SHORT = "a";
    public static final String TABLE_NAME = "attendee";

    public static final String KEY_SERIAL = "com.selbero.azimov.model.Attendee.KEY_SERIAL";
    public static final String KEY_TOP_FILTER = "com.selbero.azimov.model.Attendee.TOP_FILTER";
    private static final String TABLE_NAME_WITH_DB_ALIAS = "attendees.attendee";
    /**
     * Shared by every Attendee: loads the name and picture columns for one serial, bound as
     * parameter ?1, and onRow copies them into the attendee passed to run.
     */
    private static DataObject.RowQuery HYDRATE_QUERY = new DataObject.RowQuery(
            "SELECT " +
                    "first_name, last_name, picture_url" +
                    " FROM " + TABLE_NAME_WITH_DB_ALIAS +
                    " WHERE serial = ?1" // pos 1 with value being serial
    ) {
        @Override
        protected String signature(DataObject obj) {
            return "hydrate( " + obj.serial() + " )";
        }

        @Override
        protected void onRow(DataObject obj, Cursor crs) throws SQLException {
            Attendee attendee = (Attendee) obj;
            // Columns are read by position, so they must follow the SELECT order first_name,
            // last_name, picture_url.
            attendee.mFirstName = SqliteDB.string(crs, 0, null);
            attendee.mLastName = SqliteDB.string(crs, 1, null);
            attendee.mName = attendee.mFirstName + " " + attendee.mLastName;
            attendee.mPicture_url = SqliteDB.string(crs, 2, null);
            this.reset();
        }
    };
    String mFirstName;
    String mLastName;


    /**
     * Each new instance attaches the attendees database through AttendeeApi, so the "attendees."
     * prefixed queries below can resolve when it is hydrated or loaded.
     */
    public Attendee(long serial) {
        super(serial);

        // make sure we attach attendees db
        AttendeeApi.getInstance().attachDB(Controller.getInstance().getApplicationContext(), false);
    }

    public static void launchDetailsPageFromAttendeeSerial(long attendeeSerial) {
        Attendee attendee = new Attendee(attendeeSerial);
        ReplaceInfoUtil.post(attendee);
    }

    @Override
    public boolean hasDetailDisplayTypeCol() {
        return true;
    }

    public static void launchDetailsPageFromAttendeeSerial(
            final Fragment currentFragment,
            long attendeeSerial, boolean isEditMode) {
    }

    /**
     * Category-and-top-filter overload; passing null serials means no serial restriction.
     */
    public static SqlCursorLoader getAttendeesCursorLoader(
            Context context,
            long categorySerial,
            String topfiltersInCsv
    )
    {
        return getAttendeesCursorLoader(context, categorySerial, null, topfiltersInCsv);
    }

    /**
     * Serial-list overload; -1 disables the category join and null disables the top-filter join.
     */
    public static SqlCursorLoader getAttendeesCursorLoader(
            Context context,
            String serialsInCsv
    )
    {
        return getAttendeesCursorLoader(context, -1, serialsInCsv, null);
    }

    /**
     * Delegates to the type-filtered loader with no category filter.
     */
    public static SqlCursorLoader getAttendeesCursorLoader(
            Context context,
            String serialsInCsv,
            String[] types
    )
    {
        return getAttendeesFromTypesCursorLoader(context, -1, serialsInCsv, types);
    }

    /**
     * Builds the main attendee list query. A categorySerial of -1 skips the category join. A null
     * serialsInCsv skips the serial filter, while an empty string becomes one empty value and
     * matches no rows. An empty or null topfiltersInCsv skips the top-filter join. Only active
     * attendees with non-empty first and last names are kept, sorted by sort_order without regard
     * to case.
     */
    public static SqlCursorLoader getAttendeesCursorLoader(
            Context context,
            long categorySerial,
            String serialsInCsv,
            String topfiltersInCsv
    )
    {
        AttendeeApi attendeeApi = AttendeeApi.getInstance();

        // attach the attendees db and verify that the attendee table exists
        if (attendeeApi.attachDB(context, false) && attendeeApi.tableExists(context, "attendees", Attendee.TABLE_NAME)) {
            SqlQuery sql = new SqlQuery();
            // DISTINCT collapses the repeated rows that the category and permission joins produce
            // when an attendee has several matching links.
            sql.sqlAppend("SELECT DISTINCT a.serial AS _id, a.first_name, a.last_name, a.picture_url, a.subtitle "
                    + "FROM attendees." + Attendee.TABLE_NAME + " a ");

            if (categorySerial != -1) {
                // The category argument is appended first because its placeholder comes before
                // every other one in the text.
                sql.sqlAppend(" JOIN attendees.attendee_category_links acl ON acl.attendee = a.serial AND acl.category = ?");
                sql.sqlArgsAppend(Long.toString(categorySerial));
            }

            if (!TextUtils.isEmpty(topfiltersInCsv)) {
                sql.sqlAppend(" JOIN attendee_top_filter atf ON atf.uid = a.attendee_top_filter_ref AND atf.uid IN ( ");
                appendInValues(sql, splitCsv(topfiltersInCsv));
                sql.sqlAppend(" )");
            }

            // Checked once so that the join and the matching WHERE clause below are added together
            // or not at all.
            boolean permissionTablesExist = permissionTablesExist();

            if(permissionTablesExist){
                sql.sqlAppend(" LEFT JOIN attendees.attendee_permission_links AS apl ON a.serial = apl.attendee " +
                        " LEFT JOIN attendees.permission AS p ON p.serial = apl.permission");
            }

            sql.sqlAppend(" WHERE a.active = 1");
            sql.sqlAppend(" AND a.first_name IS NOT NULL AND a.last_name IS NOT NULL AND a.first_name <> '' AND a.last_name <> '' ");

            if (serialsInCsv != null) {
                sql.sqlAppend(" AND a.serial IN (");
                appendInValues(sql, splitCsv(serialsInCsv));
                sql.sqlAppend(")");
            }

            // With the LEFT JOINs, an attendee without permission links has a NULL p.permission
            // and stays visible. A linked attendee stays only through rows whose permission is in
            // the user's list.
            if(permissionTablesExist){
                List<String> permissions = Sync.getPermissions(context);
                sql.sqlAppend(" AND (p.permission IN (");
                appendInValues(sql, permissions);
                sql.sqlAppend(") OR p.permission IS NULL)");
            }

            sql.sqlAppend(" ORDER BY a.sort_order COLLATE NOCASE");

            return new SqlCursorLoader(context, sql);
        } else
        {
            return SqlCursorLoader.emptyLoader(context);
        }
    }

    @Override
    public String getNavPath() {
        return "/attendee";
    }

    public static SqlCursorLoader getAttendeesCursorLoaderByActive(
            Context context,
            long categorySerial,
            String serialsInCsv,
            String activeSerials
    )
    {
        return getAttendeesCursorLoaderByActive(context, categorySerial, serialsInCsv, activeSerials, null);
    }

    /**
     * Applies the same filters as the list loader without top filters, plus an optional NOT IN
     * list, and sorts attendees in activeSerials ahead of the rest. Example: activeSerials "12,7"
     * gives serials 12 and 7 a CASE value of 1, so they come first, and each group is then sorted
     * by sort_order. A null activeSerials binds one empty value, so every row scores 0 and plain
     * sort order applies.
     */
    public static SqlCursorLoader getAttendeesCursorLoaderByActive(
            Context context,
            long categorySerial,
            String serialsInCsv,
            String activeSerials,
            String serialsNotInCsv
    )
    {
        AttendeeApi attendeeApi = AttendeeApi.getInstance();

        // attach the attendees db and verify that the attendee table exists
        if (attendeeApi.attachDB(context, false) && attendeeApi.tableExists(context, "attendees", Attendee.TABLE_NAME)) {
            SqlQuery sql = new SqlQuery();
            sql.sqlAppend("SELECT a.serial AS _id, a.first_name, a.last_name, a.picture_url, a.subtitle "
                    + "FROM attendees." + Attendee.TABLE_NAME + " a ");

            if (categorySerial != -1) {
                sql.sqlAppend(" JOIN attendees.attendee_category_links acl ON acl.attendee = a.serial AND acl.category = ?");
                sql.sqlArgsAppend(Long.toString(categorySerial));
            }

            boolean permissionTablesExist = permissionTablesExist();

            if(permissionTablesExist){
                sql.sqlAppend(" LEFT JOIN attendees.attendee_permission_links AS apl ON a.serial = apl.attendee " +
                        " LEFT JOIN attendees.permission AS p ON p.serial = apl.permission");
            }

            sql.sqlAppend(" WHERE a.active = 1");
            sql.sqlAppend(" AND a.first_name IS NOT NULL AND a.last_name IS NOT NULL AND a.first_name <> '' AND a.last_name <> '' ");

            if (serialsInCsv != null) {
                sql.sqlAppend(" AND a.serial IN (");
                appendInValues(sql, splitCsv(serialsInCsv));
                sql.sqlAppend(")");
            }

            if (serialsNotInCsv != null) {
                sql.sqlAppend(" AND a.serial NOT IN (");
                appendInValues(sql, splitCsv(serialsNotInCsv));
                sql.sqlAppend(")");
            }

            if(permissionTablesExist){
                List<String> permissions = Sync.getPermissions(context);
                sql.sqlAppend(" AND (p.permission IN (");
                appendInValues(sql, permissions);
                sql.sqlAppend(") OR p.permission IS NULL)");
            }
            // The CASE list is built by appendInValues, which binds its values after all earlier
            // arguments; this matches its position last in the text.
            sql.sqlAppend("ORDER BY CASE WHEN  a.serial IN (");
            appendInValues(sql, splitCsv(activeSerials));
            sql.sqlAppend(") THEN 1 ELSE 0 END DESC, a.sort_order COLLATE NOCASE");

            return new SqlCursorLoader(context, sql);
        } else
        {
            return SqlCursorLoader.emptyLoader(context);
        }
    }

    /**
     * Works like the list loader but filters by details_display_type; an empty types array adds no
     * type filter.
     */
    public static SqlCursorLoader getAttendeesFromTypesCursorLoader(
            Context context,
            long categorySerial,
            String serialsInCsv,
            String[] types
    )
    {
        AttendeeApi attendeeApi = AttendeeApi.getInstance();

        // attach the attendees db and verify that the attendee table exists
        if (attendeeApi.attachDB(context, false) && attendeeApi.tableExists(context, "attendees", Attendee.TABLE_NAME)) {
            SqlQuery sql = new SqlQuery();
            sql.sqlAppend("SELECT a.serial AS _id, a.first_name, a.last_name, a.picture_url, a.subtitle "
                    + "FROM attendees." + Attendee.TABLE_NAME + " a ");

            if (categorySerial != -1) {
                sql.sqlAppend(" JOIN attendees.attendee_category_links acl ON acl.attendee = a.serial AND acl.category = ?");
                sql.sqlArgsAppend(Long.toString(categorySerial));
            }

            boolean permissionTablesExist = permissionTablesExist();

            if(permissionTablesExist){
                sql.sqlAppend(" LEFT JOIN attendees.attendee_permission_links AS apl ON a.serial = apl.attendee " +
                        " LEFT JOIN attendees.permission AS p ON p.serial = apl.permission");
            }

            sql.sqlAppend(" WHERE a.active = 1");
            sql.sqlAppend(" AND a.first_name IS NOT NULL AND a.last_name IS NOT NULL AND a.first_name <> '' AND a.last_name <> '' ");

            if (types.length > 0) {
                sql.sqlAppend(" AND a.details_display_type IN (");
                appendInValues(sql, Arrays.asList(types));
                sql.sqlAppend(")");
            }

            if (serialsInCsv != null) {
                sql.sqlAppend(" AND a.serial IN (");
                appendInValues(sql, splitCsv(serialsInCsv));
                sql.sqlAppend(")");
            }

            if(permissionTablesExist){
                List<String> permissions = Sync.getPermissions(context);
                sql.sqlAppend(" AND (p.permission IN (");
                appendInValues(sql, permissions);
                sql.sqlAppend(") OR p.permission IS NULL)");
            }

            sql.sqlAppend(" ORDER BY a.sort_order COLLATE NOCASE");

            return new SqlCursorLoader(context, sql);
        } else
        {
            return SqlCursorLoader.emptyLoader(context);
        }
    }

    /**
     * True only when both attendee_permission_links and permission exist in the attendees
     * database; every permission join and filter in this class depends on it.
     */
    public static boolean permissionTablesExist(){
        Context context = Controller.getContext();
        AttendeeApi attendeeApi = AttendeeApi.getInstance();
        return (attendeeApi.tableExists(context, "attendees", "attendee_permission_links")
                && attendeeApi.tableExists(context, "attendees", "permission"));
    }

    /**
     * Appends one placeholder per value, separated by commas, and binds the values in the same
     * order. An empty list still yields a single placeholder bound to the empty string, so the IN
     * list is never empty and matches only values equal to "". For example, a user with no
     * permissions then sees only attendees without permission links.
     */
    private static void appendInValues(SqlQuery sql, List<String> values) {
        if (values.isEmpty()) {
            sql.sqlAppend("?");
            sql.sqlArgsAppend("");
            return;
        }
        StringBuilder placeholders = new StringBuilder();
        for (String value : values) {
            if (placeholders.length() > 0) {
                placeholders.append(", ");
            }
            placeholders.append('?');
            sql.sqlArgsAppend(value);
        }
        sql.sqlAppend(placeholders.toString());
    }

    /**
     * Splits on commas and trims each piece; null gives an empty list, while "" gives a list
     * holding one empty string. Example: "3, 8,11" becomes ["3", "8", "11"].
     */
    private static List<String> splitCsv(String csv) {
        List<String> values = new ArrayList<>();
        if (csv != null) {
            for (String value : csv.split(",")) {
                values.add(value.trim());
            }
        }
        return values;
    }


    /**
     * Returns -1 when DataObject finds no attendee for the original serial.
     */
    public static long getSerial_from_originalSerial(String original_serial) {
        long result = -1;
        Long _serial =
                DataObject.getSerial_from_originalSerial(Attendee.TYPE, original_serial)
                ;
        if (_serial != null) {
            result = _serial.longValue();
        }
        return result;
    }

    /**
     * Searches the db for attendees which match the specified search string
     */
    @Nullable
    public static SqlCursorLoader searchAttendeesLoader(Context context, String search) {

        AttendeeApi attendeeApi = AttendeeApi.getInstance();

        if (!attendeeApi.attachDB(context, false)) {
            return SqlCursorLoader.emptyLoader(context);
        }

        SqlQuery sql = new SqlQuery();

        List<String> bonusArgs = new ArrayList<>();
        List<String> searchArgs = new ArrayList<>();

        // Each LIKE(pattern, search) yields 1 when the search column matches the pattern, so the
        // weights add up to a relevance score. Example: for the search "ann lee" against a search
        // value of exactly "ann lee", the exact pattern gives 300, "ann lee%" gives 75, "%ann lee"
        // gives 50 and "%ann lee%" gives 25. Each word then adds 25 below, for a total of 500.
        StringBuilder SQL_bonus = new StringBuilder(
                " LIKE(?, search) * 300 + " +
                        "\n LIKE(?, search) * 140 + " +
                        "\n LIKE(?, search) * 120 + " +
                        "\n LIKE(?, search) * 80 + " +
                        "\n LIKE(?, search) * 75 + " +
                        "\n LIKE(?, search) * 50 + " +
                        "\n LIKE(?, search) * 25 ");
        bonusArgs.add(search);
        bonusArgs.add(search + " %");
        bonusArgs.add("% " + search + " %");
        bonusArgs.add("% " + search);
        bonusArgs.add(search + "%");
        bonusArgs.add("%" + search);
        bonusArgs.add("%" + search + "%");

        // A row must contain the whole phrase somewhere in the search column, or, when the phrase
        // contains whitespace, any single word of it.
        StringBuilder SQL_search = new StringBuilder(
                "search LIKE ? \n");
        searchArgs.add("%" + search + "%");

        Pattern p = Pattern.compile("\\s");
        Matcher m = p.matcher(search);
        if (m.find()) {
            // there are spaces!
            String searches[] = search.split("\\s");
            // search for each word on its own as well
            for (String single_search : searches) {
                SQL_bonus.append(" + LIKE(?, search) * 25");
                bonusArgs.add("%" + single_search + "%");

                SQL_search.append(" OR search LIKE ? \n");
                searchArgs.add("%" + single_search + "%");
            }
        }

        String permissionsJoinStatement = "";
        boolean permissionTablesExist = permissionTablesExist();

        if(permissionTablesExist){
            permissionsJoinStatement = " LEFT JOIN attendees.attendee_permission_links AS apl ON a.serial = apl.attendee " +
                    " LEFT JOIN attendees.permission AS p ON p.serial = apl.permission";
        }

        // The bonus placeholders come before the search placeholders in this text. That is why
        // bonusArgs are bound before searchArgs, and the permission values after both. The
        // trailing "+ 0" closes the bonus sum.
        sql.sqlAppend("SELECT serial AS _id, first_name, last_name, picture_url, subtitle, bonus FROM (" +
                "SELECT *, " + SQL_bonus + " + 0 AS bonus " +
                " FROM  " + TABLE_NAME_WITH_DB_ALIAS + " AS a" + permissionsJoinStatement +
                " WHERE a.active = 1" +
                " AND a.first_name IS NOT NULL AND a.last_name IS NOT NULL AND a.first_name <> '' AND a.last_name <> '' " +
                " AND (" + SQL_search + ")");
        for (String arg : bonusArgs) {
            sql.sqlArgsAppend(arg);
        }
        for (String arg : searchArgs) {
            sql.sqlArgsAppend(arg);
        }

        if(permissionTablesExist){
            List<String> permissions = Sync.getPermissions(context);
            sql.sqlAppend(" AND (p.permission IN (");
            appendInValues(sql, permissions);
            sql.sqlAppend(") OR p.permission IS NULL)");
        }

        // The ordering and the 30-row limit sit inside the subquery, so the 30 rows with the
        // highest bonus are kept, with ties broken by last name.
        sql.sqlAppend(" ORDER BY bonus desc, last_name asc" +
                " LIMIT  30" +
                ")");

        Log.dev(TAG, "Search: " + sql.getSql());

        return new SqlCursorLoader(context, sql);
    }

    @Override
    protected void do_hydrate() {
        // Without the attendees database, the object stays unhydrated instead of running the row
        // query.
        if (!AttendeeApi.getInstance().attachDB(Controller.getContext(), false)) {
            mHydrated = false;
        } else {
            HYDRATE_QUERY.run(this);
        }
    }


    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getTypeShort() {
        return TYPE_SHORT;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME_WITH_DB_ALIAS;
    }

    @Override
    public SqlCursorLoader getDataExtensionsByKeyCursorLoader(String key) {
        Context context = Controller.getContext();

        if (!AttendeeApi.getInstance().attachDB(context, false)) {
            return SqlCursorLoader.emptyLoader(context);
        } else if (AuxAttendeeSyncApi.isDataExtensionFromWeb()) {
            // Data extensions come from aux_attendee_data
            return new SqlCursorLoader(context, getAuxDataExtensionsByKeySqlQuery(key), UserData.getInstance().getdb());
        }
        else
        {
            // The user's synced data replaces the stored extension only when this object is the
            // signed-in attendee.
            int currentAttendeeId = AttendeeApi.getInstance().getCurrentAttendeeId(context);
            if(currentAttendeeId == serial()){
                String userDataLink = Sync.getUserData(context, key);
                if(!TextUtils.isEmpty(userDataLink)){
                    // Get DX subtitle to show message correctly in GUI
                    String title = getDetailsDisplayTitle(key);

                    // single quotes delimit the values in the SQL below
                    String escapedLink = userDataLink.replace("'", "''");
                    String escapedTitle = title == null ? null : title.replace("'", "''");

                    SqlQuery sqlQuery = new SqlQuery();
                    // The built row keeps the nine-column layout of
                    // getDataExtensionsByKeySqlQuery. The link fills both the value and title
                    // columns, and fixed literal text fills the link, picture, table and
                    // serial_ref columns.
                    String sql = "SELECT 0 as _id, " +
                            "'" + escapedLink + "', " +     // 1 value
                            "'" + escapedLink + "', " +     // 2 title
                            "'" + escapedTitle + "', " +    // 3 subtitle
                            "'link', " +                    // 4 link
                            "'picture_url', " +             // 5 picture_url
                            "'table_name', " +              // 6 table_name
                            "'serial_ref', " +              // 7 serial_ref
                            "0";                            // 8 serial
                    sqlQuery.sqlAppend(sql);
                    return new SqlCursorLoader(context, sqlQuery);
                }
            }

            return super.getDataExtensionsByKeyCursorLoader(key);
        }
    }

    /**
     * Returns the details_display subtitle_txt for this key, else its title_txt. Missing options,
     * an empty JSON field or unparsable JSON all leave the key as the fallback.
     */
    private String getDetailsDisplayTitle(String key){
        // If none title/subtitle is present, the key will be shown
        String title = key;

        SqlQuery sql = new SqlQuery();
        // Only rows of attendee type 'a' are considered, and only the first matching row is used.
        sql.sqlAppend("SELECT options FROM details_display WHERE type='a' AND data_extension_key = ?");
        sql.sqlArgsAppend(key);
        Cursor crs = Database.getDB().query(sql);

        if(crs.moveToFirst()) {
            String options = crs.getString(0);
            if(!TextUtils.isEmpty(options)){
                try {
                    JSONObject jsonObject = new JSONObject(options);
                    String subtitle = jsonObject.optString("subtitle_txt");
                    if(!TextUtils.isEmpty(subtitle)){
                        title = subtitle;
                    } else {
                        String mainTitle = jsonObject.optString("title_txt");
                        if(!TextUtils.isEmpty(mainTitle)) {
                            title = mainTitle;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        crs.close();

        return title;
    }

    @Override
    public String getDataExtensionByKey(String key) {
        Context context = Controller.getContext();

        if (!AttendeeApi.getInstance().attachDB(context, false)) {
            return null;
        } else {
            int currentAttendeeId = AttendeeApi.getInstance().getCurrentAttendeeId(context);
            if(currentAttendeeId == serial()){
                String userDataLink = Sync.getUserData(context, key);
                if(!TextUtils.isEmpty(userDataLink)){
                    return userDataLink;
                }
            }

            String result = super.getDataExtensionByKey(key);

            if (AuxAttendeeSyncApi.isDataExtensionFromWeb() && TextUtils.isEmpty(result)) {
                // If not found in data extensions, try to find in aux data extensions
                result = getAuxDataExtensionByKey(key);
            }
            return result;
        }
    }

    /**
     * Runs the aux query on the user-data database and returns column 1, the value of the first
     * row by sort_order. A query exception is logged and yields null; so does a result with no
     * rows.
     */
    public String getAuxDataExtensionByKey(String key) {
        SqlQuery sql = getAuxDataExtensionsByKeySqlQuery(key);

        Cursor crs = null;
        try {
            crs = UserData.getInstance().getdb().rawQuery(sql.getSql(), sql.getSqlArgs());
        } catch (Exception e) {
            Log.e(TAG, "getAuxDataExtensionByKey", e);
        }

        String value = null;
        if (crs != null) {
            if (crs.moveToFirst()) {
                value = crs.getString(1);
            }
            crs.close();
        }
        return value;
    }

    /**
     * Falls back to the regular picture URL when the picture_big_url data extension is empty or
     * missing.
     */
    @Override
    public String picture_big_url() {
        String ret = getDataExtensionByKey("picture_big_url");

        if (TextUtils.isEmpty(ret)) {
            ret = picture_url();
        }
        return ret;
    }

    @Override
    protected SqlQuery getDataExtensionsByKeySqlQuery(String key) {
        SqlQuery sql = new SqlQuery();
        sql.sqlAppend("SELECT sort_order as _id, value, title, subtitle, link, picture_url, " +
                "'a', " + // replaces table_name
                "serial_ref, -1 " + // -1 represent serial not in this table
                "FROM attendees.data_extensions WHERE key = ? AND serial_ref = ? ORDER BY sort_order");
        sql.sqlArgsAppend(key);
        sql.sqlArgsAppend(Integer.toString(this.serial()));

        return sql;
    }

    /**
     * Uses the short type "a" as table_name, so only attendee rows of aux_attendee_data match.
     */
    protected SqlQuery getAuxDataExtensionsByKeySqlQuery(String key) {
        SqlQuery sql = new SqlQuery();
        sql.sqlAppend("SELECT sort_order as _id, value, title, subtitle, link, picture_url, " +
                "table_name, serial_ref, serial " +
                "FROM aux_attendee_data WHERE key = ? AND table_name = ? AND serial_ref = ? ORDER BY sort_order");
        sql.sqlArgsAppend(key);
        sql.sqlArgsAppend(getTypeShort());
        sql.sqlArgsAppend(Integer.toString(this.serial()));

        return sql;
    }

    @Override
    protected SqlQuery getAllDataExtensionsSqlQuery() {
        SqlQuery sql = new SqlQuery();
        sql.sqlAppend("SELECT sort_order as _id, key, value, title, subtitle, link, picture_url, " +
                "'a', " + // replaces table_name
                "serial_ref " +
                "FROM attendees.data_extensions WHERE serial_ref = ? ORDER BY sort_order");
        sql.sqlArgsAppend(Integer.toString(this.serial()));

        return sql;
    }

    @Override
    public boolean isFavorite() {
        // Favorite state comes from AttendeeFavorites, keyed by serial, not from the attendees
        // database.
        return AttendeeFavorites.isFavorite(Controller.getContext(), this.mSerial);
    }

    @Override
    public int moveToNextStatus(Context context, int currentStatus) {
        return AttendeeFavorites.moveToNextStatus(context, this, currentStatus);
    }

    /**
     * The name getters hydrate first, so the name fields are loaded on demand through
     * HYDRATE_QUERY.
     */
    public String firstName() {
        hydrate();
        return mFirstName;
    }

    public String lastName() {
        hydrate();
        return mLastName;
    }

    public String job(Context context) {
        return getDataExtensionByKey("job");
    }

    public String company(Context context) {
        return getDataExtensionByKey("company");
    }

    public AttendeeCategory getCategory(Context context){
        return AttendeeCategory.getCategoryForAttendee(context, this.serial());
    }

    /**
     * Like the registration-code lookup below, this reads its data-extension key from Settings, so
     * the match depends on that configuration.
     */
    public static Long getAttendeeSerialFromIndexOriginalSerial(Context context, String indexOriginalSerial) {
        // Data extension key is configured in CONFIG_attendee_index_original_serial_dx_key
        String attendeeIndexOriginalSerialDataExtensionKey = Settings.getString("CONFIG_attendee_index_original_serial_dx_key");
        // Find attendee serial_ref with the data extension

        return getAttendeeSerialFromDataExtension(
                context,
                indexOriginalSerial,
                attendeeIndexOriginalSerialDataExtensionKey
        );
    }

    public static Long getAttendeeFromRegistrationCode(Context context, String registrationCode) {
        // Data extension key is configured in CONFIG_attendee_registration_code_dx_key
        String attendeeRegistrationCodeDataExtensionKey = Settings.getString("CONFIG_attendee_registration_code_dx_key");
        // Find attendee serial_ref with the data extension

        return getAttendeeSerialFromDataExtension(
                context,
                registrationCode,
                attendeeRegistrationCodeDataExtensionKey
        );
    }

    /**
     * The stored data-extension value is compared with MathUtil.md5 of the scanned code, so it
     * matches only values stored in that same hashed form.
     */
    public static Long getAttendeeFromBadgeCode(Context context, String code){
        // The badge code is looked up by its MD5 hash
        String codeMd5 = MathUtil.md5(code);
        String key = getAttendeeBadgeCodeDataExtKey();

        // Find attendee serial_ref with the data extension
        return getAttendeeSerialFromDataExtension(
                context,
                codeMd5,
                key
        );
    }

    public static String getAttendeeBadgeCodeDataExtKey(){
        return Settings.getString("CONFIG_attendee_badge_code_dx_key");
    }


    /**
     * Returns the serial_ref of the first active attendee whose data extension with the given key
     * has exactly the given value. Returns null when nothing matches or when the attendees
     * database cannot be attached.
     */
    public static Long getAttendeeSerialFromDataExtension(Context context, String dataExtensionValue, String dataExtensionKey) {
        Long result = null;
        if (AttendeeApi.getInstance().attachDB(context, false)) {
            SqlQuery sql = new SqlQuery();
            sql.sqlAppend("SELECT serial_ref FROM attendees.data_extensions" +
                    " JOIN " + TABLE_NAME_WITH_DB_ALIAS + " ON serial = serial_ref AND active = 1" +
                    " WHERE key = ? AND value = ?");
            sql.sqlArgsAppend(dataExtensionKey);
            sql.sqlArgsAppend(dataExtensionValue);

            Cursor crs = Database.getDB(context).query(sql);

            if (crs != null && crs.moveToFirst()) {
                result = crs.getLong(0);
            }
            crs.close();
        }

        return result;
    }

    @Override
    public boolean exist() {
        boolean exist = super.exist();

        if(exist && permissionTablesExist()){
            SqlQuery sql = new SqlQuery();
            sql.sqlAppend("SELECT p.permission FROM attendees.permission p JOIN "
            + "attendees.attendee_permission_links AS apl ON p.serial = apl.permission WHERE apl.attendee = ?");
            sql.sqlArgsAppend(Long.toString(serial()));

            Cursor crs = Database.getDB().query(sql);

            if(crs.getCount() != 0){
                exist = false;
                List<String> permissions = Sync.getPermissions(Controller.getContext());

                // getCount does not move the cursor, so the first moveToNext lands on the first
                // row.
                while(crs.moveToNext()){
                    String attendeePermission = crs.getString(0);
                    if(permissions.contains(attendeePermission)){
                        exist = true;
                        break;
                    }
                }
            }
            crs.close();
        }

        return exist;
    }
}
