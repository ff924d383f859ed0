/*
 * Hosts a favorites list inflated from a layout and attaches an empty view. The empty view's
 * title, subtitle and picture come from public getters that subclasses can override. The list view
 * is found in onViewCreated, and the empty view is attached in onActivityCreated, which runs
 * afterwards, so mLVFavorites is already set. The fragment is registered with the bus only between
 * onStart and onStop.
 */
package com.selbero.azimov.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.R;
import com.selbero.azimov.builders.EmptyViewBuilder;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.view.AzimovListViewWithAd;
import com.selbero.azimov.view.emptyview.EmptyView;

public class FavoriteFragment extends Fragment {

    protected AzimovListViewWithAd mLVFavorites;
    private EmptyView mEmptyView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLVFavorites = (AzimovListViewWithAd) view.findViewById(R.id.list_favorites);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mEmptyView = new EmptyViewBuilder()
                .title(getEmptyTitle())
                .subtitle(getEmptySubtitle())
                .picture(getEmptyPicture())
                .build();

        // Relies on onViewCreated having already assigned mLVFavorites from the inflated layout.
        mLVFavorites.setEmptyView(mEmptyView);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.selbero.azimov.R.layout.fragment_favorites, container, false);
    }

    public String getEmptyTitle() {
        return getString(R.string.no_favorites_title);
    }

    public String getEmptySubtitle() {
        return getString(R.string.no_favorites_subtitle);
    }

    public Drawable getEmptyPicture() {
        return Theme.DrawableBuilder.with(getActivity())
                .res(R.drawable.btn_favorite_0)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        BusProvider.register(this);
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop, the reverse of onStart, so no bus events reach the
        // fragment once it is stopped.
        BusProvider.unregister(this);

        super.onStop();
    }
}
