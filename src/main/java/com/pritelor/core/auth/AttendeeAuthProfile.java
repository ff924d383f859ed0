/*
 * A process-wide singleton that reads the signed-in attendee's profile from authentication
 * credentials. To look credentials up, it builds a throwaway database-update action for the
 * attendee database with an empty pid and asks that action for them. Only the authority is cached,
 * so each getter reads the credentials the authority returns at that moment. Most getters read the
 * user data JSON under "profile" and then "data". setProfileVisible is the one writer: it edits
 * that JSON and hands it back to the authority. Each action takes its default authority from Auth,
 * so Auth must be initialized before any call.
 */
package com.pritelor.core.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.model.EventbaseDB;
import com.pritelor.core.model.KV;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.StringUtil;

import org.json.JSONObject;

public class AttendeeAuthProfile {
    
    private static AttendeeAuthProfile sInstance = new AttendeeAuthProfile();
    
    private Authority mAuthority;
    
    public static AttendeeAuthProfile sharedInstance() {
        return sInstance;
    }
    
    @NonNull
    public Authority getAuthority() {
        // Built lazily on first use. The action's constructor takes the default authority from
        // Auth, so this cannot work before Auth.initialize.
        if ( mAuthority == null ) {
            AuthAction action = new ActionDBUpdate(
                    EventbaseDB.Type.ATTENDEE,
                    "",
                    0,
                    null,
                    null,
                    null
                    );

            mAuthority = action.getAuthority();
        }
        return mAuthority;
    }
    
    @NonNull
    public AuthCredentials getCredentials() {
        // A new action is built on each call, so credentials are requested from the authority
        // every time.
        return new ActionDBUpdate(
                EventbaseDB.Type.ATTENDEE,
                "",
                0,
                null,
                null,
                null
                ).getCredentials();
    }
    
    @Nullable
    public JSONObject getUserProfile() {
        return JsonUtil.nullJso( getCredentials().getUserDataJso(), "profile" );
    }
    
    @Nullable
    public JSONObject getUserProfileData() {
        return JsonUtil.nullJso(
                JsonUtil.nullJso( getCredentials().getUserDataJso(), "profile" ),
                "data" );
    }
    
    @SuppressWarnings( "unused" )
    @Nullable
    public String getId() {
        return JsonUtil.nullString( getCredentials().getUserDataJso(), "id" );
    }
    
    @SuppressWarnings( "unused" )
    @Nullable
    public String stringPropertyForKey(@NonNull String key) {
        return null;
    }

    public boolean getWebProfileExisted() {
        return JsonUtil.nullBoolean( getCredentials().getUserDataJso(), "profile_exists" );
    }
    
    public void setProfileVisible( boolean isProfileVisible, AuthAction action ) {
        
        // The credentials' JSON is edited in place and then passed to the authority. Missing
        // "profile" or "data" objects are created, so the value always ends up at
        // profile.data.profile_visible.
        JSONObject credentialsJso = action.getCredentials().getUserDataJso();
        JSONObject jso_profile =
                JsonUtil.nullJso( credentialsJso, "profile" );
        
        if ( jso_profile == null )
            jso_profile = new JSONObject();
        
        JSONObject jso_data =
                JsonUtil.nullJso( jso_profile, "data" );
        
        if ( jso_data == null )
            jso_data = new JSONObject();
        
        try {
            jso_data.put( "profile_visible", isProfileVisible );
            
            jso_profile.put( "data", jso_data );
            credentialsJso.put( "profile", jso_profile );
        }
        catch ( Exception ex ) {
            Log.e( this, Log.currentMethodName(), ex );
        }
        // The update is sent even if a put failed and was logged, carrying whatever the JSON holds
        // at that point.
        action.getAuthority().updateUserDataJso( credentialsJso, action );
    }
    
    public boolean getProfileVisible() {
        return JsonUtil.nullBoolean( getUserProfileData(), "profile_visible" );
    }

    public boolean canAccessIntro() {
        String attr = KV.CONFIG_intro_page_permissions();
        
        // An empty or absent config attribute means no restriction. Otherwise the user data's
        // boolean stored under that attribute's name decides.
        if ( attr != null && attr.length() > 0 ) {
            return JsonUtil.nullBoolean( getCredentials().getUserDataJso(), attr );
        }
        else {
            return true;
        }
    }
    
    public boolean getProfileActivated() {
        return !TextUtils.isEmpty( JsonUtil.nullString( getUserProfileData(), "badge_id" ) );
    }
    
    public boolean getProfilePopulated() {
        return JsonUtil.nullBoolean( getUserProfile(), "populated" );
    }
    
    public boolean getAllowEmail() {
        // Any non-empty value counts as consent; the stored text itself is never interpreted.
        // getAllowInstant below follows the same rule.
        return !TextUtils.isEmpty( JsonUtil.nullString( getUserProfileData(), "allow_email" ) );
    }
    
    public boolean getAllowInstant() {
        return !TextUtils.isEmpty( JsonUtil.nullString( getUserProfileData(), "allow_instant" ) );
    }
    
    @Nullable
    public String getPictureUrl() {
        return JsonUtil.nullString( getUserProfileData(), "picture_url" );
    }

    @Nullable
    public String getRsvpToken() {
        return JsonUtil.nullString( getUserProfileData(), "rsvp_token" );
    }

    @Nullable
    public String getUserName() {
        String userName;
        // A custom-strategy authority's user name wins when it is non-null; otherwise the attendee
        // credentials supply the name.
        Authority customAuthority = getAuthority().getCustomStrategyAuthority();
        if ( customAuthority != null ) {
            AuthCredentials credentials = customAuthority.currentCredentials();
            userName = credentials.getUserName();
            if ( userName != null ) {
                return userName;
            }
        }

        userName = getCredentials().getUserName();
        return userName;
    }

    @Nullable
    public String getSecretWord() {
        return JsonUtil.nullString( JsonUtil.nullJso(
                getCredentials().getUserModulesJso(),
                "game" ), "secret" );
    }

    @Nullable
    public String getName() {
        AuthCredentials authCredentials = getCredentials();
        String firstName = authCredentials.getFirstName();
        String lastName = authCredentials.getLastName();

        // fall back to the strategy authority's credentials when no name is stored
        if ( firstName == null && lastName == null ) {
            AuthAction action;
            action = new ActionDBUpdate(
                    EventbaseDB.Type.ATTENDEE,
                    "",
                    0,
                    null,
                    null,
                    null
            );

            Authority authority = null;
            // Only the custom strategy has a fallback authority. For every other strategy both
            // names stay null.
            switch ( authCredentials.getStrategy() ) {
                case DEFAULT:
                    break;
                case FACEBOOK:
                    break;
                case LINKEDIN:
                    break;
                case JANRAIN:
                    break;
                case MICROSOFT_LIVE:
                    break;
                case CUSTOM:
                    authority = action.getAuthority().getCustomStrategyAuthority();
                    break;
            }
            if ( authority != null ) {
                // Both names were already null to reach this branch, so they stay null when the
                // fallback authority has no credentials.
                authCredentials = authority.credentialsForAction( action );
                if ( authCredentials != null ) {
                    firstName = authCredentials.getFirstName();
                    lastName = authCredentials.getLastName();
                }
                else {
                    firstName = null;
                    lastName = null;
                }
            }
        }
        return StringUtil.formatName( firstName, lastName );
    }
}
