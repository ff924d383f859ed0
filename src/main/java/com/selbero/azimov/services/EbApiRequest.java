package com.selbero.azimov.services;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.PrefsGlobal;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;

/**
 * Request to the Eventbase web API: sends the user's token (refreshed first when expired) and the
 * session key the server handed out at login, pinned on the endpoint's public key.
 */
public class EbApiRequest extends ApiRequest {

    private static final String PREF_EB_API_HMAC_KEY = "PREF_EB_API_HMAC_KEY";
    private static final String HEADER_SESSION_INFO = "X-Session-Info";

    private final EbApiEndpoint mEndpoint;
    private String mRole;

    protected EbApiRequest(Context context, EbApiEndpoint endpoint) {
        super(context, endpoint.getUrl());
        mEndpoint = endpoint;
        withSslPublicKeyPinning(context.getString(R.string.eb_endpoint_pin));
    }

    public static EbApiRequest with(Context context, EbApiEndpoint endpoint) {
        return new EbApiRequest(context, endpoint);
    }

    public EbApiEndpoint getEndpoint() {
        return mEndpoint;
    }

    /**
     * Store the session key returned by the server at login.
     */
    public static void saveEbApiHmacKey(String key) {
        PrefsGlobal.getInstance().put(PREF_EB_API_HMAC_KEY, key);
    }

    /**
     * Send the user's single role (the game role, or the only role the user holds) as the "role" parameter.
     */
    public EbApiRequest withUniqueRoleAsUrlParam() {
        String role = Sync.getGameRole(mContext);
        if (TextUtils.isEmpty(role)) {
            List<String> roles = Sync.getRoles(mContext);
            if (roles.size() == 1) {
                role = roles.get(0);
            }
        }
        mRole = role;
        return this;
    }

    @Override
    public String uri() {
        String uri = super.uri();
        if (uri != null && !TextUtils.isEmpty(mRole)) {
            try {
                uri += (uri.contains("?") ? "&" : "?") + "role=" + URLEncoder.encode(mRole, "UTF-8");
            } catch (IOException e) {
                uri += (uri.contains("?") ? "&" : "?") + "role=" + mRole;
            }
        }
        return uri;
    }

    @Override
    protected boolean runRequest() {
        if (Sync.containsToken(mContext) && System.currentTimeMillis() > Sync.getTokenExpire(mContext)
                && !TextUtils.isEmpty(Sync.getRefreshToken(mContext))) {
            // the token has expired: get a new one before calling the API
            new SyncRefreshTokenRequest(mContext, null).runRequest();
        }
        return super.runRequest();
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection connection) throws IOException {
        super.onSendHeaders(connection);
        String token = Sync.getToken(mContext, mPid);
        if (!TextUtils.isEmpty(token)) {
            connection.setRequestProperty("Authorization", token);
        }
        String sessionKey = PrefsGlobal.getInstance().get(PREF_EB_API_HMAC_KEY, null);
        if (!TextUtils.isEmpty(sessionKey)) {
            connection.setRequestProperty(HEADER_SESSION_INFO, sessionKey);
        }
        return false;
    }
}
