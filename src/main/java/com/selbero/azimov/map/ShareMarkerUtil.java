package com.selbero.azimov.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selbero.azimov.R;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The dialog of a pin the user dropped on the map: share its location (the configured share
 * channels) or get directions to it.
 */
public class ShareMarkerUtil {

    /**
     * @param activity the activity showing the map
     * @param marker   the pin's marker
     * @param pinId    the pin's id in the saved user locations
     * @param map      the map showing the pin
     */
    public static void showShareMarkerDialog(final FragmentActivity activity, final Marker marker, long pinId,
                                             GoogleMap map) {
        PersistentStorage storage = new PersistentStorage();
        storage.open(activity);
        String savedTitle = storage.getUserLocationTitle(pinId);
        storage.close();

        final String title = !TextUtils.isEmpty(savedTitle) ? savedTitle : marker.getTitle();
        final LatLng position = marker.getPosition();
        final String message = title + " (" + position.latitude + ", " + position.longitude + ")";

        final List<String> items = new ArrayList<String>();
        for (String shareItem : ShareUtil.getShareItems(activity)) {
            // a pin is not a data object: it cannot go through the Facebook share
            if (!shareItem.equals(activity.getString(R.string.Facebook))) {
                items.add(shareItem);
            }
        }
        final String directions = activity.getString(R.string.Directions);
        items.add(directions);

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String item = items.get(which);
                        if (item.equals(directions)) {
                            Util.gmapsDirections_intent(activity, position, title, directions);
                        } else if (item.equals(activity.getString(R.string.Twitter))) {
                            ShareUtil.shareViaTwitter(activity, message);
                        } else if (item.equals(activity.getString(R.string.email))) {
                            ShareUtil.shareViaEmail(activity, title, message);
                        } else if (item.equals(activity.getString(R.string.Sms))) {
                            ShareUtil.shareViaSms(activity, message);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
