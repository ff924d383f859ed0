package com.selbero.azimov.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;

import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Network state helpers.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * @return true when a network connection is up
     */
    public static boolean isInternetConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * @return true when the connection in use is Wi-Fi
     */
    public static boolean isWifiNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return true when connected; otherwise shows the connection error crouton
     */
    public static boolean internetConnectedOrCrouton(Activity activity) {
        boolean connected = isInternetConnected(activity);
        if (!connected) {
            ViewUtil.displayMsgOnUI(activity, R.string.internet_connection_error, Style.ALERT);
        }
        return connected;
    }

    /**
     * @return true when connected; otherwise shows the connection error toast
     */
    public static boolean internetConnectedOrToast() {
        return internetConnectedOrToast(R.string.internet_connection_error);
    }

    /**
     * @return true when connected; otherwise shows the given message as a toast
     */
    public static boolean internetConnectedOrToast(@StringRes final int messageResId) {
        final Context context = Controller.getContext();
        boolean connected = isInternetConnected(context);
        if (!connected) {
            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, messageResId, Toast.LENGTH_LONG).show();
                }
            });
        }
        return connected;
    }
}
