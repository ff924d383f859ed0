/*
 * Shows a grid of gallery thumbnails loaded from an RSS feed. The feed URL is the EXTRA_FEED_URL
 * argument when present; otherwise XomoAPI builds it for the chosen sort order, and that order is
 * recorded in mLoadRecent. loadRssFeed starts an async task through RssUtil, and this fragment
 * receives its start, finish and failure callbacks. The finish callback stores the items, wraps
 * each one in an LxpGalleryPhoto and rebuilds the grid adapter. Progress on and off is posted on
 * the bus, and tapping a thumbnail posts a Nav to the pager route with the feed URL, the current
 * tab and the position.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.selbero.azimov.R;
import com.selbero.azimov.adapter.GalleryPreviewImageAdapter;
import com.selbero.azimov.model.XomoAPI;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.otto.OnProgressRunning;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.RssUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;

public class GalleryPreview_F extends Azimov_F implements RssUtil.LoadRssFeedListener {

	public static final String EXTRA_FEED_URL = "com.selbero.azimov.fragments.GalleryPreview_F.EXTRA_FEED_URL";

	// views
	private GridView mGridView;
	private GalleryPreviewImageAdapter mAdapter;
	// data
	private ArrayList<LxpGalleryPhoto> mPhotos;
	/**
	 * Starts true, so the first refresh without a fixed URL loads recent order. Only
	 * buildGalleryRssUrl changes it, so while mFeedUrl is set it keeps its starting value.
	 */
	private boolean mLoadRecent = true;
	/**
	 * Null unless the arguments supply it; when set, loadRecent, loadPopular and refresh all load
	 * this one URL.
	 */
	private String mFeedUrl;

	/**
	 * Items of the last successful load, handed straight to the adapter and replaced as a whole on
	 * each new load.
	 */
	private List<RSSItem> mRssItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// extra
		Bundle args = getArguments();
		if (args != null) {
			// extract the feed url
			if (args.containsKey(EXTRA_FEED_URL)) {
				mFeedUrl = args.getString(EXTRA_FEED_URL);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_lxp_gallery, container, false);
	}

	@Override
	protected boolean useThemeBackground() {
		return true;
	}

	@Override
	protected void initDataset(Bundle savedInstanceState) {

		// The layout holds both a grid and a pager, and only the grid is used here.
		getView().findViewById(R.id.thumbsGridView).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.gallery_pager).setVisibility(View.GONE);

		// Items kept from an earlier load fill the grid at once, and refresh then fetches the feed
		// again.
		if (mRssItems != null && mRssItems.size() > 0) {
			initGrid();
		}

		refresh();
	}

	public void loadRecent() {

		// When mFeedUrl is set, buildGalleryRssUrl is skipped, so mLoadRecent does not change.
		loadRssFeed(mFeedUrl == null ? buildGalleryRssUrl(true) : mFeedUrl);
	}

	public void loadPopular() {

		loadRssFeed(mFeedUrl == null ? buildGalleryRssUrl(false) : mFeedUrl);
	}

	public void refresh() {

		loadRssFeed(mFeedUrl == null ? buildGalleryRssUrl(mLoadRecent) : mFeedUrl);
	}

	private synchronized void initGrid() {

		// The load callback can arrive after the fragment is detached, and getView would then be
		// null.
		if (getActivity() == null || isAdded() == false) {
			return;
		}

		// Each rebuild creates a new adapter over the current mRssItems.
		mAdapter = new GalleryPreviewImageAdapter(getActivity(), mRssItems);

		mGridView = (GridView) getView().findViewById(R.id.thumbsGridView);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				Nav nav = new Nav("/gallery_livexp_pager");
				nav.setRssUrl(mFeedUrl);
				// The tab reflects the last sort order built, and position indexes into mRssItems.
				nav.setSelectedTab(mLoadRecent ? GalleryPreview_Activity_Fragment.TAB_RECENT : GalleryPreview_Activity_Fragment.TAB_POPULAR);
				nav.setIntSerial(position);
				ReplaceInfoUtil.post(nav);
			}
		});
		mGridView.postInvalidate();

	}

	private String buildGalleryRssUrl(boolean recent) {

		// Side effect: records the order so that refresh and item clicks reuse it.
		mLoadRecent = recent;
		return XomoAPI.buildLiveXpGalleryRssUrl(getActivity(), recent);
	}

	private void loadRssFeed(String url) {

		// Custom tags the parser is asked to keep; the finish callback reads them by these same
		// names.
		String[] tags = new String[] { "id", "description", "author", "count_comments",
				"rating", "image_url", "thumbnail_url" };

		// Each call starts its own task, and results come back through the callbacks below.
		RssUtil.makeLoadRssFeedAsyncTask(this, new ArrayList<String>(Arrays.asList(tags))).execute(new String[] { url });
	}

	@Override
	public void onRssFeedLoadStarted() {

		// notify the main activity of progress
		BusProvider.getInstance().post(new OnProgressRunning(true));

	}

	@Override
	public synchronized void onRssFeedLoadFinished(RSSFeed feed) {

		// With a null feed or null item list, the grid is left as it was, but progress is still
		// switched off.
		if (feed != null && feed.getItems() != null) {

			mRssItems = feed.getItems();
			mPhotos = new ArrayList<LxpGalleryPhoto>(mRssItems.size());

			for (RSSItem rssItem : mRssItems) {
				// The thumbnail_url tag comes before image_url to match the constructor's
				// thumbNailUrl, highResUrl order.
				mPhotos.add(new LxpGalleryPhoto(rssItem.getCustomTag("id"),//
						rssItem.getCustomTag("description"), //
						rssItem.getCustomTag("author"), //
						rssItem.getCustomTag("thumbnail_url"),//
						rssItem.getCustomTag("image_url"), //
						rssItem.getCustomTag("rating")));
			}

			initGrid();
		}

		// notify the main activity of progress
		BusProvider.getInstance().post(new OnProgressRunning(false));

	}

	/**
	 * A failure only clears the progress state; any grid already shown stays.
	 */
	@Override
	public void onRssFeedLoadFailed() {

		// notify the main activity of progress
		BusProvider.getInstance().post(new OnProgressRunning(false));

	}

	// ****************************************** SUB-CLASSES ****************************************** //

	/**
	 * Data clazz for Social Gallery
	 * 
	 */
	public static class LxpGalleryPhoto implements Serializable {

		/**
		 * The fields are set once in the constructor and hold raw tag strings, including the
		 * rating.
		 */
		private String mId;
		private String mDescription;
		private String mAuthor;
		private String mThumbNailUrl;
		private String mHighResUrl;
		private String mRating;

		/**
		 * Constructor
		 * 
		 * @param id
		 * @param description
		 * @param author
		 * @param thumbNailUrl
		 * @param highResUrl
		 * @param rating
		 */
		public LxpGalleryPhoto(String id, String description, String author, String thumbNailUrl, String highResUrl, String rating) {
			mId = id;
			mDescription = description;
			mAuthor = author;
			mThumbNailUrl = thumbNailUrl;
			mHighResUrl = highResUrl;
			mRating = rating;
		}

		/**
		 * Get the Description
		 * 
		 * @return the Description
		 */
		public String getDescription() {
			return mDescription;
		}

		/**
		 * Get the Author
		 * 
		 * @return the Author
		 */
		public String getAuthor() {
			return mAuthor;
		}

		/**
		 * Get the ThumbNail Url
		 * 
		 * @return the ThumbNail Url
		 */
		public String getThumbNailUrl() {
			return mThumbNailUrl;
		}

		/**
		 * Get the Hi-Res Url
		 * 
		 * @return the Hi-Res Url
		 */
		public String getHighResUrl() {
			return mHighResUrl;
		}

		public String getId() {
			return mId;
		}

		public String getRating() {
			return mRating;
		}
	}
}
