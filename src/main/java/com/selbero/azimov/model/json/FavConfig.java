package com.selbero.azimov.model.json;

import com.selbero.azimov.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tabs of the favorites screen, from the CONFIG_fav_tabs setting (see {@link TabConfig}).
 * Tabs can be narrowed to some object types (their sql_table).
 */
public class FavConfig extends TabConfig {

    private static final String SETTING_FAV_TABS = "CONFIG_fav_tabs";

    private static FavConfig sInstance;

    private FavConfig() {
        super(Settings.getJSONArray(SETTING_FAV_TABS));
    }

    public static synchronized FavConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FavConfig();
        }
        return sInstance;
    }

    /**
     * @param objectTypes the tables to keep, or null/empty for all tabs
     */
    private List<FavTab> getTabs(String[] objectTypes) {
        if (objectTypes == null || objectTypes.length == 0) {
            return mTabs;
        }
        List<String> types = Arrays.asList(objectTypes);
        List<FavTab> tabs = new ArrayList<FavTab>();
        for (FavTab tab : mTabs) {
            if (types.contains(tab.getTable())) {
                tabs.add(tab);
            }
        }
        return tabs;
    }

    public int getNumOfTabs(String[] objectTypes) {
        return getTabs(objectTypes).size();
    }

    public FavTab getTabAt(int position, String[] objectTypes) {
        return getTabs(objectTypes).get(position);
    }

    public String getTabNameAt(int position, String[] objectTypes) {
        return getTabAt(position, objectTypes).getName();
    }

    /**
     * @return the position of the tab with this name, or -1
     */
    public int getTabPosition(String tabName) {
        for (int i = 0; tabName != null && i < mTabs.size(); i++) {
            if (tabName.equalsIgnoreCase(mTabs.get(i).getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param type a details display type
     * @return true if a favorites tab lists objects of this type
     */
    public boolean isTypeFavoritable(String type) {
        for (FavTab tab : mTabs) {
            for (String tabType : tab.getTypes()) {
                if (tabType.equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
