package com.selbero.azimov.message;

import android.text.TextUtils;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.XomoAPI;

/**
 * The endpoints of the Eventbase web API. Each one reads its URL from its settings key, falling back
 * to the default path (the keys and defaults of com.pritelor.core.model.KV); a relative path is
 * resolved against the server root (R.string.server_root).
 */
public enum EbApiEndpoint {
    live_authenticate("API_url_live_authenticate", "v1/live/authenticate/"),
    add_identity("API_url_live_add-identity", "v1/live/add-identity/"),
    live_logout("API_url_live_logout", "v1/live/logout"),
    database_content("API_url_database_content", "api.php"),
    favorite_sync("API_url_favorite_sync", "v1/favorite/sync/"),
    note_sync("API_url_note_sync", "v1/note/sync/"),
    feedback_sync("API_url_feedback_sync", "v2/feedback/sync/"),
    message_sync("API_url_message_sync", "v1/message/sync/"),
    message_email("API_url_message_email", "v1/message/email/"),
    stream_sync("API_url_stream_sync", "v1/stream/sync/"),
    poll_sync("API_url_poll_sync", "v1/poll/sync/"),
    radar_join("API_url_radar_join", "v1/radar/join/"),
    radar_leave("API_url_radar_leave", "v1/radar/leave/"),
    radar_details("API_url_radar_details", "v1/radar/details/"),
    session_info("API_session_live_info_url", "v1/session/info"),
    matches("API_url_profile_matches", "v1/profile/matches/"),
    friend_share("API_url_friend_share", "v1/friend/share/"),
    attendee_data("API_attendee_data_extensions_url", "v1/profile/get-data/?profile_user_id="),
    profile_update("API_url_profile_update", "v1/profile/update/"),
    attendee_list_get_updates("API_url_attendee-list_get-updates", "v1/attendee-list/get-updates/"),
    badge_link("API_badge_link_url", "v1/custom/sxsw-link-badge/"),
    lead_sync("API_url_lead_sync", "v1/lead/sync/"),
    eventbrite_tickets("API_url_eventbrite_tickets", "static/eventbrite.json"),
    profile_get_private_data("API_url_profile_get_private_data", "v1/profile/get-private-data/"),
    action_get_sections("API_url_action_get_sections", "v1/action/get-sections"),
    action_get_rank("API_url_action_get_rank", "v1/action/get-rank"),
    action_leaderboard("API_url_action_leaderboard", "v1/action/leaderboard"),
    action_add_actions("API_url_action_add_actions", "v1/action/add-actions");

    private final String mSettingsKey;
    private final String mDefaultPath;

    EbApiEndpoint(String settingsKey, String defaultPath) {
        mSettingsKey = settingsKey;
        mDefaultPath = defaultPath;
    }

    public String getSettingsKey() {
        return mSettingsKey;
    }

    /**
     * @return true when the event's settings configure this endpoint
     */
    public boolean isEnabled() {
        return Settings.isInitialized() && !TextUtils.isEmpty(Settings.getString(mSettingsKey, (String) null));
    }

    /**
     * @return the absolute URL of the endpoint
     */
    public String getUrl() {
        String url = Settings.isInitialized() ? Settings.getString(mSettingsKey, mDefaultPath) : mDefaultPath;
        if (TextUtils.isEmpty(url)) {
            url = mDefaultPath;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        String root = XomoAPI.buildServerRoot();
        if (root.endsWith("/") && url.startsWith("/")) {
            return root + url.substring(1);
        } else if (!root.endsWith("/") && !url.startsWith("/")) {
            return root + "/" + url;
        }
        return root + url;
    }
}
