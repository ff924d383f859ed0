package com.selbero.azimov.model.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs described by a JSON array of objects:
 * {"tab_name": "Speakers", "sql_table": "event_type", "type": "et_speak" or [...], "style": "fav", "max_degree": 2}
 */
public class TabConfig {

    private static final String DEFAULT_STYLE = "fav";
    private static final int DEFAULT_MAX_DEGREE = 2;

    /**
     * One tab of the configuration
     */
    public static class FavTab {

        private final String mName;
        private final String mTable;
        private final String[] mTypes;
        private final String mStyle;
        private final int mMaxDegree;

        FavTab(JSONObject json) {
            mName = json.optString("tab_name", "");
            mTable = json.optString("sql_table", "");
            mStyle = json.optString("style", DEFAULT_STYLE).toLowerCase();
            mMaxDegree = Math.max(json.optInt("max_degree", DEFAULT_MAX_DEGREE), DEFAULT_MAX_DEGREE);

            JSONArray typesArray = json.optJSONArray("type");
            if (typesArray != null) {
                mTypes = new String[typesArray.length()];
                for (int i = 0; i < typesArray.length(); i++) {
                    mTypes[i] = typesArray.optString(i).toLowerCase();
                }
            } else {
                String type = json.optString("type", "");
                mTypes = type.length() == 0 ? new String[0] : type.toLowerCase().split(",");
            }
        }

        public String getName() {
            return mName;
        }

        /**
         * @return the table of the objects of the tab (event, event_type, venue, attendee)
         */
        public String getTable() {
            return mTable;
        }

        /**
         * @return the details display types of the objects of the tab
         */
        public String[] getTypes() {
            return mTypes;
        }

        /**
         * @return how the tab is shown: "fav" (default), "meeting", "friend" or "note"
         */
        public String getStyle() {
            return mStyle;
        }

        /**
         * @return the highest favorite degree shown in the tab
         */
        public int getMaxDegree() {
            return mMaxDegree;
        }
    }

    protected final List<FavTab> mTabs = new ArrayList<FavTab>();

    public TabConfig(JSONArray tabs) {
        for (int i = 0; tabs != null && i < tabs.length(); i++) {
            JSONObject json = tabs.optJSONObject(i);
            if (json != null) {
                mTabs.add(new FavTab(json));
            }
        }
    }

    public int getNumOfTabs() {
        return mTabs.size();
    }

    public FavTab getTabAt(int position) {
        return mTabs.get(position);
    }

    public String getTabNameAt(int position) {
        return mTabs.get(position).getName();
    }
}
