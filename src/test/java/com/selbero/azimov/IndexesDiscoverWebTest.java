package com.selbero.azimov;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import com.selbero.azimov.enums.Side;
import com.selbero.azimov.fragments.DetailsView_Fragment;
import com.selbero.azimov.fragments.Discover_Fragment;
import com.selbero.azimov.fragments.IndexCategoryList_Fragment;
import com.selbero.azimov.fragments.IndexList_Fragment;
import com.selbero.azimov.fragments.WebView_Fragment;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Speakers lists and categories, the discover page and the in-app web page.
 */
public class IndexesDiscoverWebTest extends AppTestCase {

    @Test
    public void speakersListOpensASpeakersDetails() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment shown = open(activity, "azimov://guide/indexes");
        assertTrue(String.valueOf(shown), shown instanceof IndexList_Fragment);
        ListView list = Views.ofClass(shown.getView(), ListView.class);
        Views.click(Views.withText(Views.row(list, "Alan Turing"), "Alan Turing"));
        settle();
        Fragment details = activity.getFragmentBySide(Side.right);
        assertTrue(String.valueOf(details), details instanceof DetailsView_Fragment);
        assertNotNull(Views.withText(details.getView(), "Computability"));
    }

    @Test
    public void speakerCategoriesListTheirCategory() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment shown = open(activity, "azimov://guide/index_categories");
        assertTrue(String.valueOf(shown), shown instanceof IndexCategoryList_Fragment);
        ListView list = Views.ofClass(shown.getView(), ListView.class);
        assertNotNull(Views.row(list, "Speakers"));
    }

    @Test
    public void discoverTileOpensTheSession() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment shown = open(activity, "azimov://guide/discover");
        assertTrue(String.valueOf(shown), shown instanceof Discover_Fragment);
        ListView tiles = Views.ofClass(shown.getView(), ListView.class);
        Views.click(Views.withText(Views.row(tiles, "Opening keynote"), "Opening keynote"));
        settle();
        Fragment details = activity.getFragmentBySide(Side.right);
        assertTrue(String.valueOf(details), details instanceof DetailsView_Fragment);
        assertNotNull(Views.withText(details.getView(), "Opening keynote"));
    }

    @Test
    public void htmlPageShowsTheEventsPageInAWebView() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment shown = open(activity, "azimov://guide/web?page=1");
        assertTrue(String.valueOf(shown), shown instanceof WebView_Fragment);
        WebView web = Views.ofClass(shown.getView(), WebView.class);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Azimov Demo Conference, 15-17 March 2027"));
    }
}
