/*
 * Shows an RSS feed as a list of rows with thumbnail, title, description and publish date.
 * initDataset reads the URL from the arguments, then onActivityCreated starts an asynchronous load
 * whose callbacks switch a progress indicator on the bus and install the item adapter. Tapping a
 * row opens the item's link, or its pageUrl tag, in the right-hand pane on dual-pane tablets, or
 * through the web-site opener otherwise.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.otto.OnProgressRunning;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.RssUtil;
import com.selbero.azimov.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.mcsoxford.rss.MediaThumbnail;
import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;

/**
 * RSS list fragment based on the RSS feed url sent as an extra in arguments *
 */
public class RssFeed_F extends AzimovList_F implements RssUtil.LoadRssFeedListener {

  /**
   * Feed URL from the arguments; it stays null when the extra is absent, in which case nothing is
   * loaded and page tracking stays off.
   */
  String mRssUrl;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (mRssUrl != null && mRssUrl.length() > 0) {
      loadRssFeed(mRssUrl);
    }
  }

  @Override
  protected void initDataset() {

    Bundle args = getArguments();
    if (args != null &&
        args.containsKey(RssFeed_Activity_Fragment.EXTRA_FEED_URL)) {

      mRssUrl = args.getString(RssFeed_Activity_Fragment.EXTRA_FEED_URL);

      initGA();
    }
  }
  
  private void openUriActivity(String uriStr) {
    Util.OpenWebSite.with(getActivity(), uriStr).open();
  }
  
  /**
   * Replaces whatever occupies R.id.layout_right with a WebView_Fragment that receives the URL
   * under the WebView_F extra key.
   */
  private void openUriDualPane(String uriStr) {
    FragmentManager fm = getActivity().getSupportFragmentManager();
    Fragment f = new WebView_Fragment();

    Bundle b = new Bundle();
    b.putString("com.selbero.azimov.fragments.WebView_F.EXTRA_URL", uriStr);
    f.setArguments(b);

    fm.beginTransaction()
        .replace(R.id.layout_right, f)
        .commit();
  }

  private void loadRssFeed(String rssUrl) {

    // Asks the loader to keep the custom pageUrl tag, which is read back as a fallback link when
    // an item has no link.
    ArrayList<String> customTags = new ArrayList<String>();
    customTags.add("pageUrl");
    RssUtil.makeLoadRssFeedAsyncTask(this, customTags)
        .execute(rssUrl);
  }

  @Override
  public void onRssFeedLoadStarted() {
    BusProvider.getInstance().post(new OnProgressRunning(true));
  }

  @Override
  public void onRssFeedLoadFinished(RSSFeed feed) {
    // The load finishes asynchronously, so the fragment may have lost its activity; the
    // progress-off event is still posted in every case.
    if (getActivity() != null) {

      if (feed != null && feed.getItems() != null) {
        RSSItemListAdapter adapter = new RSSItemListAdapter(
            getActivity(), 0, feed.getItems());
        getListView().setAdapter(adapter);
        getListView().invalidate();
        setListShown(true);
      }
    }
    BusProvider.getInstance().post(new OnProgressRunning(false));
  }
  
  @Override
  public void onRssFeedLoadFailed() {
    // On failure the list is left as it was and only the progress indicator is stopped.
    BusProvider.getInstance().post(new OnProgressRunning(false));
  }

  /**
   * One listener is shared by all rows; each row carries its RSSItem in its view tag.
   */
  private final View.OnClickListener mItemClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      RSSItem item = (RSSItem) v.getTag();
      if (item != null) {
        final Uri link = item.getLink();
        String url = null;

        String mediaUrl = item.getCustomTag("pageUrl");

        // The item's link wins over pageUrl; if both are empty, the tap does nothing.
        if (link != null && link.toString().length() > 0) {
          url = link.toString();
        } else if (mediaUrl != null && mediaUrl.length() > 0) {
          url = mediaUrl;
        }

        if (!TextUtils.isEmpty(url)) {
          // URLs ending in .mp4 always go through the web-site opener, even on dual-pane tablets.
          if (Util.isTabletDualPane(getActivity()) && !(url.endsWith(".mp4"))) {
            openUriDualPane(url);
            // Single choice mode highlights the tapped row as the one shown in the right pane.
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            getListView().setItemChecked(
                getListView().getPositionForView(v), true);
          } else {
            openUriActivity(url);
          }
        }
      }
    }
  };

  private class RSSItemListAdapter extends ArrayAdapter<RSSItem> {    

    public RSSItemListAdapter(Context context, int textViewResourceId, List<RSSItem> objects) {
      super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
      // Rows are recycled, so every field below is set or hidden on each call to keep values from
      // a previous item from showing.
      if (row == null) {
        row = getActivity().getLayoutInflater().inflate(R.layout.row_3lines,
            null);
      }

      RSSItem item = getItem(position);

      row.setTag(item);
      row.setOnClickListener(mItemClickListener);

      ImageView iView = (ImageView) row.findViewById(R.id.thumbnail);
      MediaThumbnail mediaThumb = null;
      
      // Only the first thumbnail is used; without one the RSS icon is set, which also replaces a
      // recycled row's old picture.
      if (item.getThumbnails() != null && item.getThumbnails().size() > 0) {
        mediaThumb = item.getThumbnails().get(0);        
          ImageUtil.PopulateImageView.with(getApplicationContext(), iView, mediaThumb.getUrl().toString())
          .run();        
      }

      if (mediaThumb == null) {
        iView.setImageResource(R.drawable.ic_social_rss);
      }

      iView.setVisibility(View.VISIBLE);

      TextView titleTv = (TextView) row.findViewById(R.id.title);
      titleTv.setText(item.getTitle());

      TextView subtitleTv = (TextView) row.findViewById(R.id.subtitle);

      String desc = item.getDescription();
      if (!TextUtils.isEmpty(desc)) {
        // The non-greedy pattern removes each img tag on its own, so "a<img src=x>b<img src=y>c"
        // becomes "abc" before the HTML is turned into styled text.
        String html = desc.replaceAll("<img.+?>", "");
        Spanned s = Html.fromHtml(html);
        subtitleTv.setText(s);
        subtitleTv.setVisibility(View.VISIBLE);
      } else {
        subtitleTv.setVisibility(View.GONE);
      }

      TextView subtitle2Tv = (TextView) row.findViewById(R.id.subtitle2);

      // Shows month name, day, year and 24-hour time in the festival time zone from DateUtil.
      SimpleDateFormat destDf = new SimpleDateFormat(
          "MMMM d, yyyy, HH:mm:ss");
      destDf.setTimeZone(DateUtil.getFestivalTimeZone());

      if (item.getPubDate() != null) {
        subtitle2Tv.setText(destDf.format(item.getPubDate()));
        subtitle2Tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        subtitle2Tv.setVisibility(View.VISIBLE);
      } else {
        subtitle2Tv.setVisibility(View.GONE);
      }

      return row;
    }
  }

  @Override
  protected void initGA() {
    // Called from initDataset after mRssUrl is set; an empty URL leaves page tracking off.
    if (!TextUtils.isEmpty(mRssUrl)) {
      mGAPageUri = Model.getPid() + "/RSS/" + mRssUrl;
      mGATrackPage = true;
    }
  }
}
