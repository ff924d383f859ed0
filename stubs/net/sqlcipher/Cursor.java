// Stand-in for the SQLCipher for Android library (net.sqlcipher), which Maven Central serves only with Android-only native code: hands on to android.database.sqlite.
package net.sqlcipher;

/**
 * Cursor returned by the net.sqlcipher.database queries; it is an android.database.Cursor.
 */
public interface Cursor extends android.database.Cursor {
}
