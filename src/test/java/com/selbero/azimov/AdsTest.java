package com.selbero.azimov;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.XomoAPI;
import com.selbero.azimov.view.AdGallery;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;

/**
 * Ads: a banner linked to the venue list's page is shown at the top of the list, its picture downloaded from the server.
 */
public class AdsTest extends AppTestCase {

    private static AdGallery findGallery(View view) {
        if (view instanceof AdGallery) {
            return (AdGallery) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdGallery found = findGallery(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void venueListShowsItsBannerWithTheDownloadedPicture() throws Exception {
        final DualPanelActivity activity = launch(null);
        Database.getDB().execSQL("INSERT INTO advertising_banners (serial, ad_type, text, picture_url, link_url, sort_order)"
                + " VALUES (1, 'banner', 'Visit the expo', '" + XomoAPI.buildServerRoot() + "banner.png', '', 1)");
        Database.getDB().execSQL("INSERT INTO advertising_links (serial_ref, page) VALUES (1, 'venues')");
        open(activity, "azimov://guide/venues");
        final AdGallery gallery = waitFor(() -> findGallery(activity.getWindow().getDecorView()));
        assertNotNull(gallery);
        assertNotNull(waitFor(() -> ((ImageView) gallery.getCurrentView()).getDrawable()));
    }
}
