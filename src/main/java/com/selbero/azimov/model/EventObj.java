/*
 * Shared base for event-like records on top of DataObject: it resolves a header layout from a
 * stored string, maps original serials to local serials with one SQL query, and routes media
 * playback and detail navigation. Subclasses supply the category table, related rows and parent
 * reference. In the media path, quickPlayMedia gathers "videos" and "music" data-extension rows
 * into MediaLink entries. It then plays the only entry, or shows a chooser, and quickPlayMediaLink
 * dispatches to quickPlayVideo or quickPlayMusic before logging analytics and a game action. For
 * details, the "CONFIG_force_detail_event_view" setting (default false) chooses between Event and
 * Index screens.
 */
package com.selbero.azimov.model;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.game.GameActionType;
import com.selbero.azimov.game.GameApi;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.PlayUrl;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.YouTubeUtility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class EventObj extends DataObject {

    /**
     * Each constant carries an int code and a text name. Both lookups fall back to SQUARE on
     * unknown input, so callers never receive null.
     */
    public enum HeaderType {
        SQUARE(1, "square"), WIDE(2, "wide");
        public final int value;
        public final String name;

        HeaderType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Get from value
         * @param value value
         * @return enum value found, or SQUARE if none matches
         */
        public static HeaderType fromValue(int value) {
            // Linear scan over the constants: 2 gives WIDE, while 5 or 0 falls through to SQUARE.
            for(HeaderType t : values()) {
                if(t.value == value) {
                    return t;
                }
            }

            return HeaderType.SQUARE;
        }

        /**
         * Get from name
         * @param name name
         * @return value found, or SQUARE if none matches
         */
        public static HeaderType fromName(String name) {
            for(HeaderType t : values()) {
                // The match is exact and case-sensitive: "wide" gives WIDE, but "Wide" or a null
                // name gives SQUARE.
                if(t.name.equals(name)) {
                    return t;
                }
            }

            return HeaderType.SQUARE;
        }
    }

    /**
     * Get category table name
     * @return category table name
     */
    public abstract String getCategoryTableName();

    /**
     * Get cursor of categories
     * @return Cursor of categories
     */
    @Deprecated
    public abstract Cursor categories();

    /**
     * Get cursor of related events or indices
     * @return related events
     */
    public abstract Cursor relatedCursor();

    /**
     * Get related events or indices
     * @return related events
     */
    public abstract String related();

    /**
     * Get header type
     * @return type
     */
    public HeaderType tblHeaderType() {
        // The raw column may hold either the numeric code or the text name, and getHeaderType
        // accepts both.
        String headerTypeString = getString("tbl_header_type");
        return getHeaderType(headerTypeString);
    }

    /**
     * Get header type
     * @return header type
     */
    public static HeaderType getHeaderType(String headerTypeString) {
        // Null or empty input keeps this SQUARE default.
        HeaderType type = HeaderType.SQUARE;

        if(TextUtils.isEmpty(headerTypeString)==false) {
            // Digits are read as a code, anything else as a name: "2" is parsed and gives WIDE,
            // and "wide" also gives WIDE through fromName.
            if(TextUtils.isDigitsOnly(headerTypeString)) {
                int value = Integer.parseInt(headerTypeString);
                type = HeaderType.fromValue(value);
            } else {
                type = HeaderType.fromName(headerTypeString);
            }
        }

        return type;
    }

    public EventObj(long serial, String tblName) {
        super(serial);
    }

    /**
     * Get name
     * @param table Table name
     * @param refSerial ref serial
     * @return the name found
     */
    public static String getName(String table, int refSerial) {
        // Only the exact string "event" selects Event; any other table name is looked up as an
        // Index.
        if(table.equals("event")) {
            return new Event(refSerial).name();
        }
        return new Index(refSerial).name();
    }

    public abstract int parentRef();

    /**
     * get description
     * @return description text
     */
    public String description() {
        return getDataExtensionByKey("description");
    }

    /**
     * Get youtube link
     * @param context Context
     * @return link
     */
    public String youtube_link(Context context) {
        return getDataExtensionByKey("videos");
    }

    /**
     * Builds a comma-separated IN list of escaped original serials, skipping null or empty
     * entries, and collects the matching local serials from tableName. For example {"A1", "",
     * "B2"} becomes IN ('A1','B2'). The result is empty when no usable input or no row matches,
     * and the set drops repeated serials.
     */
    public static HashSet<Integer> getSerialsFromOriginalSerials(String[] originalSerials, String tableName) {
        HashSet<Integer> serialSet = new HashSet<Integer>();
        String range = "";
        for (String orig : originalSerials) {
            if (!TextUtils.isEmpty(orig)) {
                if (TextUtils.isEmpty(range)) {
                    // sqlEscapeString wraps the value in single quotes and doubles any embedded
                    // quote, so each entry is a string literal in the query.
                    range = DatabaseUtils.sqlEscapeString(orig);
                } else {
                    range += "," + DatabaseUtils.sqlEscapeString(orig);
                }
            }
        }
        // When every input was empty, no query runs and the empty set is returned.
        if (!TextUtils.isEmpty(range)) {
            String sqlQuery = "SELECT serial FROM " + tableName + " WHERE original_serial IN (" + range + ")";
            Cursor cursor = Database.getDB().query(sqlQuery);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    do {
                        // Column 0 is the selected serial, read as an int.
                        serialSet.add(cursor.getInt(0));
                    } while (cursor.moveToNext());
                }
            }
            // Closed only after all rows are read, whether or not any matched.
            if (null != cursor) {
                cursor.close();
            }
        }
        return serialSet;
    }

    /**
     * File suffixes that quickPlayMusic hands to the in-app player instead of a web page.
     */
    private static String[] MEDIA_POSTFIXS = { ".mp3", ".m4a" };

    /**
     * Get music link
     * @param context Context
     * @return the music link
     */
    public String music_link(Context context) {
        return getDataExtensionByKey("music");
    }

    /**
     * Has media?
     */
    public boolean hasMedia(Context context) {
        // True when at least one of the video or music links is non-empty.
        return hasMedia(youtube_link(context), music_link(context));
    }

    /**
     * Has media?
     */
    public static boolean hasMedia(String youtube_link, String music_link) {
        return !(TextUtils.isEmpty(youtube_link)
                && TextUtils.isEmpty(music_link));
    }

    /**
     * Launch playback of Google Play link (if possible)
     * @param context Context
     * @param googleplayLink Play link
     */
    public static void playGooglePlayLink(Context context, String googleplayLink) {
        // Takes the launch intent of the music app package and turns it into an ACTION_VIEW on the
        // link. If the package has no launch intent, or starting it fails with
        // ActivityNotFoundException, the store page for that package opens instead.
        Intent messageIntent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.music");
        if (null != messageIntent) {
            messageIntent.setData(Uri.parse(googleplayLink));
            messageIntent.setAction(android.content.Intent.ACTION_VIEW);
            try {
                context.startActivity(messageIntent);
            } catch (ActivityNotFoundException ifplaymusicisnotinstalled) {
                Util.openInMarket(context, "com.google.android.music");
            }
        } else {
            Util.openInMarket(context, "com.google.android.music");
        }
    }

    /**
     * Quick-play the event media
     */
    public void quickPlayMedia(final FragmentActivity activity) {
        // The list is final so the dialog listener below can index into it after this method
        // returns.
        final List<MediaLink> mediaLinks = new ArrayList<MediaLink>();

        String[] mediaLinksDataExtensionKeys = { "videos", "music" };
        for (String mediaLinksDataExtensionKey : mediaLinksDataExtensionKeys) {
            // Runs one query per key. Column 4 is the preferred link with column 1 as fallback,
            // column 2 is the title and column 8 is the data-extension serial.
            Cursor cursor = Database.getDB(activity).query(getDataExtensionsByKeySqlQuery(mediaLinksDataExtensionKey));
            while (cursor.moveToNext()) {
                String link = cursor.getString(4);
                if (TextUtils.isEmpty(link)) {
                    link = cursor.getString(1);
                }
                String title = cursor.getString(2);
                // An empty title gets a localized default that depends on the key: Play_Video for
                // videos, Listen for music.
                if (TextUtils.isEmpty(title)) {
                    if (mediaLinksDataExtensionKey.equals("videos")) {
                        title = activity.getString(R.string.Play_Video);
                    } else if (mediaLinksDataExtensionKey.equals("music")) {
                        title = activity.getString(R.string.Listen);
                    }
                }

                long dataExtSerial = cursor.getLong(8);

                mediaLinks.add(new MediaLink(link, title, mediaLinksDataExtensionKey, dataExtSerial));
            }
            cursor.close();
        }

        // Exactly one link plays at once. Zero or several links both go to the chooser dialog, so
        // an empty result still opens one with no rows.
        if (mediaLinks.size() == 1) {
            quickPlayMediaLink(activity, mediaLinks.get(0));
        } else {
            new AlertDialog.Builder(activity).setAdapter(new MediaLink.MediaLinkAdapter(activity, mediaLinks), new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int index) {
                    // The adapter is built from this same list, so the clicked row index selects
                    // the matching MediaLink.
                    MediaLink mediaLink = mediaLinks.get(index);
                    quickPlayMediaLink(activity, mediaLink);
                }
            }).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    /**
     * Dispatches on the data-extension key. Only "videos" and "music" are acted on, and these are
     * the only keys quickPlayMedia produces.
     */
    private void quickPlayMediaLink(FragmentActivity activity, MediaLink mediaLink) {

        String mediaLinkDataExtensionKey = mediaLink.getDataExtensionKey();
        String mediaLinkUrl = mediaLink.getLink();
        if (mediaLinkDataExtensionKey.equals("videos")) {
            quickPlayVideo(activity, mediaLinkUrl);
            // Analytics and the game action are fired right after playback starts, with the link
            // as the label.
            AnalyticsUtils.getInstance().trackEvent("", "Quickplay Video", mediaLinkUrl, 0);
            GameApi.getInstance().triggerActionWithDataExt(GameActionType.DETAIL_VIDEO, this, mediaLinkUrl);

        } else if (mediaLinkDataExtensionKey.equals("music")) {
            quickPlayMusic(activity, mediaLinkUrl, this.name(),null);
            AnalyticsUtils.getInstance().trackEvent("", "Quickplay Audio", mediaLinkUrl, 0);
            GameApi.getInstance().triggerActionWithDataExt(GameActionType.DETAIL_AUDIO, this, mediaLinkUrl);
        }
    }

    /**
     * Playback of set music link
     * @param activity Activity
     * @param musicLink Link, mp3 or web page
     */
    public static void playMusicLink(FragmentActivity activity, String musicLink) {
        // The ".mp3" check is case-sensitive. ".m4a" and every other link open as a web page here,
        // unlike quickPlayMusic.
        if(musicLink.endsWith(".mp3")) {
            Util.mp3_intent(activity,musicLink,"Play music in:");
        } else {
            Util.OpenWebSite.with(activity,musicLink).open();
        }
    }

    /**
     * Launch quick-play music
     * @param activity Activity
     * @param musicLink link to open
     */
    public static void quickPlayMusic(FragmentActivity activity, String musicLink, String title, View.OnClickListener onCloseListener) {
        boolean couldNotPlay = true;
        // A link ending in a listed suffix is posted on the bus as a PlayUrl for in-app playback;
        // at most one suffix can match.
        for(String postFix : MEDIA_POSTFIXS) {
            if(musicLink.endsWith(postFix)) {
                BusProvider.post(new PlayUrl(musicLink));
                couldNotPlay = false;
            }
        }
        // No known audio suffix matched, so the link opens in the in-app web view.
        if(couldNotPlay) {
            Util.OpenWebSite.with(activity,musicLink).open();
        }
    }

    /**
     * Quick play of video
     * @param activity Activity ref
     * @param videoLink link
     */
    public static void quickPlayVideo(FragmentActivity activity, String videoLink) {
        // Nothing happens unless NetworkUtil reports a connection.
        if (NetworkUtil.internetConnectedOrCrouton(activity)) {
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // With the setting on and music volume at 0, volume is raised to 15% of max,
            // truncated: a max of 15 gives 2. Flag 0 shows no volume UI.
            if (Settings.getBoolean("CONFIG_ignore_mute_button", false) && am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * .15), 0);
            }
            // The substring "youtu" covers both youtube.com and youtu.be links. Channel and user
            // pages skip the YouTube path and fall to the last branch.
            if (videoLink.contains("youtu") && !videoLink.contains("channel") && !videoLink.contains("user")) {
                // If the YouTube launch returns false, the link opens in a web view without an
                // action bar.
                if(YouTubeUtility.launchYoutubeAPI(activity, videoLink) == false) {
                    Util.OpenWebSite.with(activity,videoLink).setNoActionBar().open();
                }
            } else if (videoLink.contains("vimeo")){
                Pattern pattern = Pattern.compile("https?:\\/\\/vimeo\\.com\\/(\\d+)(\\/)*");
                Matcher matcher = pattern.matcher(videoLink);
                if (matcher.find()) {
                    StringBuilder vimeoPlayerLink = new StringBuilder();
                    vimeoPlayerLink.append("http://player.vimeo.com/video/");
                    vimeoPlayerLink.append(matcher.group(1));
                    vimeoPlayerLink.append("?player_id=player_xomo&autoplay=1&portrait=0");

                    // The default display's pixel height and width are appended as maxheight and
                    // maxwidth for the embedded player.
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    WindowManager wManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wManager.getDefaultDisplay();
                    display.getMetrics(displayMetrics);

                    vimeoPlayerLink.append("&maxheight=");
                    vimeoPlayerLink.append(displayMetrics.heightPixels);
                    vimeoPlayerLink.append("&maxwidth=");
                    vimeoPlayerLink.append(displayMetrics.widthPixels);

                    Util.OpenWebSite.with(activity, vimeoPlayerLink.toString()).setNoActionBar().setForceLandscape(true).open();
                }
            } else {
                Util.OpenWebSite.with(activity,videoLink).setNoActionBar().setForceLandscape(true).open();
            }
        }
    }

    /**
     * Launch details page from event serial
     * @param eventSerial event serial to launch
     */
    public static void launchDetailsPageFromEventSerial(long eventSerial) {

        Event event = new Event(eventSerial);

        // The details switch happens through ReplaceInfoUtil with an Event built from the serial.
        ReplaceInfoUtil.post(event);
    }

    /**
     * Is get launching event details page?
     * Will try to heuristically figure out if the
     * referring index page is mostly about the event
     * referenced or if it could have been launched by
     * the event.
     * @return true if launching event (show event)
     */
    protected static boolean isLaunchingEventDetails(long eventSerial, long indexSerial) {
        // With no referring index (serial 0 or less), the event is shown. Otherwise the event is
        // shown only when the speaker-count query setting exists and Event.hasSpeakers reports
        // speakers for this event.
        if(indexSerial>0) {
            // Show event details page
            String speakerCount = Settings.getString("get_speakers_count_query");
            if(speakerCount!=null) {
                if(Event.hasSpeakers(speakerCount,eventSerial)) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Launch details page from event serial
     * @param eventSerial event serial to launch
     */
    public static void launchDetailsDialogFragment(long eventSerial) {
        // The setting defaults to false, so the Index view is used unless it is explicitly
        // enabled.
        boolean mEventScreenEnabled = Settings.getBoolean("CONFIG_force_detail_event_view", false);
        if(mEventScreenEnabled) {
            Event.launchDetailsDialogFragment(eventSerial);
        } else {
            // Show index view
            Index.launchDetailsDialogFragmentFromEventSerial(eventSerial);
        }
    }

    /**
     * Get details bundle
     * @param eventSerial Event serial to use
     * @return the bundle
     */
    public static Bundle getDetailsBundle(long eventSerial) {
        // Reads the same setting as launchDetailsDialogFragment, so the bundle matches the screen
        // that would be launched.
        boolean mEventScreenEnabled = Settings.getBoolean("CONFIG_force_detail_event_view", false);
        return mEventScreenEnabled
                ? Event.getEventDetailBundle(eventSerial)
                : Index.getIndexDetailBundleFromEventSerial(eventSerial);
    }
}
