// Stand-in for Google Play services (com.google.android.gms.common), which Maven Central does not serve: reports whether the Play services app is installed.
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Callbacks of a Google Play services client.
 */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
