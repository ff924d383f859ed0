/*
 * Reads the account-help options from Settings and builds a password-reset URL for a pid. The live
 * flag is read once, at construction. It only chooses between the built-in live and staging reset
 * templates when no reset URL is configured.
 */
package com.selbero.azimov.services;

import android.text.TextUtils;

import com.selbero.azimov.Settings;

//Account help configuration
public class AccountHelpConfiguration {
    private boolean isLive;


    public AccountHelpConfiguration() {
        isLive = Settings.getBoolean("is_live_api", true);
    }

    public boolean isPasswordRecoveryEnabled() {
        return Settings.getBoolean("CONFIG_password_recovery_enabled", false);
    }

    public String getPasswordRecoveryUrl(String pid) {
        String result = Settings.getString("CONFIG_favorite_sync_forgot_password");
        if ( result == null ) {
            if ( isLive )
                result = "https://passwordreset.vendor.example/?pid=%s";
            else
                result = "https://staging-passwordreset.vendor.example/?pid=%s";
        }
        // The template is expected to hold one %s, which receives the pid.
        return String.format(result, pid);
    }

    public boolean isSupportEmailEnabled() {
        // Any non-null address counts as enabled, even an empty one, whereas the signup check
        // below also rejects an empty string.
        return getSupportEmailAddress()!=null;
    }

    public String getSupportEmailAddress() {
        return Settings.getString("CONFIG_favorite_sync_email_support");
    }

    public boolean isSignupUrlEnabled() {
        return !TextUtils.isEmpty(getSignupUrl());
    }

    public String getSignupUrl() {
        return Settings.getString("CONFIG_favorite_sync_new_account");
    }



}
