package com.selbero.azimov.services;

import android.app.Activity;

import com.selbero.azimov.interfaces.Preference;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Web API login with an identity checked by an external (SSO) server: sends the external user id
 * and token with the prefix naming the SSO provider.
 */
public class SyncLoginRequestWithExternalAuth extends SyncLoginRequest {

    private final String mSsoPrefix;

    public static void run(String ssoPrefix, Activity activity, OnSyncLoginRequest onSyncLoginRequest) {
        if (NetworkUtil.isInternetConnected(activity)) {
            HttpQueue.addTask(new SyncLoginRequestWithExternalAuth(ssoPrefix, activity, onSyncLoginRequest));
        } else {
            onSyncLoginRequest.onNetworkError();
        }
    }

    public SyncLoginRequestWithExternalAuth(String ssoPrefix, Activity activity, OnSyncLoginRequest onSyncLoginRequest) {
        super(activity, onSyncLoginRequest, null, null, true);
        mSsoPrefix = ssoPrefix;
    }

    @Override
    protected Map<String, Object> getPostValues() {
        Preference prefs = Sync.getExtPreferences();
        Map<String, Object> postValues = new HashMap<String, Object>(4);
        postValues.put("sso", mSsoPrefix);
        postValues.put("user", prefs.get("external_user_id", ""));
        postValues.put("pass", prefs.get("external_token", ""));
        postValues.put("pid", Model.getPid());
        return postValues;
    }
}
