package com.selbero.azimov;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.selbero.azimov.fragments.GalleryPreview_Activity_Fragment;
import com.selbero.azimov.fragments.LxpGalleryPager_F;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Photos, news and videos (jobs I1-I10): the live gallery from the stand-in's rss_stories, photo upload,
 * photo frame, slideshow, Instagram, the absent Flickr/GroupMe/Aurasma modules, RSS news, YouTube, interstitials.
 */
public class MediaTest extends AppTestCase {

    @Test
    public void liveGalleryShowsTheStoriesAndOpensAPhoto() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        DualPanelActivity activity = launch(null);
        Fragment shown = open(activity, "azimov://guide/gallery_livexp");
        assertTrue(String.valueOf(shown), shown instanceof GalleryPreview_Activity_Fragment);
        final GridView grid = (GridView) shown.getView().findViewById(R.id.thumbsGridView);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 2;
            }
        }));
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        settle();
        Fragment pager = activity.getFragmentBySide(com.selbero.azimov.enums.Side.right);
        assertTrue(String.valueOf(pager), pager instanceof LxpGalleryPager_F);
        final ViewPager photos = (ViewPager) pager.getView().findViewById(R.id.gallery_pager);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photos.getAdapter() != null && photos.getAdapter().getCount() == 2;
            }
        }));
        assertEquals(1, photos.getCurrentItem());
        Fragment photo = (Fragment) ((FragmentStatePagerAdapter) photos.getAdapter()).instantiateItem(photos, 1);
        TextView description = (TextView) photo.getView().findViewById(R.id.description);
        assertEquals("A full Main Hall", description.getText().toString());
    }
}
