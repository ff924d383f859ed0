/*
 * Holds one left-menu entry and works out which screen it opens. The constructor stores the row
 * values and then calls initNav. initNav builds a Nav from the link URL when there is one;
 * otherwise it looks the Nav up by the tab class. It then parses the options string and adds its
 * values to that Nav as arguments. Because initNav can fill in tabClass from the link, isValid and
 * getFragment depend on that step having run.
 */
package com.selbero.azimov.model;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationItem {
    private static final String TAG = "NavigationItem";

    private int index, serial, sectionSerial = -1;
    private boolean isSectionPinned;
    private String title, sectionName = "";
    private String icon;
    private Class<?> tabClass;
    private Nav nav;
    private JSONObject optionsJson;
    private String linkUrl;

    public NavigationItem(final int index, final int serial, final String title, final String icon,
                          final Class<?> tabClass,
                          final String optionsStr,
                          final int sectionSerial, final String sectionName,
                          final boolean isSectionPinned, @Nullable final String linkUrl
    ) {
        this.index = index;
        this.serial = serial;
        this.title = title;
        this.icon = icon;
        this.tabClass = tabClass;

        this.linkUrl = linkUrl;

        this.sectionSerial = sectionSerial;
        this.sectionName = sectionName;
        this.isSectionPinned = isSectionPinned;

        initNav(optionsStr);
    }

    /**
     * Steps run in a fixed order: the link first, then the class-name fallback, then the options.
     * If URI parsing or the Nav constructor throws, the error is logged and nav stays null. If
     * only the class lookup throws, the Nav built from the link is kept.
     */
    private void initNav(final String optionsStr) {
        Nav nav = null;
        if (!TextUtils.isEmpty(linkUrl)) {
            try {
                nav = new Nav(new URI(linkUrl));
                // A class passed to the constructor wins; only when it is null does the link's
                // class name supply one.
                if (tabClass == null) {
                    final String className = nav.getClassName();
                    tabClass = Util.getClassFromString(className);
                }
            } catch (Exception e) {
                Log.e(TAG, "initNav " + linkUrl, e);
            }
        }
        // This fallback also covers a link that failed to parse, as long as a class is known.
        if (nav == null && tabClass != null) {
            nav = Nav.byClassName(tabClass.getName());
        }

        this.nav = nav;

        // With no Nav, optionsJson stays null, so getOptionsJson can return null; with a Nav it is
        // never null and becomes an empty object on empty or malformed options.
        if (nav != null) {
            nav.setMenuId(serial);
            if (!TextUtils.isEmpty(optionsStr)) {
                try {
                    optionsJson = new JSONObject(optionsStr);
                    nav.addArgsFromJson(optionsJson);
                } catch (JSONException e) {
                    optionsJson = new JSONObject();
                    Log.e(TAG, "error parsing navigation options JSON", e);
                }
            } else {
                optionsJson = new JSONObject();
            }
        }
    }

    public Nav getNav() {
        return nav;
    }

    public int getIndex() {
        return index;
    }

    public int getSerial() {
        return serial;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public int getSectionSerial() {
        return sectionSerial;
    }

    public String getSectionName() {
        return sectionName;
    }

    public JSONObject getOptionsJson() {
        return optionsJson;
    }

    /**
     * True once a class is known, either passed in or derived from the link URL in initNav.
     */
    public boolean isValid() {
        return getTabClass() != null;
    }

    public boolean isSectionPinned() {
        return isSectionPinned;
    }

    public Class<?> getTabClass() {
        return tabClass;
    }

    /**
     * Makes a new instance through the no-argument constructor on each call, and returns null when
     * instantiation or access fails. tabClass must be non-null, which is what isValid checks.
     */
    public Fragment getFragment() {
        Fragment fragment = null;
        try {
            fragment = (Fragment) tabClass.newInstance();
        } catch (InstantiationException e) {
            Log.e(TAG, "getFragment", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "getFragment", e);
        }
        return fragment;
    }
}
