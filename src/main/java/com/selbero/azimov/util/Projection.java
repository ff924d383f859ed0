package com.selbero.azimov.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The list of columns selected by a query. Each column is an SQL expression,
 * optionally followed by an alias ("event.serial _id", "(...) AS video_link").
 * Columns can be looked up by expression or by alias to get their cursor index.
 */
public class Projection {

    private final List<String> mColumns;

    public Projection(String... columns) {
        mColumns = new ArrayList<String>(Arrays.asList(columns));
    }

    public void addColumn(String column) {
        mColumns.add(column);
    }

    /**
     * @return the columns joined with commas, ready for a SELECT statement
     */
    public String columnsSql() {
        return TextUtils.join(", ", mColumns);
    }

    public String[] columnsSqlArray() {
        return mColumns.toArray(new String[mColumns.size()]);
    }

    /**
     * @param name the column expression or its alias
     * @return the index of the column in the projection, or -1 if not part of it
     */
    public int index(String name) {
        for (int i = 0; i < mColumns.size(); i++) {
            String column = mColumns.get(i).trim();
            if (column.equals(name) || expression(column).equals(name) || alias(column).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static String expression(String column) {
        int space = column.lastIndexOf(' ');
        if (space < 0) {
            return column;
        }
        String expression = column.substring(0, space).trim();
        if (expression.toUpperCase().endsWith(" AS")) {
            expression = expression.substring(0, expression.length() - 3).trim();
        }
        return expression;
    }

    private static String alias(String column) {
        int space = column.lastIndexOf(' ');
        if (space < 0) {
            // a qualified column (table.column) is named by its column, as SQLite names it
            return column.matches("\\w+\\.\\w+") ? column.substring(column.indexOf('.') + 1) : column;
        }
        String alias = column.substring(space + 1);
        if (alias.length() > 1 && (alias.startsWith("'") || alias.startsWith("\""))) {
            alias = alias.substring(1, alias.length() - 1);
        }
        return alias;
    }
}
