/*
 * Maps each account group to one cached AuthCredentials and runs AuthActions on a per-class
 * background queue. enqueue() hands an action to the queue, perform() wraps doPerform() so any
 * throwable becomes a failure on that action, and doPerform() dispatches on the action type to the
 * database updater or to favorite handling. Favorite updates either chain a registration action
 * whose result completes the original, or set the favorite degree in the object's store directly.
 * The remaining public methods are defaults for strategy, user agent, language, URL and property
 * lookups that subclasses can override.
 */
package com.pritelor.core.auth;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.AppError;
import com.pritelor.core.model.ConfigReader;
import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.KV;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.Store;
import com.pritelor.core.model.TabDefinition;
import com.pritelor.core.service.EventbaseDBUpdater;
import com.pritelor.core.util.HttpRequest;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.QueuedThread;
import com.pritelor.core.util.StringUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Authority wraps up operations involving user accounts. It keeps the stored credentials per group
 * and runs enqueued AuthActions on its own queue. Subclasses can override the strategy, credential
 * and action handling.
 */
public class Authority {

    /**
     * Guarded by synchronizing on itself, so concurrent callers for the same group share one
     * credentials instance.
     */
    private final HashMap<String, AuthCredentials> mCredentialsByGroup = new HashMap<>();
    private final QueuedThread mQueue;

    protected Authority() {

        // The queue is named from the concrete subclass, e.g. "eb.AuthorityEventbase".
        mQueue = new QueuedThread("eb." + getClass().getSimpleName());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public Auth.Strategy getDefaultLoginStrategy() {

        return Auth.Strategy.DEFAULT;
    }

    public Auth.Strategy getStrategyShareMySchedule() {

        // Config value "facebook" or "linkedin" picks that network; anything else, including null,
        // is logged and falls back to Facebook.
        String socialNetwork =  KV.CONFIG_share_my_schedule_social_network();
        if ("facebook".equals(socialNetwork)) {
            return Auth.Strategy.FACEBOOK;
        } else if ("linkedin".equals(socialNetwork)) {
            return Auth.Strategy.LINKEDIN;
        } else {
            Log.e(this, Log.currentMethodName() + " Not supported?");
            return Auth.Strategy.FACEBOOK;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public boolean supportsStrategy(Auth.Strategy method) {

        return true;
    }

    public boolean loginIsPerPid() {

        return false;
    }

    @NonNull
    public AuthCredentials currentCredentials() {

        return credentialsForPid(Model.sharedInstance().getSelectedPid());
    }

    @NonNull
    public AuthCredentials credentialsForAction(@NonNull AuthAction action) {

        return credentialsForPid(action.getAuthPid());
    }

    @NonNull
    public AuthCredentials credentialsForPid(@Nullable String pid) {

        String group;
        Context context = Auth.sharedInstance().getContext();

        if (loginIsPerPid()) {
            if (pid == null || pid.length() == 0) {
                Log.e(this, Log.currentMethodName() + ": Need a PID set");
            }
            // With per-PID login the key gets the PID appended, e.g.
            // "cid:::AuthorityEventbase:::p1"; a missing PID is logged but still used, so null is
            // concatenated as the text "null".
            group = ConfigReader.getCid(context) + ":::" + getClass().getSimpleName() + ":::" + pid;
        } else {
            group = ConfigReader.getCid(context) + ":::" + getClass().getSimpleName();
        }
        synchronized (mCredentialsByGroup) {
            AuthCredentials credentials = mCredentialsByGroup.get(group);
            if (credentials == null) {
                // The new instance is put in the map before load(), and loading happens inside the
                // lock, so no other caller sees it before it is populated.
                credentials = new AuthCredentials(group, this);
                mCredentialsByGroup.put(group, credentials);
                credentials.load();
            }
            return credentials;
        }
    }

    public void updateUserDataJso(@NonNull JSONObject obj, @NonNull AuthAction action) {

        AuthCredentials credentials = credentialsForAction(action);
        credentials.setUserData(obj.toString());
        // Saved at once, so the new user data is persisted rather than held only in memory.
        credentials.save();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Nullable
    public Authority getCustomStrategyAuthority() {

        return null;
    }

    public String getDefaultUserAgent() {

        return getClass().getSimpleName();
    }

    public String getUserDefaultLanguage() {
        return "en";
    }

    public void handleFailure(@Nullable HttpRequest request, @NonNull AuthAction action, boolean allowReauth) {

        action.failure(new AppError("Fix me"));
    }

    public boolean supports(@NonNull AuthAction action) {

        return true;
    }

    public void enqueue(@NonNull AuthAction action) {
        mQueue.enqueue(action);
    }

    // Runs the action and reports any thrown error to it as a failure.
    void perform(@NonNull AuthAction action) {

        try {
            doPerform(action);
        }
        catch(Throwable tr) {
            action.failure(new AppError("Failed", tr));
        }
    }

    protected void doPerform(@NonNull AuthAction entry) throws Exception {

        switch (entry.getType()) {
        case ACTION_DB_UPDATE: {
            ActionDBUpdate action = (ActionDBUpdate)entry;
            EventbaseDBUpdater.downloadChanges(action);
            break;
        }
        case ACTION_FAVORITE_UPDATE: {
            ActionFavoriteUpdate action = (ActionFavoriteUpdate)entry;
            updateFavorite(action);
            break;
        }
        }
    }

    public void reloginSsoBecauseServerMergesPidInProfile(String pid) {
        // no op
    }

    /**
     * A null object is ignored silently here, unlike localUpdateFavorite, which reports it as a
     * failure.
     */
    protected void updateFavorite(final ActionFavoriteUpdate action) {

        DataObject obj = action.getObj();
        if (obj == null) {
            return;
        }
        if (obj.getRegistrationRequired()) {
            // The registration's listener forwards its success flag and error to the original
            // favorite action, so that action finishes only when registration does.
            AuthAction register = new AuthAction(AuthAction.Type.ACTION_REGISTER, obj, new AuthAction.IListener() {
                @Override
                public void complete(@NonNull AuthAction registration, boolean success, @Nullable AppError error) {
                    action.handle(success, error);
                }
            });
            register.enqueue();
        } else {
            localUpdateFavorite(action);
        }
    }

    protected void localUpdateFavorite(ActionFavoriteUpdate action) {

        DataObject obj = action.getObj();
        if (obj == null) {
            action.failure(new AppError("Could not set favorite", new Throwable("Null object")));
            return;
        }
        Store store = obj.getStore();
        if (store == null) {
            action.failure(new AppError("Could not set favorite", new Throwable("Null object store")));
            return;
        }

        int targetDegree = action.getTargetDegree();
        int maxDegree = getFaveDegreeCount(obj);
        boolean toggleDegree = action.getToggle();
        // Toggling steps the current degree up and wraps to zero at the maximum: with maxDegree 3,
        // degree 2 becomes 3 and then 0, and degree 0 becomes 1.
        if (toggleDegree) {
            int degree = obj.getFavoriteDegree();
            degree++;
            if (degree >= maxDegree) {
                degree = 0;
            }
            targetDegree = degree;
        } else {
            // An explicit target must stay below the degree count; with maxDegree 3, a target of 3
            // fails here.
            if (targetDegree >= maxDegree) {
                Throwable throwable = new Throwable("Degree is out of range");
                action.failure(new AppError("Could not set favorite", throwable));
                return;
            }
        }

        int addtlPoints = 0;
        store.setFavorite(obj, targetDegree, addtlPoints, null, true);
        action.success();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public int getFaveDegreeCount(@NonNull DataObject obj) {

        // Takes the maximum from the first favorite tab that lists the object's display type; with
        // no match the configured global maximum is used.
        TabDefinition[] tabDefs = Model.sharedInstance().getFavoriteTabs();
        for (TabDefinition tabDef : tabDefs) {
            for (String type : tabDef.getTypes()) {
                if (type.equals(obj.getDetailsDisplayType())) {
                    return tabDef.getMaxFavoriteDegree();
                }
            }
        }
        return KV.CONFIG_favorite_degree_max();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Nullable
    public String stringPropertyForKey(@Nullable String key) {

        return null;
    }

    @Nullable
    public String getWebServiceUrl(String path) {

        // A relative path is prefixed with the configured API domain, e.g. "/x" becomes that
        // domain followed by "/x"; a path already starting with http is kept, and the result is
        // returned only when it is a valid URL.
        if (path != null && !StringUtil.isHttp(path)) {
            path = ConfigReader.getEventbaseApiDomain(Auth.sharedInstance().getContext()) + path;
        }
        if (StringUtil.isValidUrl(path)) {
            return path;
        }
        return null;
    }

    @Nullable
    public String getAttendeeDataExtensionsUrl() {

        return getWebServiceUrl(KV.API_attendee_data_extensions_url());
    }
}
