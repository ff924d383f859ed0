// Stand-in for the SQLCipher for Android library (net.sqlcipher), which Maven Central serves only with Android-only native code: hands on to android.database.sqlite.
package net.sqlcipher.database;

/**
 * Constraint violation (Android's android.database.sqlite.SQLiteConstraintException comes out as this).
 */
public class SQLiteConstraintException extends SQLiteException {

    public SQLiteConstraintException(String error, Throwable cause) {
        super(error, cause);
    }
}
