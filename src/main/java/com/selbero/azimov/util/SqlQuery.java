package com.selbero.azimov.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Utility to help build arrays of sql string and params
 *
 */
public class SqlQuery {

	private StringBuilder sqlString = new StringBuilder();
	
	private ArrayList<String> sqlArgsString = new ArrayList<String>();
	
	public SqlQuery() {
		
	}
	
	/**
	 * Appends the sql string
	 */
	public void sqlAppend(String sql) {
        // Each fragment gets a trailing space so consecutive appends don't run together. For
        // example, "SELECT *" then "FROM t" gives "SELECT * FROM t ".
        sqlString.append(sql).append(" ");
	}
	
	/**
	 * Appends to the sql string
	 */
	public void sqlAppendFormat(String sql, Object ... fmtArgs) {
	    // Formatted values become part of the SQL text itself and are not bound as arguments.
	    sqlAppend(String.format(sql, fmtArgs));
	}
	
	/**
	 * returns the string SQL
	 */
	public String getSql() {
		return sqlString.toString();
	}
	
	/**
	 * Appends to the back of the sql args
	 */
	public void sqlArgsAppend(String arg) {
	    // Arguments bind to the ? placeholders in the order they are appended.
	    sqlArgsString.add(arg);
	}
	
	/**
	 * Returns the sql args
	 */
	public String[] getSqlArgs() {
		// Builds a new array on each call.
		return sqlArgsString.toArray(new String[sqlArgsString.size()]);
	}
	
    public String toString() {
        return "SQL: " + getSql() + "\nArgs: " + Arrays.toString(getSqlArgs());
    }
}
