/*
 * Builds the RssFeed_F content fragment for this screen, taking the feed URL from the Nav argument
 * first and from the EXTRA_FEED_URL extra otherwise, and records a page view for that URL.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.AnalyticsUtils;

/**
 * RSS list fragment based on the RSS feed url sent as an extra in arguments *
 */
public class RssFeed_Activity_Fragment extends Navigation_Activity_Fragment {

  public static final String EXTRA_FEED_URL = "com.selbero.azimov.RssFeed_Activity.EXTRA_FEED_URL";

  @Override
  protected Fragment getFragment() {

    Fragment fragment;

    Bundle b = getFragmentArgsBundle();

    String rssUrl = null;
    Nav navFromArgs = getNavFromArgs();
    if (navFromArgs != null) {      
      rssUrl = navFromArgs.getRssUrl();
    }

    // isEmpty covers both a missing Nav and a Nav without an RSS URL.
    if (TextUtils.isEmpty(rssUrl)) {
      rssUrl = b.getString(EXTRA_FEED_URL);
    }

    if (rssUrl != null && rssUrl.startsWith("feed://")) {
      rssUrl = rssUrl.replace("feed://", "http://");
    }
    
    RssFeed_F mRssFeed_f = new RssFeed_F();
    // The resolved URL overwrites the extra in the same argument bundle, which is otherwise passed
    // on unchanged.
    b.putString(EXTRA_FEED_URL, rssUrl);
    mRssFeed_f.setArguments(b);
    fragment = mRssFeed_f;
    
    AnalyticsUtils.getInstance().trackPageView(Model.getPid() + "/RssFeed_Activity/" + rssUrl);

    return fragment;
  }
}
