package com.selbero.azimov.util;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.interfaces.Preference;
import com.selbero.azimov.services.Sync;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Fills the authentication placeholders of a link with the external (SSO) credentials of the
 * signed-in user: {:client_auth_token:}, {:client_auth_user_id:} and {:user_full_name:}.
 */
public class UrlAuthReplacer {

    private static final String TAG = UrlAuthReplacer.class.getSimpleName();

    private static final String[][] PLACEHOLDERS = {
            {"{:client_auth_token:}", "external_token"},
            {"{:client_auth_user_id:}", "external_user_id"},
            {"{:user_full_name:}", "external_user_profile_name"},
    };

    private static UrlAuthReplacer sInstance;

    private UrlAuthReplacer() {
    }

    public static synchronized UrlAuthReplacer getInstance() {
        if (sInstance == null) {
            sInstance = new UrlAuthReplacer();
        }
        return sInstance;
    }

    /**
     * @return the url with the placeholders replaced by the url encoded values (empty when unknown)
     */
    public String replaceInUrl(Context context, String url) {
        if (TextUtils.isEmpty(url) || !url.contains("{:")) {
            return url;
        }
        Preference prefs = Sync.getExtPreferences();
        String result = url;
        for (String[] placeholder : PLACEHOLDERS) {
            if (result.contains(placeholder[0])) {
                result = result.replace(placeholder[0], encode(prefs.get(placeholder[1], "")));
            }
        }
        return result;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "encode", e);
            return "";
        }
    }
}
