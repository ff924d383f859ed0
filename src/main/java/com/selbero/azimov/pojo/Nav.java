/*
 * Nav describes one screen to open as a path plus a map of string query values, and converts
 * between that form, URI text and a Fragment. initialize fills the static path and class-name
 * registries and the path and query alias tables, and it must run first: until then the URI and
 * path constructors find no aliases and no class, and appScheme is empty. A Nav is built from a
 * URI, a path, or a data object; each reads its class name and fragment creator from the registry
 * entry for its path. Every typed getter and setter below reads or writes text in mQuery, so
 * urlString can write any state back out as a link that the URI constructor parses again.
 */
package com.selbero.azimov.pojo;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.pritelor.core.fragment.Debug_Fragment;
import com.pritelor.core.fragment.ReportBug_Fragment;
import com.pritelor.core.fragment.TestFavorites_Fragment;
import com.pritelor.core.fragment.TestSchedule_Fragment;
import com.pritelor.core.model.DataWrapper;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.LocationUtil;
import com.pritelor.core.util.StringUtil;
import com.selbero.azimov.Controller;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.Loader;
import com.selbero.azimov.R;
import com.selbero.azimov.beacons.BeaconDebug_Fragment;
import com.selbero.azimov.constants.Constants;
import com.selbero.azimov.fragments.About_Activity_Fragment;
import com.selbero.azimov.fragments.AddLead_Fragment;
import com.selbero.azimov.fragments.AddTags_Fragment;
import com.selbero.azimov.fragments.AroundMe_Fragment;
import com.selbero.azimov.fragments.AttendeeList_Activity_Fragment;
import com.selbero.azimov.fragments.ChoosePostSource_Fragment;
import com.selbero.azimov.fragments.DetailsView_Fragment;
import com.selbero.azimov.fragments.Dialogs.LogoutDialog_Fragment;
import com.selbero.azimov.fragments.DirectMessageConversation_Fragment;
import com.selbero.azimov.fragments.DirectMessageInbox_Fragment;
import com.selbero.azimov.fragments.EventCategoryList_Fragment;
import com.selbero.azimov.fragments.FrameYourPhoto_Fragment;
import com.selbero.azimov.fragments.IndexCategoryList_Fragment;
import com.selbero.azimov.fragments.Interstitial_Image_Fragment;
import com.selbero.azimov.fragments.Interstitial_Video_Fragment;
import com.selbero.azimov.fragments.InviteFriends_Fragment;
import com.selbero.azimov.fragments.LeadList_Fragment;
import com.selbero.azimov.fragments.Login_Fragment;
import com.selbero.azimov.fragments.LogoutMultiEvent_Fragment;
import com.selbero.azimov.fragments.Matches_Fragment;
import com.selbero.azimov.fragments.PickOverlay_Fragment;
import com.selbero.azimov.fragments.PostIntro_Fragment;
import com.selbero.azimov.fragments.PushMessageList_Fragment;
import com.selbero.azimov.fragments.RichPushMessage_Fragment;
import com.selbero.azimov.fragments.SessionLivePolls_F;
import com.selbero.azimov.fragments.SessionLiveStreamComposer_F;
import com.selbero.azimov.fragments.SessionLiveStream_F;
import com.selbero.azimov.fragments.SessionLiveTwitter_F;
import com.selbero.azimov.fragments.SharePostCard_Fragment;
import com.selbero.azimov.fragments.TagList_Fragment;
import com.selbero.azimov.fragments.VenueCategoryList_Fragment;
import com.selbero.azimov.game.GameActionDetails_Fragment;
import com.selbero.azimov.game.GameLeaderBoard_F;
import com.selbero.azimov.game.GameLeaderRules_F;
import com.selbero.azimov.game.Game_Fragment;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NavUtil;
import com.selbero.azimov.util.Util;
import com.selbero.instagram.view.InstagramGallery_Fragment;
import com.selbero.instagram.view.InstagramPreview_Activity_Fragment;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Navigation target described by a path and query parameters.
 * 
 * Whenever we refer to navigation data as text, we are really talking about the Nav's URL.  
 */
public final class Nav implements Serializable {

    /**
     * Logging tag passed to the app's Log helper by the static and instance methods that report
     * parse and reflection failures.
     */
    private final static String TAG = "com.selbero.azimov.Nav";

    /**
     * Path constants start with a slash because the URI constructor rebuilds mPath as SLASH plus
     * the first path segment, and BY_PATH is keyed by that exact text.
     */
    public static final String        PATH_ABOUT                    = "/about";
    public static final String        PATH_ACTION_LINKS             = "/action_links";
    public static final String        PATH_ACTION_TILES             = "/action_tiles";
    public static final String        PATH_ALERT                    = "/alert";
    public static final String        PATH_AROUND_ME                = "/around_me";
    public static final String        PATH_ATTENDEE                 = "/attendee";
    public static final String        PATH_ATTENDEE_CATEGORY        = "/attendee_category";
    public static final String        PATH_ATTENDEES                = "/attendees";
    public static final String        PATH_ATTENDEE_EMAIL           = "/attendee_email";
    public static final String        PATH_ATTENDEE_MESSAGE         = "/attendee_message";
    public static final String        PATH_BEACON_DEBUG             = "/beacon_debug";
    public static final String        PATH_CHOOSE_POST_SOURCE       = "/choose_post_source";
    public static final String        PATH_CLOSE                    = "/close";
    public static final String        PATH_CUSTOM                   = "/custom";
    public static final String        PATH_DATA_EXTENSIONS          = "/data_extensions";
    public static final String        PATH_DATA_EXTENSIONS_CATEGORY = "/data_extensions_category";
    public static final String        PATH_DATA_SETS                = "/data_sets";
    public static final String        PATH_DATA_SET_CATEGORY        = "/data_set_category";
    public static final String        PATH_DATA_SET                 = "/data_set";
    public static final String        PATH_DEBUG                    = "/debug";

    public static final String        PATH_DEEP_MAP                 = "/deepmap";
    public static final String        PATH_DISCOVER                 = "/discover";

    public static final String        PATH_EMAIL                    = "/email";
    public static final String        PATH_EVENT                    = "/event";
    public static final String        PATH_EVENT_CATEGORY           = "/event_category";
    public static final String        PATH_EVENTS                   = "/events";
    public static final String        PATH_FRIEND                   = "/friend";
    public static final String        PATH_FRIENDS                  = "/friends";
    public static final String        PATH_FRIENDS_INVITE           = "/friends_invite";
    public static final String        PATH_FAVORITES                = "/favorites";
    public static final String        PATH_FEEDBACK                 = "/feedback";
    /**
     * Registered in initialize under a bare class name, with no FRAGMENT_PACKAGE prefix.
     */
    private static final String         PATH_GALLERY                = "/gallery";
    public static final String        PATH_GALLERY_FLICKR           = "/gallery_flickr";
    public static final String        PATH_GALLERY_INSTAGRAM        = "/gallery_instagram";
    public static final String        PATH_GALLERY_LIVEXP           = "/gallery_livexp";
    public static final String        PATH_GALLERY_LIVEXP_PAGER     = "/gallery_livexp_pager";
    public static final String        PATH_GALLERY_LIVEXP_UPLOAD    = "/gallery_livexp_upload";
    public static final String        PATH_GROUPME                  = "/groupme";
    public static final String        PATH_HTML                     = "/html";
    public static final String        PATH_GAME                     = "/game";
    public static final String        PATH_GAME_ACTION              = "/game_action";
    public static final String        PATH_GAME_LEADERBOARD         = "/leaderboard";
    public static final String        PATH_GAME_RULES               = "/game_rules";
    public static final String        PATH_IMAGE_PICKER             = "/image_picker";
    public static final String        PATH_INBOX                    = "/inbox";
    public static final String        PATH_INDEX                    = "/index";
    public static final String        PATH_INDEX_CATEGORY           = "/index_category";
    public static final String        PATH_INDEXES                  = "/indexes";
    public static final String        PATH_INSTAGRAM                = "/instagram";
    /**
     * Holds the same text as PATH_GALLERY_INSTAGRAM, so the two reg calls in initialize write one
     * BY_PATH key, and the second call replaces the first entry.
     */
    public static final String        PATH_INSTAGRAM_GALLERY        = "/gallery_instagram";

    public static final String        PATH_INTRO                    = "/intro";

    public static final String        PATH_LEAD                     = "/lead";

    public static final String        PATH_LEADS                    = "/leads";
    public static final String        PATH_LEAD_SCANNER             = "/lead_scanner";

    public static final String        PATH_LOCATION_SETTINGS        = "/location_settings";
    public static final String        PATH_LOGIN                    = "/login";
    public static final String        PATH_LOGOUT                   = "/logout";
    public static final String        PATH_LOGOUT_DIALOG            = "/logout_dialog";
    public static final String        PATH_MATCHES                  = "/matches";
    public static final String        PATH_MEETING                  = "/meeting";
    public static final String        PATH_MESSAGES                 = "/messages";
    public static final String        PATH_MAP                      = "/map";
    public static final String        PATH_MAP_DETAIL               = "/internal_map_detail";
    public static final String        PATH_MY_ATTENDEE              = "/my_attendee";
    public static final String        PATH_MY_PROFILE               = "/my_profile";
    public static final String        PATH_NOTES                    = "/notes";
    public static final String        PATH_PUSH                     = "/richpush";
    public static final String        PATH_PUSH_MESSAGE             = "/richpushmessage";

    public static final String        PATH_PHOTO_FRAME              = "/photo_frame";
    public static final String        PATH_PHOTO_PICK_OVERLAY       = "/photo_pick";
    public static final String        PATH_PHOTO_FRAME_CHOOSER      = "/photo_frame_chooser";
    public static final String        PATH_PHOTO_FRAME_CREATOR      = "/photo_frame_creator";
    public static final String        PATH_PHOTO_SLIDESHOW          = "/photo_slideshow";
    public static final String        PATH_QUIZ                     = "/quiz";
    public static final String        PATH_QUIZZES                  = "/quizzes";
    public static final String        PATH_REPORT_BUG               = "/report_bug";
    public static final String        PATH_RSS                      = "/rss";
    public static final String        PATH_RSS_FEED                 = "/rss_feed";
    public static final String        PATH_SCANNER                  = "/scanner";
    public static final String        PATH_SCHEDULE                 = "/schedule";
    public static final String        PATH_SEARCH                   = "/search";
    public static final String        PATH_SESSION_EVALUATION       = "/session_evaluation";
    public static final String        PATH_SESSION_LIVE_POLLS       = "/session_live_polls";
    public static final String        PATH_SESSION_LIVE_STREAM      = "/session_live_stream";
    public static final String        PATH_SESSION_LIVE_STREAM_COMPOSE  = "/session_live_stream_compose";
    public static final String        PATH_SESSION_LIVE_TWITTER     = "/session_live_twitter";
    public static final String        PATH_SETTINGS                 = "/settings";
    public static final String        PATH_SHARE_PIN                = "/share_pin";
    public static final String        PATH_SHARED_POST_CARD         = "/shared_post_card";
    public static final String        PATH_TAGS_LIST                = "/tags_list";
    public static final String        PATH_TAGS_SELECTION           = "/tags_selection";
    public static final String        PATH_WEB                      = "/web";
    public static final String        PATH_VENUE                    = "/venue";
    public static final String        PATH_VENUE_CATEGORY           = "/venue_category";
    public static final String        PATH_VENUES                   = "/venues";
    public static final String        PATH_VIDEO                    = "/video";
    public static final String        PATH_YOUTUBE_CHANNEL          = "/youtube_channel";
    public static final String        PATH_AURASMA                  = "/aurasma";
    public static final String        PATH_INTERSTITIAL_VIDEO       = "/interstitial_video";
    public static final String        PATH_INTERSTITIAL_IMAGE       = "/interstitial_image";

    /**
     * Query key names as they appear in URL query strings; the typed accessors below read and
     * write mQuery under these keys.
     */
    private static final String QUERY_ACTION                         = "action";
    private static final String QUERY_AD_PAGE                        = "ad_page";
    private static final String QUERY_ANIMATED                       = "animated";
    private static final String QUERY_BUG_SCREEN_SHOT_PATH           = "bug_screen_shot_path";
    private static final String QUERY_CATEGORY                       = "category";
    private static final String QUERY_CHILD                          = "child";
    private static final String QUERY_DATE                           = "date";
    private static final String QUERY_DETAIL_DISPLAY_TYPE            = "detail_display_type";
    private static final String QUERY_DEFAULT_SELECTION              = "default_selection";
    private static final String QUERY_DISABLE_LOGIN_CHECK            = "disable_login_check";
    private static final String QUERY_DIRECTORY                      = "directory";
    private static final String QUERY_DISABLE_SIDE_MENU              = "disable_side_menu";
    private static final String QUERY_EDITING                        = "editing";
    private static final String QUERY_EMAIL_BODY                     = "email_body";
    private static final String QUERY_EMAIL_RECIPIENT                = "email_recipient";
    private static final String QUERY_EMAIL_SUBJECT                  = "email_subject";
    private static final String QUERY_EMPTY_SUBTITLE                 = "empty_subtitle";
    private static final String QUERY_EMPTY_TITLE                    = "empty_title";
    private static final String QUERY_ENABLE_CACHE                   = "enable_cache";
    private static final String QUERY_EMBEDDED_HTML                  = "embedded_html";
    /**
     * initialize also makes this text an alias of target_url, so a value that arrives through the
     * URI constructor or addArgsFromJson is stored under target_url; only maps put in without
     * alias resolution, such as setQueryByArgs or Nav(String, HashMap), keep it under this key.
     */
    private static final String QUERY_BUNDLE_FILENAME                = "bundle_filename";
    
    private static final String QUERY_FEEDBACK_SET_ID                = "feedback_set_id";
    private static final String QUERY_FORCE_DETAIL                   = "force_detail";
    private static final String QUERY_FORCE_MASTER                   = "force_master";
    private static final String QUERY_FULLSCREEN                     = "fullscreen";
    private static final String QUERY_GALLERY_GROUP_ID               = "gallery_group_id";
    private static final String QUERY_GALLERY_INDEX                  = "gallery_index";
    private static final String QUERY_GALLERY_SET_ID                 = "gallery_set_id";
    private static final String QUERY_GALLERY_THUMBNAILS             = "gallery_thumbnails";
    private static final String QUERY_GEO_ID                         = "geo_id";
    private static final String QUERY_GROUP_ID                       = "group_id";
    private static final String QUERY_HIDE_ACTIONBAR                 = "hide_actionbar";
    private static final String QUERY_HIDE_CELL_IMAGE                = "hide_cell_image";
    private static final String QUERY_HTML                           = "html";
    private static final String QUERY_IBEACON                        = "ibeacon";
    private static final String QUERY_INTERNET_REQUIRED              = "internet_required";
    private static final String QUERY_LEFT_NAV_BUTTON                = "left_nav_button";
    private static final String QUERY_LEFT_TOOL_BUTTON               = "left_tool_button";
    private static final String QUERY_LEVEL                          = "level";
    private static final String QUERY_LOGOUT                         = "logout";
    private static final String QUERY_MENU_ACTION                    = "menu_action";
    private static final String QUERY_MESSAGE                        = "message";
    private static final String QUERY_MODAL                          = "modal";
    private static final String QUERY_NAVIGATION_PAGE_REF            = "navigation_page_ref";
    private static final String QUERY_OBJ_TYPES                      = "obj_types";
    private static final String QUERY_OPEN_EXTERNALLY                = "open_externally";
    private static final String QUERY_ORIGINAL_SERIAL                = "original_serial";
    private static final String QUERY_PARENT_REF                     = "parent_ref";
    private static final String QUERY_PID                            = "pid";
    private static final String QUERY_PLACEHOLDER                    = "placeholder";
    private static final String QUERY_POST_DATA                      = "post_data";
    private static final String QUERY_POPOVER_ARROW                  = "popover_arrow";
    private static final String QUERY_POPOVER_FROM                   = "popover_from";
    private static final String QUERY_PREFS                          = "prefs";
    private static final String QUERY_QUIZ_SERIAL                    = "quiz_serial";
    private static final String QUERY_REGION                         = "region";
    private static final String QUERY_RESET_STACK                    = "reset_stack";
    private static final String QUERY_RIGHT_NAV_BUTTON               = "right_nav_button";
    private static final String QUERY_RIGHT_TOOL_BUTTON              = "right_tool_button";
    private static final String QUERY_ROOT                           = "root";
    private static final String QUERY_RSS_URL                        = "rss_url";
    private static final String QUERY_SCANNER_MANUAL                 = "scanner_manual";
    private static final String QUERY_SEARCH_QUERY                   = "search_query";
    private static final String QUERY_SECTION                        = "section";
    private static final String QUERY_SELECTED_TAB                   = "selected_tab";
    private static final String QUERY_SERIAL                         = "serial";
    private static final String QUERY_SESSION_ID                     = "session_id";
    private static final String QUERY_SHOW_EVENTBASE_INFO            = "show_eventbase_info";
    private static final String QUERY_SHOW_FAVORITES                 = "show_favorites";
    private static final String QUERY_SHOW_SAFARI                    = "show_safari";
    private static final String QUERY_SHOW_UNREAD_MESSAGE_COUNT      = "show_unread_message_count";
    private static final String QUERY_SOME_FILTERS                   = "some_filters";
    private static final String QUERY_TABLE_NAME                     = "table_name";
    private static final String QUERY_TAB                            = "tab";
    private static final String QUERY_TARGET_URL                     = "target_url";
    private static final String QUERY_TILE_PATTERN                   = "tile_pattern";
    private static final String QUERY_TITLE                          = "title";
    private static final String QUERY_TOP_FILTER                     = "top_filter";
    private static final String QUERY_UA_TAGS                        = "ua_tags";
    /**
     * The key text is "page", not a name built from the constant; getHtmlPageSerial parses it as a
     * long.
     */
    private static final String QUERY_WEB_PAGE_SERIAL                = "page";
    private static final String QUERY_WEB_CUSTOM_BUTTONS             = "web_custom_buttons";
    private static final String QUERY_FORCE_LANDSCAPE                = "force_landscape";
    private static final String QUERY_CAN_GO_BACK                    = "can_go_back";
    private static final String QUERY_HOME_URL                       = "home_url";
    private static final String QUERY_MENU_ID                        = "menu_id";
    private static final String QUERY_LAT                            = "lat";
    private static final String QUERY_LNG                            = "lng";
    private static final String QUERY_IS_FROM_MAPS                   = "is_from_maps";
    private static final String QUERY_IS_POPUP                       = "is_popup";
    private static final String QUERY_START_TIME                      = "start_time";
    private static final String QUERY_ALERT_MESSAGE                  = "alert_message";
    private static final String QUERY_ALL_LEAVES                     = "all_leaves";
    private static final String QUERY_SHOW_OVERLAY                   = "show_overlay";
    private static final String QUERY_ALERT_TITLE                    = "alert_title";
    private static final String QUERY_ALERT_OK                       = "alert_ok";
    private static final String QUERY_ALERT_NAV                      = "alert_nav";
    private static final String QUERY_ALERT_OK_URL                   = "alert_ok_url";
    private static final String QUERY_ALERT_CANCEL                   = "alert_cancel";
    private static final String QUERY_ALERT_CANCEL_URL               = "alert_cancel_url";
    private static final String QUERY_ALERT_CANCEL_DELAY             = "alert_cancel_delay";
    private static final String QUERY_ALERT_PICTURE                  = "alert_picture_url";
    private static final String QUERY_ALERT_BACKGROUND               = "alert_background";
    private static final String QUERY_REDIRECT                       = "redirect";

    private static final String QUERY_INTERSTITIAL_URI               = "interstitial_fg_url";
    /**
     * Shares its key with QUERY_INTERSTITIAL_URI, so the video URI is the value that
     * specialReplace watches for when a URI is parsed.
     */
    private static final String QUERY_INTERSTITIAL_VIDEO_URI         = QUERY_INTERSTITIAL_URI;
    /**
     * The image interstitial uses a separate key, and specialReplace checks it on its own branch.
     */
    private static final String QUERY_INTERSTITIAL_IMAGE_URI         = "interstitial_bg_url";
    private static final String QUERY_INTERSTITIAL_HIDE_SKIP         = "interstitial_hide_skip_button";
    private static final String QUERY_INTERSTITIAL_DURATION          = "interstitial_duration";

    /**
     * urlString never writes this key as a query pair; it appends the value as a path segment
     * instead, and the URI constructor reads it back from that segment.
     */
    private static final String QUERY_WILDCARD_SERIAL                = "wildcard_serial";

    private static final String QUERY_CURRENT_EVENT                  = "current_event";

    private static final String QUERY_START_ID                       = "start_id";

    private static final String QUERY_START_SEARCH                   = "start_search";

    /**
     * Separators used by urlString and by the path split in the URI constructor.
     */
    private static final String Q_MARK                               = "?";

    private static final String SLASH                                = "/";
    private static final String AMP                                  = "&";
    private static final String EQUALS                               = "=";

    /**
     * Template Navs keyed by raw registered path; byPath and the constructors copy from these, so
     * the templates must not be handed out and changed.
     */
    private static HashMap<String, Nav> BY_PATH                      = new HashMap<String, Nav>();
    /**
     * Reverse lookup from class name to template; when several paths share a class, the last reg
     * call wins, so DetailsView_Fragment, registered for /attendee, /event, /index, /lead,
     * /meeting and then /venue, maps to the /venue template.
     */
    private static HashMap<String, Nav> BY_CLASS_NAME                = new HashMap<String, Nav>();
    
    /**
     * Filled from resources by initialize; urlString(true) builds links with it, and before
     * initialize runs those links begin with "://".
     */
    private static String APP_SCHEME = "";

    /**
     * Can be null: verifyPath returns null for text containing "?", and the URI constructor leaves
     * it unset when the path has fewer than two segments and no old pin format matches.
     */
    private String                      mPath;
    /**
     * Null for paths registered without a class and for paths that are not registered;
     * isValidScreen reports false in both cases.
     */
    @Nullable
    private String                      mClassName;
    /**
     * When set, fragment() asks it first and falls back to reflection on mClassName only if it
     * returns null.
     */
    private FragmentCreator             mFragmentCreator;
    /**
     * Backing store for every typed property; all values are kept as text and parsed on each read.
     */
    private HashMap<String, String>     mQuery                       = new HashMap<String, String>();
    /**
     * Cache for isActivity: null means not yet computed, and after the first call it holds the
     * result so the class is instantiated at most once per Nav.
     */
    private Boolean                     mIsActivity                  = null;
    /**
     * True only for Navs parsed from a URI that carries a scheme; copyInto copies it, and the
     * other constructors pass false.
     */
    private boolean                     mExternal;

    /**
     * Set when a parsed URI path starts with /custom; urlString puts the /custom prefix back so
     * the link round-trips.
     */
    private boolean                     mIsCustom;

    private static final String         UTF8_ENCODING                = "utf-8";
    private static final String         COMMA                        = ",";
    /**
     * Prefix for fragments registered by class-name text instead of a class literal.
     */
    private static final String         FRAGMENT_PACKAGE             = "com.selbero.azimov.fragments.";

    /**
     * Both alias tables are single-level: a lookup returns the target directly, and an alias that
     * points to another alias is not followed further.
     */
    private static HashMap<String, String> ALIASES_FOR_PATH = new HashMap<>();
    private static HashMap<String, String> ALIASES_FOR_QUERY = new HashMap<>();

    /**
     * Initializes the path registry
     * @param context
     */
    public static void initialize(Context context) {
        // Read before any registration so that appScheme is ready as soon as initialize returns.
        APP_SCHEME = context.getResources().getString(R.string.app_url_scheme);

        // Each reg call creates a template Nav and records it under its path, and under its class
        // name when that is not null.
        reg(PATH_ABOUT, About_Activity_Fragment.class.getName());
        regAlias("/info", PATH_ABOUT);
        // Registered with a null class, so the path is known to BY_PATH but is absent from
        // BY_CLASS_NAME, and isValidScreen returns false for it.
        reg("/action_link", null);
        reg(PATH_ACTION_LINKS, FRAGMENT_PACKAGE + "ActionLinks_Fragment");
        // Aliases change only the text of the path: a URI for /action_tiles resolves to
        // /action_links and takes that entry's class.
        regAlias(PATH_ACTION_TILES, PATH_ACTION_LINKS);
        reg(PATH_AROUND_ME, AroundMe_Fragment.class.getName());
        reg(PATH_ATTENDEE, DetailsView_Fragment.class.getName());
        reg(PATH_ATTENDEE_CATEGORY, AttendeeList_Activity_Fragment.class.getName());
        // Names like this are stored as written, with no FRAGMENT_PACKAGE prefix; fragment()
        // passes the text to Util.getClassFromString as is.
        reg(PATH_ATTENDEE_EMAIL, "AttendeeEmailVC");
        reg(PATH_ATTENDEE_MESSAGE, "AttendeeSendApiMessage");
        reg(PATH_ATTENDEES, AttendeeList_Activity_Fragment.class.getName());
        reg(PATH_BEACON_DEBUG, BeaconDebug_Fragment.class.getName());
        reg(PATH_CHOOSE_POST_SOURCE, ChoosePostSource_Fragment.class.getName());
        reg(PATH_DATA_EXTENSIONS, "ViewDataExtensionsListVC");
        reg(PATH_DATA_EXTENSIONS_CATEGORY, "ViewDataExtensionsCategoryVC");
        reg(PATH_DATA_SETS, "PidPickerVC");
        regAlias("/data_set_categories", PATH_DATA_SETS);
        reg("/debug", Debug_Fragment.class.getName());
        // The URI constructor also has a host-based check for this same name, separate from this
        // path alias.
        regAlias("/xomo_debug", PATH_DEBUG);
        reg("/discover", FRAGMENT_PACKAGE + "Discover_Fragment");
        reg("/event", DetailsView_Fragment.class.getName());
        reg("/event_category", EventCategoryList_Fragment.class.getName());
        regAlias("/event_categories", PATH_EVENT_CATEGORY);
        reg("/events", FRAGMENT_PACKAGE + "EventList_Activity_Fragment");
        regAlias("/events_az", PATH_EVENTS);
        regAlias("/events_list", PATH_EVENTS);
        reg(PATH_FAVORITES, FRAGMENT_PACKAGE + "Favorites_Activity_Fragment");
        reg(PATH_FEEDBACK, FRAGMENT_PACKAGE + "FeedbackList_Activity_Fragment");
        reg(PATH_FRIENDS, "FriendsList_Fragment");
        reg(PATH_FRIENDS_INVITE, InviteFriends_Fragment.class.getName());
        reg(PATH_DEEP_MAP, "com.pritelor.deepmaps.BasicDeepMapFragment");
        reg(PATH_FRIEND, "MyFriendSchedule_Fragment");
        reg(PATH_GALLERY, "Slideshow_Activity_Fragment");
        // A creator that returns null makes fragment() fall back to reflection on the class name,
        // which is null for this entry.
        reg(PATH_GALLERY_FLICKR, null, new FragmentCreator() {
            @Override Fragment create(Nav nav) {
                return null;
            }
        });
        reg(PATH_GALLERY_INSTAGRAM, InstagramPreview_Activity_Fragment.class.getName());
        reg(PATH_GALLERY_LIVEXP, FRAGMENT_PACKAGE + "GalleryPreview_Activity_Fragment");
        regAlias("/lxpgallery", PATH_GALLERY_LIVEXP);
        reg(PATH_GALLERY_LIVEXP_PAGER, FRAGMENT_PACKAGE + "LxpGalleryPager_F");
        reg(PATH_GALLERY_LIVEXP_UPLOAD, FRAGMENT_PACKAGE + "GalleryUpload_Activity_Fragment");
        regAlias("/contribute", PATH_GALLERY_LIVEXP_UPLOAD);

        reg(PATH_GAME, Game_Fragment.class.getName());
        reg(PATH_GAME_ACTION, GameActionDetails_Fragment.class.getName());
        reg(PATH_GAME_RULES, GameLeaderRules_F.class.getName());
        reg(PATH_GAME_LEADERBOARD, GameLeaderBoard_F.class.getName());

        reg(PATH_GROUPME, null, new FragmentCreator() {
            @Override Fragment create(Nav nav) {
                return null;
            }
        });
        reg(PATH_HTML, FRAGMENT_PACKAGE + "WebView_Fragment");
        // After this alias, PATH_WEB resolves to /html, so web links open the class registered for
        // PATH_HTML.
        regAlias("/web", PATH_HTML);
        reg(PATH_IMAGE_PICKER, "MyRotatingImagePickerController");
        reg(PATH_INBOX, DirectMessageInbox_Fragment.class.getName());
        reg("/index", DetailsView_Fragment.class.getName());
        regAlias("/event_type", PATH_INDEX);
        reg(PATH_INDEX_CATEGORY, IndexCategoryList_Fragment.class.getName());
        regAlias("/event_type_category", PATH_INDEX_CATEGORY);
        regAlias("/event_type_categories", PATH_INDEX_CATEGORY);
        regAlias("/index_categories", PATH_INDEX_CATEGORY);
        reg(PATH_INDEXES, "com.selbero.azimov.fragments.IndexList_Fragment");
        regAlias("/event_types", PATH_INDEXES);
        reg(PATH_INSTAGRAM, InstagramGallery_Fragment.class.getName());
        // Overwrites the entry from the PATH_GALLERY_INSTAGRAM call above, because both constants
        // hold the same text.
        reg(PATH_INSTAGRAM_GALLERY, InstagramPreview_Activity_Fragment.class.getName());
        reg(PATH_INTERSTITIAL_VIDEO, Interstitial_Video_Fragment.class.getName());
        reg(PATH_INTERSTITIAL_IMAGE, Interstitial_Image_Fragment.class.getName());
        reg(PATH_INTRO, "IntroVC");
        reg(PATH_LEAD, DetailsView_Fragment.class.getName());
        reg(PATH_LEAD_SCANNER, AddLead_Fragment.class.getName());
        reg(PATH_LEADS, LeadList_Fragment.class.getName());
        reg(PATH_LOCATION_SETTINGS, "LocationSettingsVC");
        reg(PATH_LOGIN, Login_Fragment.class.getName());
        reg(PATH_LOGOUT, LogoutMultiEvent_Fragment.class.getName());
        // Uses literal text equal to PATH_LOGOUT_DIALOG, so either form reaches the same entry.
        reg("/logout_dialog", LogoutDialog_Fragment.class.getName());
        reg(PATH_MAP, FRAGMENT_PACKAGE + "Places_GMap_Activity_Fragment");
        reg(PATH_MAP_DETAIL, "DetailMapFragment");
        reg(PATH_MATCHES, Matches_Fragment.class.getName());
        reg(PATH_MEETING, DetailsView_Fragment.class.getName());
        reg(PATH_MESSAGES, DirectMessageConversation_Fragment.class.getName());
        reg(PATH_MY_ATTENDEE, "MyAttendeeDetailVC");
        reg(PATH_MY_PROFILE, FRAGMENT_PACKAGE + "MyProfile_Fragment");
        reg(PATH_NOTES, FRAGMENT_PACKAGE + "Notes_Activity_Fragment");
        reg(PATH_PHOTO_FRAME, FrameYourPhoto_Fragment.class.getName());
        reg(PATH_PHOTO_FRAME_CHOOSER, "PhotoFrameChooser");
        reg(PATH_PHOTO_FRAME_CREATOR, PostIntro_Fragment.class.getName());
        reg(PATH_PHOTO_PICK_OVERLAY, PickOverlay_Fragment.class.getName());
        reg(PATH_PHOTO_SLIDESHOW, FRAGMENT_PACKAGE + "Slideshow_Activity_Fragment");
        reg(PATH_PUSH, PushMessageList_Fragment.class.getName());
        reg(PATH_PUSH_MESSAGE, RichPushMessage_Fragment.class.getName());
        reg(PATH_QUIZ, FRAGMENT_PACKAGE + "QuizDetails_Activity_Fragment");
        reg(PATH_QUIZZES, FRAGMENT_PACKAGE + "QuizzesList_Activity_Fragment");
        regAlias("/quizes", PATH_QUIZZES);
        reg(PATH_REPORT_BUG, ReportBug_Fragment.class.getName());
        reg(PATH_RSS, "ViewRss");
        reg(PATH_RSS_FEED, FRAGMENT_PACKAGE + "RssFeed_Activity_Fragment");
        reg(PATH_SCANNER, "DataObjectQRScannerVC");
        reg(PATH_SCHEDULE, FRAGMENT_PACKAGE + "Schedule_Pager_Fragment");
        reg(PATH_SEARCH, FRAGMENT_PACKAGE + "Search_Activity_Fragment");
        reg(PATH_SESSION_EVALUATION, "EVBSessionEvaluationSegmentedController");
        reg(PATH_SESSION_LIVE_POLLS, SessionLivePolls_F.class.getName());
        reg(PATH_SESSION_LIVE_STREAM, SessionLiveStream_F.class.getName());
        reg(PATH_SESSION_LIVE_STREAM_COMPOSE, SessionLiveStreamComposer_F.class.getName());
        reg(PATH_SESSION_LIVE_TWITTER, SessionLiveTwitter_F.class.getName());
        reg(PATH_SETTINGS, FRAGMENT_PACKAGE + "Settings_Activity_Fragment");
        regAlias("/preferences", PATH_SETTINGS);
        reg(PATH_SHARE_PIN, null);
        reg(PATH_SHARED_POST_CARD, SharePostCard_Fragment.class.getName());
        reg("/sponsor", null);
        reg("/sponsors", null);
        reg(PATH_TAGS_LIST, TagList_Fragment.class.getName());
        reg(PATH_TAGS_SELECTION, AddTags_Fragment.class.getName());
        reg(PATH_VENUE, DetailsView_Fragment.class.getName());
        reg(PATH_VENUE_CATEGORY, VenueCategoryList_Fragment.class.getName());
        regAlias("/venue_categories", PATH_VENUE_CATEGORY);
        reg(PATH_VENUES, FRAGMENT_PACKAGE + "VenueList_Fragment");
        reg(PATH_VIDEO, null);
        reg(PATH_YOUTUBE_CHANNEL, "YouTubeChannelVC");

        // Runs after the built-in registrations, so a configured entry with the same path replaces
        // the built-in one in BY_PATH.
        regCustom(context);

        // Query parameter aliases
        ALIASES_FOR_QUERY.put("obj_type", QUERY_OBJ_TYPES);
        // Query aliases rename keys as they are parsed; "obj_type" and "type" both become
        // obj_types, so objTypes() finds the value whichever spelling the link used.
        ALIASES_FOR_QUERY.put("type", QUERY_OBJ_TYPES);
        ALIASES_FOR_QUERY.put("url", QUERY_TARGET_URL);
        // Makes bundle_filename an alias of target_url; see QUERY_BUNDLE_FILENAME for which input
        // paths still store the original key.
        ALIASES_FOR_QUERY.put("bundle_filename", QUERY_TARGET_URL);
        ALIASES_FOR_QUERY.put("nav_title", QUERY_TITLE);

        ALIASES_FOR_QUERY.put("show_browser_controls", QUERY_WEB_CUSTOM_BUTTONS);

        // Registered last, after the configured custom entries, so these two paths cannot be
        // overridden by configuration.
        reg("/test_favorites", TestFavorites_Fragment.class.getName());
        reg("/test_schedule", TestSchedule_Fragment.class.getName());
    }

    private static void regCustom(Context context) {
        // Each configured entry e registers the path "/e" with the class name e exactly as
        // written; for example, "Foo" becomes the path "/Foo" with class name "Foo".
        String[] customReg = context.getResources().getStringArray(R.array.CONFIG_nav_custom_reg);
        for (String reg : customReg) {
            reg(SLASH + reg, reg);
        }
    }

    /**
     * Bundle filename query value
     */
    public String getQueryBundleFilename() {
        // Returns null when the key is absent, unlike the getQueryString-based getters, which
        // return an empty string.
        return mQuery.get(QUERY_BUNDLE_FILENAME);
    }

    public String getEmbeddedHtml() {
        return mQuery.get(QUERY_EMBEDDED_HTML);
    }

    public long getHtmlPageSerial() {
        // Returns -1 when the page key is absent or not a valid long.
        String serial = mQuery.get(QUERY_WEB_PAGE_SERIAL);

        return stringToLong(serial);
    }

    private long stringToLong(String s) {
        // Shared parse with a -1 default: "42" gives 42, an empty or missing value gives -1
        // without logging, and "abc" logs the NumberFormatException and gives -1.
        long l = -1;

        if (!TextUtils.isEmpty(s)) {

            // Create a long out of string
            try {
                l = Long.parseLong(s);
            }
            catch (NumberFormatException e) {
                Log.e(TAG, "invalid param to long", e);
            }
        }
        return l;
    }

    public boolean isForceLogin(){
        // Uses a literal key that has no constant; getQueryBoolean treats "1" or "true" in any
        // case as set.
        return getQueryBoolean("force_login");
    }

    public void setForceLogin(boolean forceLogin){
        // The boolean overload of setQuery stores "true" or "false" and keeps the key even when
        // false, unlike setQueryFlag, which removes it.
        setQuery("force_login", forceLogin);
    }

    public void addArgsFromJson( JSONObject queryJSO){
        // Same as the two-argument form with noOverride false, so JSON values replace existing
        // ones.
        addArgsFromJson(queryJSO, false);
    }

    /**
     * Copies each JSON member into mQuery as text; with noOverride true, a name that already has a
     * value is skipped.
     */
    public void addArgsFromJson( JSONObject queryJSO, boolean noOverride){
        Iterator<String> names = queryJSO.keys();
        while(names.hasNext()) {
            try {
                String name = names.next();
                // The override check uses the name as written in the JSON, before
                // resolveQueryAlias renames it, so a "url" member is checked against a "url" entry
                // rather than target_url.
                if (noOverride && mQuery.get(name) != null) {
                    continue;
                }
                // getString converts numbers and booleans to text; a JSONException for one member
                // is printed and the loop moves on to the next name.
                String value = queryJSO.getString(name);
                name = resolveQueryAlias(name);
                mQuery.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Normalizes a raw value by key: a top_filter value given as JSON array text is joined with
     * commas, so "[1,2]" becomes "1,2", and text that is not an array logs and becomes "". All
     * other keys pass through unchanged.
     */
    private String validate(String key, String value){
        switch(key){
            case QUERY_TOP_FILTER:
                try {
                    JSONArray topFilters = new JSONArray(value);
                    return topFilters.join(COMMA);
                } catch (JSONException e) {
                    Log.e(TAG, "Invalid top filter value", e);
                    return "";
                }
            default:
                return value;
        }
    }

    @Override
    public int hashCode() {
        // Multiplies the path hash by the hash of every query value; keys are not hashed, and
        // because multiplication is commutative the result does not depend on HashMap iteration
        // order.
        int objHash = getPath().hashCode();
        for(Map.Entry<String, String> entry: mQuery.entrySet()){
            objHash *= entry.getValue().hashCode();
        }
        return objHash;
    }

    @Override
    public boolean equals(Object o) {
        // Two Navs are equal when their paths match and every key present in either map has equal
        // values in both; class name, fragment creator, and the external and custom flags are not
        // compared.
        if(o instanceof Nav == false){
            return false;
        }else{
            Nav objNav = (Nav)o ;
            if(getPath().equals(objNav.getPath()) == false){
                return false;
            }else{
                String myValue;
                String objValue;
                // Checking both key sets catches entries that exist on only one side, which a
                // one-sided loop would miss.
                Set<String> keys = mQuery.keySet();
                for(String key : keys){
                    objValue = objNav.mQuery.get(key);
                    myValue = mQuery.get(key);
                    if(myValue.equals(objValue) == false){
                        return false;
                    }
                }
                keys = objNav.mQuery.keySet();
                for(String key : keys){
                    objValue = objNav.mQuery.get(key);
                    myValue = mQuery.get(key);
                    if(objValue.equals(myValue) == false){
                        return false;
                    }
                }
                return true;
            }
        }
    }

    public void setQuizSerial(int serial) {
        setQuery(QUERY_QUIZ_SERIAL, serial);
    }

    /**
     * getQueryInt returns -1 when the quiz serial is absent or not an integer.
     */
    public int getQuizSerial() {

        // Return the serial
        return getQueryInt(QUERY_QUIZ_SERIAL);
    }

    public String getSearchQuery() {
        // Returns "" rather than null when no search query is set.
        return getQueryString(QUERY_SEARCH_QUERY);
    }

    public void setSearchQuery(String query) {
        // An empty or null query removes the key instead of storing an empty value.
        setQueryString(QUERY_SEARCH_QUERY, query);
    };

    /**
     * Returns -1 when no tab is stored.
     */
    public int getSelectedTab() {
        return getQueryInt(QUERY_SELECTED_TAB);
    }

    public int getMenuId() {
        return getQueryInt(QUERY_MENU_ID);
    }

    public void setSelectedTab(int selectedTab) {
        setQuery(QUERY_SELECTED_TAB, selectedTab);
    }

    public void setGeoId(int geoId) {
        setQuery(QUERY_GEO_ID, geoId);
    }

    public int getGeoId() {
        return getQueryInt(QUERY_GEO_ID);
    }

    public void setAllLeaves(boolean all_leaves) {
        setQuery(QUERY_ALL_LEAVES, all_leaves);
    }

    public boolean getAllLeaves() {
        return getQueryBoolean(QUERY_ALL_LEAVES);
    }

    public boolean getHideActionBar() {
        return getQueryBoolean(QUERY_HIDE_ACTIONBAR);
    }

    public void setHideActionBar(boolean hideActionBar) {
        setQuery(QUERY_HIDE_ACTIONBAR, hideActionBar);
    }

    public boolean getForceLandscape() {
        return getQueryBoolean(QUERY_FORCE_LANDSCAPE);
    }

    public void setForceLandscape(boolean forceLandscape) {
        setQuery(QUERY_FORCE_LANDSCAPE, forceLandscape);
    }

    public void setCanGoBack(boolean back) {
        setQuery(QUERY_CAN_GO_BACK, back);
    }

    public boolean getCanGoBack() {
        return getQueryBoolean(QUERY_CAN_GO_BACK);
    }

    public void setDisableSideMenu(boolean sideMenu) {
        setQuery(Nav.QUERY_DISABLE_SIDE_MENU, sideMenu);
    }

    public void setDisableLoginCheck(boolean disableLoginCheck) {
        setQuery(Nav.QUERY_DISABLE_LOGIN_CHECK, disableLoginCheck);
    }

    public void setPostData(String data) {
        setQueryString(QUERY_POST_DATA, data);
    }

    public String getPostData() {
        return getQueryString(QUERY_POST_DATA);
    }

    public void setFilters(String filters) {
        setQueryString(QUERY_SOME_FILTERS, filters);
    }

    public String getFilters() {
        return getQueryString(QUERY_SOME_FILTERS);
    }

    public void setIsPopup(boolean popup) {
        setQuery(QUERY_IS_POPUP, popup);
    }

    public boolean getIsPopup() {
        return getQueryBoolean(QUERY_IS_POPUP);
    }

    /**
     * Scores how well a JSON object's members agree with this Nav's query: for each member whose
     * name also exists in mQuery, both values are split on commas and the count from
     * ArrayUtil.getNumberIdenticalElements is added. Names are compared without alias resolution,
     * and members missing from the query add nothing.
     */
    public int getNumOfMatches(JSONObject obj) {
        int matches = 0;
        Iterator<String> names = obj.keys();
        while(names.hasNext()) {
            try {
                String name = names.next();
                String objValue = obj.getString(name);
                String queryValue = mQuery.get(name);
                if(objValue != null && queryValue != null) {
                    String[] objValues = objValue.split(",");
                    String[] queryValues = queryValue.split(",");
                    int occurances = ArrayUtil.getNumberIdenticalElements(objValues, queryValues);
                    matches+=occurances;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return matches;
    }

    public boolean isFromMaps() {
        return getQueryBoolean(QUERY_IS_FROM_MAPS);
    }

    public void setFromMaps(boolean isFromMaps) {
        setQuery(QUERY_IS_FROM_MAPS, isFromMaps);
    }

    public boolean showLoadingOverlay() {
        return getQueryBoolean(QUERY_SHOW_OVERLAY);
    }

    public void setShowLoadingOverlay(boolean show) {
        setQuery(QUERY_SHOW_OVERLAY, show);
    }

    public void setTime(long eventStartTimeSeconds) {
        // Uses the long overload of setQuery, so a negative start time removes the key rather than
        // storing it.
        setQuery(QUERY_START_TIME, eventStartTimeSeconds);
    }

    public long getTime() {
        // Returns -1 when no start time is stored, which matches what setTime leaves after a
        // negative value.
        return getQueryLong(QUERY_START_TIME);
    }

    /**
     * Same -1 default as getQueryInt, but parsed as a long so that second-based timestamps beyond
     * the int range survive.
     */
    private long getQueryLong(String key) {
        long l = -1;
        String value = mQuery.get(key);
        if (!TextUtils.isEmpty(value)) {
            try {
                l = Long.parseLong(value);
            }
            catch (NumberFormatException e) {
                Log.e(TAG, "getQueryInt", e);
            }
        }
        return l;
    }

    public void setMenuId(int serial) {
        setQuery(QUERY_MENU_ID, serial);
    }

    /**
     * Copies through copyInto; mIsCustom and mIsActivity are not copied, so the copy starts as
     * non-custom with an uncomputed activity cache.
     */
    private Nav(Nav nav) {
        copyInto(nav);
    }

    /**
     * Common constructor for reg and Nav(String): it resolves the path alias, and keeps the
     * caller's query map itself when one is given, so later changes to that map show up in this
     * Nav.
     */
    private Nav(String path, String className, HashMap<String, String> query, FragmentCreator fragmentCreator, boolean external) {
        path = resolvePathAlias(path);
        mPath = path;
        mClassName = className;
        mFragmentCreator = fragmentCreator;

        if (query != null) {
            mQuery = query;
        }

        mExternal = external;
    }

    /**
     * Parses a link. For "/event/123?title=Hi" the path splits into "", "event" and "123", giving
     * mPath "/event", wildcard serial "123" and title "Hi". For "/custom/foo/5" the first empty
     * segment is dropped, so mPath is "/foo", the wildcard is "5" and mIsCustom is true.
     */
    public Nav(URI uri) {

        if(uri != null) {
            String path = uri.getPath();

            if (!TextUtils.isEmpty(path)) {
                String[] pathComponents = path.split(SLASH);
                // Shifting the array by one makes the segment after /custom land at index 1, where
                // the normal path logic expects it.
                if(pathComponents.length > 1 && pathComponents[1].equals("custom")){
                    mIsCustom = true;
                    pathComponents = Arrays.copyOfRange(pathComponents, 1, pathComponents.length);
                }
                // The old pin-sharing form is tried first; when it matches, it sets the path and
                // location itself and the segment-based path logic is skipped, but the query
                // string is still parsed below.
                if(parseOldPinSharingFormat(pathComponents, uri) == false) {
                    if (pathComponents.length > 1) {
                        mPath = SLASH + pathComponents[1];
                    }

                    if (pathComponents.length > 2) {
                        setWildcardSerial(pathComponents[2]);
                    }

                    // Maps an empty path on the "xomo_debug" host to the debug screen.
                    if (mPath != null && mPath.length() == 0 && "xomo_debug".equals(uri.getHost())) {
                        mPath = PATH_DEBUG;
                    }

                    // Aliases are resolved before the registry lookup, so an alias path picks up
                    // its target's class and creator.
                    mPath = resolvePathAlias(mPath);

                    // An unregistered path leaves mClassName and mFragmentCreator null, and
                    // isValidScreen then returns false.
                    Nav mappedNav = BY_PATH.get(mPath);
                    if(mappedNav != null){
                        mClassName = mappedNav.mClassName;
                        mFragmentCreator = mappedNav.mFragmentCreator;
                    }
                }

                // URLEncodedUtils decodes each name and value as UTF-8; the order of pairs matters
                // because specialReplace can rebuild this Nav partway through.
                List<NameValuePair> pairs = URLEncodedUtils.parse(uri, UTF8_ENCODING);
                for (NameValuePair pair : pairs) {

                    String name = pair.getName();
                    String value = pair.getValue();

                    name = resolveQueryAlias(name);

                    // Pairs with an empty name or empty value are dropped, so "?title=" sets
                    // nothing.
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                        value = specialReplace(name, value);
                        mQuery.put(name, value);
                    }
                }
                // Set after the query loop, so it survives a specialReplace that calls copyInto
                // and overwrites mExternal.
                mExternal = (uri.getScheme() != null);
            }
        }
    }

    @Nullable
    private static String resolvePathAlias(@Nullable String path) {
        // A null path stays null; a path without an alias is returned unchanged.
        String resolved = path == null ? null : ALIASES_FOR_PATH.get(path);
        return resolved != null ? resolved : path;
    }

    private static String resolveQueryAlias(String query) {
        String resolved = query == null ? null : ALIASES_FOR_QUERY.get(query);
        return resolved != null ? resolved : query;
    }

    @Nullable
    public static String resolvePathClassName(@Nullable String navPath){
        // Looks up the path exactly as given, with no alias resolution, and returns null for a
        // path that is not registered.
        Nav mappedNav = BY_PATH.get(navPath);
        return mappedNav == null ? null : mappedNav.mClassName;
    }

    @Nullable
    private static String verifyPath(@NonNull String path) {
        // Paths must be bare; "/event?x=1" logs an error and yields null, which leaves both mPath
        // and the class name null.
        if (path.contains("?")) {
            Log.e(TAG, "Path should not contain a query string");
            path = null;
        }
        return path;
    }

    public Nav(@NonNull String path) {
        // Resolves the alias before looking up the class, so "/info" becomes mPath "/about" with
        // the About class; the private constructor resolves the alias again on the already
        // verified path.
        this(verifyPath(path), resolvePathClassName(resolvePathAlias(verifyPath(path))), null, null, false);
    }

    public Nav(String path, DataObject obj) {
        // Stores the object's uid as both serial and wildcard serial, so urlString writes it as a
        // path segment as well as a query value.
        this(path);

        setObjTypes(new String[]{obj.getType()});
        setSerial(obj.uid());
        setWildcardSerial(obj.uid());
    }

    public Nav(String path, HashMap<String, String> query) {
        this(path);
        // Replaces the map created by this(path) with the caller's map itself; later changes on
        // either side affect both.
        mQuery = query;
    }

    @Deprecated
    public Nav(Uri uri) {
        // Converts the Android Uri through its string form into java.net.URI and then uses the URI
        // constructor.
        this(URI.create(uri.toString()));
    }
    
    /**
     * Called for every parsed query pair; the returned value is what the caller stores under the
     * pair's name.
     */
    private String specialReplace(String queryName, String value){
        // Replaces the literal placeholder with the current top filter from Sync, written as text.
        if("{:user.top_filter:}".equals(value)){
            value = Sync.getTopFilter()+"";
        }
        // A foreground interstitial URL on a non-interstitial link turns this Nav into the
        // interstitial video screen and stores the original link as its redirect. The key is
        // cleared before the snapshot so that the redirect does not carry the URL and trigger the
        // same conversion again when it is parsed.
        if(QUERY_INTERSTITIAL_URI.equals(queryName) && !TextUtils.isEmpty(value) && !mPath.equals(PATH_INTERSTITIAL_VIDEO)){
            setInterstitialVideoUri("");
            Nav lastNav = new Nav(this);
            // copyInto replaces path, class, creator and the whole query map, so pairs parsed
            // before this point live only in the redirect, while later pairs go into the
            // interstitial Nav.
            copyInto(new Nav(PATH_INTERSTITIAL_VIDEO));
            setInterstitialVideoUri(value);
            setRedirect(lastNav.toURI());
        }
        // Same rewrite for the background image key; if a link carries both keys, whichever is
        // parsed second wraps the Nav that the first one already produced.
        if(QUERY_INTERSTITIAL_IMAGE_URI.equals(queryName) && !TextUtils.isEmpty(value) && !mPath.equals(PATH_INTERSTITIAL_IMAGE)){
            setInterstitialImageUri("");
            Nav lastNav = new Nav(this);
            copyInto(new Nav(PATH_INTERSTITIAL_IMAGE));
            setInterstitialImageUri(value);
            setRedirect(lastNav.toURI());
        }
        return value;
    }

    public void setQueryByArgs(Bundle args){
        // Copies every Bundle entry as its toString text, replacing existing values; keys are not
        // alias-resolved.
        Iterator<String> keys = args.keySet().iterator();
        while(keys.hasNext()){
            String key = keys.next();
            mQuery.put(key, args.get(key).toString());
        }
    }

    /**
     * Overload resolution happens at compile time, so objects of the app's DataObject type pass
     * through unchanged, while the core type goes to the unwrapping overload below.
     */
    private static DataObject resolveWrapper(DataObject obj){ return obj; }

    private static com.pritelor.core.model.DataObject resolveWrapper(com.pritelor.core.model.DataObject obj){
        // A DataWrapper is replaced by the object it wraps, so the path, type and serials come
        // from the wrapped object.
        if(obj instanceof DataWrapper){
            return ((DataWrapper)obj).getObj();
        }else {
            return obj;
        }
    }

    /**
     * The path comes from the object's own nav path, after alias resolution; the wildcard prefers
     * uid and falls back to original_serial.
     */
    public Nav(DataObject obj) {
        this(resolvePathAlias(resolveWrapper(obj).getNavPath()));

        obj = resolveWrapper(obj);

        setObjTypes(new String[]{obj.getType()});
        String serial = obj.uid();
        // Starts as "", so when the object has neither serial, setWildcardSerial("") below removes
        // the key rather than storing an empty value.
        String wildCard = "";
        if (serial != null) {
            setSerial(serial);
            wildCard = serial;
        }

        serial = obj.original_serial();
        if (serial != null) {
            setOriginalSerial(serial);
            if(TextUtils.isEmpty(wildCard)){
                wildCard = serial;
            }
        }

        if (wildCard != null) {
            setWildcardSerial(wildCard);
        }

        // Adds the current project id from Model; setPid removes the key when that id is null or
        // empty.
        setPid(Model.getPid());
    }

    public Nav(com.pritelor.core.model.DataObject obj) {
        // The path is "/" plus the object's table name, for example table "venues" gives
        // "/venues", after alias resolution.
        this(resolvePathAlias(SLASH + resolveWrapper(obj).getDbTableName()));

        obj = resolveWrapper(obj);

        setObjTypes(new String[]{obj.getDbTypeName()});
        String serial = obj.getUid();
        // Starts as null here, unlike the other data-object constructor, so the null check below
        // skips the call when no serial exists.
        String wildCard = null;
        if (serial != null) {
            setSerial(serial);
            wildCard = serial;
        }

        serial = obj.getOriginalSerial();
        if (serial != null) {
            setOriginalSerial(serial);
            if(TextUtils.isEmpty(wildCard)){
                wildCard = serial;
            }
        }

        if (wildCard != null) {
            setWildcardSerial(wildCard);
        }

        setPid(Model.getPid());
    }

    /**
     * The query map is copied into a new HashMap so that changes to this Nav never reach the
     * source, which matters when the source is a BY_PATH template.
     */
    private void copyInto(Nav nav) {
        mPath = nav.mPath;
        mClassName = nav.mClassName;
        mQuery = new HashMap<String, String>(nav.mQuery);
        mFragmentCreator = nav.mFragmentCreator;
        mExternal = nav.mExternal;
    }

    // Public Methods

    @Nullable
    public String getClassName() {
        return mClassName;
    }

    @Override
    public String toString() {
        // Gives the link without scheme, the same text that toUri and toURI parse.
        return urlString(false);
    }

    public boolean isCustom(){ return mIsCustom; }

    private static void reg(String path, String className) {
        reg(path, className, null);
    }

    /**
     * Public entry for registering extra screens after initialize; the path is used exactly as
     * given, with no slash added.
     */
    public static void regCustom(String path, String className){ reg(path,className, null);
    }

    private static void reg(String path, String className, FragmentCreator fragmentCreator) {
        // The template's mPath is alias-resolved, but BY_PATH is keyed by the raw path passed in.
        Nav nav = new Nav(path, className, null, fragmentCreator, false);

        // A repeated path replaces the earlier template; the earlier class can stay in
        // BY_CLASS_NAME pointing at the old template.
        BY_PATH.put(path, nav);

        if (className != null) {
            BY_CLASS_NAME.put(className, nav);
        }
    }

    private static void regAlias(String from, String to) {
        // A repeated alias replaces the earlier target.
        ALIASES_FOR_PATH.put(from, to);
    }

    public static Nav byClassName(Class classObject) {
        return byClassName(classObject.getName());
    }

    @Nullable
    public static Nav byClassName(String className) {
        Log.d(TAG, "Getting Nav for " + className);

        // Returns a copy of the template so callers can add query values without changing the
        // registry; an unknown class logs and returns null.
        Nav nav = BY_CLASS_NAME.get(className);
        if (nav == null) {
            Log.e(TAG, "MAJOR: className " + className + " is not recognized as a valid Nav class");
        }
        else {
            return new Nav(nav);
        }
        return null;
    }

    public static Nav byPath(String path) {
        // Uses the raw path with no alias resolution, so byPath("/info") returns null even though
        // new Nav("/info") resolves to /about.
        Nav nav = BY_PATH.get(path);
        if (nav == null) {
            return null;
        }
        else {
            return new Nav(nav);
        }
    }

    public static String appScheme() {
        return APP_SCHEME;
    }

    /**
     * Builds the screen: the creator is tried first, then the class is loaded from mClassName and
     * created through its no-argument constructor. A class that is not a Fragment, or one that
     * throws on access or creation, leads to a null return.
     */
    public Fragment fragment() {

        Fragment fragment = null;

        if (mFragmentCreator != null) {
            fragment = mFragmentCreator.create(this);
        }

        if (fragment == null) {
            Class<?> cl = Util.getClassFromString(mClassName);
            Object o;
            if (cl != null) {
                try {
                    o = cl.newInstance();
                    if (o instanceof Fragment) {
                        fragment = (Fragment)o;

                        Bundle bundle = new Bundle();

                        // The arguments Bundle carries this Nav through NavUtil, so the created
                        // fragment can read its query values from its arguments.
                        NavUtil.insertNavToBundle(this, bundle);
                        // the session live screens read their session from the arguments
                        if (getSessionId() != null) {
                            bundle.putString(Constants.DETAILS_SESSION_ID, getSessionId());
                        }

                        fragment.setArguments(bundle);
                    }
                }
                catch (IllegalAccessException e) {
                    Log.e(TAG, "fragment", e);
                }
                catch (InstantiationException e) {
                    Log.e(TAG, "fragment", e);
                }
            }
        }
        return fragment;
    }


    public String getPid() {
        return mQuery.get(QUERY_PID);
    }

    public void setPid(String pid) {
        // A null or empty pid removes the key rather than storing an empty value.
        if (pid == null || pid.length() == 0) {
            mQuery.remove(QUERY_PID);
            return;
        }
        mQuery.put(QUERY_PID, pid);
    }

    @Nullable
    public Location getLocation() {
        // Builds the location from the two text values that setLocation writes.
        String lat = mQuery.get(QUERY_LAT);
        String lng = mQuery.get(QUERY_LNG);
        return LocationUtil.fromStrings(lat, lng);
    }

    public void setLocation(Location location) {
        // Null clears both coordinates together, so a Nav never keeps one without the other
        // through this setter.
        if (location == null) {
            mQuery.remove(QUERY_LAT);
            mQuery.remove(QUERY_LNG);
        } else {
            // Double.toString keeps full precision, so getLocation parses back the same
            // coordinates.
            mQuery.put(QUERY_LAT, Double.toString(location.getLatitude()));
            mQuery.put(QUERY_LNG, Double.toString(location.getLongitude()));
        }
    }

    /**
     * Pairs with setQueryFlag; reading goes through getQueryBoolean, so "1", "true" and "TRUE" all
     * count as set.
     */
    private boolean getQueryFlag(String identifier) {
        return getQueryBoolean(identifier);
    }

    public boolean getQueryBoolean(String identifier) {
        String txt = mQuery.get(identifier);
        // Absent or unrecognized text reads as false; Boolean.parseBoolean accepts "true" in any
        // letter case.
        return "1".equals(txt) ? true : Boolean.parseBoolean(txt);
    }

    /**
     * True is written as "1" and false removes the key, so absent and false cannot be told apart,
     * and urlString leaves cleared flags out of the link.
     */
    private void setQueryFlag(String identifier, boolean flag) {
        if (flag) {
            mQuery.put(identifier, "1");
        }
        else {
            mQuery.remove(identifier);
        }
    }

    private Date getQueryDate(String identifier) {
        String txt = mQuery.get(identifier);
        // An absent key gives null; otherwise DateUtil parses the UTC text that setQueryDate
        // wrote.
        return (txt == null) ? null : DateUtil.datetime_from_utc(txt);
    }

    private void setQueryDate(String identifier, Date date) {
        if (date == null) {
            mQuery.remove(identifier);
        }
        else {
            mQuery.put(identifier, DateUtil.getDatetimeAsUtcIsoString(date));
        }
    }

    /**
     * -1 is the default for missing or bad values: "3" gives 3, "x" logs and gives -1, and a
     * stored "-1" reads the same as absent.
     */
    public int getQueryInt(String key) {
        int f = -1;
        String value = mQuery.get(key);
        if (!TextUtils.isEmpty(value)) {
            try {
                f = Integer.parseInt(value);
            }
            catch (NumberFormatException e) {
                Log.e(TAG, "getQueryInt", e);
            }
        }
        return f;
    }

    /**
     * Keeps "false" in the map, unlike setQueryFlag; getQueryBoolean reads both styles.
     */
    private void setQuery(String key, boolean value) {
        mQuery.put(key, String.valueOf(value));
    }

    /**
     * Always stores the number, negatives included, so setGalleryIndex(-1) keeps "-1", whereas the
     * long overload below removes negatives.
     */
    private void setQuery(String key, int value) {
        String valueString = Integer.toString(value);
        mQuery.put(key, valueString);
    }

    private JSONObject getQueryJso(String identifier) {
        // JsonUtil parses the stored text back into a JSONObject.
        return JsonUtil.jso(mQuery.get(identifier));
    }

    private void setQueryJso(String identifier, JSONObject jso) {
        if (jso == null) {
            mQuery.remove(identifier);
        }
        else {
            mQuery.put(identifier, jso.toString());
        }
    }

    private Object getQueryJsoOrJsa(String identifier) {
        // The stored text may be an object or an array, so callers get an Object and test its
        // type.
        return JsonUtil.jsoOrJsa(mQuery.get(identifier));
    }

    private void setQueryJsoOrJsa(String identifier, Object j) {
        if (j == null) {
            mQuery.remove(identifier);
        }
        else {
            // Stored as the JSON text from toString, which getQueryJsoOrJsa parses back.
            mQuery.put(identifier, j.toString());
        }
    }

    private void setQueryString(String identifier, String value) {
        if (TextUtils.isEmpty(value)) {
            mQuery.remove(identifier);
        }
        else {
            mQuery.put(identifier, value);
        }
    }

    private String[] getQueryStringArray(String identifier) {
        String s = mQuery.get(identifier);
        // "a,b" gives {"a","b"}; a missing or empty value gives null, not an empty array.
        return (s == null || s.length() == 0) ? null : s.split(COMMA);
    }

    private void setQueryStringArray(String identifier, String[] strings) {
        if (strings == null || strings.length == 0) {
            mQuery.remove(identifier);
        }
        else {
            // Joined with commas, so an element that itself contains a comma splits into two when
            // read back.
            String joined = TextUtils.join(COMMA, strings);
            mQuery.put(identifier, joined);
        }
    }

    private void setQuery(String key, long value) {
        // Negative values remove the key, so setRegion(-1) clears it and getRegion then returns
        // -1.
        if (value < 0) {
            mQuery.remove(key);
        } else {
            mQuery.put(key, "" + value);
        }
    }

    // Fields

    public void setAction(String action) {
        setQueryString(QUERY_ACTION, action);
    }

    public String getAction() {
        return mQuery.get(QUERY_ACTION);
    }

    /**
     * Falls back through fixed defaults: /schedule maps to "event", two attendee paths have their
     * own names, and any other path drops its leading slash, so "/events" gives "events".
     */
    public String getAdPage() {
        String adPage = mQuery.get(QUERY_AD_PAGE);
        if(adPage == null && PATH_SCHEDULE.equals(mPath)){
            adPage = "event";
        }
        if(adPage == null && "/attendee_categories".equals(mPath)){
            adPage = "attendee_categories";
        }
        if(adPage == null && PATH_ATTENDEES.equals(mPath)){
            adPage = "attendees";
        }
        if(adPage == null){
            adPage = mPath.substring(1);
        }
        return adPage;
    }

    public void setAdPage(String adPage) {
        setQueryString(QUERY_AD_PAGE, adPage);
    }

    public boolean isAnimated() {
        // Animation is on by default; only the exact text "0" turns it off.
        return !"0".equals(mQuery.get(QUERY_ANIMATED));
    }

    public void setAnimated(boolean animated) {
        // Enabling removes the key instead of storing a value, so animated Navs produce shorter
        // links.
        if (animated) {
            mQuery.remove(QUERY_ANIMATED);
        }
        else {
            mQuery.put(QUERY_ANIMATED, "0");
        }
    }

    public String getBugScreenShotPath() {
        return mQuery.get(QUERY_BUG_SCREEN_SHOT_PATH);
    }

    public void setBugScreenShotPath(String path) {
        setQueryString(QUERY_BUG_SCREEN_SHOT_PATH, path);
    }

    public String getCategory() {
        return mQuery.get(QUERY_CATEGORY);
    }

    public void setCategory(String category) {
        setQueryString(QUERY_CATEGORY, category);
    }

    public boolean isChild() {
        return getQueryFlag(QUERY_CHILD);
    }

    public void setChild(boolean child) {
        setQueryFlag(QUERY_CHILD, child);
    }

    public Date getDate() {
        return getQueryDate(QUERY_DATE);
    }

    public void setDate(Date value) {
        setQueryDate(QUERY_DATE, value);
    }

    public boolean isDefaultSelection() {
        return getQueryFlag(QUERY_DEFAULT_SELECTION);
    }

    public void setDefaultSelection(boolean value) {
        setQueryFlag(QUERY_DEFAULT_SELECTION, value);
    }

    public int getDetailDisplayType() {
        return getQueryInt(QUERY_DETAIL_DISPLAY_TYPE);
    }

    public void setDetailDisplayType(int value) {
        setQuery(QUERY_DETAIL_DISPLAY_TYPE, value);
    }

    public String getDirectory() {
        return mQuery.get(QUERY_DIRECTORY);
    }

    public void setDirectory(String value) {
        setQueryString(QUERY_DIRECTORY, value);
    }

    public boolean isEditing() {
        return getQueryFlag(QUERY_EDITING);
    }

    public void setEditing(boolean value) {
        setQueryFlag(QUERY_EDITING, value);
    }

    public String getEmailBody() {
        return mQuery.get(QUERY_EMAIL_BODY);
    }

    public String getEmailRecipient() {
        return mQuery.get(QUERY_EMAIL_RECIPIENT);
    }

    public String getEmailSubject() {
        return mQuery.get(QUERY_EMAIL_SUBJECT);
    }

    public String getEmptySubtitle() {
        return mQuery.get(QUERY_EMPTY_SUBTITLE);
    }

    public void setEmptySubtitle(String value) {
        setQueryString(QUERY_EMPTY_SUBTITLE, value);
    }

    public String getEmptyTitle() {
        return mQuery.get(QUERY_EMPTY_TITLE);
    }

    public void setEmptyTitle(String value) {
        setQueryString(QUERY_EMPTY_TITLE, value);
    }

    public boolean isCacheEnabled() {
        return getQueryFlag(QUERY_ENABLE_CACHE);
    }

    public void setCacheEnabled(boolean value) {
        setQueryFlag(QUERY_ENABLE_CACHE, value);
    }

    public String getFeedbackSetId() {
        return mQuery.get(QUERY_FEEDBACK_SET_ID);
    }

    public void setFeedbackSetId(String value) {
        setQueryString(QUERY_FEEDBACK_SET_ID, value);
    }

    public boolean forceDetail() {
        return getQueryFlag(QUERY_FORCE_DETAIL);
    }

    public void setForceDetail(boolean value) {
        setQueryFlag(QUERY_FORCE_DETAIL, value);
    }

    public boolean forceMaster() {
        return getQueryFlag(QUERY_FORCE_MASTER);
    }

    public void setForceMaster(boolean value) {
        setQueryFlag(QUERY_FORCE_MASTER, value);
    }

    public boolean isFullscreen() {
        return getQueryFlag(QUERY_FULLSCREEN);
    }

    public void setFullscreen(boolean value) {
        setQueryFlag(QUERY_FULLSCREEN, value);
    }

    public String getGalleryGroupId() {
        return mQuery.get(QUERY_GALLERY_GROUP_ID);
    }

    public void setGalleryGroupId(String value) {
        setQueryString(QUERY_GALLERY_GROUP_ID, value);
    }

    public int getGalleryIndex() {
        return getQueryInt(QUERY_GALLERY_INDEX);
    }

    public void setGalleryIndex(int value) {
        setQuery(QUERY_GALLERY_INDEX, value);
    }

    public String getGallerySetId() {
        return mQuery.get(QUERY_GALLERY_SET_ID);
    }

    public void setGallerySetId(String value) {
        setQueryString(QUERY_GALLERY_SET_ID, value);
    }

    public boolean getGalleryThumbnails() {
        return getQueryFlag(QUERY_GALLERY_THUMBNAILS);
    }

    public void setGalleryThumbnails(boolean value) {
        setQueryFlag(QUERY_GALLERY_THUMBNAILS, value);
    }

    public String getGroupId() {
        return mQuery.get(QUERY_GROUP_ID);
    }

    public void setGroupId(String value) {
        setQueryString(QUERY_GROUP_ID, value);
    }

    public boolean getHideCellImage() {
        return getQueryBoolean(QUERY_HIDE_CELL_IMAGE);
    }

    public String getHtml() {
        return mQuery.get(QUERY_HTML);
    }

    public void setHtml(String value) {
        setQueryString(QUERY_HTML, value);
    }

    public String getIbeacon() {
        return mQuery.get(QUERY_IBEACON);
    }

    public void setIbeacon(String value) {
        setQueryString(QUERY_IBEACON, value);
    }

    public boolean isInternetRequired() {
        return getQueryBoolean(QUERY_INTERNET_REQUIRED);
    }

    /**
     * Finds out whether the class is an Activity by creating an instance and testing it, then
     * caches the answer in mIsActivity. Any failure, including a class name that does not resolve,
     * is logged and cached as false.
     */
    public boolean isActivity() {
        if (mIsActivity == null) {
            String className = getClassName();

            Class<?> cl = Util.getClassFromString(className);
            try {
                Object o = cl.newInstance();
                mIsActivity = o instanceof Activity;
            }
            catch (Exception e) {
                Log.e(this, "isActivity", e);
                mIsActivity = false;
            }
        }
        return mIsActivity;
    }

    public Object getLeftNavButton() {
        return getQueryJsoOrJsa(QUERY_LEFT_NAV_BUTTON);
    }

    public void setLeftNavButton(Object value) {
        setQueryJsoOrJsa(QUERY_LEFT_NAV_BUTTON, value);
    }
    public Object getLeftToolButton() {
        return getQueryJsoOrJsa(QUERY_LEFT_TOOL_BUTTON);
    }

    public void setLeftToolButton(Object value) {
        setQueryJsoOrJsa(QUERY_LEFT_TOOL_BUTTON, value);
    }

    public String getLevel() {
        return mQuery.get(QUERY_LEVEL);
    }

    public void setLevel(String value) {
        setQueryString(QUERY_LEVEL, value);
    }

    public String getMenuAction() {
        return mQuery.get(QUERY_MENU_ACTION);
    }

    public void setMenuAction(String value) {
        setQueryString(QUERY_MENU_ACTION, value);
    }

    public String getMessage() {
        return mQuery.get(QUERY_MESSAGE);
    }

    public void setMessage(String value) {
        setQueryString(QUERY_MESSAGE, value);
    }

    public boolean isModal() {
        return getQueryFlag(QUERY_MODAL);
    }

    public void setModal(boolean value) {
        setQueryFlag(QUERY_MODAL, value);
    }

    public int getNavigationPageRef() {
        return getQueryInt(QUERY_NAVIGATION_PAGE_REF);
    }

    public void setNavigationPageRef(int value) {
        setQuery(QUERY_NAVIGATION_PAGE_REF, value);
    }

    /**
     * Returns 0, so getObj calls getCurrentEvent with 0.
     */
    private int getDelayed() {
        return 0;
    }

    /**
     * Picks a core helper from the first obj_types entry or, failing that, the path; findObject
     * then tries the serial fields in turn. With current_event set, the found object is replaced
     * by its current event.
     */
    public com.pritelor.core.model.DataObject getObj() {
        com.pritelor.core.model.DataObject helper = com.pritelor.core.model.DataObject.helperForTypeOrPath(StringUtil.first(objTypes()), mPath);

        com.pritelor.core.model.DataObject obj = findObject(helper);

        if (obj != null && isCurrentEvent()) {
            obj = obj.getCurrentEvent(-getDelayed());
        }

        return obj;
    }

    public boolean objMissing(){
        // True only when a helper exists for the type or path but no object is found, so screens
        // without a data type never report a missing object.
        com.pritelor.core.model.DataObject helper = com.pritelor.core.model.DataObject.helperForTypeOrPath(StringUtil.first(objTypes()), mPath);
        return (helper != null && getObj() == null);

    }
    /**
     * Resolves the app-model object: serial first, then wildcard serial, then category text.
     * Unparseable text logs and searches with -1. Lookup goes by path, then by first type, then by
     * the short form of that type; a Venue with current_event set becomes its current Event when
     * one exists.
     */
    public DataObject obj() {
        DataObject obj = null;

        String serialString = TextUtils.isEmpty(getSerial()) ? getWildcardSerial() : getSerial();

        if (TextUtils.isEmpty(serialString)) {
            // Lets try the category instead
            serialString = getCategory();
            if (TextUtils.isEmpty(serialString)) {
                return obj;
            }
        }

        long serial = -1;

        try {
            serial = Long.parseLong(serialString);
        }
        catch (NumberFormatException e) {
            Log.e(TAG, "invalid serial " + serialString, e);
        }

        String type = null;
        String[] types = objTypes();
        if (types != null && types.length != 0) {
            type = types[0];
        }
        obj = DataObject.getObjectFromPath(mPath, serial);
        if (obj == null && !TextUtils.isEmpty(type)) {
            obj = DataObject.getObject(type, serial);
            if (obj == null) {
                obj = DataObject.getObjectShort(type, serial);
            }
        }

        if (obj instanceof Venue && isCurrentEvent()) {
            Venue venue = (Venue)obj;
            long eventSerial = venue.getCurrentEventSerial();
            if (eventSerial > -1) {
                obj = new Event(eventSerial);
            }
        }

        return obj;
    }

    @Nullable
    public String[] objTypes() {
        return getQueryStringArray(QUERY_OBJ_TYPES);
    }

    public void setObjTypes(String[] values) {
        setQueryStringArray(QUERY_OBJ_TYPES, values);
    }

    public boolean getOpenExternally() {
        return getQueryBoolean(QUERY_OPEN_EXTERNALLY);
    }

    public void setOpenExternally(boolean value) {
        setQueryFlag(QUERY_OPEN_EXTERNALLY, value);
    }

    public String getOriginalSerial() {
        return mQuery.get(QUERY_ORIGINAL_SERIAL);
    }

    public void setOriginalSerial(String value) {
        setQueryString(QUERY_ORIGINAL_SERIAL, value);
    }

    public String getPlaceholder() {
        return mQuery.get(QUERY_PLACEHOLDER);
    }

    public void setPlaceholder(String value) {
        setQueryString(QUERY_PLACEHOLDER, value);
    }

    public JSONObject getPrefs() {
        return getQueryJso(QUERY_PREFS);
    }

    public void setPrefs(JSONObject value) {
        setQueryJso(QUERY_PREFS, value);
    }

    public int getPopoverArrow() {
        return getQueryInt(QUERY_POPOVER_ARROW);
    }

    public void setPopoverArrow(int value) {
        setQuery(QUERY_POPOVER_ARROW, value);
    }

    public Rect getPopoverFrom() {

        String rectString = mQuery.get(QUERY_POPOVER_FROM);
        // Stored as "left,top,width,height"; any other count of parts returns null.
        String[] stringValues = (rectString == null) ? null : rectString.split(",");

        if (stringValues == null || stringValues.length != 4) {
            return null;
        }

        try {
            int left = Integer.parseInt(stringValues[0]);
            int top = Integer.parseInt(stringValues[1]);
            // Width and height are added back to the corner: "10,20,30,40" gives a Rect from
            // (10,20) to (40,60).
            return new Rect(left, top, left + Integer.parseInt(stringValues[2]), top + Integer.parseInt(stringValues[3]));
        }
        catch (NumberFormatException e) {
            Log.e(TAG, "getPopoverFrom", e);
        }

        // Failed
        return null;
    }

    public void setPopoverFrom(Rect rect) {
        String value = null;
        if (rect != null) {
            // Writes width and height rather than right and bottom, matching what getPopoverFrom
            // adds back.
            value = Integer.toString(rect.left) + "," + Integer.toString(rect.top) + "," + Integer.toString(rect.width()) + "," + Integer.toString(rect.height());
        }
        setQueryString(QUERY_POPOVER_FROM, value);
    }

    public Object getRightNavButton() {
        return getQueryJsoOrJsa(QUERY_RIGHT_NAV_BUTTON);
    }

    public void setRightNavButton(Object value) {
        setQueryJsoOrJsa(QUERY_RIGHT_NAV_BUTTON, value);
    }
    public Object getRightToolButton() {
        return getQueryJsoOrJsa(QUERY_RIGHT_TOOL_BUTTON);
    }

    public void setRightToolButton(Object value) {
        setQueryJsoOrJsa(QUERY_RIGHT_TOOL_BUTTON, value);
    }

    public long getRegion() {
        String region = mQuery.get(QUERY_REGION);
        // Returns -1 when the region is absent or not a valid long.
        return stringToLong(region);
    }

    public void setRegion(long region) {
        // Uses the long overload, so a negative region removes the key.
        setQuery(QUERY_REGION, region);
    }

    public boolean resetStack() {
        return getQueryFlag(QUERY_RESET_STACK);
    }

    public void setResetStack(boolean value) {
        setQueryFlag(QUERY_RESET_STACK, value);
    }

    public boolean isRoot() {
        return getQueryFlag(QUERY_ROOT);
    }

    public void setRoot(boolean value) {
        setQueryFlag(QUERY_ROOT, value);
    }

    public String getScannerManual() {
        return mQuery.get(QUERY_SCANNER_MANUAL);
    }

    public void setScannerManual(String value) {
        setQueryString(QUERY_SCANNER_MANUAL, value);
    }

    public String getSection() {
        return mQuery.get(QUERY_SECTION);
    }

    public void setSection(String value) {
        setQueryString(QUERY_SECTION, value);
    }

    /******************************************************* Serial Number Methods *******************************************************/

    /**
     * @return The raw serial string
     */
    @Nullable public String getSerial() {
        return mQuery.get(QUERY_SERIAL);
    }

    /**
     * Sets the raw serial string
     */
    public void setSerial(String value) {
        setQueryString(QUERY_SERIAL, value);
    }

    /**
     * Sets the serial number as an integer to the nav
     */
    public void setIntSerial(int intSerial) {
        this.setSerial(String.valueOf(intSerial));
    }

    /**
     * Reads the current string serial number as an integer. If the serial is not a
     * valid integer it will throw.
     */
    public int getIntSerial(){
        return Integer.parseInt(getSerial());
    }

    public String getTableName() {
        return getQueryString(QUERY_TABLE_NAME);
    }

    /**
     * Null-free read: a missing key yields "", which is why getters built on it never return null.
     */
    public String getQueryString(String identifier) {
        String value = mQuery.get(identifier);
        if (value == null) {
            value = "";
        }
        return value;
    }

    public boolean getShowEventbaseInfo() {
        return getQueryFlag(QUERY_SHOW_EVENTBASE_INFO);
    }

    public void setEventbaseInfo(boolean value) {
        setQueryFlag(QUERY_SHOW_EVENTBASE_INFO, value);
    }

    public boolean getShowFavorites() {
        return getQueryFlag(QUERY_SHOW_FAVORITES);
    }

    public void setShowFavorites(boolean value) {
        setQueryFlag(QUERY_SHOW_FAVORITES, value);
    }

    public boolean getShowSafari() {
        return getQueryFlag(QUERY_SHOW_SAFARI);
    }

    public void setShowSafari(boolean value) {
        setQueryFlag(QUERY_SHOW_SAFARI, value);
    }

    public boolean getShowUnreadMessageCount() {
        return getQueryFlag(QUERY_SHOW_UNREAD_MESSAGE_COUNT);
    }

    public void setShowUnreadMessageCount(boolean value) {
        setQueryFlag(QUERY_SHOW_UNREAD_MESSAGE_COUNT, value);
    }

    public String getAnalytics() {
        // Derived from this Nav by ScreenInfo rather than stored in the query.
        return ScreenInfo.getInstance().getAnalyticsFromPath(this);
    }

    public String getTilePattern() {
        return mQuery.get(QUERY_TILE_PATTERN);
    }

    public void setTilePattern(String value) {
        setQueryString(QUERY_TILE_PATTERN, value);
    }

    public void setParentRef(String parentRef) {
        setQueryString(QUERY_PARENT_REF, parentRef);
    }

    public String getParentRef() {
        String parentRef = mQuery.get(QUERY_PARENT_REF);
        // A missing or empty parent reference reads as "0".
        return TextUtils.isEmpty(parentRef) ? "0" : parentRef;
    }

    public void setRssUrl(String url) {
        setQueryString(QUERY_RSS_URL, url);
    }

    public String getRssUrl() {
        return getQueryString(QUERY_RSS_URL);
    }

    public String getTab() {
        return mQuery.get(QUERY_TAB);
    }

    public void setTab(String value) {
        setQueryString(QUERY_TAB, value);
    }

    public String getTargetUrl() {
        return getQueryString(QUERY_TARGET_URL);
    }

    public void setTargetUrl(String url) {
        setQueryString(QUERY_TARGET_URL, url);
    }

    public String getTitle() {
        // An explicit title wins; otherwise ScreenInfo derives one from this Nav.
        String title = getQueryString(QUERY_TITLE);
        if (TextUtils.isEmpty(title)) {
            title = ScreenInfo.getInstance().getTitleFromPath(this);
        }
        return title;
    }

    public void setTitle(String value) {
        setQueryString(QUERY_TITLE, value);
    }

    public int getTopFilter() {
        // Read as an int even though validate accepts comma-joined lists for this key; a comma
        // list reads as -1.
        return getQueryInt(QUERY_TOP_FILTER);
    }

    public void setTopFilter(int value) {
        setQuery(QUERY_TOP_FILTER, value);
    }

    public boolean getWebCustomButtons() {
        return getQueryFlag(QUERY_WEB_CUSTOM_BUTTONS);
    }

    public boolean isLogout(){
        return getQueryFlag(QUERY_LOGOUT);
    }

    public void setWebCustomButtons(boolean value) {
        setQueryFlag(QUERY_WEB_CUSTOM_BUTTONS, value);
    }

    public String getWildcardSerial() {
        return mQuery.get(QUERY_WILDCARD_SERIAL);
    }

    public void setWildcardSerial(String value) {
        setQueryString(QUERY_WILDCARD_SERIAL, value);
    }

    public String getPath() {
        return mPath;
    }

    /**
     * Builds the link text: optional scheme prefix, optional /custom, the path, the wildcard as a
     * path segment, then the remaining pairs. For path "/event", wildcard "123" and title "A B"
     * the output is "/event/123?title=A+B". Keys follow HashMap order, not insertion order.
     */
    public String urlString(boolean fully_qualified) {
        // The "://" prefix is followed by the path's own leading slash, so a qualified link has
        // three slashes and no host.
        StringBuilder sb = new StringBuilder(fully_qualified ? appScheme() + "://" : "");

        if (mIsCustom) {
            sb.append(PATH_CUSTOM);
        }
        sb.append(mPath);

        String serial = getWildcardSerial();
        if (serial != null) {
            sb.append(SLASH).append(serial);
        }

        Set<String> keys = mQuery.keySet();
        boolean first = true;
        for (String key : keys) {
            // The project id is written only in multi-database mode, and the wildcard is skipped
            // because it already appears in the path.
            if ((!Model.isMultiDB() && QUERY_PID.equals(key)) || QUERY_WILDCARD_SERIAL.equals(key)) {
                continue;
            }

            sb.append(first ? Q_MARK : AMP).append(key).append(EQUALS);

            String value = mQuery.get(key);
            try {
                // Only values are encoded; URLEncoder writes spaces as "+", which URLEncodedUtils
                // decodes back to spaces when the link is parsed.
                value = URLEncoder.encode(value, UTF8_ENCODING);
            }
            catch (UnsupportedEncodingException e) {
                Log.e(TAG, "urlString", e);
            }
            sb.append(value);
            first = false;
        }
        return sb.toString();
    }

    public String getQueryHomeUrl() {
        return getQueryString(QUERY_HOME_URL);
    }

    public void setQueryHomeUrl(String url) {
        setQueryString(QUERY_HOME_URL, url);
    }

    public String getSessionId() {
        return getQueryString(QUERY_SESSION_ID);
    }

    public void setSessionId(String sessionID) {
        setQueryString(QUERY_SESSION_ID, sessionID);
    }

    public String getUaTags() {
        return getQueryString(QUERY_UA_TAGS);
    }

    public boolean isCurrentEvent() {
        return getQueryBoolean(QUERY_CURRENT_EVENT);
    }

    public void setCurrentEvent(boolean currentEvent) {
        setQueryFlag(QUERY_CURRENT_EVENT, currentEvent);
    }

    /******************************************************* Misc *******************************************************/

    /**
     * Returns the fully qualified URL using the app scheme
     */
    public String link_url() {
        // Uses appScheme, so the result depends on initialize having run.
        return urlString(true);
    }

    /**
     * Convenience - in case a standard URI is needed
     */
    public Uri toUri() {
        String urlString = urlString(false);
        // Parses the unqualified link text, so the Uri has a path and query but no scheme.
        return Uri.parse(urlString);
    }

    /**
     * Creates and returns a URI from the path/querystring
     * @return URI Nav represented as URI instance
     */
    public URI toURI() {
        String urlString = urlString(false);
        // URI.create throws IllegalArgumentException when the text is not a valid URI.
        return URI.create(urlString);
    }

    /**
     * Lets a registration build its fragment in code instead of by reflection; returning null
     * hands control back to the reflection path in fragment().
     */
    private abstract static class FragmentCreator {
        abstract Fragment create(Nav nav);
    }

    @Nullable
    private com.pritelor.core.model.DataObject findObject(@Nullable com.pritelor.core.model.DataObject helper) {
        com.pritelor.core.model.DataObject obj = null;
        if (helper != null) {

            String wildCardSerial = getWildcardSerial();

            // Check wildcard serial
            if (helper.existsInDb(wildCardSerial)) {
                obj = helper.createWithUid(wildCardSerial);
            }

            if (wildCardSerial != null && obj == null) {
                obj = helper.findByOriginalSerial(wildCardSerial);
            }

            if (obj == null) {
                // Check the actual serial
                String serial = getSerial();
                if (helper.existsInDb(serial)) {
                    obj = helper.createWithUid(serial);
                }
            }

            if (obj == null) {
                // Check the original serial
                obj = helper.findByOriginalSerial(getOriginalSerial());
            }
        }

        return obj;
    }
    /**
     * Same four-step order as the core overload for the app-model type, without the null-helper
     * guard.
     */
    private DataObject findObject(DataObject helper) {
        String wildCardSerial = getWildcardSerial();
        DataObject obj = null;
        // Check wildcard serial
        if (helper.existsInDb(wildCardSerial)) {
            obj = helper.createWithUid(wildCardSerial);
        }

        if (wildCardSerial != null && obj == null) {
            obj = helper.findByOriginalSerial(wildCardSerial);
        }

        if (obj == null) {
            // Check the actual serial
            String serial = getSerial();
            if (helper.existsInDb(serial)) {
                obj = helper.createWithUid(serial);
            }
        }

        if (obj == null) {
            // Check the original serial
            obj = helper.findByOriginalSerial(getOriginalSerial());
        }
        return obj;
    }

    /**
     * Recognizes pin links of the form "lat_lng_message", taken from the last segment after "pin"
     * or from the host of a link with no path. "40.7_-74.0_Meet+here" sets a fullscreen share-pin
     * Nav at 40.7, -74.0 with the message "Meet here". Parts after the third are ignored.
     */
    private boolean parseOldPinSharingFormat(String[] pathComponents, URI uri){
        String possibleComponent = null;
        if(pathComponents.length > 1 && "pin".equals(pathComponents[0])){
            possibleComponent = pathComponents[pathComponents.length - 1];
        }else if(pathComponents.length == 1 && pathComponents[0].length() == 0){
            possibleComponent = uri.getHost();
        }
        if(possibleComponent != null){
            String[] coordParts = possibleComponent.split("_");
            // At least three parts are required, so a bare "40.7_-74.0" falls through to normal
            // path parsing.
            if(coordParts.length > 2){
                try {
                    double lat = Double.parseDouble(coordParts[0]);
                    double lng = Double.parseDouble(coordParts[1]);
                    mPath = PATH_SHARE_PIN;
                    // Copies only the class name from the registry; share-pin is registered with a
                    // null class.
                    Nav copy = BY_PATH.get(mPath);
                    if(copy != null){
                        mClassName = copy.mClassName;
                    }
                    setFullscreen(true);
                    setLocation(com.selbero.azimov.util.LocationUtil.createLocation(lat, lng));
                    if(coordParts.length > 2){
                        try {
                            setMessage(URLDecoder.decode(coordParts[2], UTF8_ENCODING));
                        } catch (UnsupportedEncodingException e) {
                            Log.e(TAG, "parseOldPinSharingFormat", e);
                        }
                    }
                    // A failed number parse falls through to return false, and the caller then
                    // treats the components as an ordinary path.
                    return true;
                }catch(NumberFormatException nfe){

                }
            }
        }
        return false;
    }

    public PendingIntent toPendingIntent(int notificationId){
        // Round-trips through the link text to get an independent copy, then removes the alert
        // message so the Nav put into the notification carries no alert_message.
        Nav adjusted = new Nav(URI.create(this.urlString(false)));
        adjusted.setAlertMessage(null);
        Context context = Controller.getContext();
        Intent resultIntent = new Intent(context, Loader.class);
        resultIntent.putExtra("navigation", adjusted.toUri());
        resultIntent.putExtra("com.selbero.azimov.constants.NOTIFICATION_ID", notificationId);
        // The back stack places DualPanelActivity under Loader, so leaving the opened screen
        // returns into the app rather than closing it.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(DualPanelActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The notification id is also the request code, so posting again with the same id replaces
        // the earlier intent's extras through FLAG_UPDATE_CURRENT.
        return stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public String getAlertMessage(){
        return getQueryString(QUERY_ALERT_MESSAGE);
    }

    public void setAlertMessage(String alertMessage) {
        setQueryString(QUERY_ALERT_MESSAGE, alertMessage);
    }

    public String getAlertTitle(){
        return getQueryString(QUERY_ALERT_TITLE);
    }

    public void setAlertTitle(String alertTitle) {
        setQueryString(QUERY_ALERT_TITLE, alertTitle);
    }

    public String getAlertOk(){
        return getQueryString(QUERY_ALERT_OK);
    }

    public void setAlertOk(String alertOk) {
        setQueryString(QUERY_ALERT_OK, alertOk);
    }

    public void setAlertNav(String alertnav) {setQueryString(QUERY_ALERT_NAV, alertnav);}
    public Nav getAlertNav() {
        String navString = getQueryString(QUERY_ALERT_NAV);
        // An empty or missing value gives null; otherwise the text is parsed as a new Nav through
        // the URI constructor.
        return TextUtils.isEmpty(navString) ? null : new Nav(URI.create(navString));
    }
    public String getAlertOkUrl(){
        return getQueryString(QUERY_ALERT_OK_URL);
    }

    public void setAlertOkUrl(String alertOkUrl) {
        setQueryString(QUERY_ALERT_OK_URL, alertOkUrl);
    }

    public String getAlertCancel(){
        return getQueryString(QUERY_ALERT_CANCEL);
    }

    public void setAlertCancel(String alertCancel) {
        setQueryString(QUERY_ALERT_CANCEL, alertCancel);
    }

    public String getAlertCancelUrl(){
        return getQueryString(QUERY_ALERT_CANCEL_URL);
    }

    public void setAlertCancelUrl(String alertCancelUrl) {
        setQueryString(QUERY_ALERT_CANCEL_URL, alertCancelUrl);
    }

    public String getAlertCanceldelay(){
        return getQueryString(QUERY_ALERT_CANCEL_DELAY);
    }

    public void setAlertCanceldelay(String alertCanceldelay) {
        setQueryString(QUERY_ALERT_CANCEL_DELAY, alertCanceldelay);
    }

    public String getAlertPicture(){
        return getQueryString(QUERY_ALERT_PICTURE);
    }

    public void setAlertPicture(String alertPicture) {
        setQueryString(QUERY_ALERT_PICTURE, alertPicture);
    }

    public void setStartId(int startId) {
        setQuery(QUERY_START_ID, startId);
    }

    public int getStartId() {
        return getQueryInt(QUERY_START_ID);
    }

    public void setStartSearch(boolean startSearch) {
        setQuery(QUERY_START_SEARCH, startSearch);
    }

    public boolean getStartSearch() {
        return getQueryBoolean(QUERY_START_SEARCH);
    }

    public boolean isAlertBackgroundEnabled(){
        return getQueryBoolean(QUERY_ALERT_BACKGROUND);
    }

    public void setAlertBackgroundEnabled(boolean isAlertBackgroundEnabled){
        setQueryFlag(QUERY_ALERT_BACKGROUND, isAlertBackgroundEnabled);
    }
    public void setInterstitialVideoUri(String uri){
        setQueryString(QUERY_INTERSTITIAL_VIDEO_URI, uri);
    }

    public void setInterstitialImageUri(String uri){
        setQueryString(QUERY_INTERSTITIAL_IMAGE_URI, uri);
    }

    public String getInterstitialImageUri() {
        return getQueryString(QUERY_INTERSTITIAL_IMAGE_URI);
    }

    public String getInterstitialVideoUri() {
        return getQueryString(QUERY_INTERSTITIAL_VIDEO_URI);
    }

    public void setRedirect(URI uri){
        // Stored as the URI's text; specialReplace uses it to keep the link an interstitial should
        // return to.
        setQueryString(QUERY_REDIRECT, uri.toString());
    }

    public URI getRedirect(){
        return getQueryURI(QUERY_REDIRECT);
    }

    private URI getQueryURI(String key){
        // Parses whatever text getQueryString returns, which is "" when no redirect is set.
        return URI.create(getQueryString(key));
    }
    public boolean isValidScreen(){
        // True when a class name is registered or copied for this path, whether or not that class
        // can actually be loaded.
        return !TextUtils.isEmpty(mClassName);
    }
    public boolean isSkipButtonHidden() {
        return getQueryBoolean(QUERY_INTERSTITIAL_HIDE_SKIP);
    }

    public int getInterstitialDuration() {
        // Returns -1 when no duration is given.
        return getQueryInt(QUERY_INTERSTITIAL_DURATION);
    }
}
