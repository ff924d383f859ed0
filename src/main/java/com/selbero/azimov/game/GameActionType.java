package com.selbero.azimov.game;

/**
 * The kinds of actions the app reports to the game. The server keys are the lower case names;
 * CODE is also the type of any action the app does not know.
 */
public enum GameActionType {
    APP_OPEN,
    NAV_ITEM,
    CODE,
    BEACON_TRIGGERED,
    ENABLE_BLUETOOTH,
    ABOUT_RATE,
    ABOUT_SEND_FEEDBACK,
    ACTION_LINK,
    INTERSTITIAL_CLICK,
    PHOTO_FRAME,
    QUIZ_COMPLETE,
    DETAIL_AUDIO,
    DETAIL_VIDEO,
    DETAIL_DIRECTIONS,
    DETAIL_DOCUMENT,
    DETAIL_EMAIL,
    DETAIL_PHONE,
    DETAIL_WEBSITE,
    SHARE_EMAIL,
    SHARE_FACEBOOK,
    SHARE_LINKEDIN,
    SHARE_SMS,
    SHARE_TWITTER
}
