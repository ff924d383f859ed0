// Stand-in for the SQLCipher for Android library (net.sqlcipher), which Maven Central serves only with Android-only native code: hands on to android.database.sqlite.
package net.sqlcipher;

/**
 * SQL error raised by the net.sqlcipher.database classes (Android's SQL errors come out as this or a subclass).
 */
public class SQLException extends android.database.SQLException {

    public SQLException(String error) {
        super(error);
    }

    public SQLException(String error, Throwable cause) {
        super(error, cause);
    }
}
