// Stand-in for Google Play services (com.google.android.gms.common), which Maven Central does not serve: reports whether the Play services app is installed.
package com.google.android.gms.common;

/**
 * Result codes of Google Play services.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
