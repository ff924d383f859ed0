package com.selbero.azimov.services;

import android.app.Activity;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.util.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Web API login (or, when already logged in, identity link) with the social network account whose id
 * and e-mail were read before (PrefsGlobal Sync_social_network_*).
 */
public class SocialNetworkAuthRequest extends SyncLoginRequest {

    public static void run(Activity activity, OnSyncLoginRequest onSyncLoginRequest) {
        if (NetworkUtil.isInternetConnected(activity)) {
            HttpQueue.addTask(new SocialNetworkAuthRequest(activity, onSyncLoginRequest));
        } else {
            onSyncLoginRequest.onNetworkError();
        }
    }

    public SocialNetworkAuthRequest(Activity activity, OnSyncLoginRequest onSyncLoginRequest) {
        super(activity, onSyncLoginRequest, null, null, true);
    }

    @Override
    protected Map<String, Object> getPostValues() {
        PrefsGlobal prefs = PrefsGlobal.getInstance();
        Map<String, Object> postValues = new HashMap<String, Object>(5);
        postValues.put("social_network_id", prefs.get("Sync_social_network_id", ""));
        postValues.put("email", prefs.get("Sync_social_network_email", ""));
        postValues.put("first_name", prefs.get("Sync_social_network_first_name", ""));
        postValues.put("last_name", prefs.get("Sync_social_network_last_name", ""));
        postValues.put("pid", Model.getPid());
        return postValues;
    }
}
