/*
 * Shows one GalleryPreview_F child, never in dual pane, and passes sort requests on to it. Both a
 * tab selection and the always-visible "Sort" menu dialog find the child in the R.id.layout
 * container and call loadRecent or loadPopular on it. getFragment copies a feed URL setting into
 * the child's arguments, and that URL replaces the one the child would build. buildGalleryImageUrl
 * is a static helper that builds image addresses from resource strings and Model.getPid.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.view.HorizontalTabsView;

import java.net.URLEncoder;

public class GalleryPreview_Activity_Fragment extends Navigation_Activity_Fragment implements HorizontalTabsView.OnTabSelectedListener {

	public static final int TAB_RECENT = 1;
	public static final int TAB_POPULAR = 2;

	/**
	 * Builds server_root + "event/<cid>/<pid>/live/<id>/" plus "full" or "thumb". cid and pid are
	 * lowercased and then URL-encoded, while id is appended as given. Example: cid "ABC", pid "X
	 * 1", id "42", full false gives "...event/abc/x+1/live/42/thumb". A null pid throws
	 * NullPointerException at toLowerCase.
	 */
	public static String buildGalleryImageUrl(Context context, String id, boolean full) {

		Resources res = context.getResources();
		String server_root = res.getString(R.string.server_root);
		String cid = res.getString(R.string.cid);
		String pid = Model.getPid();

		StringBuilder buffer = new StringBuilder(server_root + "event");
		buffer.append("/").append(URLEncoder.encode(cid.toLowerCase()));
		buffer.append("/").append(URLEncoder.encode(pid.toLowerCase()));
		buffer.append("/live/").append(id);
		if (full) {
			buffer.append("/full");
		} else {
			buffer.append("/thumb");
		}

		return buffer.toString();
	}

	@Override
	public boolean useDualPane() {
		return false;
	}

	@Override
	protected Fragment getFragment() {

		Bundle args = getFragmentArgsBundle();
		// A non-empty setting is stored under EXTRA_FEED_URL, and the child then loads that same
		// URL for both sort orders; a null or empty setting leaves the arguments as they were.
		String url = Settings.getString("INFO_livexp_gallery_clubzone_city");
		if (!TextUtils.isEmpty(url)) {
			args.putString(GalleryPreview_F.EXTRA_FEED_URL, url);
		}

		GalleryPreview_F mGalleryPreviewFragment = new GalleryPreview_F();
		mGalleryPreviewFragment.setArguments(args);
		return mGalleryPreviewFragment;
	}

	private GalleryPreview_F getPreviewFragment() {

		GalleryPreview_F previewFragment = null;
		// Yields null while the child is not attached or when the container holds some other
		// fragment type, and callers then drop the sort request.
		Fragment layout = getChildFragmentManager().findFragmentById(R.id.layout);
		if (layout != null && layout instanceof GalleryPreview_F) {
			previewFragment = (GalleryPreview_F) layout;
		}

		return previewFragment;
	}

	@Override
	public void onTabSelected(View v, int tabId) {

		GalleryPreview_F previewFragment = getPreviewFragment();
		if (previewFragment != null) {
			// Tab ids other than TAB_RECENT and TAB_POPULAR are ignored.
			switch (tabId) {
			case TAB_RECENT:
				previewFragment.loadRecent();
				break;
			case TAB_POPULAR:
				previewFragment.loadPopular();
				break;
			}
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		MenuItemCompat.setShowAsAction(
				menu.add("Sort").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {

						// Item index 0 is recent and index 1 is popular.
						final CharSequence[] items = { getString(R.string.recent), getString(R.string.popular) };

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("Sort by");
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {

								GalleryPreview_F previewFragment = getPreviewFragment();
								if (previewFragment != null) {
									// Matches on the label text rather than the index, so if both
									// strings are identical, recent always wins.
									if (getString(R.string.recent).equals(items[item])) {
										previewFragment.loadRecent();
									} else if (getString(R.string.popular).equals(items[item])) {
										previewFragment.loadPopular();
									}
								}
							}
						});

						AlertDialog alert = builder.create();
						alert.show();

						// Returning true marks the click as handled.
						return true;
					}
				}), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
	}

}
