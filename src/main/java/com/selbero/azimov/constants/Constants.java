/*
 * String constants shared by the app: plain lowercase keys, two keys qualified with the package
 * path, the "details_" prefix, and two serial sentinels, "-1" and "all".
 */
package com.selbero.azimov.constants;

public class Constants {


    public static final String NAVIGATION = "navigation";
    public static final String VENUE = "venue";

    public static final String NOTIFICATION_ID = "com.selbero.azimov.constants.NOTIFICATION_ID";

    public static final String KEY_URL = "com.selbero.azimov.constants.Constants.KEY_URL";

    public static final String MESSAGE = "message";

    public static final String PREFIX_DETAILS = "details_";

    public static final String MENU_ITEM_SERIAL = "menu_item_serial";
    public static final String MENU_SCROLL_POSITION = "menu_scroll_position";
    public static final String DETAILS_SESSION_ID = "details_session_id";
    /**
     * Held as a string, so compare it with equals rather than as a number.
     */
    public static final String NO_SERIAL = "-1";
    public static final String ALL_SERIAL = "all";

}
