/*
 * Wraps the Facebook Android SDK `Session` API to read the signed-in user's Graph profile, friends
 * and picture URLs, and to open share and invite dialogs. Each public action builds a `Runnable`
 * holding the real request and hands it to `runOrLogin`. When the active session is open,
 * `runOrLogin` posts the work to the UI thread; otherwise it launches `FacebookLoginActivity` and
 * waits on the Otto bus for an `OnFacebookLogin` event. The singleton keeps one pending login
 * listener in `mListener`: `login` sets it and registers on the bus, and `onFacebookLogin`
 * unregisters, reports the result and clears it. Graph results arrive asynchronously through the
 * caller's listener interfaces, and the id and email lookup also caches profile fields in
 * `PrefsGlobal`'s shared preferences.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.FacebookDialogActivity;
import com.selbero.azimov.FacebookLoginActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnFinishResultListener;
import com.selbero.azimov.interfaces.OnFriendsResultListener;
import com.selbero.azimov.interfaces.OnSocialNetworkProfileListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.Elrozo;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacebookApi {

    private static final String TAG = "FacebookApi";
    /**
     * Prepended to every Graph user id that this class stores or hands out as a friend id, so id
     * "42" becomes "fb:::42"; picture URLs are built from the bare id instead.
     */
    public static final String SOCIAL_NETWORK_ID_PREFIX = "fb:::";
    /**
     * the instance of FacebookApi
     */
    protected static FacebookApi INSTANCE = null;
    /**
     * the listener requesting final status
     */
    private OnFinishListener mListener;

    /**
     * returns an singleton instance
     *
     * @return the instance
     */
    public static FacebookApi getInstance() {
        // Created lazily on the first call and reused afterwards, so `mListener` is shared by
        // every caller.
        if (INSTANCE == null) {
            INSTANCE = new FacebookApi();
        }

        return INSTANCE;
    }

    /**
     * protected constructor
     */
    protected FacebookApi() {
    }

    /**
     * With no status callback, this overload never starts an interactive login; it can only reopen
     * a token the SDK has cached.
     */
    public Session getFacebookSession(Activity activity) {
        return getFacebookSession(activity, null);
    }

    /**
     * Returns the active session when it is already open. Otherwise it builds a new session with
     * the app id from `Settings` and acts on the state the builder leaves. With a cached token
     * (`CREATED_TOKEN_LOADED`) and no callback, it opens silently. In plain `CREATED`, it opens
     * with a login request only when a callback is given. The result can still be unopened, for
     * example `CREATED` with no callback, so callers must check `isOpened`.
     */
    public Session getFacebookSession(Activity activity,
                                      Session.StatusCallback statusCallback) {

        Session session = Session.getActiveSession();

        if (session == null || !session.isOpened()) {

            session = new Session.Builder(activity)
                    .setApplicationId(
                            Settings.getString("AUTH_facebook_app_id")).build();
            session.addCallback(statusCallback);
            // A cached token with no callback is reopened with a null request, which needs no UI;
            // a cached token with a callback falls through both branches and stays unopened.
            if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) && statusCallback == null) {
                Session.setActiveSession(session);
                session.openForRead(null);
            } else if (SessionState.CREATED.equals(session.getState())) {

                // Made active even without a callback, so later `Session.getActiveSession` calls
                // in the request runnables see this instance.
                Session.setActiveSession(session);

                if (statusCallback != null) {
                    Session.OpenRequest openRequest = new Session.OpenRequest(activity);
                    openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                    // Only the email permission is requested, which is what
                    // `getFacebookIdAndEmail` reads from the Graph user.
                    openRequest.setPermissions("email");
                    // the first time we want to try deep link on the facebook
                    // app if available.
                    openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                    openRequest.setCallback(statusCallback);
                    session.openForRead(openRequest);
                }
            }
        }

        return session;
    }

    /**
     * When both the id and email preferences already exist, reports success at once with no
     * network call. Otherwise it fetches /me after `runOrLogin`. It reports true once a user comes
     * back and prefs are available, even if no editor was obtained, and false when the user or
     * prefs are missing. A failed or cancelled login reaches the same listener with whatever value
     * the login returned.
     */
    public void getFacebookIdAndEmail(final Activity activity, final OnFinishListener onFinishListener) {

        if (PrefsGlobal.getInstance().contains("Sync_social_network_id")
                && PrefsGlobal.getInstance().contains("Sync_social_network_email")) {
            onFinishListener.onFinish(true);
        } else {

            Runnable work = new Runnable() {
                public void run() {
                    Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
                        public void onCompleted(GraphUser user, Response response) {

                            if (user != null && PrefsGlobal.getInstance() != null && PrefsGlobal.getInstance().getSharedPrefs() != null) {

                                SharedPreferences.Editor editor = PrefsGlobal.getInstance().getSharedPrefs().edit();

                                if (editor != null) {

                                    // The email property may be absent, for instance if the
                                    // permission was declined; null is then written as the stored
                                    // value.
                                    Object emailObj = user.getProperty("email");
                                    // The id is stored prefixed, e.g. "fb:::42", while both
                                    // picture URLs use the bare "42".
                                    editor
                                        .putString("Sync_social_network_id", SOCIAL_NETWORK_ID_PREFIX + user.getId())
                                        .putString("Sync_social_network_email", emailObj != null ? emailObj.toString() : null)
                                        .putString("Sync_social_network_first_name", user.getFirstName())
                                        .putString("Sync_social_network_last_name", user.getLastName())
                                        .putString("external_user_profile_name", user.getName())
                                        .putString("external_user_picture_url", getProfileThumbnailUrl(user.getId()))
                                        .putString("external_user_picture_big_url", getProfilePictureUrl(user.getId()))
                                        .commit();
                                }
                                onFinishListener.onFinish(true);
                            } else {
                                onFinishListener.onFinish(false);
                            }
                        }
                    }).executeAsync();
                }
            };

            runOrLogin(activity, onFinishListener, work);
        }
    }

    /**
     * Maps app profile keys to Graph property names. Most are identical, but "bio" is read from
     * "summary" and "facebook" from "link". The two picture entries are overwritten with built
     * URLs after lookup, so their Graph values never survive.
     */
    private static Map<String, String> getKeyMapping() {
        HashMap<String, String> keyMap = new HashMap<String, String>();
        keyMap.put("first_name", "first_name");
        keyMap.put("last_name", "last_name");
        keyMap.put("picture_url", "picture_url");
        keyMap.put("picture_big_url", "picture_big_url");
        keyMap.put("bio", "summary");
        keyMap.put("facebook", "link");
        keyMap.put("website", "website");
        return keyMap;
    }

    /**
     * Retrieves the current user's facebook profile.
     */
    public void getFacebookProfile(final Activity activity, final OnSocialNetworkProfileListener onSocialNetworkProfileListener) {

        Runnable work = new Runnable() {
            public void run() {
                Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
                    public void onCompleted(GraphUser user, Response response) {

                        if (user != null) {

                            Map<String, String> keyMap = getKeyMapping();
                            Map<String, String> map = new HashMap<String, String>();

                            // Only properties with a non-null Graph value are copied, so a missing
                            // field is left out of the result rather than mapped to null.
                            for (Map.Entry<String, String> mapEntry : keyMap.entrySet()) {

                                String key = mapEntry.getKey();
                                String graphKey = mapEntry.getValue();

                                Object value = user.getProperty(graphKey);
                                if (value != null) {
                                    map.put(key, value.toString());
                                }
                            }

                            String id = user.getId();

                            // Both picture keys come from `getKeyMapping`, so these URLs are
                            // always set from the user id and replace any value copied in the
                            // loop.
                            if (keyMap.containsKey("picture_url")) {
                                map.put("picture_url", getProfileThumbnailUrl(id));
                            }
                            if (keyMap.containsKey("picture_big_url")) {
                                map.put("picture_big_url", getProfilePictureUrl(id));
                            }

                            onSocialNetworkProfileListener.onSocialNetworkProfileSuccess(map);
                        } else {
                            onSocialNetworkProfileListener.onSocialNetworkProfileFail(null);
                        }
                    }
                }).executeAsync();
            }
        };

        // Only an explicit false counts as a cancel; a null login result leaves the profile
        // listener uncalled.
        OnFinishListener cancelListener = new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                if (success != null && !success) {
                    onSocialNetworkProfileListener.onSocialNetworkProfileCancel();
                }
            }
        };

        runOrLogin(activity, cancelListener, work);
    }

    public void importPictureUrl(
            final Activity activity,
            final OnFinishResultListener<Pair<String, String>> onFinishResultListener) {

        Runnable work = new Runnable() {
            public void run() {
                Request.newMeRequest(Session.getActiveSession(),
                        new Request.GraphUserCallback() {
                            public void onCompleted(GraphUser user, Response response) {

                                if (user != null) {
                                    String id = user.getId();
                                    String thumbnailUrl = getProfileThumbnailUrl(id);
                                    String largeUrl = getProfilePictureUrl(id);
                                    onFinishResultListener.onFinish(true, new Pair<String, String>(thumbnailUrl, largeUrl));
                                } else {
                                    onFinishResultListener.onFinish(false, null);
                                }
                            }
                        }).executeAsync();
            }
        };
        // Passes the login result through unchanged, which is false or null here, together with a
        // null pair.
        OnFinishListener cancelListener = new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                // either the login failed, or user has canceled
                onFinishResultListener.onFinish(success, null);
            }
        };

        runOrLogin(activity, cancelListener, work);
    }

    /**
     * runs the given function if there is a valid {@link Session}. If there isn't a
     * valid {@link Session}, then displays the login view. If the user succeeds in logging in, then the
     * runnable will be called.
     */
    public void runOrLogin(Activity activity, final OnFinishListener onFailedOrCancel, final Runnable runnable) {

        // This call may silently reopen a cached token; only a session still unopened afterwards
        // triggers the login activity.
        Session session = getFacebookSession(activity);

        if (session == null || !session.isOpened()) {
            // this is before the asyncSession is opened, so first login.
            // and call the run when complete.
            login(activity, new OnFinishListener() {

                @Override
                public void onFinish(Boolean success) {

                    // Only `Boolean.TRUE` runs the work. It runs inside the bus callback rather
                    // than through `Util.runOnUiThread`. A null or false result goes to
                    // `onFailedOrCancel` when one was supplied, and is dropped otherwise.
                    if (success != null && success) {
                        // call the completed request
                        runnable.run();
                    } else if (onFailedOrCancel != null) {
                        // the user cancelled
                        onFailedOrCancel.onFinish(success);
                    }
                }
            });
        } else {
            // this is while authenticated
            // this is without it, and immediately call the run.
            Util.runOnUiThread(activity, runnable);
        }
    }

    /**
     * Loads the user's friends. Each Graph user becomes a `ShareMySchedule.Friend` with the
     * prefixed id, display name and both picture sizes. A null list, or an explicit false from
     * login, is reported through `onFriendsResultFail` with null.
     */
    public void getFbFriends(Activity activity, final OnFriendsResultListener listener) {

        Runnable work = new Runnable() {
            public void run() {
                Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {

                    @Override
                    public void onCompleted(List<GraphUser> users, Response response) {
                        if (users != null) {
                            // Presized to the Graph result count, since exactly one `Friend` is
                            // added per user.
                            ArrayList<ShareMySchedule.Friend> friends = new ArrayList<ShareMySchedule.Friend>(users.size());

                            for (GraphUser user : users) {
                                String id = SOCIAL_NETWORK_ID_PREFIX + user.getId();
                                String name = user.getName();
                                String profilePictureUrl = getProfileThumbnailUrl(user.getId());
                                String profilePictureBigUrl = getProfilePictureUrl(user.getId());
                                friends.add(new ShareMySchedule.Friend(
                                        id,
                                        name,
                                        profilePictureUrl,
                                        profilePictureBigUrl));
                            }
                            listener.onFriendsResultLoad(friends);
                        } else {
                            listener.onFriendsResultFail(null);
                        }
                    }
                }).executeAsync();
            }
        };


        OnFinishListener cancelListener = new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                if (success != null && !success) {
                    listener.onFriendsResultFail(null);
                }
            }
        };
        runOrLogin(activity, cancelListener, work);
    }

    /**
     * Takes the share texts and picture URL from the data object; an empty or null link falls back
     * to the `info_website_url` setting.
     */
    public void shareViaFacebook(Activity activity, DataObject dataObject) {
        String name = dataObject.getFacebookTitle(activity);
        String link = dataObject.getFacebookLink(activity);
        String caption = dataObject.getFacebookCaption(activity);
        String description = dataObject.getFacebookMessage(activity);
        String picture = dataObject.buildSharePictureUrl(activity);

        if (TextUtils.isEmpty(link)) {
            link = Settings.getString("info_website_url");
        }

        shareViaFacebook(activity, name, link, caption, description, picture);
    }


    /**
     * Shares the app itself with no caption; the subject and body settings default to empty
     * strings before `ShareUtil` formatting.
     */
    public void shareAppViaFacebook(Activity activity) {

        String link = Settings.getString("info_website_url");
        String description = ShareUtil.formatSettingsValues(Settings
                .getString("info_info_tellafriend_facebook_body", ""));
        String name = ShareUtil.formatSettingsValues(Settings.getString(
                "info_info_tellafriend_facebook_subject", ""));

        String picUrl = DataObject.buildShareAppPictureUrl(activity);
        shareViaFacebook(activity, name, link, null,
                description, picUrl);
    }

    private static String formatFacebookParamLink(String url) {
        // a bare scheme means there is no link, so the link should be empty
        if (!TextUtils.isEmpty(url) && url.equals("http://")) {
            url = "";
        }

        // otherwise, it needs to start with a scheme
        if (!TextUtils.isEmpty(url)
                && !(url.startsWith("http://") || url.startsWith("https://"))) {
            url = "http://" + url;
        }
        return url;
    }

    /**
     * Formatting and the intent are built inside the runnable, so they happen only after a session
     * is open. The texts travel as extras to `FacebookDialogActivity`. No failure listener is
     * passed, so a failed login ends silently.
     */
    public void shareViaFacebook(final Activity activity, final String name, final String link,
                                 final String caption, final String description, final String picture) {

        Runnable work = new Runnable() {
            public void run() {
                String formattedLink = formatFacebookParamLink(link);
                String formattedPicture = formatFacebookParamLink(picture);
                Intent myIntent = new Intent(activity, FacebookDialogActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("name", name);
                myIntent.putExtra("caption", caption);
                myIntent.putExtra("description", description);
                myIntent.putExtra("link", formattedLink);
                myIntent.putExtra("picture", formattedPicture);
                activity.startActivity(myIntent);
            }
        };

        runOrLogin(activity, null, work);
    }

    public void inviteFriends(final Activity activity, final ShareMySchedule.Friend preSelectedFriend) {

        Runnable work = new Runnable() {
            public void run() {

                // The `Settings` value overrides the bundled string resource, and the event-name
                // placeholder is filled with the app name.
                String message = Settings.getString("SEMANTICS_share_my_sched_invite_body", activity.getString(R.string.share_my_sched_invite_body));

                if (message.contains("{:INFO_event_name:}")) {
                    message = message.replace("{:INFO_event_name:}", activity.getString(R.string.app_name));
                }

                Bundle params = new Bundle();
                params.putString("message", message);
                // Without a preselected friend, no "to" entry is set and the requests dialog opens
                // with no recipient filled in.
                if (preSelectedFriend != null) {
                    String id = preSelectedFriend.getOriginalId();
                    params.putString("to", id);

                }

                WebDialog requestsDialog = (
                        new WebDialog.RequestsDialogBuilder(activity,
                                Session.getActiveSession(),
                                params))
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete(Bundle values,
                                                   FacebookException error) {
                                // A `FacebookOperationCanceledException` and a completed dialog
                                // without a "request" id both toast "Request cancelled". Any other
                                // error toasts "Network Error", and a returned request id toasts
                                // "Request sent".
                                if (error != null) {
                                    if (error instanceof FacebookOperationCanceledException) {
                                        Toast.makeText(activity.getApplicationContext(),
                                                "Request cancelled",
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(activity.getApplicationContext(),
                                                "Network Error",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    final String requestId = values.getString("request");
                                    if (requestId != null) {
                                        Toast.makeText(activity.getApplicationContext(),
                                                "Request sent",
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(activity.getApplicationContext(),
                                                "Request cancelled",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                        })
                        .build();
                requestsDialog.show();
            }
        };
        runOrLogin(activity, null, work);
    }


    /**
     * Builds the schedule-invite share: the link template's pid placeholder is replaced by
     * `Model.getPid()`, the title and body placeholders by the app name, and the app name is
     * passed as the caption. Posting then follows the same login-then-dialog path as the other
     * shares.
     */
    public void postShareMySchedule(Activity activity, OnFinishListener onFinishListener) {

        // start with the link
        String link = Settings.getString("INFO_share_my_schedule_invite_url", "http://live.example/app/{:INFO_pid:}");

        if (link.contains("{:INFO_pid:}")) {
            link = link.replace("{:INFO_pid:}", Model.getPid());
        }

        String title = Settings.getString("SEMANTICS_share_my_sched_invite_subject", activity.getString(R.string.share_my_sched_invite_subject));

        if (title.contains("{:INFO_event_name:}")) {
            title = title.replace("{:INFO_event_name:}", activity.getString(R.string.app_name));
        }

        String description = Settings.getString("SEMANTICS_share_my_sched_invite_body", activity.getString(R.string.share_my_sched_invite_body));

        if (description.contains("{:INFO_event_name:}")) {
            description = description.replace("{:INFO_event_name:}", activity.getString(R.string.app_name));
        }

        String imagePrefix = activity.getString(R.string.app_name);

        // open the facebook share dialog
        shareViaFacebook(activity,
                title,
                link,
                imagePrefix,
                description,
                EventObj.buildShareAppPictureUrl(activity));

    }

    /**
     * Holds the listener until the bus event arrives. Registering before starting the activity
     * ensures `onFacebookLogin` is subscribed when the result is posted. `FLAG_ACTIVITY_NEW_TASK`
     * is required because the context need not be an Activity.
     */
    private void login(final Context context, OnFinishListener listener) {
        this.mListener = listener;
        BusProvider.getInstance().register(this);
        Intent myIntent = new Intent(context,
                FacebookLoginActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
    }

    /**
     * the onfacebooklogin being received from the login activity, unregister
     * ourselves
     *
     * @param onLogin
     */
    @Subscribe
    public void onFacebookLogin(OnFacebookLogin onLogin) {
        // Unregistering first means each registration from `login` receives one login result.
        BusProvider.getInstance().unregister(this);

        Elrozo elrozo = Elrozo.getInstance(Controller.getInstance().getApplicationContext());

        // Hands the active session's current access token to `Elrozo` under the
        // "profile.facebook_access_token" event key.
        elrozo.setEvent("profile.facebook_access_token", Session.getActiveSession().getAccessToken());

        // The listener is cleared after use so a later login event cannot call back into an
        // earlier caller.
        mListener.onFinish(onLogin.getSuccess());
        mListener = null;
    }

    /**
     * Acts only on an open session. Clearing the token information means the next
     * `getFacebookSession` cannot take the cached-token path and will need a fresh login.
     */
    public void logout() {
        Session session = Session.getActiveSession();

        if (session != null && session.isOpened()) {
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Bus event carrying the login outcome; the Boolean may be null, which `runOrLogin` treats
     * like failure.
     */
    public static class OnFacebookLogin {
        Boolean mSuccess;

        public OnFacebookLogin(Boolean success) {
            this.mSuccess = success;
        }

        public Boolean getSuccess() {
            return mSuccess;
        }
    }

    public static String getProfileThumbnailUrl(String id) {
        return "https://graph.facebook.com/" + id + "/picture?type=square";
    }

    /**
     * Same URL form with type=large, used wherever a bigger picture is stored beside the square
     * thumbnail.
     */
    public static String getProfilePictureUrl(String id) {
        return "https://graph.facebook.com/" + id + "/picture?type=large";
    }
}
