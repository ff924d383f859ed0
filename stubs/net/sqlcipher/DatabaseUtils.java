// Stand-in for the SQLCipher for Android library (net.sqlcipher), which Maven Central serves only with Android-only native code: hands on to android.database.sqlite.
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class DatabaseUtils {

    /**
     * SQL-escapes a string and puts it in single quotes.
     */
    public static String sqlEscapeString(String value) {
        return android.database.DatabaseUtils.sqlEscapeString(value);
    }

    /**
     * Runs the query and returns the long in the first column of the first row.
     */
    public static long longForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        Cursor cursor = db.rawQuery(query, selectionArgs);
        try {
            if (!cursor.moveToFirst()) {
                throw new SQLiteException("query returned no rows: " + query);
            }
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
}
