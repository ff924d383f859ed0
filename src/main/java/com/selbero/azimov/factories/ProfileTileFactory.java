/*
 * Builds the list of profile tiles from the JSON array stored in the CONFIG_my_profile_tile
 * setting, and falls back to a fixed set of five tiles when nothing usable is configured. getTiles
 * passes each array element to parseTile. parseTile maps the element's type string onto the Type
 * enum, creates the matching tile, then applies the optional colour, icon and login settings.
 * Elements with an unknown type are logged and skipped. A malformed array or element stops parsing
 * at that point and keeps only the tiles built before it.
 */
package com.selbero.azimov.factories;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.ProfileTile;
import com.selbero.azimov.model.BarcodeCode39Tile;
import com.selbero.azimov.model.InboxTile;
import com.selbero.azimov.model.LeadAddTile;
import com.selbero.azimov.model.LeadListTile;
import com.selbero.azimov.model.NoteTile;
import com.selbero.azimov.model.QRTile;
import com.selbero.azimov.model.SettingTile;
import com.selbero.azimov.model.WebsiteTile;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileTileFactory {

    private final static String TAG = "ProfileTileFactory";

    public static List<ProfileTile> getTiles() {
        // The default "[]" parses to an empty array, so a missing setting leads to the default
        // tiles rather than an error.
        String myProfileTilesCfg = Settings.getString("CONFIG_my_profile_tile", "[]");
        List<ProfileTile> myProfileTiles = new ArrayList<ProfileTile>();

        try {
            JSONArray jsonArray = new JSONArray(myProfileTilesCfg);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ProfileTile tile = parseTile(jsonObject);
                if (tile != null) {
                    myProfileTiles.add(tile);
                }
            }

        } catch (JSONException e) {
            // Tiles parsed before the failing element stay in the list, and the rest of the array
            // is skipped.
            Log.e(TAG, "getMyProfileTiles", e);
        }

        // Covers a missing setting, an empty array, and an array whose elements were all rejected;
        // for example, [{"title":"X","type":"foo"}] yields no tiles and so returns the defaults.
        if (myProfileTiles.isEmpty()) {
            myProfileTiles = getDefaultTiles();
        }

        return myProfileTiles;
    }

    private static List<ProfileTile> getDefaultTiles() {
        Context context = Controller.getInstance();
        List<ProfileTile> defaults = new ArrayList<ProfileTile>();

        defaults.add(new LeadAddTile(context.getString(R.string.attendee_my_profile_add_lead)));
        defaults.add(new LeadListTile(context.getString(R.string.attendee_my_profile_leads)));
        defaults.add(new NoteTile(context.getString(R.string.attendee_my_profile_notes)));
        defaults.add(new InboxTile(context.getString(R.string.attendee_my_profile_inbox)));
        defaults.add(new SettingTile(context.getString(R.string.attendee_my_profile_settings)));

        return defaults;
    }

    /**
     * Throws JSONException when title or type is absent, or when a website tile has no url, which
     * ends the caller's loop; it returns null only for an unrecognised type.
     */
    private static ProfileTile parseTile(JSONObject jsonObject) throws JSONException {
        String title = jsonObject.getString("title");
        // Upper-casing lets lower-case config values match, e.g. "lead_add" becomes LEAD_ADD.
        String typeString = jsonObject.getString("type").toUpperCase();

        Type type;
        try {
            type = Type.valueOf(typeString);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid profile tile type: " + typeString);
            return null;
        }

        ProfileTile tile = null;
        switch (type) {
            case NOTES:
                tile = new NoteTile(title);
                break;
            case LEAD_ADD:
                tile = new LeadAddTile(title);
                break;
            case LEAD_LIST:
                tile = new LeadListTile(title);
                break;
            case INBOX:
                tile = new InboxTile(title);
                break;
            case SETTINGS:
                tile = new SettingTile(title);
                break;
            case QR_VIEWER:
                tile = new QRTile(title);
                break;
            case BARCODE_CODE_39:
                tile = new BarcodeCode39Tile(title);
                break;
            case WEBSITE:
                String url = jsonObject.getString("url");
                tile = new WebsiteTile(title, url);
                break;
        }

        // optString returns an empty string when the key is absent, so the colour is applied only
        // when the key is present and parses to a non-null value.
        String titleColorHex = jsonObject.optString("titleColor");
        if (!TextUtils.isEmpty(titleColorHex)) {
            Integer titleColor = ViewUtil.parseHexaColor(titleColorHex, null);
            if (titleColor != null) {
                tile.setTitleColor(titleColor);
            }
        }

        String iconResName = jsonObject.optString("thumb-android");
        if (!TextUtils.isEmpty(iconResName)) {
            tile.setIconResName(iconResName);
        }

        // Set on every tile, so a missing needs_login key explicitly means false.
        boolean needsLogin = jsonObject.optBoolean("needs_login", false);
        tile.setNeedsLogin(needsLogin);

        return tile;
    }

    /**
     * The constant names are the accepted type strings after upper-casing, and each new constant
     * needs a matching case in parseTile.
     */
    public static enum Type {
        LEAD_LIST, LEAD_ADD, NOTES, INBOX, SETTINGS, WEBSITE, QR_VIEWER, BARCODE_CODE_39;
    }
}
