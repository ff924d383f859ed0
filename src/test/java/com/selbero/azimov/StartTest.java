package com.selbero.azimov;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.selbero.azimov.enums.Side;
import com.selbero.azimov.fragments.Schedule_Pager_Fragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/**
 * The start: Loader downloads the chosen event's database from the stand-in server and opens the main
 * screen, whose side menu comes from the database's navigation table; an app link opens its screen.
 */
public class StartTest extends AppTestCase {

    @Test
    public void loaderDownloadsTheEventAndShowsTheMenu() throws Exception {
        DualPanelActivity activity = launch(null);
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.navigation_items_layout);
        assertTrue(menu.getChildCount() > 0);
        assertTrue(activity.getFragmentBySide(Side.right) != null);
    }

    @Test
    public void appLinkOpensItsScreen() throws Exception {
        String scheme = RuntimeEnvironment.getApplication().getString(R.string.app_url_scheme);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://guide/schedule"));
        DualPanelActivity activity = launch(link);
        Fragment shown = activity.getFragmentBySide(Side.right);
        assertTrue(String.valueOf(shown), shown instanceof Schedule_Pager_Fragment);
    }
}
