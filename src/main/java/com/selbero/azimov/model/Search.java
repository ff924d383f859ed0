/*
 * Builds SQL search queries over the event, venue and event_type tables and wraps them in
 * SqlCursorLoader objects. eventsLoader, indexesLoader and venuesLoader each assemble
 * table-specific select columns, joins, extra WHERE clauses and grouping, then pass them to
 * getLoader. getLoader wraps the table in a scoring subquery that ranks rows by how closely their
 * name matches the query, and it caps the row count from a setting. An empty query gives a loader
 * that returns no rows. all runs its own union query at once instead of through a loader.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.Settings;
import com.selbero.azimov.enums.AccessEffect;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqliteDB;

@SuppressWarnings("deprecation")
public class Search {
    
    private static final String TAG = "Search";

    /**
     * Unions matching rows from three tables and tags each with a fixed rank (3 event, 2 place, 1
     * index) in column 2, so ORDER BY 2 DESC lists events first. The one bound ?1 serves all three
     * branches; for "ab" it is "%ab%". Returns null if anything is thrown, after logging it.
     */
    @Deprecated
    public static Cursor all(String search) {
        Cursor c = null;
        try {
            String sql = "";
            sql += "SELECT event.serial as _id, 3, 'event'";
            sql += " FROM event";
            sql += " WHERE event.name like ?1";
            sql += " UNION";
            sql += " SELECT venue.serial as _id, 2, 'place'";
            sql += " FROM venue";
            sql += " WHERE venue.name like ?1";
            sql += " UNION";
            sql += " SELECT event_type.serial as _id, 1, 'index'";
            sql += " FROM event_type";
            sql += " WHERE event_type.name like ?1";
            sql += " ORDER BY 2 DESC";
            c = Database.getDB().query(sql, new String[] { "%" + search + "%" });
        } catch (Throwable e) {
            Log.e("Search.all( " + search + " )", e.toString());
        }
        return c;
    }
    
    /**
     * A top_filter_ref of -1 drops the second condition; selectionArgsFromTopFilter yields the
     * matching one or two arguments, e.g. ("jazz", 7) gives {"%jazz%", "7"}.
     */
    private static String selectionFromTopFilter(int top_filter_ref){
        return top_filter_ref == -1 ? "search LIKE $1" : "search LIKE $1 AND top_filter_ref = $2";
    }
    
    private static String[] selectionArgsFromTopFilter(String query, int top_filter_ref){
        return top_filter_ref == -1 ? new String[]{"%" + query + "%"} : new String[]{"%" + query + "%", String.valueOf(top_filter_ref)};
    }
    
    /**
     * Return the search loader for the given table, ranking rows by how well
     * their name matches the query.
     */
    private static SqlCursorLoader getLoader(Context context, String table, String query, String select, String join, String where, String group_by, String order_by) {
        if (TextUtils.isEmpty(query)) // in case we are passed an empty string we create a dummy cursor with no results so we won't get all the items in the table
        {
            // The condition 0=1 is false for every row, so the cursor has an _id column but no
            // rows.
            return new SqlCursorLoader(context, Database.getDB(context).getSQLiteDatabase(), table, new String[]{"serial AS _id"}, "0=1", null, "name");
        }
        else
        {
            // Quotes are doubled because the keywords are written straight into SQL literals
            // rather than bound. Splitting on one space turns a double space into an empty token,
            // which the length check below then skips.
            String[] query_keywords = query.replaceAll("'", "''").split(" ");
            String words = "";
            String words_query = "";

            // Keyword bonuses apply only to multi-word queries. Each keyword of two or more
            // letters adds 25 to the score when the name contains it, and it widens the inner
            // WHERE with an OR. For "a jazz night", "jazz" and "night" are added and "a" is
            // skipped.
            if (query_keywords.length > 1) {
                for (String keyword : query_keywords) {
                    // One-letter words are not added to the bonus phrases.
                    if (keyword.length() > 1) {
                        // %% emits a literal %, and %S upper-cases the keyword; SQLite LIKE
                        // ignores ASCII case, so matching is unchanged.
                        words += String.format("LIKE('%%%S%%',name) *25 + ", keyword);
                        words_query += String.format(" OR (name LIKE '%%%s%%')", keyword);
                    }
                }
            }
            
            
            
            // Turns the optional parts into text that can be concatenated: select gets a trailing
            // comma so it sits before "bonus", group_by gets its keyword, and null join or where
            // become empty rather than the text "null".
            select = TextUtils.isEmpty(select) ? "" : select + ",";
            group_by = TextUtils.isEmpty(group_by)? "" : " GROUP BY " + group_by;
            join = TextUtils.isEmpty(join) ? "" : join;
            where = TextUtils.isEmpty(where) ? "" : where;

            // The limit setting is a string (default "30") appended as-is after LIMIT.
            String limit = Settings.getString("CONFIG_search_results_limit", "30");
            
            String sql = "SELECT  ";
            sql += select;
            sql += "bonus FROM ( SELECT *,";
            // LIKE(pattern, name) is 1 or 0, so the matches add up. The patterns are ?1 exact name
            // 300, ?2 first word 140, ?3 middle word 120, ?4 last word 80, ?5 prefix 75, ?6 suffix
            // 50 and ?7 contains 25. For example, query "jazz" on name "Jazz" scores 300+75+50+25
            // = 450.
            sql += "    LIKE(?1, name) * 300 +";
            sql += "    LIKE(?2, name) * 140 +";
            sql += "    LIKE(?3, name) * 120 +";
            sql += "    LIKE(?4, name) * 80 +";
            sql += "    LIKE(?5, name) * 75 +";
            sql += "    LIKE(?6, name) * 50 +";
            sql += "    LIKE(?7, name) * 25 +";
            // IFNULL keeps a NULL search column from turning the whole bonus sum into NULL.
            sql += "    LIKE(?8, IFNULL(search,'')) * 50 +";
            sql += words;
            sql += " 0 AS bonus ";
            sql += " FROM " + table;
            // The inner filter keeps rows whose name or search column contains the query, or whose
            // name contains any multi-word keyword.
            sql += " WHERE ((name LIKE ?7)";
            sql += "    OR (search LIKE ?7) ";
            sql += words_query;
            sql += " ) ) "; // This closes the inner "SELECT * ... )  )" part of the query
            // Aliasing the subquery with the table name lets callers' select, join and where text
            // refer to columns such as event.serial as if reading the base table.
            sql += " as " + table + " ";
            sql += join;

            // "WHERE 1" is always true, so every clause appended after it can start with " AND".
            sql += " WHERE 1 ";
            sql += where;
            sql += group_by;
            sql += " ORDER BY bonus desc, " + table + ".name asc";
            // The order_by text follows "name asc" directly, so callers must start it with a
            // comma, as in ",event.time_start".
            sql += order_by;
            sql += " LIMIT " + limit;
            
            // The array order binds ?1 to ?8 in the scoring order above; ?7 and ?8 are both
            // "%query%".
            return new SqlCursorLoader(context,
                    Database.getDB(context).getSQLiteDatabase(),
                    sql,
                    new String[]{
                        query, query + " %",
                        "% " + query + " %",
                        "% " + query, query + "%",
                        "%" + query, "%" + query + "%",
                        "%" + query + "%"
                    });
        }
    }
        
    /**
     * Loads the event search results
     * @param context current context
     * @param query search query
     * @param top_filter_ref the top filter serial
     * @param grp the category group name to restrict results to
     * @return the loader
     */
    public static SqlCursorLoader eventsLoader(Context context, String query, int top_filter_ref, String grp) {
        String select = Event.getProjectionEvents().columnsSql();
        String group_by = "event.serial";

        String join = "";
        // LEFT JOINs keep events that have no venue or no main parent venue.
        join += " LEFT JOIN venue ON event.venue = venue.serial";
        join += " LEFT JOIN venue AS main_parent ON venue.venue_main_ref = main_parent.serial";

        boolean enable_category = Settings.getBoolean("CONFIG_enable_category_color_in_schedule", false);
        // When category colours are enabled, this inner join keeps only events linked to a
        // top-level category (parent_ref=0).
        if(enable_category)
        join += " JOIN event_event_category_links AS main_event_event_category_links " +
                "ON main_event_event_category_links.event = event.serial " +
                "JOIN event_category AS main_event_category " +
                "ON main_event_category.serial = main_event_event_category_links.event_category " +
                "AND main_event_category.parent_ref=0";
        
        // The Allowed table is optional, so both its join and its filter further down are added
        // only when the table exists.
        boolean allowed_plugin_installed = SqliteDB.tableExists(Database.getDB(context), "Allowed");
        if (allowed_plugin_installed) {
            join += " LEFT JOIN Allowed ON id = event.serial AND type = 'event'";
        }
        
        String where = "";
        if (!TextUtils.isEmpty(grp))
        {
            // Restrict results to the given category group.
            join += " LEFT JOIN event_event_category_links ON event.serial=event_event_category_links.event";
            join += " LEFT JOIN event_category ON event_category.serial=event_event_category_links.event_category";
            
            String header = Settings.getString("SEMANTICS_search_event_header_M", "");
            String escapedGrp = grp.replace("'", "''");
            // When grp equals the configured header, rows with no group name are also included in
            // that group.
            if(grp.equals(header)){
                where += " AND (event_event_category_links.group_name IS NULL"; 
                where += " OR event_event_category_links.group_name = '" + escapedGrp + "')";
            } else {
                where += " AND event_event_category_links.group_name = '" + escapedGrp + "'";
            }
        }
         
        // Rows with no Allowed entry have a NULL allowed value and are kept by the IS NULL branch.
        if (allowed_plugin_installed) {
            where += " AND (allowed != " + AccessEffect.disabled.getColumnValue() + " OR allowed IS NULL)";
        }
        
        boolean show_in_what_is_on = Settings.getBoolean("CONFIG_search_filter_show_whatson",
                                                         false);
        if (show_in_what_is_on) {
            where += " AND event.show_whatson = 1";
        }

        // Grouping by event.serial folds the duplicate rows that the category link joins can
        // produce.
        return Search.getLoader(context, "event", query,
                select, join, where, group_by, ",event.time_start");
    }
    
    /**
     * Loads the index search results
     * @param context current context
     * @param query search query
     * @param top_filter_ref the top filter serial
     * @param grp the category group name to restrict results to
     * @return the loader
     */
    public static SqlCursorLoader indexesLoader(Context context, String query, int top_filter_ref, String grp) {
        // Passes an empty excludes array, so no NOT IN clause is added.
        return indexesLoader(context, query, top_filter_ref, grp, new String[] {});
    }
    
    /**
     * Loads the index search results
     * @param context current context
     * @param query search query
     * @param top_filter_ref the top filter serial
     * @param grp the category group name to restrict results to
     * @param excludes details display types to leave out
     * @return the loader
     */
    public static SqlCursorLoader indexesLoader(Context context, String query, int top_filter_ref, String grp, String[] excludes) {
        String select = Index.PROJECTION_INDEX.columnsSql();

        // Extra join and where text from settings come first. The where text lands right after
        // "WHERE 1", so it must begin with AND to form valid SQL.
        String join    = Settings.getString("CONFIG_search_index_extra_join"  , "");
        String where   = Settings.getString("CONFIG_search_index_extra_where" , "");
        String group_by = "event_type.serial";


        join += " LEFT JOIN event_type_event_type_category_links ON event_type.serial=event_type_event_type_category_links.event_type";
        join += " LEFT JOIN event_type_category ON event_type_category.serial=event_type_event_type_category_links.event_type_category";
        if (!TextUtils.isEmpty(grp)) {
            String header = Settings.getString("SEMANTICS_search_index_header_M", "");
            String escapedGrp = grp.replace("'", "''");
            if(grp.equals(header)){
                where += " AND (event_type_event_type_category_links.group_name IS NULL"; 
                where += " OR event_type_event_type_category_links.group_name = '" + escapedGrp + "')";
            } else {
                where += " AND event_type_event_type_category_links.group_name = '" + escapedGrp + "'";
            }
        }
        // Builds a quoted list, e.g. {"map","list"} gives NOT IN ('map','list').
        if (excludes.length > 0) {
            where += " AND event_type.details_display_type NOT IN ('" + TextUtils.join("','", excludes) + "')";
        }
        
        // Grouping by event_type.serial folds the duplicate rows that the category link joins
        // produce.
        return Search.getLoader(context, "event_type", query, select, join, where, group_by, "");
    }
    
        
    public static SqlCursorLoader venuesLoader(Context context, String join, String selects, String query) {
        String select = "venue.serial as _id";
        // Caller columns are appended after the _id alias that the cursor needs.
        if (!TextUtils.isEmpty(selects)) select += "," + selects;
        String table = "venue";

        String where = "";
        boolean show_in_what_is_on = Settings.getBoolean("CONFIG_search_filter_show_whatson",
                                                         false);
        // The column check lets databases without venue.show_whatson skip this filter.
        if (show_in_what_is_on && SqliteDB.fieldExists(Database.getDB(), "venue", "show_whatson")) {
            where += " AND show_whatson = 1";
        }

        // The null group_by becomes an empty string inside getLoader.
        return Search.getLoader(context, table, query, select, join, where, null, "");
    }
}
