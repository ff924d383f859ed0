package com.selbero.azimov.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays YouTube videos in the YouTube app.
 */
public class YouTubeUtility {

    private static final String TAG = YouTubeUtility.class.getSimpleName();

    private static final Pattern VIDEO_ID = Pattern.compile(
            "(?:youtu\\.be/|[?&]v=|/embed/|/v/|/watch/)([A-Za-z0-9_-]{11})");

    /**
     * Opens the video of the link in the YouTube app
     *
     * @param url a YouTube video link (may be null)
     * @return true if the YouTube app was started, false if the link is not a video or the app is missing
     */
    public static boolean launchYoutubeAPI(Activity activity, String url) {
        if (activity == null || TextUtils.isEmpty(url) || !url.contains("youtu")) {
            return false;
        }
        Matcher matcher = VIDEO_ID.matcher(url);
        if (!matcher.find()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + matcher.group(1)));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        AnalyticsUtils.getInstance().trackPageView("/Youtube/" + url);
        activity.startActivity(intent);
        return true;
    }
}
