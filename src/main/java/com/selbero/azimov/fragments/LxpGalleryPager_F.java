/*
 * Shows gallery photos one per page in a ViewPager, each page an LxpGalleryImage_F built from one
 * serialized photo. initDataset hides the thumbnail grid and chooses the source: a photo list and
 * start position passed in the arguments are shown directly; otherwise the Nav's tab picks between
 * the live and the other gallery RSS feed, which is loaded asynchronously and turned into photos
 * from its custom tags. Either path ends in showPhotos, which installs a fresh adapter and moves
 * to the start position. Progress events on the bus bracket the feed load.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.R;
import com.selbero.azimov.model.XomoAPI;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.otto.OnProgressRunning;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.RssUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;

public class LxpGalleryPager_F extends Azimov_F{

    /**
     * Argument key for an ArrayList of serializable photos; EXTRA_PHOTO_POSITION gives the page to
     * open, and getInt returns 0 when it is absent.
     */
    public static String EXTRA_PHOTO_OBJECTS = "LxpGalleryPager_F.EXTRA_PHOTO_OBJECTS";
    public static String EXTRA_PHOTO_POSITION = "LxpGalleryPager_F.EXTRA_PHOTO_POSITION";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lxp_gallery, container, false);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void initDataset(Bundle savedInstanceState) {
        super.initDataset(savedInstanceState);
        // hide our grid UI
        getView().findViewById(R.id.thumbsGridView).setVisibility(View.GONE);
        ViewPager pager = (ViewPager) getView().findViewById(R.id.gallery_pager);
        pager.setVisibility(View.VISIBLE);

        Bundle args = getArguments();
        Nav nav = getNavFromArgs();
        // The explicit photo list takes priority over the Nav; with neither one, no adapter is set
        // and the pager stays empty.
        if (args != null && args.containsKey(EXTRA_PHOTO_OBJECTS)) {
            // the photos handed in by the gallery thumbs, opened at the tapped one
            showPhotos((ArrayList<GalleryPreview_F.LxpGalleryPhoto>) args.getSerializable(EXTRA_PHOTO_OBJECTS),
                    args.getInt(EXTRA_PHOTO_POSITION));
        } else if(nav != null){
            // get selected tab so we know whether we are showing live or top photos
            int selectedTab = nav.getSelectedTab();
            // Tab 1 selects the live feed; any other tab passes false.
            boolean liveMode = selectedTab == 1;

            String url = XomoAPI.buildLiveXpGalleryRssUrl(getApplicationContext(), liveMode);
            // get selected photo
            int position = nav.getIntSerial();
            // populate UI
            loadRssFeed(url, position);
        }
    }

    private void loadRssFeed(String url, final int position) {
        // custom tags we use on public gallery feed
        String[] tags = { "id", "description", "author", "count_comments", "rating", "image_url",
                "thumbnail_url" };

        // The listener brackets the load with progress events, and both the finish and the failure
        // callback turn the indicator off.
        RssUtil.makeLoadRssFeedAsyncTask(new RssUtil.LoadRssFeedListener() {
            @Override
            public void onRssFeedLoadStarted() {
                BusProvider.getInstance().post(new OnProgressRunning(true));
            }

            @Override
            public void onRssFeedLoadFinished(RSSFeed feed) {
                BusProvider.getInstance().post(new OnProgressRunning(false));
                // A null feed or item list shows nothing. Each item's custom tags go to the photo
                // constructor in the order id, description, author, thumbnail URL, image URL,
                // rating.
                if (feed != null && feed.getItems() != null) {
                    List<RSSItem> mRssItems = feed.getItems();
                    ArrayList<GalleryPreview_F.LxpGalleryPhoto> photos = new ArrayList<GalleryPreview_F.LxpGalleryPhoto>(mRssItems.size());
                    // populate photo list from the custom tags
                    for (RSSItem item : mRssItems) {
                        photos.add(new GalleryPreview_F.LxpGalleryPhoto(
                                item.getCustomTag("id"),
                                item.getCustomTag("description"),
                                item.getCustomTag("author"),
                                item.getCustomTag("thumbnail_url"),
                                item.getCustomTag("image_url"),
                                item.getCustomTag("rating")
                        ));
                    }
                    // Uses the position read before the load started; ViewPager clamps an index
                    // past the end of the list to the last page.
                    showPhotos(photos, position);
                }
            }

            @Override
            public void onRssFeedLoadFailed() {
                BusProvider.getInstance().post(new OnProgressRunning(false));
            }
        }, new ArrayList<String>(Arrays.asList(tags))).execute(url);

    }

    private void showPhotos(ArrayList<GalleryPreview_F.LxpGalleryPhoto> photos, int position) {
        ViewPager pager = (ViewPager) getView().findViewById(R.id.gallery_pager);
        // A new adapter on each call, built on the child fragment manager so the page fragments
        // belong to this fragment.
        pager.setAdapter(new LxpGalleryPagerAdapter(getChildFragmentManager(), photos));
        pager.setCurrentItem(position);
    }

    /**
     * FragmentStatePagerAdapter keeps only nearby pages alive and saves the state of the others,
     * so pages are rebuilt through getItem as the user swipes.
     */
    public static class LxpGalleryPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<GalleryPreview_F.LxpGalleryPhoto> mPhotos;
        public LxpGalleryPagerAdapter(FragmentManager fm, ArrayList<GalleryPreview_F.LxpGalleryPhoto> photos) {
            super(fm);
            mPhotos = photos;
        }

        @Override
        public int getCount() {
            // A null list counts as no pages.
            return mPhotos == null ? 0 : mPhotos.size();
        }

        @Override
        public Fragment getItem(int position) {

            // A new fragment for each call, receiving its photo only through arguments, so the
            // framework can recreate it from the saved state.
            LxpGalleryImage_F photoDetail_f = new LxpGalleryImage_F();

            Bundle bundle = new Bundle();
            bundle.putSerializable(LxpGalleryImage_F.EXTRA_PHOTO, mPhotos.get(position));
            photoDetail_f.setArguments(bundle);

            return photoDetail_f;
        }
    }
}
