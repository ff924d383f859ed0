/*
 * Exposes the app's configuration as typed static accessors on a final class that holds no fields
 * of its own. Each method hard-codes one key string, or an ordered array of alternative keys, and
 * hands it to a KVBase helper picked by the result type: text, flag, int, double, seconds, JSON
 * array or object, or comma-separated array. The *_DEF variants also take a fallback, which is a
 * literal, an Android string resource id, or, for the schedule hour offset, text built from
 * another accessor. Keys are grouped by prefix: API_ for endpoints and polling periods, AUTH_ for
 * credentials, CONFIG_ for behaviour switches, INFO_ for event data and SEMANTICS_ for display
 * labels.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selbero.azimov.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Key-Value configuration singleton accessors. These methods return reified 
 * key-value configuration values.
 */
final public class KV extends KVBase {

    /**
     * The return type is a primitive double, so callers have no null case to handle. The 30.00
     * passed to SECONDS_DEF is the fallback for this attendee database polling period.
     */
    public static double API_attendee_db_update_frequency_secs() {
        return SECONDS_DEF("API_attendee_db_update_frequency_secs", 30.00);
    }
    /**
     * The fallback is 10 seconds, a third of the 30 seconds used for the attendee database period
     * above. Under defaults, the matches period is therefore the shorter of the two.
     */
    public static double API_attendee_matches_frequency_secs() {
        return SECONDS_DEF("API_attendee_matches_frequency_secs", 10.00);
    }
    /**
     * Unlike its neighbours, this reads through SECONDS with no fallback argument. The value for
     * an unset key is whatever that helper returns on its own, so code that schedules a timer from
     * it should not assume a positive period.
     */
    public static double API_eventbrite_load_tickets_frequency_secs() {
        return SECONDS("API_eventbrite_load_tickets_frequency_secs");
    }
    /**
     * INJECT receives the key plus two null arguments. The result is marked Nullable, so callers
     * must handle an absent tag value before using it.
     */
    public static @Nullable String API_flickr_default_tags() {
        return INJECT("API_flickr_default_tags", null, null);
    }
    /**
     * This reads through TEXT with no fallback and is marked Nullable. A missing group id must be
     * checked by the caller.
     */
    public static @Nullable String API_flickr_group_id() {
        return TEXT("API_flickr_group_id");
    }
    /**
     * This uses the same INJECT form with two null arguments as API_flickr_default_tags. The
     * Nullable result means the feed address may be absent.
     */
    public static @Nullable String API_instagram_feed_url() {
        return INJECT("API_instagram_feed_url", null, null);
    }
    /**
     * There is no fallback, so an unset hashtag comes back in whatever form TEXT reports absence,
     * which the annotation allows to be null.
     */
    public static @Nullable String API_instagram_hashtag() {
        return TEXT("API_instagram_hashtag");
    }
    /**
     * The fallback is a relative path with no leading slash, like the other endpoint fallbacks in
     * this block. It is not a full address on its own.
     */
    public static @NonNull String API_cannes_app_view_path() {
        return TEXT_DEF("API_cannes_app_view_path", "appview/connect");
    }
    /**
     * The fallback is 60 seconds, the same literal used for unread counts, remote annotations and
     * schedule sharing. Each accessor hard-codes its own copy, so changing one default does not
     * move the others.
     */
    public static double API_instant_messaging_sync_frequency_secs() {
        return SECONDS_DEF("API_instant_messaging_sync_frequency_secs", 60.0);
    }
    public static double API_messaging_unread_count_frequency_secs() {
        return SECONDS_DEF("API_messaging_unread_count_frequency_secs", 60.00);
    }
    public static double API_remote_annotations_update_frequency_secs() {
        return SECONDS_DEF("API_remote_annotations_update_frequency_secs", 60.00);
    }
    /**
     * The fallback is a versioned relative path with no trailing slash. Anything appended to it
     * needs its own separator.
     */
    public static @NonNull String API_session_live_info_url() {
        return TEXT_DEF("API_session_live_info_url", "v1/session/info");
    }
    public static double API_share_my_sched_frequency_secs() {
        return SECONDS_DEF("API_share_my_sched_frequency_secs", 60.00);
    }
    /**
     * The fallback expression 2.0 * 60.00 evaluates to 120.0 seconds, two minutes. That is twice
     * the 60-second sharing sync period above.
     */
    public static double API_share_my_sched_load_fb_friends_secs() {
        return SECONDS_DEF("API_share_my_sched_load_fb_friends_secs", 2.0 * 60.00);
    }
   /**
    * The fallback is 15 seconds, a quarter of the 60 seconds that
    * API_share_my_sched_frequency_secs falls back to.
    */
   public static double API_share_my_schedule_check_frequency_secs() {
        return SECONDS_DEF("API_share_my_schedule_check_frequency_secs", 15.00);
    }
    /**
     * Unlike most endpoint accessors here, this has no fallback path. A missing key yields what
     * TEXT returns for absence, which the Nullable annotation allows to be null.
     */
    public static @Nullable String API_url_attendee() {
        return TEXT("API_url_attendee");
    }
    /**
     * The stored key is spelled with hyphens, "API_url_attendee-list_get-updates", so it cannot be
     * derived from the method name. Renaming either side must keep the exact key string that the
     * configuration uses.
     */
    public static @NonNull String API_url_attendee_list_get_updates() {
        return TEXT_DEF("API_url_attendee-list_get-updates", "v1/attendee-list/get-updates/");
    }
    /**
     * The fallback ends with "?profile_user_id=" and an empty value. A caller has to append the
     * profile id directly to this string, and appending anything else first would change the query
     * parameter's value.
     */
    public static @NonNull String API_attendee_data_extensions_url() {
        return TEXT_DEF("API_attendee_data_extensions_url", "v1/profile/get-data/?profile_user_id=");
    }

    /**
     * The check and link endpoints below differ only by the "-check" suffix in their fallback
     * paths. Both sit under v1/custom/ and end with a slash.
     */
    public static @NonNull String API_badge_link_check_url() {
        return TEXT_DEF("API_badge_link_check_url", "v1/custom/sxsw-link-badge-check/");
    }
    public static @NonNull String API_badge_link_url() {
        return TEXT_DEF("API_badge_link_url", "v1/custom/sxsw-link-badge/");
    }
    /**
     * The four action endpoints share the v1/action/ prefix and, unlike the sync paths further
     * down, have no trailing slash. A segment appended to them needs its own separator.
     */
    public static @NonNull String API_url_action_add_actions() {
        return TEXT_DEF("API_url_action_add_actions", "v1/action/add-actions");
    }
    public static @NonNull String API_url_action_get_rank() {
        return TEXT_DEF("API_url_action_get_rank", "v1/action/get-rank");
    }
    public static @NonNull String API_url_action_get_sections() {
        return TEXT_DEF("API_url_action_get_sections", "v1/action/get-sections");
    }
    public static @NonNull String API_url_action_leaderboard() {
        return TEXT_DEF("API_url_action_leaderboard", "v1/action/leaderboard");
    }
    public static @NonNull String API_url_attendee_sync() {
        return TEXT_DEF("API_url_attendee_sync", "v1/attendee/sync/");
    }
    /**
     * The fallback points at a static JSON file rather than a versioned v1 route. It is a relative
     * path like the rest of the block.
     */
    public static @NonNull String API_url_eventbrite_tickets() {
        return TEXT_DEF("API_url_eventbrite_tickets", "static/eventbrite.json");
    }
    /**
     * This has no fallback and is Nullable. A missing key has to be handled by the caller before
     * any request is built from it.
     */
    public static @Nullable String API_eventbrite_url() {
        return TEXT("API_eventbrite_url");
    }
    public static @NonNull String API_url_favorite_sync() {
        return TEXT_DEF("API_url_favorite_sync", "v1/favorite/sync/");
    }
    /**
     * Feedback sync falls back to a v2 route, while every other sync fallback in this block is
     * under v1. A version change therefore has to be made key by key.
     */
    public static @NonNull String API_url_feedback_sync() {
        return TEXT_DEF("API_url_feedback_sync", "v2/feedback/sync/");
    }
    public static @NonNull String API_url_friend_share() {
        return TEXT_DEF("API_url_friend_share", "v1/friend/share/");
    }
    /**
     * The six game endpoints that follow share the v1/game/ prefix and have no trailing slash,
     * matching the action endpoints above.
     */
    public static @NonNull String API_url_game_add_action() {
        return TEXT_DEF("API_url_game_add_action", "v1/game/add-action");
    }
    public static @NonNull String API_url_game_add_connection() {
        return TEXT_DEF("API_url_game_add_connection", "v1/game/add-connection");
    }
    public static @NonNull String API_url_game_get_points() {
        return TEXT_DEF("API_url_game_get_points", "v1/game/get-points");
    }
    public static @NonNull String API_url_game_get_rank() {
        return TEXT_DEF("API_url_game_get_rank", "v1/game/get-rank");
    }
    public static @NonNull String API_url_game_get_stats() {
        return TEXT_DEF("API_url_game_get_stats", "v1/game/get-stats");
    }
    public static @NonNull String API_url_game_leaderboard() {
        return TEXT_DEF("API_url_game_leaderboard", "v1/game/leaderboard");
    }
    /**
     * The stored key is "API_url_live_add-identity", with a hyphen where the method name has an
     * underscore. Keep the exact string when editing.
     */
    public static @NonNull String API_url_live_add_identity() {
        return TEXT_DEF("API_url_live_add-identity", "v1/live/add-identity/");
    }
    public static @NonNull String API_url_live_authenticate() {
        return TEXT_DEF("API_url_live_authenticate", "v1/live/authenticate/");
    }
    /**
     * The logout fallback has no trailing slash, unlike the authenticate and add-identity paths
     * just above, which are in the same v1/live/ group.
     */
    public static @NonNull String API_url_live_logout() {
        return TEXT_DEF("API_url_live_logout", "v1/live/logout");
    }
    public static @NonNull String API_url_lead_sync() {
        return TEXT_DEF("API_url_lead_sync", "v1/lead/sync/");
    }
    public static @NonNull String API_url_message_email() {
        return TEXT_DEF("API_url_message_email", "v1/message/email/");
    }
    public static @NonNull String API_url_message_sync() {
        return TEXT_DEF("API_url_message_sync", "v1/message/sync/");
    }
    public static @NonNull String API_url_note_sync() {
        return TEXT_DEF("API_url_note_sync", "v1/note/sync/");
    }
    public static @NonNull String API_url_poll_sync() {
        return TEXT_DEF("API_url_poll_sync", "v1/poll/sync/");
    }
    public static @NonNull String API_url_profile_get() {
        return TEXT_DEF("API_url_profile_get", "v1/profile/get/");
    }
    public static @NonNull String API_url_profile_get_private_data() {
        return TEXT_DEF("API_url_profile_get_private_data", "v1/profile/get-private-data/");
    }
    /**
     * The matches fallback and the attendee-matches fallback below share v1/profile/matches/. The
     * second adds an "attendee/" segment.
     */
    public static @NonNull String API_url_profile_matches() {
        return TEXT_DEF("API_url_profile_matches", "v1/profile/matches/");
    }
    public static @NonNull String API_url_profile_matches_attendees() {
        return TEXT_DEF("API_url_profile_matches_attendees", "v1/profile/matches/attendee/");
    }
    public static @NonNull String API_url_profile_update() {
        return TEXT_DEF("API_url_profile_update", "v1/profile/update/");
    }
    public static @NonNull String API_url_radar_details() {
        return TEXT_DEF("API_url_radar_details", "v1/radar/details/");
    }
    public static @NonNull String API_url_radar_join() {
        return TEXT_DEF("API_url_radar_join", "v1/radar/join/");
    }
    public static @NonNull String API_url_radar_leave() {
        return TEXT_DEF("API_url_radar_leave", "v1/radar/leave/");
    }
    public static @NonNull String API_url_radar_view() {
        return TEXT_DEF("API_url_radar_view", "v1/radar/view/");
    }
    /**
     * The fallback already carries a query string, "?when=live". Any further parameters must be
     * joined with "&", not a second "?".
     */
    public static @NonNull String API_url_sessions_with_polls() {
        return TEXT_DEF("API_url_sessions_with_polls", "v1/poll/object?when=live");
    }
    public static @NonNull String API_url_stream_sync() {
        return TEXT_DEF("API_url_stream_sync", "v1/stream/sync/");
    }
    /**
     * There is no fallback path, so this is Nullable. The tracking pins endpoint may be absent and
     * must be checked before use.
     */
    public static @Nullable String API_url_tracking_pins() {
        return TEXT("API_url_tracking_pins");
    }
    /**
     * The fallback is the same path as API_url_favorite_sync, but it is read from a separate key.
     * Either route can be changed in configuration without affecting the other.
     */
    public static @NonNull String API_xomo_url_favorite_sync() {
        return TEXT_DEF("API_xomo_url_favorite_sync", "v1/favorite/sync/");
    }

    /** Authorization and Authentication */
    public static @Nullable String AUTH_facebook_app_id() {
        // Every accessor in this authorization block reads through TEXT with no fallback and is
        // marked Nullable. Code that starts a sign-in flow or a service client from these values
        // must check each one for null first.
        return TEXT("AUTH_facebook_app_id");
    }
    public static @Nullable String AUTH_facebook_display_name() {
        return TEXT("AUTH_facebook_display_name");
    }
    public static @Nullable String AUTH_facebook_key() {
        return TEXT("AUTH_facebook_key");
    }
    public static @Nullable String AUTH_facebook_secret() {
        return TEXT("AUTH_facebook_secret");
    }
    public static @Nullable String AUTH_flickr_client_id() {
        return TEXT("AUTH_flickr_client_id");
    }
    public static @Nullable String AUTH_flickr_secret() {
        return TEXT("AUTH_flickr_secret");
    }
    public static @Nullable String AUTH_gimbal_app_id() {
        return TEXT("AUTH_gimbal_app_id");
    }
    public static @Nullable String AUTH_gimbal_app_secret() {
        return TEXT("AUTH_gimbal_app_secret");
    }
    public static @Nullable String AUTH_instagram_client_id() {
        return TEXT("AUTH_instagram_client_id");
    }
    public static @Nullable String AUTH_instagram_client_secret() {
        return TEXT("AUTH_instagram_client_secret");
    }
    public static @Nullable String AUTH_instagram_redirect_uri() {
        return TEXT("AUTH_instagram_redirect_uri");
    }
    public static @Nullable String AUTH_linkedin_key() {
        return TEXT("AUTH_linkedin_key");
    }
    public static @Nullable String AUTH_linkedin_secret() {
        return TEXT("AUTH_linkedin_secret");
    }
    public static @Nullable String AUTH_push_notification_app_key() {
        return TEXT("AUTH_push_notification_app_key");
    }
    public static @Nullable String AUTH_push_notification_app_secret() {
        return TEXT("AUTH_push_notification_app_secret");
    }
    public static @Nullable String AUTH_twitter_key() {
        return TEXT("AUTH_twitter_key");
    }
    public static @Nullable String AUTH_twitter_secret() {
        return TEXT("AUTH_twitter_secret");
    }

    /**
     * This returns a JSONArray with no fallback and is marked Nullable. An unset key may leave the
     * about screen's sections empty, and the caller decides what to show.
     */
    public static @Nullable JSONArray CONFIG_about_sections() {
        return JSON_ARRAY("CONFIG_about_sections");
    }
    /**
     * Four of the five about-screen display flags fall back to true. CONFIG_about_display_settings
     * is the exception: it reads through FLAG with no fallback.
     */
    public static boolean CONFIG_about_display_powered_by() {
        return FLAG_DEF("CONFIG_about_display_powered_by", true);
    }
    public static boolean CONFIG_about_display_rate_this_app() {
        return FLAG_DEF("CONFIG_about_display_rate_this_app", true);
    }
    public static boolean CONFIG_about_display_send_feedback() {
        return FLAG_DEF("CONFIG_about_display_send_feedback", true);
    }
    public static boolean CONFIG_about_display_settings() {
        // This is FLAG with no fallback argument. Its value for an unset key comes from FLAG
        // itself, not from the true used by the neighbouring about-screen flags.
        return FLAG("CONFIG_about_display_settings");
    }
    public static boolean CONFIG_about_display_tell_a_friend() {
        return FLAG_DEF("CONFIG_about_display_tell_a_friend", true);
    }
    /**
     * All four action flags in this group pass true as their fallback, so actions, rules and the
     * leaderboard start enabled unless configured off.
     */
    public static boolean CONFIG_actions_clear_on_sync() {
        return FLAG_DEF("CONFIG_actions_clear_on_sync", true);
    }
    public static boolean CONFIG_actions_enable_leaderboard() {
        return FLAG_DEF("CONFIG_actions_enable_leaderboard", true);
    }
    public static boolean CONFIG_actions_enable_rules() {
        return FLAG_DEF("CONFIG_actions_enable_rules", true);
    }
    public static boolean CONFIG_actions_enabled() {
        return FLAG_DEF("CONFIG_actions_enabled", true);
    }
    public static @NonNull String CONFIG_agenda_detail_display() {
        // The fallback "agenda" is a plain text identifier. Code comparing against it must use the
        // same spelling, since nothing here constrains the allowed values.
        return TEXT_DEF("CONFIG_agenda_detail_display", "agenda");
    }
 
    public static boolean CONFIG_alphabetical_list_header_enabled() {
        return FLAG("CONFIG_alphabetical_list_header_enabled");
    }

    /** CONFIG: Always hide timezone displays */
    public static boolean CONFIG_always_hide_timezone() {
        return FLAG("CONFIG_always_hide_timezone");
    }

    /** CONFIG_around_me_venue_default_tab: What tab find-my-location's venue picker should default to */
    public static @Nullable String CONFIG_around_me_venue_default_tab() {
        // This has no fallback and is Nullable. With the key unset, the caller must pick the
        // default tab itself.
        return TEXT("CONFIG_around_me_venue_default_tab");
    }

    /** Attendees */
    public static @NonNull String CONFIG_attendee_badge_code_dx_key() {
        // The fallback "badge_id" is the same name as the first key in the
        // CONFIG_lead_barcode_config fallback further down.
        return TEXT_DEF("CONFIG_attendee_badge_code_dx_key", "badge_id");
    }
    public static boolean CONFIG_attendee_category_filter_use_and() {
        return FLAG("CONFIG_attendee_category_filter_use_and");
    }
    public static boolean CONFIG_attendee_favorite_mode_matchmaker() {
        return FLAG("CONFIG_attendee_favorite_mode_matchmaker");
    }
    public static boolean CONFIG_attendee_json_data_extensions() {
        return FLAG("CONFIG_attendee_json_data_extensions");
    }
    public static boolean CONFIG_attendee_list_show_logout_button() {
        return FLAG("CONFIG_attendee_list_show_logout_button");
    }
    public static boolean CONFIG_attendee_scanner_enabled() {
        return FLAG("CONFIG_attendee_scanner_enabled");
    }
    /**
     * The top filters are returned as raw text with no fallback. Parsing them is left to the
     * caller, which must also handle null.
     */
    public static @Nullable String CONFIG_attendee_search_top_filters() {
        return TEXT("CONFIG_attendee_search_top_filters");
    }
    public static boolean CONFIG_attendee_show_favorites_in_attendees() {
        return FLAG("CONFIG_attendee_show_favorites_in_attendees");
    }
    public static boolean CONFIG_attendees_bar_hides_on_scroll() {
        return FLAG_DEF("CONFIG_attendees_bar_hides_on_scroll", true);
    }
    public static boolean CONFIG_attendees_enable_profile_editing() {
        return FLAG("CONFIG_attendees_enable_profile_editing");
    }
    public static boolean CONFIG_attendees_hide_top_filter() {
        return FLAG("CONFIG_attendees_hide_top_filter");
    }
    public static int CONFIG_attendees_show_index_min_attendees() {
        // This is an integer count, not a flag, with a fallback of 30. The flag below,
        // CONFIG_attendees_show_section_index, falls back to true.
        return INT_DEF("CONFIG_attendees_show_index_min_attendees", 30);
    }
    public static boolean CONFIG_attendees_show_section_index() {
        return FLAG_DEF("CONFIG_attendees_show_section_index", true);
    }

    /** Badge Activation */
    public static @Nullable String CONFIG_badge_activation_support_email() {
        return TEXT("CONFIG_badge_activation_support_email");
    }

    /** Beacon Configuration Settings */
    public static boolean CONFIG_beacon_all_enable() {
        // Most beacon switches here read through FLAG with no fallback. Their state for an unset
        // key depends on FLAG rather than on a literal in this class.
        return FLAG("CONFIG_beacon_all_enable");
    }
    public static boolean CONFIG_beacon_around_me_enable() {
        return FLAG("CONFIG_beacon_around_me_enable");
    }
    public static boolean CONFIG_beacon_background_enable() {
        return FLAG("CONFIG_beacon_background_enable");
    }
    public static boolean CONFIG_beacon_current_event_upcoming() {
        return FLAG("CONFIG_beacon_current_event_upcoming");
    }

    /**
     * Beacon group-based trigger check disables, useful for debugging.
     */
    public static @Nullable String CONFIG_beacon_disable_trigger_group_check_debug() {
        // This is returned as text rather than a flag, so the caller has to interpret its content.
        // It is Nullable when unset.
        return TEXT("CONFIG_beacon_disable_trigger_group_check_debug");
    }
    public static boolean CONFIG_beacon_gimbal_all_enable() {
        return FLAG("CONFIG_beacon_gimbal_all_enable");
    }
    public static boolean CONFIG_beacon_gimbal_background_enable() {
        return FLAG("CONFIG_beacon_gimbal_background_enable");
    }
    public static @Nullable String CONFIG_beacon_gimbal_SightingOptionSignalStrengthWindow() {
        return TEXT("CONFIG_beacon_gimbal_SightingOptionSignalStrengthWindow");
    }
    /**
     * The gimbal sightings and visits enables (this one and CONFIG_beacon_gimbal_visits_enable)
     * return text rather than boolean, unlike the other gimbal switches. Callers must parse them.
     */
    public static @Nullable String CONFIG_beacon_gimbal_sightings_enable() {
        return TEXT("CONFIG_beacon_gimbal_sightings_enable");
    }
    /**
     * The two visit duration values read through SECONDS with no fallback, so an unset key yields
     * whatever SECONDS returns on its own.
     */
    public static double CONFIG_beacon_gimbal_visit_background_duration_end_secs() {
        return SECONDS("CONFIG_beacon_gimbal_visit_background_duration_end_secs");
    }
    public static double CONFIG_beacon_gimbal_visit_duration_end_secs() {
        return SECONDS("CONFIG_beacon_gimbal_visit_duration_end_secs");
    }
    /**
     * The start and stop RSSI values are integers read through INT with no fallback. No relation
     * between the two is enforced here.
     */
    public static int CONFIG_beacon_gimbal_visit_start_rssi() {
        return INT("CONFIG_beacon_gimbal_visit_start_rssi");
    }
    public static int CONFIG_beacon_gimbal_visit_stop_rssi() {
        return INT("CONFIG_beacon_gimbal_visit_stop_rssi");
    }
    public static @Nullable String CONFIG_beacon_gimbal_visits_enable() {
        return TEXT("CONFIG_beacon_gimbal_visits_enable");
    }
    public static boolean CONFIG_beacon_gimbal_visits_lingering_enable() {
        return FLAG("CONFIG_beacon_gimbal_visits_lingering_enable");
    }
    public static double CONFIG_beacon_indoor_footfall_time_interval() {
        // This interval is read through DOUBLE_DEF rather than the seconds helper, with a fallback
        // of 30.0.
        return DOUBLE_DEF("CONFIG_beacon_indoor_footfall_time_interval", 30.0);
    }
    public static double CONFIG_beacon_indoor_location_user_rssi_threshold() {
        // The fallback is negative, -70.0, a plain double read through DOUBLE_DEF.
        return DOUBLE_DEF("CONFIG_beacon_indoor_location_user_rssi_threshold", -70.0);
    }
    public static boolean CONFIG_beacon_indoor_move_user_location_auto() {
        return FLAG("CONFIG_beacon_indoor_move_user_location_auto");
    }
    public static int CONFIG_beacon_max_number_allowed_triggers() {
        // The trigger count is paired by name with CONFIG_beacon_time_period_allowed_triggers
        // below. Both read without fallbacks, through INT and SECONDS respectively.
        return INT("CONFIG_beacon_max_number_allowed_triggers");
    }
    public static boolean CONFIG_beacon_override_user_pref() {
        return FLAG("CONFIG_beacon_override_user_pref");
    }
    public static @Nullable String CONFIG_beacon_session_end_time_guard() {
        // The four session and survey time guards are returned as raw Nullable text with no
        // fallback. Converting them to times is up to the caller.
        return TEXT("CONFIG_beacon_session_end_time_guard");
    }
    public static @Nullable String CONFIG_beacon_session_start_time_guard() {
        return TEXT("CONFIG_beacon_session_start_time_guard");
    }
    public static boolean CONFIG_beacon_show_in_app_trigger_warning() {
        return FLAG("CONFIG_beacon_show_in_app_trigger_warning");
    }
    public static @Nullable String CONFIG_beacon_survey_end_time_guard() {
        return TEXT("CONFIG_beacon_survey_end_time_guard");
    }
    public static @Nullable String CONFIG_beacon_survey_start_time_guard() {
        return TEXT("CONFIG_beacon_survey_start_time_guard");
    }
    public static double CONFIG_beacon_time_period_allowed_triggers() {
        return SECONDS("CONFIG_beacon_time_period_allowed_triggers");
    }

    /** Category List View Options */
    public static boolean CONFIG_category_list_hide_all_cell() {
        return FLAG("CONFIG_category_list_hide_all_cell");
    }

    /** Photo Sources */
    public static @Nullable String[] CONFIG_change_photo_sources() {
        // COMMA_ARRAY turns the stored value into a String array. The Nullable annotation means an
        // unset key may give null rather than an empty array, so iterate only after a null check.
        return COMMA_ARRAY("CONFIG_change_photo_sources");
    }
    public static int CONFIG_checkins_max_distance() {
        return INT("CONFIG_checkins_max_distance");
    }

    /** Content Download Optimizations */
    public static boolean CONFIG_db_download_async_disabled() {
        return FLAG("CONFIG_db_download_async_disabled");
    }
    public static int CONFIG_db_download_prompt_interval() {
        // This is an integer fallback of 6, read through INT_DEF.
        return INT_DEF("CONFIG_db_download_prompt_interval", 6);
    }
    public static double CONFIG_db_show_download_progress_after() {
        // The fallback is 0.95 seconds, just under one second.
        return SECONDS_DEF("CONFIG_db_show_download_progress_after", 0.95);
    }

    /** Deep map settings; each key may also be read from the CONFIG_deep_map object */
    public static @Nullable org.json.JSONObject CONFIG_deep_map() {
        // The dotted keys such as "CONFIG_deep_map.enabled" in the accessors below name fields
        // inside the object this method returns. The class note says each setting may also be read
        // from there.
        return JSON_OBJECT("CONFIG_deep_map");
    }
    public static boolean CONFIG_deep_map_beacon_routing_enabled() {
        // Most deep map accessors from here on pass a two-element array: the flat key first, then
        // "CONFIG_deep_map." followed by a camelCase field name. The array-taking helper decides
        // how the two are combined.
        return FLAG(new String[]{
        "CONFIG_deep_map_beacon_routing_enabled",
        "CONFIG_deep_map.beaconRoutingEnabled"});
    }
    public static double CONFIG_deep_map_default_3d_rotation_degrees() {
        // The default rotation reads through DOUBLE with no fallback, so an unset key yields
        // whatever that helper returns.
        return DOUBLE(new String[]{
        "CONFIG_deep_map_default_3d_rotation_degrees",
        "CONFIG_deep_map.default3DRotationDegrees"});
    }
    public static boolean CONFIG_deep_map_display_route_line() {
        // This passes the key array plus a fallback of true, so the route line is shown unless
        // configured otherwise.
        return FLAG_DEF(new String[]{
        "CONFIG_deep_map_display_route_line",
        "CONFIG_deep_map.displayRouteLine"}, true);
    }
    public static boolean CONFIG_deep_map_enabled() {
        return FLAG(new String[]{
        "CONFIG_deep_map_enabled",
        "CONFIG_deep_map.enabled"});
    }
    public static boolean CONFIG_deep_map_enable_favorite() {
        return FLAG_DEF(new String[]{
        "CONFIG_deep_map_enable_favorite",
        "CONFIG_deep_map.enableFavorite"}, true);
    }
    public static boolean CONFIG_deep_map_enable_user_tilt() {
        return FLAG(new String[]{
        "CONFIG_deep_map_enable_user_tilt",
        "CONFIG_deep_map.enableUserTilt"});
    }
    public static boolean CONFIG_deep_map_find_me_enabled() {
        return FLAG(new String[]{
        "CONFIG_deep_map_find_me_enabled",
        "CONFIG_deep_map.findMeEnabled"});
    }
    public static boolean CONFIG_deep_map_find_me_show_user_heading() {
        return FLAG_DEF(new String[]{
        "CONFIG_deep_map_find_me_show_user_heading",
        "CONFIG_deep_map.findeMeShowUserHeading"}, true);
    }
    public static double CONFIG_deep_map_find_me_time_frame() {
        // The fallback is 300.00 seconds, five minutes. Together with the 10.0-second interval
        // below, the default time frame spans 300 / 10 = 30 intervals.
        return SECONDS_DEF(new String[]{
        "CONFIG_deep_map_find_me_time_frame",
        "CONFIG_deep_map.findMeTimeFrame"}, 300.00);
    }
    public static double CONFIG_deep_map_find_me_time_interval() {
        return SECONDS_DEF(new String[]{
        "CONFIG_deep_map_find_me_time_interval",
        "CONFIG_deep_map.findMeTimeInterval"}, 10.0);
    }
    public static int CONFIG_deep_map_find_me_zoom_level() {
        // The find-me zoom level is an integer with fallback 1. The user location zoom levels
        // further down are doubles.
        return INT_DEF(new String[]{
        "CONFIG_deep_map_find_me_zoom_level",
        "CONFIG_deep_map.findMeZoomLevel"}, 1);
    }
    public static boolean CONFIG_deep_map_floor_zoom_in_on_tap() {
        return FLAG(new String[]{
        "CONFIG_deep_map_floor_zoom_in_on_tap",
        "CONFIG_deep_map.floorZoomInOnTap"});
    }
    public static int CONFIG_deep_map_ground_floor() {
        // The ground floor and start floor levels below both read through INT with no fallback.
        // Neither has a literal default in this class.
        return INT(new String[]{
        "CONFIG_deep_map_ground_floor",
        "CONFIG_deep_map.groundFloor"});
    }
    public static String CONFIG_deep_map_halo_hex_argb() {
        // Unlike the other TEXT accessors, this has no nullability annotation. It still reads
        // through TEXT with no fallback, so treat the result as possibly absent.
        return TEXT(new String[]{
        "CONFIG_deep_map_halo_hex_argb",
        "CONFIG_deep_map.haloHexARGB"});
    }
    public static boolean CONFIG_deep_map_hide_user_location_display() {
        return FLAG(new String[]{
        "CONFIG_deep_map_hide_user_location_display",
        "CONFIG_deep_map.hideUserLocationDisplay"});
    }
    public static boolean CONFIG_deep_map_hide_user_location_dot_icon() {
        return FLAG(new String[]{
        "CONFIG_deep_map_hide_user_location_dot_icon",
        "CONFIG_deep_map.hideUserLocationDotIcon"});
    }
    public static int CONFIG_deep_map_indoors_level_offset() {
        // The indoors level offset falls back to 1, the same literal as the find-me zoom level,
        // but the two are independent keys.
        return INT_DEF(new String[]{
        "CONFIG_deep_map_indoors_level_offset",
        "CONFIG_deep_map.indoorsLevelOffset"}, 1);
    }
    public static double CONFIG_deep_map_location_accuracy() {
        // The accuracy fallback is 7.0 and the radius fallback below is 5.0. Both are plain
        // doubles from DOUBLE_DEF.
        return DOUBLE_DEF(new String[]{
        "CONFIG_deep_map_location_accuracy",
        "CONFIG_deep_map.locationAccuracy"}, 7.0);
    }
    public static double CONFIG_deep_map_location_radius() {
        return DOUBLE_DEF(new String[]{
        "CONFIG_deep_map_location_radius",
        "CONFIG_deep_map.locationRadius"}, 5.0);
    }
    public static boolean CONFIG_deep_map_move_user_display_on_location_update() {
        return FLAG(new String[]{
        "CONFIG_deep_map_move_user_display_on_location_update",
        "CONFIG_deep_map.moveUserDisplayOnLocationUpdate"});
    }
    public static boolean CONFIG_deep_map_routing_enabled() {
        return FLAG(new String[]{
        "CONFIG_deep_map_routing_enabled",
        "CONFIG_deep_map.routingEnabled"});
    }
    public static double CONFIG_deep_map_routing_user_location_cutoff_meters() {
        // The routing cutoff falls back to 2.0, slightly below the 2.2 used by
        // CONFIG_deep_map_user_location_cutoff_meters further down.
        return DOUBLE_DEF(new String[]{
        "CONFIG_deep_map_routing_user_location_cutoff_meters",
        "CONFIG_deep_map.routingUserLocationCutoffMeters"},
        2.0);
    }
    public static int CONFIG_deep_map_show_hide_distance() {
        return INT(new String[]{
        "CONFIG_deep_map_show_hide_distance",
        "CONFIG_deep_map.showHideDistance"});
    }
    public static int CONFIG_deep_map_show_room_distance() {
        return INT(new String[]{
        "CONFIG_deep_map_show_room_distance",
        "CONFIG_deep_map.showRoomDistance"});
    }
    public static boolean CONFIG_deep_map_show_route_search_overlay() {
        return FLAG_DEF(new String[]{
        "CONFIG_deep_map_show_route_search_overlay",
        "CONFIG_deep_map.showRouteSearchOverlay"}, true);
    }
    public static boolean CONFIG_deep_map_snap_location() {
        return FLAG(new String[]{
        "CONFIG_deep_map_snap_location",
        "CONFIG_deep_map.snap_location"});
    }
    public static boolean CONFIG_deep_map_snap_routing_location() {
        return FLAG_DEF(new String[]{
        "CONFIG_deep_map_snap_routing_location",
        "CONFIG_deep_map.snapRoutingLocation"}, true);
    }
    public static int CONFIG_deep_map_start_floor_level() {
        return INT(new String[]{
        "CONFIG_deep_map_start_floor_level",
        "CONFIG_deep_map.startFloorLevel"});
    }
    public static double CONFIG_deep_map_user_approx_message_time_interval() {
        // The interval falls back to 6.0 and is read through DOUBLE_DEF, not the seconds helper.
        return DOUBLE_DEF(new String[]{
        "CONFIG_deep_map_user_approx_message_time_interval",
        "CONFIG_deep_map.userApproxMessageTimeInterval"}, 6.0);
    }
    public static double CONFIG_deep_map_user_location_cutoff_meters() {
        return DOUBLE_DEF(new String[]{
        "CONFIG_deep_map_user_location_cutoff_meters",
        "CONFIG_deep_map.userLocationCutoffMeters"},
        2.2);
    }

    /**
     * The maximum distance (in meters) allowed for animating the user location marker.
     */
    public static double CONFIG_deep_map_user_location_max_animated_distance() {
        // Only the flat key is passed, with no dotted path into CONFIG_deep_map. The 70.00
        // fallback matches CONFIG_deepmaps_user_location_max_animated_distance below, which is a
        // separate key.
        return DOUBLE_DEF(
        "CONFIG_deep_map_user_location_max_animated_distance",
        70.00);
    }
    public static double CONFIG_deep_map_user_location_zoom_level() {
        // The user location zoom falls back to 20.0. The routing-animation zoom below falls back
        // to the lower 15.0.
        return DOUBLE_DEF(new String[]{
        "CONFIG_deep_map_user_location_zoom_level",
        "CONFIG_deep_map.userLocationZoomLevel"},
        20.0);
    }
    public static double CONFIG_deep_map_user_location_zoom_level_in_routing_animation() {
        return DOUBLE_DEF(new String[]{
        "CONFIG_deep_map_user_location_zoom_level_in_routing_animation",
        "CONFIG_deep_map.userLocationZoomLevelInRoutingAnimation"},
        15.0);
    }
    public static int CONFIG_deep_map_version() {
        // The deep map version reads through INT with no fallback. Compare against it only after
        // confirming the key is configured.
        return INT(new String[]{
        "CONFIG_deep_map_version",
        "CONFIG_deep_map.version"});
    }
    public static @NonNull org.json.JSONObject CONFIG_deep_map_visibility_labels() {
        // The fallback is a JSON object literal whose values are quoted strings. Readers must
        // convert them to numbers themselves. JSON_OBJECT_DEF is given the literal, which fits the
        // NonNull annotation.
        return JSON_OBJECT_DEF(new String[]{
        "CONFIG_deep_map_visibility_labels",
        "CONFIG_deep_map.visibilityLabels"},
        "{\"0\": \"150\", \"2\": \"150\"}");
    }
    public static @NonNull org.json.JSONObject CONFIG_deep_map_visibility_labels_ipad() {
        // The iPad variants carry exactly the same fallback literals as the plain accessors. Any
        // difference between the two appears only when configured.
        return JSON_OBJECT_DEF(new String[]{
        "CONFIG_deep_map_visibility_labels_ipad",
        "CONFIG_deep_map.visibilityLabelsIPad"},
        "{\"0\": \"150\", \"2\": \"150\"}");
    }
    public static @NonNull org.json.JSONObject CONFIG_deep_map_visibility_types() {
        // This fallback uses keys different from the labels variant, but again with quoted string
        // values. The same conversion applies.
        return JSON_OBJECT_DEF(new String[]{
        "CONFIG_deep_map_visibility_types",
        "CONFIG_deep_map.visibilityTypes"},
        "{\"6\": \"150\", \"7\": \"150\"}");
    }
    public static @NonNull org.json.JSONObject CONFIG_deep_map_visibility_types_ipad() {
        return JSON_OBJECT_DEF(new String[]{
        "CONFIG_deep_map_visibility_types_ipad",
        "CONFIG_deep_map.visibilityTypesIPad"},
        "{\"6\": \"150\", \"7\": \"150\"}");
    }

    public static double CONFIG_deepmaps_user_location_max_animated_distance() {
        // This reads the "deepmaps" key, not the "deep_map" key read by
        // CONFIG_deep_map_user_location_max_animated_distance. The two share the 70.00 fallback
        // but are configured separately.
        return DOUBLE_DEF(
        "CONFIG_deepmaps_user_location_max_animated_distance",
        70.00);
    }

    /** CONFIG_default_timezone: The default timezone for events without their own */
    public static @Nullable String CONFIG_default_timezone() {
        // The default timezone has no fallback. When it is null, the caller decides which zone an
        // event without one uses.
        return TEXT("CONFIG_default_timezone");
    }

    public static int CONFIG_description_show_more_max_lines() {
        // The fallback is 5 lines, read through INT_DEF.
        return INT_DEF("CONFIG_description_show_more_max_lines", 5);
    }
    public static boolean CONFIG_detail_description_force_html() {
        return FLAG("CONFIG_detail_description_force_html");
    }
    public static boolean CONFIG_detail_feedback_show_at_time_start() {
        return FLAG("CONFIG_detail_feedback_show_at_time_start");
    }
    public static boolean CONFIG_detail_force_big_image() {
        return FLAG("CONFIG_detail_force_big_image");
    }
    public static double CONFIG_detail_header_animation_duration() {
        // The fallback is 0.25 seconds, a quarter second for the header animation.
        return SECONDS_DEF("CONFIG_detail_header_animation_duration", 0.25);
    }
    public static double CONFIG_detail_header_bar_button_items_width() {
        // The width falls back to 140.0 and is read as a plain double.
        return DOUBLE_DEF("CONFIG_detail_header_bar_button_items_width", 140.0);
    }

    /** CONFIG: Detail view sliding tabs gesture option */
    public static boolean CONFIG_detail_tabs_slide_gesture_enabled() {
        return FLAG_DEF("CONFIG_detail_tabs_slide_gesture_enabled", true);
    }
    public static boolean CONFIG_details_attendee_messaging_show_all_options() {
        return FLAG("CONFIG_details_attendee_messaging_show_all_options");
    }
    public static boolean CONFIG_direct_messages_show_alert() {
        return FLAG_DEF("CONFIG_direct_messages_show_alert", true);
    }

    public static boolean CONFIG_disable_local_time_display() {
        return FLAG("CONFIG_disable_local_time_display");
    }

    public static boolean CONFIG_disable_view_index_section_index_titles() {
        return FLAG("CONFIG_disable_view_index_section_index_titles");
    }
    public static boolean CONFIG_discover_recap() {
        return FLAG("CONFIG_discover_recap");
    }
    public static int CONFIG_discover_recap_non_fave_penalty() {
        // The penalty is an integer read through INT with no fallback. Its value for an unset key
        // comes from INT.
        return INT("CONFIG_discover_recap_non_fave_penalty");
    }
    public static boolean CONFIG_discover_show_countdown_timer() {
        return FLAG("CONFIG_discover_show_countdown_timer");
    }
    public static @NonNull String CONFIG_discover_tile_pattern() {
        // The fallback is a comma-separated list of four integers. Callers split it themselves,
        // since this returns the raw text.
        return TEXT_DEF("CONFIG_discover_tile_pattern", "3,1,1,2");
    }

    public static double CONFIG_disney_max_campus_distance() {
        // The fallback is 3000.0, read through DOUBLE_DEF. No unit is applied here.
        return DOUBLE_DEF("CONFIG_disney_max_campus_distance", 3000.0);
    }
    public static boolean CONFIG_display_all_events_in_whatson() {
        return FLAG("CONFIG_display_all_events_in_whatson");
    }
    public static @Nullable String CONFIG_download_app_url() {
        return TEXT("CONFIG_download_app_url");
    }
    public static boolean CONFIG_hide_anonymous_stream_messaging_check_box() {
        // Unlike most FLAG_DEF calls in this class, the fallback here is explicitly false.
        return FLAG_DEF("CONFIG_hide_anonymous_stream_messaging_check_box", false);
    }
    public static boolean CONFIG_enable_attendee_search() {
        return FLAG_DEF("CONFIG_enable_attendee_search", true);
    }
    public static boolean CONFIG_enable_calendar_picker() {
        return FLAG_DEF("CONFIG_enable_calendar_picker", true);
    }

    public static boolean CONFIG_enable_detail_tableheader_cat_image() {
        return FLAG_DEF("CONFIG_enable_detail_tableheader_cat_image", true);
    }
    public static boolean CONFIG_enable_discover_badges() {
        return FLAG_DEF("CONFIG_enable_discover_badges", true);
    }
    public static boolean CONFIG_enable_discover_favorites() {
        return FLAG_DEF("CONFIG_enable_discover_favorites", true);
    }
    public static boolean CONFIG_enable_event_category_top_filter() {
        return FLAG("CONFIG_enable_event_category_top_filter");
    }
    public static boolean CONFIG_enable_event_search() {
        return FLAG_DEF("CONFIG_enable_event_search", true);
    }
    public static boolean CONFIG_enable_event_tab_top_filter() {
        return FLAG("CONFIG_enable_event_tab_top_filter");
    }
    public static boolean CONFIG_enable_favorites_navbar_export_all() {
        return FLAG("CONFIG_enable_favorites_navbar_export_all");
    }
    public static boolean CONFIG_enable_favorites_toolbar_export_all() {
        return FLAG("CONFIG_enable_favorites_toolbar_export_all");
    }

    public static boolean CONFIG_enable_fb_sync() {
        return FLAG("CONFIG_enable_fb_sync");
    }
    public static boolean CONFIG_enable_first_sync_popup() {
        return FLAG_DEF("CONFIG_enable_first_sync_popup", true);
    }
    public static boolean CONFIG_enable_gridview() {
        return FLAG("CONFIG_enable_gridview");
    }
    public static boolean CONFIG_enable_gridview_favorites() {
        return FLAG("CONFIG_enable_gridview_favorites");
    }
    public static boolean CONFIG_enable_index_search() {
        return FLAG_DEF("CONFIG_enable_index_search", true);
    }

    public static boolean CONFIG_enable_index_tab_top_filter() {
        return FLAG("CONFIG_enable_index_tab_top_filter");
    }

    public static boolean CONFIG_enable_linkedin_sync() {
        return FLAG("CONFIG_enable_linkedin_sync");
    }

    public static boolean CONFIG_enable_login_scanner() {
        return FLAG("CONFIG_enable_login_scanner");
    }

    public static boolean CONFIG_enable_quick_play_schedule_list_icon() {
        return FLAG("CONFIG_enable_quick_play_schedule_list_icon");
    }
    public static boolean CONFIG_enable_schedule_tab_top_filter() {
        return FLAG("CONFIG_enable_schedule_tab_top_filter");
    }
    public static boolean CONFIG_enable_schedule_topfilter_selector_rollover() {
        return FLAG("CONFIG_enable_schedule_topfilter_selector_rollover");
    }
    public static boolean CONFIG_enable_share_my_schedule() {
        return FLAG("CONFIG_enable_share_my_schedule");
    }
    public static boolean CONFIG_enable_venue_search() {
        return FLAG_DEF("CONFIG_enable_venue_search", true);
    }

    /** CONFIG_evaluation_banner options */
    public static @NonNull String CONFIG_evaluation_banner_link_url() {
        // The fallback is a full address with scheme and host, unlike the relative endpoint paths
        // in the API_ block.
        return TEXT_DEF("CONFIG_evaluation_banner_link_url", "http://www.vendor.example");
    }
    public static boolean CONFIG_evaluation_banner_open_url_externally() {
        return FLAG("CONFIG_evaluation_banner_open_url_externally");
    }
    public static @Nullable String CONFIG_evaluation_banner_picture_url() {
        // The banner picture has no fallback. A banner built from the link URL above may still
        // lack an image.
        return TEXT("CONFIG_evaluation_banner_picture_url");
    }
    public static boolean CONFIG_event_category_hide_section_name() {
        return FLAG("CONFIG_event_category_hide_section_name");
    }
    public static boolean CONFIG_event_category_show_date_picker() {
        return FLAG("CONFIG_event_category_show_date_picker");
    }
    public static boolean CONFIG_event_category_show_navigation_controller_toolbar() {
        return FLAG("CONFIG_event_category_show_navigation_controller_toolbar");
    }

    public static @Nullable String CONFIG_event_feedback_injected_favorites() {
        return TEXT("CONFIG_event_feedback_injected_favorites");
    }

    public static boolean CONFIG_event_category_filter_use_and() {
        return FLAG("CONFIG_event_category_filter_use_and");
    }

    /** Event Notes */
    public static boolean CONFIG_event_notes() {
        return FLAG("CONFIG_event_notes");
    }

    public static boolean CONFIG_event_show_index_titles() {
        return FLAG_DEF("CONFIG_event_show_index_titles", true);
    }
    public static boolean CONFIG_event_show_navigation_controller_toolbar() {
        return FLAG("CONFIG_event_show_navigation_controller_toolbar");
    }
    public static boolean CONFIG_event_type_category_hide_section_name() {
        return FLAG("CONFIG_event_type_category_hide_section_name");
    }
    public static boolean CONFIG_event_type_category_show_tab_top_filter() {
        return FLAG("CONFIG_event_type_category_show_tab_top_filter");
    }

    public static boolean CONFIG_event_type_notes() {
        return FLAG("CONFIG_event_type_notes");
    }

    public static boolean CONFIG_eventbrite_enable() {
        return FLAG("CONFIG_eventbrite_enable");
    }

    public static int CONFIG_eventbrite_tickets_disable_timestart_min() {
        // This is an integer with fallback 15, read through INT_DEF.
        return INT_DEF("CONFIG_eventbrite_tickets_disable_timestart_min", 15);
    }
    public static boolean CONFIG_exclude_attendee_from_list() {
        return FLAG("CONFIG_exclude_attendee_from_list");
    }
    public static @Nullable String CONFIG_external_change_list() {
        // The external change list and external content URL below both have no fallback and are
        // Nullable.
        return TEXT("CONFIG_external_change_list");
    }

    public static @Nullable String CONFIG_external_db_content_url() {
        return TEXT("CONFIG_external_db_content_url");
    }

    public static @Nullable JSONArray CONFIG_fav_tabs() {
        return JSON_ARRAY("CONFIG_fav_tabs");
    }

    public static int CONFIG_favorite_degree_max() {
        // This is an integer with fallback 2, read through INT_DEF.
        return INT_DEF("CONFIG_favorite_degree_max", 2);
    }
    public static @Nullable String CONFIG_favorite_sync_forgot_password() {
        return TEXT("CONFIG_favorite_sync_forgot_password");
    }
    public static @Nullable String CONFIG_favorite_sync_new_account() {
        return TEXT("CONFIG_favorite_sync_new_account");
    }

    /** Throttle value for favorite sync actions */
    public static double CONFIG_favorite_sync_throttle_seconds() {
        // Under defaults, the 60-second sync throttle is six times the 10-second unsync throttle
        // that follows.
        return SECONDS_DEF("CONFIG_favorite_sync_throttle_seconds", 60.00);
    }

    /**
     * Throttle value for favorite unsync actions. Its default is less than
     * {@link KV#CONFIG_favorite_sync_throttle_seconds}.
     */
    public static double CONFIG_favorite_sync_unsync_throttle_seconds() {
        return SECONDS_DEF("CONFIG_favorite_sync_unsync_throttle_seconds", 10.00);
    }

    public static boolean CONFIG_favorites_bar_hides_on_scroll() {
        return FLAG_DEF("CONFIG_favorites_bar_hides_on_scroll", true);
    }
    public static @NonNull String CONFIG_favorites_events_day_header() {
        // The fallback is a date pattern: "eee" gives an abbreviated day name, "MMMM" the full
        // month name and "d" the day number without padding.
        return TEXT_DEF("CONFIG_favorites_events_day_header", "eee MMMM d");
    }

    public static @Nullable String CONFIG_favorites_pid_key() {
        return TEXT("CONFIG_favorites_pid_key");
    }

    public static boolean CONFIG_favorites_show_deleted_favorites() {
        // This falls back to false, while CONFIG_settings_show_deleted_favorites further down
        // falls back to true. They are separate keys with opposite defaults.
        return FLAG_DEF("CONFIG_favorites_show_deleted_favorites", false);
    }

    public static boolean CONFIG_favorites_always_send_to_xomo() {
        return FLAG("CONFIG_favorites_always_send_to_xomo");
    }
    public static @Nullable String CONFIG_favorites_value_key() {
        return TEXT("CONFIG_favorites_value_key");
    }
    public static boolean CONFIG_favourites_show_navigation_controller_toolbar() {
        return FLAG_DEF("CONFIG_favourites_show_navigation_controller_toolbar", true);
    }

    public static @Nullable String CONFIG_featured_text() {
        return TEXT("CONFIG_featured_text");
    }

    /** Event Feedback Settings */
    public static boolean CONFIG_feedback_anonymous_login() {
        return FLAG("CONFIG_feedback_anonymous_login");
    }
    public static boolean CONFIG_feedback_enable_auto_sync() {
        return FLAG_DEF("CONFIG_feedback_enable_auto_sync", true);
    }
    public static @Nullable String CONFIG_feedback_event_type_link_entities() {
        return TEXT("CONFIG_feedback_event_type_link_entities");
    }
    public static @Nullable String CONFIG_feedback_event_type_link_obj_types() {
        return TEXT("CONFIG_feedback_event_type_link_obj_types");
    }
    public static boolean CONFIG_feedback_multi_is_single_choice() {
        return FLAG_DEF("CONFIG_feedback_multi_is_single_choice", true);
    }
    public static double CONFIG_feedback_hide_past_event_buffer_seconds() {
        // The past-event buffer and the start offset below both read through SECONDS with no
        // fallback.
        return SECONDS("CONFIG_feedback_hide_past_event_buffer_seconds");
    }
    public static boolean CONFIG_feedback_show_at_time_start() {
        return FLAG("CONFIG_feedback_show_at_time_start");
    }
    public static double CONFIG_feedback_time_start_offset() {
        return SECONDS("CONFIG_feedback_time_start_offset");
    }
    public static boolean CONFIG_feedback_use_scale_rating() {
        return FLAG("CONFIG_feedback_use_scale_rating");
    }

    public static boolean CONFIG_find_my_location() {
        return FLAG("CONFIG_find_my_location");
    }
    public static int CONFIG_filter_detail_all_selection_limit() {
        // This is an integer with fallback 100, read through INT_DEF.
        return INT_DEF("CONFIG_filter_detail_all_selection_limit", 100);
    }
    public static boolean CONFIG_filter_screen_categories_header_show_top_filter_name() {
        return FLAG("CONFIG_filter_screen_categories_header_show_top_filter_name");
    }
    public static boolean CONFIG_filter_screen_filter_categories() {
        return FLAG("CONFIG_filter_screen_filter_categories");
    }
    public static boolean CONFIG_filter_screen_filter_distance() {
        return FLAG("CONFIG_filter_screen_filter_distance");
    }
    public static boolean CONFIG_filter_screen_filter_price() {
        return FLAG("CONFIG_filter_screen_filter_price");
    }
    public static boolean CONFIG_filter_screen_filter_time_slider() {
        return FLAG("CONFIG_filter_screen_filter_time_slider");
    }
    public static boolean CONFIG_filter_screen_filter_top_filter() {
        return FLAG("CONFIG_filter_screen_filter_top_filter");
    }
    public static boolean CONFIG_filter_screen_friends() {
        return FLAG("CONFIG_filter_screen_friends");
    }
    public static boolean CONFIG_filters_preserve_history() {
        // The filter history flag falls back to true.
        return FLAG_DEF("CONFIG_filters_preserve_history", true);
    }
    public static @Nullable String CONFIG_flickr_hide_camera_button() {
        return TEXT("CONFIG_flickr_hide_camera_button");
    }

    public static boolean CONFIG_force_detail_event_view() {
        return FLAG("CONFIG_force_detail_event_view");
    }

    public static boolean CONFIG_force_multi_level_event_categories() {
        return FLAG("CONFIG_force_multi_level_event_categories");
    }

    /** Force using Web View for YouTube attachments */
    public static boolean CONFIG_force_youtube_web_view() {
        return FLAG("CONFIG_force_youtube_web_view");
    }
    public static double CONFIG_friend_common_favorites_cutoff_seconds() {
        // The fallback expression 24.00*60.0*60.0 evaluates to 86400.0 seconds, one day.
        return SECONDS_DEF("CONFIG_friend_common_favorites_cutoff_seconds", 24.00*60.0*60.0);
    }

    /** Friends sync settings */
    public static boolean CONFIG_friends_sync_on_profile_update() {
        return FLAG_DEF("CONFIG_friends_sync_on_profile_update", true);
    }
    public static double CONFIG_friends_sync_throttle_seconds() {
        // This is read through DOUBLE_DEF rather than SECONDS_DEF. Its fallback of 120.00 is twice
        // the 60-second favorite sync throttle.
        return DOUBLE_DEF("CONFIG_friends_sync_throttle_seconds", 120.00);
    }

    /** Game code input methods */
    public static @Nullable JSONArray CONFIG_game_code_input_methods() {
        // The fallback is a two-element JSON array, "manual" then "scan". The method is still
        // annotated Nullable.
        return JSON_ARRAY_DEF("CONFIG_game_code_input_methods", "[\"manual\", \"scan\"]");
    }

    /** Google Analytics Settings */
    public static boolean CONFIG_google_analytics_anonymize_ip() {
        return FLAG("CONFIG_google_analytics_anonymize_ip");
    }

    /** Hockeyapp crash reporting settings */
    public static boolean CONFIG_hockeyapp_show_prompt() {
        return FLAG_DEF("CONFIG_hockeyapp_show_prompt", true);
    }

    /** Mute Setting */
    public static boolean CONFIG_ignore_mute_button() {
        return FLAG_DEF("CONFIG_ignore_mute_button", true);
    }

    /** Indoor Footfall Configuration Settings */
    public static @Nullable String CONFIG_indoor_footfall_config_data_url() {
        // The fallback is a full https address. The method is still annotated Nullable, as is the
        // track URL accessor below.
        return TEXT_DEF(
                "CONFIG_indoor_footfall_config_data_url",
                "https://util.vendor.example/indoor/config");
    }
    public static boolean CONFIG_indoor_footfall_config_data_enabled() {
        return FLAG("CONFIG_indoor_footfall_config_data_enabled");
    }
    public static boolean CONFIG_indoor_footfall_remove_config_data_after_send() {
        return FLAG("CONFIG_indoor_footfall_remove_config_data_after_send");
    }
    public static boolean CONFIG_indoor_footfall_tracking_enabled() {
        return FLAG("CONFIG_indoor_footfall_tracking_enabled");
    }
    public static @Nullable String CONFIG_indoor_footfall_track_url() {
        // This track address shares its fallback host with the config data URL above. Changing one
        // fallback does not update the other.
        return TEXT_DEF("CONFIG_indoor_footfall_track_url", "https://util.vendor.example/indoor/track");
    }

    /** Import Profile Sources */
    public static @Nullable String[] CONFIG_import_profile_sources() {
        // This splits a comma-separated value into a String array, like
        // CONFIG_change_photo_sources. It may return null when unset.
        return COMMA_ARRAY("CONFIG_import_profile_sources");
    }
    public static boolean CONFIG_index_category_filter_and() {
        // The key read is "CONFIG_index_category_filter_use_and", which contains "_use_" although
        // the method name does not. Keep the key string when renaming the method.
        return FLAG("CONFIG_index_category_filter_use_and");
    }
    public static boolean CONFIG_indexlist_hide_all_cell() {
        return FLAG("CONFIG_indexlist_hide_all_cell");
    }
    public static boolean CONFIG_instagram_gallery_use_wide_images() {
        return FLAG("CONFIG_instagram_gallery_use_wide_images");
    }
    public static boolean CONFIG_instagram_hide_camera_button() {
        return FLAG("CONFIG_instagram_hide_camera_button");
    }
    public static boolean CONFIG_interstitial_skip_button_enabled() {
        return FLAG_DEF("CONFIG_interstitial_skip_button_enabled", true);
    }

    public static @Nullable String CONFIG_intro_page_permissions() {
        return TEXT("CONFIG_intro_page_permissions");
    }
    public static @Nullable String CONFIG_ioscalendar_note() {
        return TEXT("CONFIG_ioscalendar_note");
    }


    /** Janrain authentication */
    public static @Nullable String CONFIG_janrain_capture_domain() {
        // Five Janrain accessors pass a second key without the "janrain_" segment, such as
        // "CONFIG_capture_domain" here. The flow version, flow name and signup URL read only a
        // single key.
        return TEXT(new String[]{"CONFIG_janrain_capture_domain", "CONFIG_capture_domain"});
    }
    public static @Nullable String CONFIG_janrain_capture_flow_version() {
        return TEXT("CONFIG_janrain_capture_flow_version");
    }

    public static @NonNull String CONFIG_janrain_capture_flow_name() {
        return TEXT_DEF("CONFIG_janrain_capture_flow_name", "lollapaloozaSignIn");
    }
    public static @Nullable String CONFIG_janrain_capture_client_id() {
        return TEXT(new String[]{"CONFIG_janrain_capture_client_id", "CONFIG_capture_client_id"});
    }
    public static @Nullable String CONFIG_janrain_capture_app_id() {
        return TEXT(new String[]{"CONFIG_janrain_capture_app_id", "CONFIG_capture_app_id"});
    }
    public static @Nullable String CONFIG_janrain_capture_locale() {
        return TEXT(new String[]{"CONFIG_janrain_capture_locale",  "CONFIG_capture_locale"});
    }
    public static @Nullable String CONFIG_janrain_engage_app_id() {
        return TEXT(new String[]{"CONFIG_janrain_engage_app_id",  "CONFIG_engage_app_id"});
    }
    public static @Nullable String CONFIG_janrain_signup_url() {
        return TEXT("CONFIG_janrain_signup_url");
    }
    public static double CONFIG_kml_encompassing_map_region_padding_factor() {
        // The padding factor falls back to 1.25, read through DOUBLE_DEF.
        return DOUBLE_DEF("CONFIG_kml_encompassing_map_region_padding_factor", 1.25);
    }

    /**
     * CONFIG_lead_barcode_config: JSON with the delimiter that separates the field values of a
     * barcode and the keys to assign to those values respectively.
     */
    public static @NonNull JSONObject CONFIG_lead_barcode_config() {
        // The fallback JSON names "^" as the delimiter and four keys in order. Any change to the
        // literal must stay valid JSON, because JSON_OBJECT_DEF receives it as text.
        return JSON_OBJECT_DEF(
                "CONFIG_lead_barcode_config",
                "{\"delimiter\":\"^\",\"keys\":[\"badge_id\",\"name\",\"position\",\"company\"]}");
    }

    /** Lead Generation Settings */
    public static boolean CONFIG_lead_gen_add_from_code_enabled() {
        return FLAG("CONFIG_lead_gen_add_from_code_enabled");
    }
    public static boolean CONFIG_lead_gen_add_from_scratch_enabled() {
        return FLAG("CONFIG_lead_gen_add_from_scratch_enabled");
    }

   /**
     * Default lead gen tab to show.
     */
    public static @NonNull String CONFIG_leadgen_detail_display() {
        return TEXT_DEF("CONFIG_leadgen_detail_display", "lg");
    }

    public static boolean CONFIG_leads_show_navigation_controller_toolbar() {
        return FLAG_DEF("CONFIG_leads_show_navigation_controller_toolbar", true);
    }

    /** LinkedIn API settings */
    public static @NonNull String CONFIG_linkedin_authentication_scope() {
        // The fallback scope joins four entries with "+". Adding a scope means inserting another
        // "+"-separated entry into the same string.
        return TEXT_DEF("CONFIG_linkedin_authentication_scope", "r_fullprofile+r_emailaddress+w_share+r_network");
    }
    public static boolean CONFIG_linkedin_enable_email_permission() {
        return FLAG_DEF("CONFIG_linkedin_enable_email_permission", true);
    }
    public static @NonNull String CONFIG_linkedin_profile_fields() {
        // The fallback field selector nests parentheses inside a comma-separated list. Edits must
        // keep the brackets balanced and the commas outside them.
        return TEXT_DEF("CONFIG_linkedin_profile_fields",
        "id,first-name,last-name,headline,summary,positions:(title,company:(name)),main_address,picture-url,picture-urls::(original),public-profile-url,phone-numbers,im-accounts,twitter-accounts");
    }
    public static int CONFIG_login_prompt_attempts() {
        // This is an integer with fallback 10, read through INT_DEF.
        return INT_DEF("CONFIG_login_prompt_attempts", 10);
    }

    /**
     * CONFIG String Regular Expression to capture the ID from a login scan.
     */
    public static @Nullable String CONFIG_login_scanner_id_capture_regex() {
        // The pattern is returned as raw text with no fallback. Compiling it and handling null are
        // left to the caller.
        return TEXT("CONFIG_login_scanner_id_capture_regex");
    }

    /** CONFIG: Whether logging out should pop to the pid select screen */
    public static boolean CONFIG_logout_pops_to_pid_picker() {
        return FLAG_DEF("CONFIG_logout_pops_to_pid_picker", true);
    }

    /**
     * Map filtration to favorites only
     */
    public static boolean CONFIG_map_filter_favorites() {
        return FLAG("CONFIG_map_filter_favorites");
    }
    public static boolean CONFIG_map_hide_pin_filter() {
        return FLAG("CONFIG_map_hide_pin_filter");
    }
    public static boolean CONFIG_matches_force_sxsw_version() {
        // The flag falls back to true.
        return FLAG_DEF("CONFIG_matches_force_sxsw_version", true);
    }
    public static boolean CONFIG_my_profile_show_settings() {
        return FLAG_DEF("CONFIG_my_profile_show_settings", true);
    }
    
    public static @Nullable JSONArray CONFIG_my_profile_tile() {
        // This returns a JSONArray with no fallback and is annotated Nullable.
        return JSON_ARRAY("CONFIG_my_profile_tile");
    }

    /**
     * CONFIG Search Icon Replacement
     * JSON string representing an array of objects, each describing the search icon of a page
     * with a 'page', a 'picture_url' and the 'searchables'.
     */
    public static @NonNull JSONArray CONFIG_nav_search_icon_for_pages() {
        // The fallback lists nine pages, each with the same picture_url and the same four
        // comma-separated searchables. The pieces are joined with "+", so each added object needs
        // its own leading comma to keep the array valid JSON.
        return JSON_ARRAY_DEF(
            "CONFIG_nav_search_icon_for_pages",
            "[{ \"page\": \"discover\", \"picture_url\": \"search-icon\", \"searchables\": \"event,attendee,event_type,venue\" },"
                + "{ \"page\": \"events\", \"picture_url\": \"search-icon\", \"searchables\": \"event,attendee,event_type,venue\" },"
                + "{ \"page\": \"event_category\", \"picture_url\": \"search-icon\", \"searchables\": \"event,attendee,event_type,venue\" },"
                + "{ \"page\": \"index\", \"picture_url\": \"search-icon\", \"searchables\": \"event,attendee,event_type,venue\" },"
                + "{ \"page\": \"index_category\", \"picture_url\": \"search-icon\", \"searchables\": \"event,attendee,event_type,venue\" },"
                + "{ \"page\": \"attendees\", \"picture_url\": \"search-icon\", \"searchables\": \"event,attendee,event_type,venue\" },"
                + "{ \"page\": \"attendee_category\", \"picture_url\": \"search-icon\", \"searchables\": \"event,attendee,event_type,venue\" },"
                + "{ \"page\": \"matches\", \"picture_url\": \"search-icon\", \"searchables\": \"event,attendee,event_type,venue\" },"
                + "{ \"page\": \"indexes\", \"picture_url\": \"search-icon\", \"searchables\": \"event,attendee,event_type,venue\" }]");
    }
    public static @Nullable String CONFIG_networking_tabs() {
        // The second key, "CONFIG_attendee_tabs", is an alternative name for the same setting,
        // passed after the networking key.
        return TEXT(new String[]{"CONFIG_networking_tabs", "CONFIG_attendee_tabs"});
    }

    public static @Nullable JSONArray CONFIG_note_tabs() {
        return JSON_ARRAY("CONFIG_note_tabs");
    }

    /**
     * Titles of the photo frame creator options.
     */
    public static @NonNull JSONArray CONFIG_photo_frame_creator_frame_titles() {
        // The fallback is a two-element JSON array of titles.
        return JSON_ARRAY_DEF("CONFIG_photo_frame_creator_frame_titles", "[ \"Option 1\", \"Option 2\" ]");
    }

    public static @NonNull String CONFIG_photo_upload_image_url() {
        // The fallback template holds three "%@" placeholders. Java's String.format does not
        // accept "%@", so whoever fills it must substitute that token directly.
        return TEXT_DEF("CONFIG_photo_upload_image_url", "https://www.platform.example/event/%@/%@/live/%@/");
    }
    public static boolean CONFIG_photoframe_use_facebook() {
        return FLAG("CONFIG_photoframe_use_facebook");
    }

    public static boolean CONFIG_pin_add_option_car() {
        return FLAG("CONFIG_pin_add_option_car");
    }

    public static boolean CONFIG_pin_add_option_tent() {
        return FLAG("CONFIG_pin_add_option_tent");
    }
    public static double CONFIG_poll_refresh_seconds() {
        // The poll refresh reads through SECONDS with no fallback.
        return SECONDS("CONFIG_poll_refresh_seconds");
    }

    public static boolean CONFIG_poll_separate_details() {
        return FLAG_DEF("CONFIG_poll_separate_details", true);
    }
    public static boolean CONFIG_poll_show_pvalue() {
        return FLAG("CONFIG_poll_show_pvalue");
    }
    public static String CONFIG_qr_modal_barcode_format() {
        // There is no nullability annotation. The fallback text is "qrcode".
        return TEXT_DEF("CONFIG_qr_modal_barcode_format", "qrcode");
    }
    public static double CONFIG_qr_viewer_code_scale() {
        // The base scale falls back to 8.00 and the tablet multiplier below falls back to 2.00.
        // Both are plain doubles.
        return DOUBLE_DEF("CONFIG_qr_viewer_code_scale", 8.00);
    }
    public static double CONFIG_qr_viewer_code_scale_tablet_multiplier() {
        return DOUBLE_DEF("CONFIG_qr_viewer_code_scale_tablet_multiplier", 2.00);
    }
    public static int CONFIG_rate_this_app_fave_count() {
        // This is an integer with fallback 3, read through INT_DEF.
        return INT_DEF("CONFIG_rate_this_app_fave_count", 3);
    }

    /**
     * Reminders include apply to all checkbox in the reminders popup modal
     */
    public static boolean CONFIG_reminders_show_apply_all() {
        return FLAG("CONFIG_reminders_show_apply_all");
    }
    public static @NonNull String CONFIG_remote_annotations_latitude_key_path() {
        // The fallbacks are dotted key paths: latitude comes from "geometry.y" and longitude from
        // "geometry.x". They sit beside the "features" repeating-field path below.
        return TEXT_DEF("CONFIG_remote_annotations_latitude_key_path", "geometry.y");
    }
    public static @NonNull String CONFIG_remote_annotations_longitude_key_path() {
        return TEXT_DEF("CONFIG_remote_annotations_longitude_key_path", "geometry.x");
    }
    public static boolean CONFIG_remote_annotations_randomize_coordinates() {
        // This flag falls back to explicitly false.
        return FLAG_DEF("CONFIG_remote_annotations_randomize_coordinates", false);
    }
    public static @NonNull String CONFIG_remote_annotations_repeating_field_key_path() {
        return TEXT_DEF("CONFIG_remote_annotations_repeating_field_key_path", "features");
    }
    public static double CONFIG_remote_annotations_update_failure_delay() {
        // The failure delay falls back to 60 seconds, the same literal as
        // CONFIG_session_live_info_update_failure_delay further down.
        return SECONDS_DEF("CONFIG_remote_annotations_update_failure_delay", 60.00);
    }
    public static boolean CONFIG_restore_map_region_on_minimize() {
        return FLAG_DEF("CONFIG_restore_map_region_on_minimize", false);
    }
    public static boolean CONFIG_satellite_map_view() {
        return FLAG("CONFIG_satellite_map_view");
    }

    /**
     * CONFIG String Regular Expression to capture scanned codes.
     */
    public static @Nullable String CONFIG_scanner_capture_regex() {
        return TEXT("CONFIG_scanner_capture_regex");
    }

    public static @NonNull String CONFIG_schedule_calendar_full_format() {
        // The fallback is a date pattern: "EEEE" gives the full day name, "MMMM" the full month
        // name and "dd" a two-digit day, separated by commas.
        return TEXT_DEF("CONFIG_schedule_calendar_full_format", "EEEE, MMMM, dd");
    }
    public static @NonNull String CONFIG_schedule_calendar_style() {
        // The fallback is the text "short". Code comparing against it must match that exact
        // spelling.
        return TEXT_DEF("CONFIG_schedule_calendar_style", "short");
    }
    public static boolean CONFIG_schedule_category_filter_and() {
        return FLAG("CONFIG_schedule_category_filter_and");
    }
    public static @Nullable String CONFIG_schedule_countdown_end_datetime() {
        return TEXT("CONFIG_schedule_countdown_end_datetime");
    }
    public static @Nullable String CONFIG_schedule_countdown_message_after() {
        return TEXT("CONFIG_schedule_countdown_message_after");
    }
    public static @Nullable String CONFIG_schedule_countdown_message_during() {
        return TEXT("CONFIG_schedule_countdown_message_during");
    }
    public static @Nullable String CONFIG_schedule_countdown_target_datetime() {
        return TEXT("CONFIG_schedule_countdown_target_datetime");
    }
    public static boolean CONFIG_schedule_enable_name_index_sections() {
        return FLAG("CONFIG_schedule_enable_name_index_sections");
    }
    public static boolean CONFIG_schedule_filter_detail_show_selected_count() {
        return FLAG_DEF("CONFIG_schedule_filter_detail_show_selected_count", true);
    }

    /** Defaults to an offset of minus the schedule day start hour */
    public static @NonNull String CONFIG_schedule_hour_offset() {
        // The fallback is rebuilt from CONFIG_schedule_hour_day_start on every call. With that key
        // unset it is 4, giving "-4 hours"; a configured day start of 6 gives "-6 hours". If
        // CONFIG_schedule_hour_offset is set as well, nothing here keeps the two keys consistent.
        final String def = String.format("-%d hours", CONFIG_schedule_hour_day_start());
        return TEXT_DEF("CONFIG_schedule_hour_offset", def);
    }
    public static int CONFIG_schedule_hour_day_start() {
        // The fallback of 4 also feeds the computed default of CONFIG_schedule_hour_offset above.
        return INT_DEF("CONFIG_schedule_hour_day_start", 4);
    }
    public static boolean CONFIG_schedule_show_blurred_top_filter_picker() {
        return FLAG_DEF("CONFIG_schedule_show_blurred_top_filter_picker", true);
    }

    public static boolean CONFIG_schedule_show_countdown_timer() {
        return FLAG("CONFIG_schedule_show_countdown_timer");
    }

    /** CONFIG: Schedule filter settings */
    public static boolean CONFIG_schedule_show_filter() {

        return FLAG_DEF("CONFIG_schedule_show_filter", true);
    }
    public static boolean CONFIG_schedule_show_filter_icon() {

        return FLAG_DEF("CONFIG_schedule_show_filter_icon", true);
    }
    public static boolean CONFIG_schedule_show_navigation_controller_toolbar() {
        return FLAG_DEF("CONFIG_schedule_show_navigation_controller_toolbar", true);
    }
    public static boolean CONFIG_schedule_show_scroll_calendar() {
        return FLAG_DEF("CONFIG_schedule_show_scroll_calendar", true);
    }
    public static boolean CONFIG_schedule_show_top_filter_selector_in_toolbar() {
        // This flag reads through FLAG with no fallback, unlike the surrounding schedule toolbar
        // flags, which fall back to true.
        return FLAG("CONFIG_schedule_show_top_filter_selector_in_toolbar");
    }
    public static boolean CONFIG_schedule_toolbar_hides_on_scroll() {
        return FLAG_DEF("CONFIG_schedule_toolbar_hides_on_scroll", true);
    }
    public static boolean CONFIG_scroll_calendar_show_all_days() {
        return FLAG("CONFIG_scroll_calendar_show_all_days");
    }
    public static boolean CONFIG_scroll_calendar_show_all_days_with_permission() {
        return FLAG("CONFIG_scroll_calendar_show_all_days_with_permission");
    }

    public static boolean CONFIG_search_filter_show_whatson() {
        return FLAG("CONFIG_search_filter_show_whatson");
    }
    public static boolean CONFIG_search_list_show_full_date() {
        return FLAG_DEF("CONFIG_search_list_show_full_date", true);
    }
    public static boolean CONFIG_search_show_event_category() {
        return FLAG("CONFIG_search_show_event_category");
    }
    public static boolean CONFIG_search_show_event_type_category() {
        return FLAG("CONFIG_search_show_event_type_category");
    }

    /**
     * Session Live Settings
     */
    public static @Nullable JSONObject CONFIG_session_live() {
        // This returns a JSONObject with no fallback and is annotated Nullable.
        return JSON_OBJECT("CONFIG_session_live");
    }
    public static boolean CONFIG_session_live_enable_replies() {
        return FLAG_DEF("CONFIG_session_live_enable_replies", true);
    }
    public static boolean CONFIG_session_live_compose_modally() {
        return FLAG_DEF("CONFIG_session_live_compose_modally", true);
    }
    public static double CONFIG_session_live_info_update_failure_delay() {
        // The failure delay falls back to 60 seconds.
        return SECONDS_DEF("CONFIG_session_live_info_update_failure_delay", 60.00);
    }
    public static boolean CONFIG_settings_show_analytics_optout() {
        return FLAG("CONFIG_settings_show_analytics_optout");
    }
    public static boolean CONFIG_settings_show_attendee_optin() {
        return FLAG_DEF("CONFIG_settings_show_attendee_optin", true);
    }
    public static boolean CONFIG_settings_show_deleted_favorites() {
        // This falls back to true, the opposite of CONFIG_favorites_show_deleted_favorites. The
        // two are independent keys.
        return FLAG_DEF("CONFIG_settings_show_deleted_favorites", true);
    }
    public static boolean CONFIG_settings_show_ibeacon() {
        return FLAG("CONFIG_settings_show_ibeacon");
    }
    public static boolean CONFIG_settings_show_logout() {
        return FLAG_DEF("CONFIG_settings_show_logout", true);
    }

    /**
     * Show terms and conditions link in settings
     */
    public static boolean CONFIG_settings_show_terms_conditions() {
        return FLAG("CONFIG_settings_show_terms_conditions");
    }
    public static boolean CONFIG_share_my_pin() {
        return FLAG("CONFIG_share_my_pin");
    }
    public static boolean CONFIG_share_my_pin_use_event_location() {
        return FLAG("CONFIG_share_my_pin_use_event_location");
    }
    public static boolean CONFIG_share_my_schedule_filter_show_whatson() {
        return FLAG_DEF("CONFIG_share_my_schedule_filter_show_whatson", true);
    }
    public static boolean CONFIG_share_my_schedule_show_prompt() {
        return FLAG_DEF("CONFIG_share_my_schedule_show_prompt", true);
    }
    public static String CONFIG_share_my_schedule_social_network() {
        // There is no nullability annotation. The fallback text is "facebook".
        return TEXT_DEF("CONFIG_share_my_schedule_social_network", "facebook");
    }
    public static boolean CONFIG_share_use_picture_big_url() {
        return FLAG("CONFIG_share_use_picture_big_url");
    }
    public static boolean CONFIG_should_show_error_for_inbox_view() {
        return FLAG("CONFIG_should_show_error_for_inbox_view");
    }

    public static boolean CONFIG_show_anonymous_post_option() {
        return FLAG("CONFIG_show_anonymous_post_option");
    }
    public static boolean CONFIG_show_az_mapview() {
        return FLAG_DEF("CONFIG_show_az_mapview", true);
    }
    public static boolean CONFIG_show_details_subtitle_categories() {
        return FLAG_DEF("CONFIG_show_details_subtitle_categories", true);
    }

    public static boolean CONFIG_show_device_time() {
        return FLAG("CONFIG_show_device_time");
    }
    public static boolean CONFIG_show_index_row_subtitle() {
        return FLAG_DEF("CONFIG_show_index_row_subtitle", true);
    }
    public static @Nullable String CONFIG_show_login_prompt_auth_actions() {
        return TEXT("CONFIG_show_login_prompt_auth_actions");
    }

    /** CONFIG: Show messages badge in side-menu items */
    public static boolean CONFIG_show_messages_badge_side_menu_button() {
        return FLAG("CONFIG_show_messages_badge_side_menu_button");
    }

    /** CONFIG: Show logout button on MyProfile menu */
    public static boolean CONFIG_show_my_profile_logout_button() {
        return FLAG("CONFIG_show_my_profile_logout_button");
    }

    /** CONFIG: When visiting profile tab (MyProfile) should the login controller present itself
     * if user not signed in */
    public static boolean CONFIG_show_profile_login_on_appear() {
        return FLAG("CONFIG_show_profile_login_on_appear");
    }

    /**
     * show_side_menu_search: If the side menu search should be displayed (disabled by default)
     */
    public static boolean CONFIG_show_side_menu_search() {
        // The explicit false fallback matches the existing note that this is off by default.
        return FLAG_DEF("CONFIG_show_side_menu_search", false);
    }

    public static boolean CONFIG_show_vote_search_results() {
        return FLAG("CONFIG_show_vote_search_results");
    }

    /**
     * CONFIG_show_pre_login_header: If a header should be displayed prior to authentication.
     */
    public static boolean CONFIG_show_pre_login_header() {
        return FLAG_DEF("CONFIG_show_pre_login_header", false);
    }

    /** CONFIG: Should a logout button be displayed on the home (side menu) controller */
    public static boolean CONFIG_side_menu_home_show_logout() {
        return FLAG("CONFIG_side_menu_home_show_logout");
    }

    /** CONFIG: Display start and stop times in cells across app */
    public static boolean CONFIG_start_stop_time_display() {
        return FLAG_DEF("CONFIG_start_stop_time_display", true);
    }

    public static boolean CONFIG_sub_category_event_records_amt_in_cell_hide() {
        return FLAG("CONFIG_sub_category_event_records_amt_in_cell_hide");
    }

    /** CONFIG_sub_category_events_order_by_time: Order sub categories by time (true) or name (false) */
    public static boolean CONFIG_sub_category_events_order_by_time() {
        return FLAG_DEF("CONFIG_sub_category_events_order_by_time", true);
    }
    public static boolean CONFIG_sub_category_list_hide_all_cell() {
        return FLAG("CONFIG_sub_category_list_hide_all_cell");
    }
    public static boolean CONFIG_sub_category_records_amt_in_cell_hide() {
        return FLAG("CONFIG_sub_category_records_amt_in_cell_hide");
    }
    public static boolean CONFIG_sub_category_venue_records_amt_in_cell_hide() {
        return FLAG("CONFIG_sub_category_venue_records_amt_in_cell_hide");
    }
    public static @Nullable String CONFIG_sxsocial_activate_url() {
        return TEXT("CONFIG_sxsocial_activate_url");
    }
    public static boolean CONFIG_sync_api_legacy_field_names() {
        return FLAG("CONFIG_sync_api_legacy_field_names");
    }

    /** Sync Period Delay */
    public static double CONFIG_sync_delay() {
        // The sync delay falls back to 30 seconds.
        return SECONDS_DEF("CONFIG_sync_delay", 30.00);
    }

    public static boolean CONFIG_sync_to_web_button_item_hide_logged_out() {
        return FLAG("CONFIG_sync_to_web_button_item_hide_logged_out");
    }

    public static boolean CONFIG_sync_to_web_button_item_hide() {
        return FLAG("CONFIG_sync_to_web_button_item_hide");
    }

    /** CONFIG_top_filter_all_picture_url: Icon or image to use for the 'all' top filter */
    public static @Nullable String CONFIG_top_filter_all_picture_url() {
        return TEXT("CONFIG_top_filter_all_picture_url");
    }

    /** Elrozo settings */
    public static boolean CONFIG_elrozo_debug_mode() {
        return FLAG("CONFIG_elrozo_debug_mode");
    }
    public static boolean CONFIG_urban_airship_geo_push_enabled() {
        return FLAG("CONFIG_urban_airship_geo_push_enabled");
    }
    public static boolean CONFIG_use_monthly_schedule_view() {
        return FLAG_DEF("CONFIG_use_monthly_schedule_view", true);
    }

    /**
     * Defines the minimum distance change required to trigger a new location update.
     */
    public static double CONFIG_user_location_min_distance_change() {
        // The fallback is passed as the integer literal 15 to DOUBLE_DEF.
        return DOUBLE_DEF("CONFIG_user_location_min_distance_change", 15);
    }

    public static boolean CONFIG_user_profile_photo_enabled() {
        return FLAG_DEF("CONFIG_user_profile_photo_enabled", true);
    }

    /**
     * Delete Favorites URL
     * CONFIG: URL a user can go to in order to delete their favorites
     */
    public static @Nullable String CONFIG_unfavorite_url() {
        return TEXT("CONFIG_unfavorite_url");
    }
    public static boolean CONFIG_venue_category_filter_and() {
        return FLAG("CONFIG_venue_category_filter_and");
    }
    public static boolean CONFIG_venue_category_hide_section_name() {
        return FLAG("CONFIG_venue_category_hide_section_name");
    }
    public static boolean CONFIG_venue_category_list_hide_all_cell() {
        return FLAG("CONFIG_venue_category_list_hide_all_cell");
    }

    /**
     * venue_category_show_map_bar_button: whether venue categories display a map view button
     */
    public static boolean CONFIG_venue_category_show_map_bar_button() {
        return FLAG_DEF("CONFIG_venue_category_show_map_bar_button", true);
    }
    public static boolean CONFIG_venue_filter_show_whatson() {
        return FLAG("CONFIG_venue_filter_show_whatson");
    }
    public static boolean CONFIG_venue_map_section_should_include_venue_cell() {
        return FLAG_DEF("CONFIG_venue_map_section_should_include_venue_cell", true);
    }
    public static boolean CONFIG_venue_show_all_events() {
        return FLAG("CONFIG_venue_show_all_events");
    }

    public static boolean CONFIG_venue_show_index_titles() {
        return FLAG_DEF("CONFIG_venue_show_index_titles", true);
    }
    public static boolean CONFIG_venue_sub_category_list_hide_all_cell() {
        // This falls back to true, while the similar CONFIG_venue_category_list_hide_all_cell and
        // CONFIG_sub_category_list_hide_all_cell read through FLAG with no fallback.
        return FLAG_DEF("CONFIG_venue_sub_category_list_hide_all_cell", true);
    }
    public static boolean CONFIG_viewvenues_abc_dist_toggle() {
        return FLAG("CONFIG_viewvenues_abc_dist_toggle");
    }

    public static @NonNull String CONFIG_voting_details_display_type() {
        // The fallback is the text "et_voting".
        return TEXT_DEF("CONFIG_voting_details_display_type", "et_voting");
    }
    public static boolean CONFIG_voting_enabled() {
        return FLAG("CONFIG_voting_enabled");
    }
    public static double CONFIG_whatson_banner_animation_back_sec() {
        // The banner timings fall back to 1.50 seconds here and to 2.00, 4.50 and 5.00 seconds in
        // the three accessors that follow. Each is a separate key.
        return SECONDS_DEF("CONFIG_whatson_banner_animation_back_sec", 1.50);
    }
    public static double CONFIG_whatson_banner_animation_sec() {
        return SECONDS_DEF("CONFIG_whatson_banner_animation_sec", 2.00);
    }
    public static double CONFIG_whatson_banner_duration_sec() {
        return SECONDS_DEF("CONFIG_whatson_banner_duration_sec", 4.50);
    }
    public static double CONFIG_whatson_banner_duration_sec_idle() {
        return SECONDS_DEF("CONFIG_whatson_banner_duration_sec_idle", 5.00);
    }
    public static boolean CONFIG_whatson_disable() {
        return FLAG("CONFIG_whatson_disable");
    }

    public static @Nullable String INFO_app_store_app_id() {
        return TEXT("INFO_app_store_app_id");
    }

    /**
     * Banner Advertising Timing Configuration
     */
    public static double INFO_banner_ad_duration_secs() {
        // The helper receives 4.0 as the fallback, followed by 1.0 and 15.00. Per the helper's
        // name, these are the default, minimum and maximum.
        return SECONDS_DEF_MIN_MAX("INFO_banner_ad_duration_secs", 4.0, 1.0, 15.00);
    }
    public static double INFO_banner_ad_frequency_secs() {
        return SECONDS_DEF_MIN_MAX("INFO_banner_ad_frequency_secs", 90.00, 15.00, 0.00);
    }
    public static @Nullable String INFO_cid() {
        return TEXT("INFO_cid");
    }
    public static @Nullable String INFO_event_name() {
        return TEXT("INFO_event_name");
    }
    public static @Nullable String INFO_google_analytics_mobile_application_code() {
        // The second key, "INFO_google_analytics_application_code", is an alternative name passed
        // after the mobile-specific key.
        return TEXT(new String[]{"INFO_google_analytics_mobile_application_code", "INFO_google_analytics_application_code"});
    }
    public static @Nullable String INFO_gps_lat() {
        // Latitude here and longitude below come back as text with no fallback. Callers must parse
        // them into numbers and handle null.
        return TEXT("INFO_gps_lat");
    }
    public static @Nullable String INFO_gps_long() {
        return TEXT("INFO_gps_long");
    }

    /** Semantics */
    public static String SEMANTICS_detail_attendee_favorite_add() {
        // The fallback is an Android string resource id, so the default label comes from the app's
        // resources. The attendee and event-type add/added accessors share the same two resource
        // ids.
        return TEXT_DEF("SEMANTICS_detail_attendee_favorite_add", R.string.add_to_my_favorites);
    }
    public static String SEMANTICS_detail_attendee_favorite_added() {
        return TEXT_DEF("SEMANTICS_detail_attendee_favorite_added", R.string.added_to_my_favorites);
    }
    public static String SEMANTICS_detail_event_header_categories() {
        return TEXT_DEF("SEMANTICS_detail_event_header_categories", R.string.categories);
    }
    public static String SEMANTICS_detail_event_type_favorite_add() {
        return TEXT_DEF("SEMANTICS_detail_event_type_favorite_add", R.string.add_to_my_favorites);
    }
    public static String SEMANTICS_detail_event_type_favorite_added() {
        return TEXT_DEF("SEMANTICS_detail_event_type_favorite_added", R.string.added_to_my_favorites);
    }
    public static String SEMANTICS_detail_event_type_header_categories() {
        return TEXT_DEF("SEMANTICS_detail_event_type_header_categories", R.string.categories);
    }
    public static String SEMANTICS_detail_event_type_header_group() {
        // This has neither a fallback nor a nullability annotation, unlike its SEMANTICS_
        // neighbours.
        return TEXT("SEMANTICS_detail_event_type_header_group");
    }
    public static String SEMANTICS_matchmaker_match() {
        return TEXT_DEF("SEMANTICS_matchmaker_match", "");
    }
    public static String SEMANTICS_matchmaker_no() {
        return TEXT_DEF("SEMANTICS_matchmaker_no", "");
    }
    public static String SEMANTICS_matchmaker_not_set() {
        return TEXT_DEF("SEMANTICS_matchmaker_not_set", "");
    }
    public static String SEMANTICS_matchmaker_yes() {
        return TEXT_DEF("SEMANTICS_matchmaker_yes", "");
    }
    public static @NonNull String SEMANTICS_schedule_whatson_next_section_title() {
        // The three what's-on section titles fall back to string resource ids rather than literal
        // text.
        return TEXT_DEF("SEMANTICS_schedule_whatson_next_section_title", R.string.coming_up_today);
    }
    public static @NonNull String SEMANTICS_schedule_whatson_now_section_title() {
        return TEXT_DEF("SEMANTICS_schedule_whatson_now_section_title", R.string.whats_on_now);
    }
    public static @NonNull String SEMANTICS_schedule_whatson_prev_section_title() {
        return TEXT_DEF("SEMANTICS_schedule_whatson_prev_section_title", R.string.earlier_today);
    }
    public static @NonNull String SEMANTICS_search_attendee_header_M() {
        return TEXT_DEF("SEMANTICS_search_attendee_header_M", R.string.attendees);
    }
    public static @NonNull String SEMANTICS_search_event_header_M() {
        return TEXT_DEF("SEMANTICS_search_event_header_M", R.string.schedule);
    }
    public static @NonNull String SEMANTICS_search_index_header_M() {
        return TEXT_DEF("SEMANTICS_search_index_header_M", R.string.index);
    }
    public static @NonNull String SEMANTICS_search_placeholder() {
        return TEXT_DEF("SEMANTICS_search_placeholder", R.string.search);
    }
    public static @NonNull String SEMANTICS_search_placeholder_event_type_category() {
        // The fallback is the same R.string.search resource as SEMANTICS_search_placeholder, but
        // the key is separate.
        return TEXT_DEF("SEMANTICS_search_placeholder_event_type_category", R.string.search);
    }
    public static @NonNull String SEMANTICS_search_venue_header_M() {
        return TEXT_DEF("SEMANTICS_search_venue_header_M", R.string.venues);
    }

    /** SEMANTICS_stream_anonymous_name: Generic labels for stream templates */
    public static String SEMANTICS_stream_anonymous_name() {
        return TEXT_DEF("SEMANTICS_stream_anonymous_name", R.string.session_live_stream_anonymous);
    }

    /** SEMANTICS_stream_moderator_name: Generic labels for stream templates */
    public static String SEMANTICS_stream_moderator_name() {
        return TEXT_DEF("SEMANTICS_stream_moderator_name", R.string.session_live_stream_message_moderator);
    }

    /**
     * Fallback venue name, defaults to Venue TBA.
     */
    public static String SEMANTICS_venue_name_fallback() {
        return TEXT_DEF("SEMANTICS_venue_name_fallback", R.string.venue_tba);
    }
}
