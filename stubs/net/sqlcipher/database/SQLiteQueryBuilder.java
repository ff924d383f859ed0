// Stand-in for the SQLCipher for Android library (net.sqlcipher), which Maven Central serves only with Android-only native code: hands on to android.database.sqlite.
package net.sqlcipher.database;

import net.sqlcipher.Cursor;

/**
 * Builds SELECT queries through an android.database.sqlite.SQLiteQueryBuilder.
 */
public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder mBuilder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        mBuilder.setTables(inTables);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
            String groupBy, String having, String sortOrder) {
        try {
            return SQLiteDatabase.wrap(mBuilder.query(db.mDb, projectionIn, selection, selectionArgs, groupBy, having, sortOrder));
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.mapped(e);
        }
    }
}
