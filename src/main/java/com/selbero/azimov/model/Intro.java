/*
 * Reads intro screens from the intro table and decides which ones to show for a page.
 * getIntrosForPage filters rows in SQL by page, platform, time window and known type, then drops
 * intros already marked shown in preferences and leading intros whose type is not enabled.
 * bindCursor maps one row to an Intro by column position, and both list loading and hydration use
 * it. Optional columns are probed at run time: mandatory once at class load, platform and time
 * fields on each list query. The shown flag is a per-serial preference written by setHasBeenShown
 * and cleared for a mandatory login intro by resetLoginHasBeenShown.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteException;

public class Intro extends DataObject implements Serializable {

    // Intro Page
    public enum IntroPage {STARTUP}

    // Intro Type
    public enum IntroType {
        PLAIN,
        LOGIN,
        ATTENDEES_OPTIN,
        IMPORT_LINKEDIN,
        IMPORT_FACEBOOK,
        IBEACON,
        ACTIVATE_BADGE;

        /**
         * PLAIN, LOGIN and any case not listed keep the default true; the other types depend on
         * login state, attendee permissions or the beacon feature.
         */
        public boolean isEnabled() {
            boolean enabled = true;
            Context context = Controller.getInstance().getApplicationContext();
            switch (this) {
                case ATTENDEES_OPTIN:
                    enabled = isLoggedIn() &&
                            Restrictions.getInstance().isAllowed(context, Restrictions.Permission.attendee_list) &&
                            AttendeeApi.getInstance().hasAttendeeListOptOut(context);
                    break;
                case IMPORT_LINKEDIN:
                    // enabled if logged in with attendee list permission
                    enabled = isLoggedIn()
                            && AttendeeApi.getInstance().hasAttendeeListPermission(context);
                    break;
                case IMPORT_FACEBOOK:
                    // enabled if logged in with attendee list permission
                    enabled = isLoggedIn()
                            && AttendeeApi.getInstance().hasAttendeeListPermission(context);
                    break;
                case IBEACON:
                    enabled = Product.getInstance().getBeaconService().isFeatureEnabled();
                    break;
                case ACTIVATE_BADGE:
                    enabled = isLoggedIn()
                            && AttendeeApi.getInstance().needsBadgeActivation(context);
                    break;
            }
            return enabled;
        }

        private boolean isLoggedIn() {
            return AttendeeApi.getInstance().isLoggedIn(Controller.getInstance().getApplicationContext());
        }
    }

    private static final String TAG = "com.selbero.azimov.model.Intro";

    private static final String TABLE_NAME = "intro";
    /**
     * Prefix of the per-intro preference key; serial 7 gives PREF_KEY_HAS_BEEN_SHOWN_7.
     */
    private static final String PREF_KEY_HAS_BEEN_SHOWN_PREFIX = "PREF_KEY_HAS_BEEN_SHOWN_";

    private IntroType mIntroType;

    private String mDesc;
    private String mActionText;
    private String mActionUrl;

    private IntroPage mPage;
    private String mBgUrl;

    /**
     * Stays false unless the table has a mandatory column whose value for the row is 1.
     */
    private boolean mMandatory;

    /**
     * The column order is fixed because bindCursor reads indices 0 to 8 by position, and
     * getOptional may replace the array with a copy ending in mandatory. It must stay declared
     * before HYDRATION_QUERY, whose static initializer calls getOptional.
     */
    private static String[] mProjection = {"type", "title", "desc", "action_text", "action_url", "picture_url", "bg_url", "page", "serial"};

    private static String getOptional() {
        String opt = "";
        // Probes the mandatory column with a throwaway query. On success the projection grows to
        // 10 columns and the SQL suffix ", mandatory" is returned; otherwise the exception leaves
        // both unchanged.
        try {
            Database.getDB().query("Select mandatory FROM intro").close();
            String[] projection = new String[mProjection.length + 1];
            int i = 0;
            for (; i < mProjection.length; i++) {
                projection[i] = mProjection[i];
            }
            projection[i] = "mandatory";
            mProjection = projection;
            opt = ", mandatory";
        } catch (SQLiteException e) {
            // the "mandatory" column is missing, leave the projection unchanged
        }
        return opt;
    }

    private static void bindCursor(Intro o, Cursor cur) {
        try {
            // Type and page are stored in lowercase and mapped to enum names by upper-casing with
            // Locale.US. An unknown value is logged and leaves the field null.
            o.mIntroType = IntroType.valueOf(cur.getString(0).toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "bindCursor", e);
        }
        o.mName = cur.getString(1);
        o.mDesc = cur.getString(2);
        o.mActionText = cur.getString(3);
        o.mActionUrl = cur.getString(4);
        o.mPicture_url = cur.getString(5);
        o.mBgUrl = cur.getString(6);
        try {
            o.mPage = IntroPage.valueOf(cur.getString(7).toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "bindCursor", e);
        }
        o.mSerial = cur.getInt(8);

        // getColumnIndex gives -1 when the column is absent. When present, the column sits at
        // index 9, after the nine fixed columns.
        int mandatory_col = cur.getColumnIndex("mandatory");
        if (mandatory_col > 0) {
            o.mMandatory = cur.getInt(mandatory_col) == 1;
        }

        setDefaults(o);
        // Rows bound here, whether from a list query or from hydration, are marked hydrated.
        o.mHydrated = true;
    }

    private static void setDefaults(Intro o) {
        if (TextUtils.isEmpty(o.mActionText)) {
            // An empty action text falls back to the configured next-button label.
            o.mActionText = Settings.getString("SEMANTICS_button_intro_next");
        }
    }

    /**
     * Built at class load, so getOptional runs then and decides once whether mandatory is
     * selected.
     */
    protected static RowQuery HYDRATION_QUERY =
            new RowQuery("SELECT type, title, desc, action_text, action_url, picture_url, bg_url, page, serial " + getOptional() + " FROM " + TABLE_NAME + " WHERE serial = ?1") {

                @Override
                protected String signature(DataObject obj) {
                    return "hydrate( " + obj.serial() + " )";
                }

                @Override
                protected void onRow(DataObject obj, Cursor cur) throws SQLException {
                    Intro o = (Intro) obj;
                    bindCursor(o, cur);
                }

            };

    @Override
    protected void do_hydrate() {
        HYDRATION_QUERY.run(this);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public static List<Intro> getIntrosForPage(Context ctx, IntroPage page) {
        List<Intro> introList;
        SqliteDB db = Database.getDB(ctx);
        if (!SqliteDB.tableExists(db, TABLE_NAME)) {
            introList = Collections.emptyList();
        } else {
            String[] projection = getProjection();
            // The page is matched by its lowercase enum name, for example STARTUP as startup, and
            // rows come back in sort_order.
            String sel = "page=?" + getSelection(ctx);
            Cursor cur = db.select(TABLE_NAME, projection, sel,
                    new String[]{page.name().toLowerCase(Locale.US)},
                    null, null, "sort_order");
            introList = new ArrayList<>();
            if (cur != null) {
                while (cur.moveToNext()) {
                    Intro o = new Intro();
                    bindCursor(o, cur);
                    // if has been shown, do not re-add it to the list
                    if (o.hasBeenShown()) {
                        continue;
                    }
                    // if it is not enabled but we already have entries we still show it.
                    if (introList.isEmpty() && !o.getIntroType().isEnabled()) {
                        continue;
                    }
                    introList.add(o);
                }
                cur.close();
            }
        }
        return introList;
    }

    private static String getSelection(Context context) {
        String s = "";
        // platform, time_start and time_stop are optional columns. Each filter is added only when
        // its columns exist, and NULL or empty values mean no restriction.
        boolean hasPlatformField = SqliteDB.fieldExists(Intro.TABLE_NAME, "platform");
        if (hasPlatformField) {
            s += " AND (platform IS NULL OR platform = '' OR platform = 'android')";
        } else {
            Log.xpire(TAG, "2015-01-01", "intro.platform should be mandatory now");
        }

        boolean hasTimeFilter = SqliteDB.fieldExists(Intro.TABLE_NAME, "time_start");
        hasTimeFilter &= SqliteDB.fieldExists(Intro.TABLE_NAME, "time_stop");
        if (hasTimeFilter) {
            // datetime('now') is SQLite's current UTC time, so the intro must have started and
            // must not yet have stopped.
            s += " AND (time_start IS NULL OR time_start = '' OR time_start <= datetime('now')) "
                    + "AND (time_stop IS NULL OR time_stop = '' OR time_stop >= datetime('now'))";
        } else {
            Log.xpire(TAG, "2015-06-01", "intro.time_start and intro.time_stop should be mandatory now");
        }

        // Rows whose type has no IntroType constant are excluded here.
        s += " AND type IN (" + getAllowedActionTypes() + ")";

        return s;
    }

    private static String getAllowedActionTypes() {
        String s = "";
        // EnumSet iterates in declaration order, giving 'plain','login',...,'activate_badge', each
        // quoted and separated by commas.
        for (IntroType type : EnumSet.allOf(IntroType.class)) {
            if (!s.equals("")) {
                s += ",";
            }
            s += "'" + type.name().toLowerCase(Locale.US) + "'";
        }
        return s;
    }

    @Nullable
    public static Intro getIntroByType(Context ctx, IntroType introType) {
        String[] projection = getProjection();
        // Unlike getIntrosForPage, this applies only the platform filter, with no time window,
        // shown flag or enabled check, and it returns the first matching row.
        Cursor cursor = Database.getDB(ctx).select(TABLE_NAME, projection,
                "type=? AND (platform IS NULL OR platform = '' OR platform = 'android')",
                new String[]{introType.name().toLowerCase(Locale.US)}, null, null, null);
        Intro intro = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                intro = new Intro();
                bindCursor(intro, cursor);
            }
            cursor.close();
        }
        return intro;
    }

    public static String[] getProjection() {
        // Returns the shared static array, which includes mandatory when that column was found at
        // class load.
        return mProjection;
    }

    public boolean hasBeenShown() {
        return Prefs.getInstance().get(PREF_KEY_HAS_BEEN_SHOWN_PREFIX + serial(), false);
    }

    public void setHasBeenShown() {
        Prefs.getInstance().put(PREF_KEY_HAS_BEEN_SHOWN_PREFIX + serial(), true);
    }

    public IntroType getIntroType() {
        return mIntroType;
    }

    public void setIntroType(IntroType mIntroType) {
        this.mIntroType = mIntroType;
    }

    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String mDesc) {
        this.mDesc = mDesc;
    }

    public String getActionText() {
        return mActionText;
    }

    public void setActionText(String mActionText) {
        this.mActionText = mActionText;
    }

    public String getActionUrl() {
        return mActionUrl;
    }

    public void setActionUrl(String mActionUrl) {
        this.mActionUrl = mActionUrl;
    }

    public IntroPage getPage() {
        return mPage;
    }

    public void setPage(IntroPage mPage) {
        this.mPage = mPage;
    }

    public String getBgUrl() {
        return mBgUrl;
    }

    public void setBgUrl(String mBgUrl) {
        this.mBgUrl = mBgUrl;
    }

    public boolean isMandatory() {
        return mMandatory;
    }

    public static boolean isStartupLoginMandatory() {
        // False when no login intro exists for this platform.
        Intro intro = Intro.getIntroByType(Controller.getContext(), IntroType.LOGIN);
        return intro!=null && intro.isMandatory();
    }

    /**
     * Resets the "has been show flag" of the Login intro if it is mandatory
     */
    public static void resetLoginHasBeenShown(){
        Intro intro = Intro.getIntroByType(Controller.getContext(), IntroType.LOGIN);
        // Clearing the flag lets getIntrosForPage list the mandatory login intro again.
        if(intro != null && intro.isMandatory()){
            Prefs.getInstance().put(PREF_KEY_HAS_BEEN_SHOWN_PREFIX + intro.serial(), false);
        }
    }
}
