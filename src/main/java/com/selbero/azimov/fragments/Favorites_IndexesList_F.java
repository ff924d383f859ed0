/*
 * Lists favorited index entries of the tab's allowed types, up to the tab's max degree. When
 * voting is enabled, the voting display type is dropped from the type filter first. The adapter's
 * auto, tier and alphabetic scroll headers are switched by settings, and a tap posts a navigation
 * request for the index.
 */
package com.selbero.azimov.fragments;

import android.view.View;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.IndexWithSubtitlesAdapter;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.userData.IndexFavorites;
import com.selbero.azimov.pojo.FavoriteStatusChange;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.voting.VotingConfiguration;

import java.util.ArrayList;

public class Favorites_IndexesList_F extends Favorites_List_F {
	
	@Subscribe
	public void onStatusChange(FavoriteStatusChange event) {
		refreshListAfterFavoriteChanged();
	}
	
	@Override
    protected SqlCursorLoader getCursorLoader() {
        String[] types = getArguments().getStringArray("type");
        final VotingConfiguration config = new VotingConfiguration();
        // When voting is enabled the voting display type is removed. For example, types [a, v, b]
        // with voting type v become [a, b]; if no type matches, the array is unchanged.
        if (config.isVotingEnabled()) {
            // Show only native index types
            final String votingDisplayType = config.getVotingDetailsDisplayType();
			final ArrayList<String> temp = new ArrayList<>(); 
            for (String type : types) {
                if (!type.equals(votingDisplayType)) {
                    temp.add(type);
                }
            }
            types = temp.toArray(new String[temp.size()]);
        }

		int maxDegree = getMaxDegree();

		return IndexFavorites.getIndexesCursorLoader(getActivity(), types, maxDegree);
    }

	private int getMaxDegree() {
		// Bundle.getInt returns 0 when "max_degree" is absent.
		return getArguments().getInt("max_degree");
	}
	
	@Override
	public void initDataset() {
		super.initDataset();
		initGA(); // force init GA analytics
		
		mAdapter = new IndexWithSubtitlesAdapter(getActivity(),new View.OnClickListener() {
		
			@Override
			public void onClick(View view) {
				long indexSerial = (Long) view.getTag();
				// The tag holds the index serial, and only positive serials navigate. The saved
				// position excludes header rows.
				if (indexSerial > 0) {
					mCurCheckPosition = getListView().getPositionForView(view);
					mCurCheckPosition -= getListView().getHeaderViewsCount();
					
					ReplaceInfoUtil.post(new Index(indexSerial));
				}
			}
		},mGAPageUri);

		// index with subtitles adapter
		IndexWithSubtitlesAdapter adapter = (IndexWithSubtitlesAdapter) mAdapter;

		adapter.setShowAutoHeader(
		        Settings.getBoolean("CONFIG_favorites_index_show_auto_header", true));
		// Tier headers require the setting and a max degree above 2, so for example degree 2 never
		// shows them.
		adapter.setShowTierHeader(
		        Settings.getBoolean("CONFIG_favorites_index_show_tier_header", true) && getMaxDegree() > 2);
		adapter.setShowScrollAlphaIndex(
		        Settings.getBoolean("CONFIG_favorites_index_show_scroll_alpha_index", true));
		
		mMergeAdapter.addAdapter(mAdapter);
		
		// Launch loading
		setListShown(false);
		launchLoader();
	}
	
	@Override
	public CharSequence getTitle() {
		return "";
	}
}
