/*
 * Builds tab descriptors from two JSON configuration arrays: forFavorites reads
 * KV.CONFIG_fav_tabs() and forNotes reads KV.CONFIG_note_tabs(). Each object entry becomes a
 * TabDefinition holding a kind, lowercased type strings, a display name, an optional data helper
 * picked from its "sql_table" value and, for favorites, a maximum degree. Entries that are not
 * JSON objects are skipped, and a missing array yields an empty result. Every instance is marked
 * hydrated when built, so nothing is loaded later, and all fields are final.
 */
package com.pritelor.core.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabDefinition extends DataObject {
    private static final String TAG = "eb.TabDefinition";

    @NonNull @Override
    public DataObject createWithUid(@Nullable String uid) {
        return new TabDefinition(uid);
    }

    /**
     * Used by createWithUid; gives a favorite-kind tab with no types, name or helper and a degree
     * of 0.
     */
    protected TabDefinition(String uid) {
        super(uid, null);
        mType = Type.TAB_TYPE_FAVORITE;
        mTypes = null;
        mName = null;
        mDataHelper = null;
        mMaxFavoriteDegree = 0;
        mHydrated = true;
    }

    /**
     * Only the two factory methods call this; the uid is always null.
     */
    private TabDefinition(Type type, String[] types, String name, DataObject dataHelper,
                            int maxFavoriteDegree) {
        super(null, null);
        mType = type;
        mTypes = types;
        mName = name;
        mDataHelper = dataHelper;
        mMaxFavoriteDegree = maxFavoriteDegree;
        mHydrated = true;
    }

    @Override public String toString() {
        // getTypes never returns null, so the join is safe; a name "Friends" with types {"friend"}
        // prints "Friends (friend)".
        return mName + " (" + TextUtils.join(",", getTypes()) + ")";
    }

    enum Type {
        TAB_TYPE_FAVORITE,
        TAB_TYPE_NOTE,
        TAB_TYPE_FRIEND,
    }

    @NonNull public Type getType() {
        return mType;
    }

    @NonNull public String[] getTypes() {
        // mTypes is null only for tabs made through the uid constructor, which then report the
        // shared empty array.
        return mTypes == null ? StringUtil.EMPTY_ARRAY : mTypes;
    }

    @Override public String getName() {
        return mName;
    }

    @Nullable public DataObject getDataHelper() {
        return mDataHelper;
    }

    public int getMaxFavoriteDegree() {
        return mMaxFavoriteDegree;
    }

    @NonNull public static TabDefinition[] forFavorites(Context context) {
        ArrayList<TabDefinition> result = new ArrayList<>();
        JSONArray jsa = KV.CONFIG_fav_tabs();
        int count = jsa == null ? 0 : jsa.length();
        for (int ii = 0; ii < count; ++ii) {
            JSONObject jso = jsa.optJSONObject(ii);
            if (jso == null) {
                continue;
            }
            String name = JsonUtil.nullString(jso, "tab_name");
            String[] types = StringUtil.arrayValue(JsonUtil.nullObj(jso, "type"));
            // Lowercases in place, walking backwards, so the comparisons below with lowercase
            // literals match whatever case the config used.
            for (int jj = types.length; jj-- > 0;) {
                types[jj] = types[jj].toLowerCase();
            }
            // Only a single-type entry supplies typeStr; with {"friend","note"} it stays null and
            // only the style can pick the kind.
            String typeStr = (types.length == 1) ? types[0] : null;
            String styleStr = JsonUtil.nullString(jso, "style");
            if (styleStr != null) {
                styleStr = styleStr.toLowerCase();
            }
            // Defaults to 2 when absent; smaller values such as 1 are logged and raised to 2.
            int maxDegree = jso.optInt("max_degree", 2);
            if (maxDegree < 2) {
                Log.e(TAG, "max_degree should not be less than 2");
                maxDegree = 2;
            }

            DataObject dataHelper = null;
            // A helper is looked up only with no style, a style starting with "fav", or the style
            // "meeting"; a "note" style gets none. Table names match ignoring case, and an unknown
            // table leaves the helper null.
            if (styleStr == null || styleStr.startsWith("fav") || styleStr.equals("meeting")) {
                String table = JsonUtil.nullString(jso, "sql_table");
                if ("event".equalsIgnoreCase(table)) {
                    dataHelper = Schedule.helper();
                } else if ("event_type".equalsIgnoreCase(table)) {
                    dataHelper = Index.helper();
                } else if ("venue".equalsIgnoreCase(table)) {
                    dataHelper = Venue.helper();
                } else if ("attendee".equalsIgnoreCase(table)) {
                    dataHelper = Attendee.helper();
                }
            }

            Type type = Type.TAB_TYPE_FAVORITE;
            if ("note".equals(typeStr) || "note".equals(styleStr)) {
                type = Type.TAB_TYPE_NOTE;
            }
            // Runs after the note check, so friend wins: type "note" with style "friends" ends as
            // a friend tab. If sharing my schedule is unsupported, the whole entry is dropped, not
            // downgraded.
            if (((typeStr != null) && typeStr.startsWith("friend"))
                    || ((styleStr != null) && styleStr.startsWith("friend"))) {
                AuthAction action = new AuthAction(AuthAction.Type.ACTION_SHARE_MY_SCHEDULE, null);
                if (!action.supported()) {
                    continue;
                }
                type = Type.TAB_TYPE_FRIEND;
            }
            result.add(new TabDefinition(type, types, name, dataHelper, maxDegree));
        }
        return result.toArray(new TabDefinition[result.size()]);
    }

    /**
     * Unlike forFavorites, every entry becomes a note tab, the helper is always looked up from
     * "sql_table" whatever the style, and max_degree is not read; the degree is fixed at 0.
     */
    @NonNull public static TabDefinition[] forNotes() {
        ArrayList<TabDefinition> result = new ArrayList<>();
        JSONArray jsa = KV.CONFIG_note_tabs();
        int count = jsa == null ? 0 : jsa.length();
        for (int ii = 0; ii < count; ++ii) {
            JSONObject jso = jsa.optJSONObject(ii);
            if (jso == null) {
                continue;
            }

            String name = JsonUtil.nullString(jso, "tab_name");
            String[] types = StringUtil.arrayValue(JsonUtil.nullObj(jso, "type"));
            for (int jj = types.length; jj-- > 0;) {
                types[jj] = types[jj].toLowerCase();
            }

            DataObject dataHelper = null;
            String table = JsonUtil.nullString(jso, "sql_table");
            if ("event".equalsIgnoreCase(table)) {
                dataHelper = Schedule.helper();
            } else if ("event_type".equalsIgnoreCase(table)) {
                dataHelper = Index.helper();
            } else if ("venue".equalsIgnoreCase(table)) {
                dataHelper = Venue.helper();
            } else if ("attendee".equalsIgnoreCase(table)) {
                dataHelper = Attendee.helper();
            }
            Type type = Type.TAB_TYPE_NOTE;
            result.add(new TabDefinition(type, types, name, dataHelper, 0));
        }
        return result.toArray(new TabDefinition[result.size()]);
    }

    private final Type      mType;
    private final String[]  mTypes;
    private final String    mName;
    private final DataObject mDataHelper;
    private final int       mMaxFavoriteDegree;
}
