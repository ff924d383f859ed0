package com.selbero.azimov.interfaces;

import java.util.Map;

/**
 * Receives the profile read from a social network.
 */
public interface OnSocialNetworkProfileListener {

    void onSocialNetworkProfileSuccess(Map<String, String> profile);

    void onSocialNetworkProfileFail(String message);

    void onSocialNetworkProfileCancel();
}
