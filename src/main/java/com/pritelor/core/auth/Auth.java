/*
 * A singleton, created by initialize from a context, that holds the default authority every action
 * falls back to. It also offers static helpers for strategy-qualified user ids, where a strategy
 * prefix and ":::" come before the raw id, for example "fb:::123". The permission and lifecycle
 * methods are hooks that here grant nothing, report no access effect or do nothing, and the
 * favorite mode is fixed to the flag mode.
 */
package com.pritelor.core.auth;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.EventbaseDB;
import com.pritelor.core.util.Version;

public final class Auth {

    // members

    private static Auth sInstance = null;
    private final Authority mDefaultAuthority;
    private final Context mContext;

    // impl

    private Auth( @NonNull Context context ) {

        mContext = context;
        mDefaultAuthority = new AuthorityEventbase();

    }

    public void activate() {}

    public void deactivate() {}

    public static boolean hasStrategyQualifier( @Nullable String uid ) {
        // Checks only for the separator, not for a known prefix.
        return uid != null && uid.contains( ":::" );
    }

    public static String qualifyUid( @Nullable String uid, @NonNull String strategy ) {
        String finalUid = uid;
        // Null stays null, and an id that already contains ":::" is returned unchanged, so
        // qualifying twice is harmless. For example "123" with "fb" gives "fb:::123", and
        // "fb:::123" stays as it is.
        if ( uid != null && !uid.contains( ":::" ) ) {
            finalUid = strategy + ":::" + uid;
        }

        return finalUid;
    }
    public static String qualifyUid( @Nullable String uid, @NonNull Strategy strategy ) {
        String finalUid = uid;
        if ( uid != null && !uid.contains( ":::" ) ) {
            finalUid = strategy.getPrefix() + ":::" + uid;
        }

        return finalUid;
    }

    public static String unqualifyUid( @Nullable String uid ) {
        // Cuts after the first separator only: "fb:::123" gives "123" and "a:::b:::c" gives
        // "b:::c". An id without the separator, or null, comes back unchanged.
        int index =  ( uid == null )
                ?  -1
                    :  uid.indexOf( ":::" );
        return ( index != -1 )
                ? uid.substring( (":::").length() + index )
                    :  uid;
    }

    /**
     * Each strategy has a name, used by toString, and a short prefix, used when qualifying uids.
     */
    public enum Strategy {
        DEFAULT( "default", "xm" ),
        CUSTOM( "custom", "tct" ),
        FACEBOOK( "facebook", "fb" ),
        LINKEDIN( "linkedin", "li" ),
        JANRAIN( "janrain", "jr" ),
        MICROSOFT_LIVE( "microsoft_live", "msl" );

        private String mName;
        private String mPrefix;

        Strategy( @NonNull String name, @NonNull String prefix ) {
            mName = name;
            mPrefix = prefix;
        }

        @Override
        public String toString() {
            return mName;
        }

        @NonNull
        public String getName() {
            return mName;
        }

        @NonNull
        public String getPrefix() {
            return mPrefix;
        }
    }

    public static Auth sharedInstance() {
        // Null until initialize has run.
        return sInstance;
    }

    @NonNull
    public Authority getDefaultAuthority() {
        return mDefaultAuthority;
    }

    @NonNull
    Context getContext() {
        return mContext;
    }

    public static void initialize( @NonNull Context context ) {
         // Calling initialize again replaces the instance along with its default authority.
         sInstance = new Auth( context );
    }

    public void dbOpened( EventbaseDB.Type dbType, boolean wasCreatedNew ) {

    }

    public void appVersionChanged( Version oldAppVersion ) {

    }

    // permissions (virtual)

    public int getFavoriteMode( @NonNull DataObject obj ) {

        return DataObject.FAVORITE_MODE_FLAG;

    }

    public boolean canEditFavorite( @NonNull DataObject obj ) {

        return false;

    }

    public void editFavoriteDialog( @NonNull DataObject obj ) {

    }

    public static final int ACCESS_NO_EFFECT = 0;
    public static final int ACCESS_DISABLED = 1;
    public static final int ACCESS_HIDDEN = 2;

    /**
     * Indexed by the ACCESS_ constants, so the order of entries must match them.
     */
    private static final String[] ACCESS_EFFECT_NAMES = {
        "",
        "enable",
        "visible"
    };

    public static String getAccessEffectName( int effect ) {

        // An effect that is negative or past the end maps to the no-effect name. So 1 gives
        // "enable", 2 gives "visible" and 7 gives "".
        if ( effect < ACCESS_EFFECT_NAMES.length && effect >= 0 ) {
            return ACCESS_EFFECT_NAMES[effect];
        }

        return ACCESS_EFFECT_NAMES[ACCESS_NO_EFFECT];

    }

    public boolean canFeedback( @NonNull DataObject obj ) {

        return false;

    }

    public void permissionsChanged( @NonNull DataObject obj ) {

    }

    public int getAccess( @NonNull DataObject obj, @Nullable String restrictions ) {

        return ACCESS_NO_EFFECT;

    }

    public boolean isMyself( @NonNull DataObject obj ) {

        return false;

    }

    @Nullable
    public DataObject getAttendee( @NonNull DataObject obj ) {

        return null;

    }

    @Nullable
    public DataObject getAttendeeMasterType( @NonNull DataObject obj ) {

        return null;

    }

    public boolean getRegistrationRequired( @NonNull DataObject obj ) {

        return false;

    }

    // unit testing

    public void unitTestTeardown() {

    }

}
