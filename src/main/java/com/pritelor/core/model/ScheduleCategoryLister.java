/*
 * Builds and runs one SQL query that lists the distinct serials of schedule categories in the
 * schedule database, narrowed by a filter set and ordered by the requested sort.
 * `cursorForFilters` collects separate FROM, JOIN, WHERE and ORDER BY fragments, plus a positional
 * bind list, and then joins them in that order. Events are joined in only when a category or time
 * filter is set. That join goes through the closure table when it exists and the product check
 * allows it; otherwise it walks links for the category, its children and its grandchildren. The
 * method returns null when there is no schedule database or any step throws.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.support.annotation.Nullable;

import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;

import java.util.ArrayList;
import java.util.Date;

public class ScheduleCategoryLister extends DataObjectLister
{
    public ScheduleCategoryLister(final DataObject helper)
    {
        super(helper);
    }

    @Nullable
    @Override
    protected Cursor cursorForFilters(@Nullable final FilterSet filters,
                                      final Sort sort,
                                      final Section section)
    {
        try
        {
            final SqliteDB db = Model.sharedInstance().getScheduleDb();
            if(db==null)
            {
                return null;
            }

            final String tableName = mHelper.getDbTableName();
            String query = "SELECT DISTINCT ec.serial";
            String clause = "";
            String join = "";
            String from = " FROM " + tableName + " AS ec";
            String sortStr = "";
            final ArrayList<Object> binds = new ArrayList<Object>();

            // Sections do not shape the query; the listed ones are only logged as unsupported, and
            // the query is built the same way for every section.
            switch (section)
            {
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

            if(filters != null)
            {
                final Object[] categories = filters.categories;
                final Date timeStart = filters.timeStart;
                final String timeOnlyStart = filters.timeOnlyStart;
                // Only these three filters need event rows, so the event joins (and the aliases
                // `e`, `eecl0`..`eecl2` that later fragments refer to) exist only inside this
                // block.
                if(
                    (categories!=null && categories.length>0) ||
                        (timeStart!=null) ||
                        (timeOnlyStart!=null))
                {
                    // Here `closure` pairs `ec` (`parent_ref`) with categories it lists under it
                    // (`child_ref`), so `ec` matches events linked to any of those, reached with
                    // one join chain.
                    if(db.tableExists("event_category_closure") && !Product.getInstance().isCRF())
                    {
                        join += " JOIN event_category_closure AS closure ON ec.serial = closure.parent_ref JOIN event_event_category_links links ON closure.child_ref = links.event_category JOIN event e ON (e.serial = links.event)";
                    }
                    else
                    {
                        // without the closure table, reach events through the category, its children and grandchildren
                        join += " LEFT JOIN event_event_category_links AS links ON ec.serial = links.event_category LEFT JOIN event_event_category_links eecl0 ON eecl0.event_category = ec.serial LEFT JOIN event_category ec_child ON ec_child.parent_ref = ec.serial LEFT JOIN event_event_category_links eecl1 ON eecl1.event_category = ec_child.serial LEFT JOIN event_category ec_grand_child ON ec_grand_child.parent_ref = ec_child.serial LEFT JOIN event_event_category_links eecl2 ON eecl2.event_category = ec_grand_child.serial JOIN event e ON (e.serial = eecl0.event OR e.serial = eecl1.event OR e.serial = eecl2.event)";
                    }

                    if(timeStart!=null)
                    {
                        // These conditions extend the ON condition of the final `JOIN event e`
                        // rather than the WHERE clause. They are the only binds ever added to
                        // `join`, and they are added before any clause bind, so bind order still
                        // matches placeholder order. With `timeStop` null, only the lower bound
                        // applies.
                        join += " AND e.time_start >= ?";
                        binds.add(timeStart);
                        if(filters.timeStop!=null)
                        {
                            join += " AND e.time_start < ?";
                            binds.add(filters.timeStop);
                        }
                    }
                    else if(timeOnlyStart!=null)
                    {
                        // compare local time of day by shifting the stored time by the UTC offset
                        final int offset = DateUtil.utcOffsetSeconds(Model.currentDateTime());
                        // SQLite's modifier needs an explicit sign: an offset of 3600 gives "+3600
                        // seconds", and -18000 already carries its minus sign from `toString`.
                        final String offsetStr = (offset>=0 ? "+" : "")+Integer.toString(offset);
                        // The first condition opens with WHERE and every later one is prefixed
                        // with AND; each clause below repeats this pattern.
                        clause += clause.length()==0 ? " WHERE" : " AND";
                        clause += " (TIME(e.time_start,'"+offsetStr+" seconds') >= ? AND TIME(e.time_start,'"+offsetStr+" seconds') < ?)";
                        binds.add(timeOnlyStart);
                        binds.add(filters.timeOnlyStop);
                    }

                    if(categories!=null && categories.length>0)
                    {
                        // The IN list is written inline by `FilterSet`, so no binds are added
                        // here. The fallback branch must match any of the three link aliases,
                        // because an event may have been reached through the category, a child or
                        // a grandchild.
                        if(db.tableExists("event_category_closure") && !Product.getInstance().isCRF())
                        {
                            join += " JOIN event_event_category_links eecl_filters ON eecl_filters.event = e.serial AND eecl_filters.event_category IN ("+FilterSet.inStatementFromCollection(categories)+")";
                        }
                        else
                        {
                            join += " JOIN event_event_category_links eecl_filters ON (eecl_filters.event = eecl0.event OR eecl_filters.event = eecl1.event OR eecl_filters.event = eecl2.event) AND eecl_filters.event_category IN ("+FilterSet.inStatementFromCollection(categories)+")";
                        }
                    }
                }

                final DataObject schedule = filters.schedule;
                if(schedule!=null && schedule.isReal())
                {
                    // Keeps only categories linked directly to the given schedule event. This join
                    // does not depend on the event joins above.
                    join += " JOIN event_event_category_links AS eecl_event_filter ON ec.serial = eecl_event_filter.event_category";
                    clause += clause.length()==0 ? " WHERE" : " AND";
                    clause += " eecl_event_filter.event = ?";
                    binds.add(schedule.getUid());
                }

                final DataObject topFilter = filters.topFilter;
                if(topFilter!=null && topFilter.isReal())
                {
                    final String linkTable = tableName+"_top_filter_links";
                    // A link table named after the category table, holding a column with the
                    // table's own name, marks many-to-many top filters. Without it, the single
                    // `top_filter_ref` column on the category row is used.
                    if(db.columnExists(linkTable, tableName))
                    {
                        join += " LEFT JOIN "+linkTable+" AS tflt ON tflt."+tableName+" = ec.serial";
                        clause += clause.length() == 0 ? " WHERE" : " AND";
                        clause += " tflt.top_filter = ?";
                        binds.add(topFilter.getUid());
                    }
                    else
                    {
                        clause += clause.length()==0 ? " WHERE" : " AND";
                        clause += " ec.top_filter_ref = ?";
                        binds.add(topFilter.getUid());
                    }
                }

                // `parentObj` takes precedence over `category`. A non-real parent selects
                // top-level categories, whose `parent_ref` is NULL or 0.
                DataObject parent = filters.parentObj;
                if(parent==null)
                {
                    parent = filters.category;
                }
                if(parent!=null)
                {
                    clause += clause.length()==0 ? " WHERE" : " AND";
                    if(!parent.isReal())
                    {
                        clause += " (ec.parent_ref IS NULL OR ec.parent_ref = 0)";
                    }
                    else
                    {
                        clause += " ec.parent_ref = ?";
                        binds.add(parent.getUid());
                    }
                }

                if(filters.showInFilters)
                {
                    Log.xpire(this, "2015-08-01", "Should have show_in_filters by now");
                    // These flags are applied only when the column exists; on an older database
                    // the filter is silently skipped rather than failing the query.
                    if(db.columnExists(tableName, "show_in_filters"))
                    {
                        clause += clause.length()==0 ? " WHERE" : " AND";
                        clause += " ec.show_in_filters = 1";
                    }
                }

                if(filters.showInList)
                {
                    Log.xpire(this, "2015-08-01", "Should have show_in_list by now");
                    if(db.columnExists(tableName, "show_in_list"))
                    {
                        clause += clause.length()==0 ? " WHERE" : " AND";
                        clause += " ec.show_in_list = 1";
                    }
                }

                if(filters.showOnDetail)
                {
                    Log.xpire(this, "2016-02-01", "Should have show_on_detail by now");
                    if(db.columnExists(tableName, "show_on_detail"))
                    {
                        clause += clause.length() == 0 ? " WHERE" : " AND";
                        clause += " ec.show_on_detail = 1";
                    }
                }
            }

            switch (sort)
            {
                case SORT_DEFAULT:
                case SORT_NAME:
                    // Sorting is by explicit `sort_order`, then case-insensitive name. `serial`
                    // breaks remaining ties so rows come back in a repeatable order.
                    sortStr += " ORDER BY ec.sort_order, ec.name COLLATE NOCASE, ec.serial";
                    break;

                case SORT_DATE:
                case SORT_DISTANCE:
                    // Date and distance sorts add no ORDER BY, so rows come back in database
                    // order.
                    Log.e(this, "Unsupported sort "+sort);
                    break;

                default:
                    break;
            }

            // The fragments must be joined in this order: join binds were all added before clause
            // binds, so the bind list lines up with the "?" placeholders.
            query += from;
            query += join;
            query += clause;
            query += sortStr;
            return db.query(query, binds);
        }
        catch (final Exception e)
        {
            // Any failure while building or running the query is logged, and null is returned.
            Log.e(this, Log.currentMethodName(), e);
        }

        return null;
    }
}
