package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbero.azimov.R;

/**
 *
 * Class which extends the navigation fragment
 * This provides extra methods for dealing
 * with data list views.
 *
 *
 */
public class List_Navigation_Activity_Fragment extends Navigation_Activity_Fragment {

    // space for the empty view
    private static final int PADDING = 5;

    public List_Navigation_Activity_Fragment() {
        super();
    }

    /**
     * Setup the list view states
     *
     * @param shown yes/no
     */
    public void setListShown(boolean shown, boolean animate) {

        // Both views are looked up on each call, so getView() must be non-null.
        final ProgressBar loadingBar = getLoadingProgressBar();
        final ListView listView = getListView();

        if (shown) {

            // Passing true shows the empty view only if the adapter has no rows; otherwise it
            // stays hidden.
            setEmptyViewVisibility(true);

            // The animations only fade; the visibility set below applies whether or not animate is
            // true.
            if (animate) {

                loadingBar.startAnimation(
                        AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));

                listView.startAnimation(
                        AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }

            loadingBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

        } else {

            if (animate) {

                loadingBar.startAnimation(
                        AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));

                listView.startAnimation(
                        AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            }

            loadingBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Animated show list
     *
     * @param shown the shown state
     */
    public void setListShown(boolean shown) {

        setListShown(shown, true);
    }

    /**
     * No animation list show
     *
     * @param shown the shown state
     */
    public void setListShownNoAnimation(boolean shown) {

        setListShown(shown, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout ll = (RelativeLayout) inflater.inflate(R.layout.fragment_custom_list_spinner, container, false);
        return ll;
    }

    /**
     * The custom list view
     *
     * @return the list view
     */
    public ListView getListView() {

        // Returns null if the view has no android.R.id.list; getView() must be non-null.
        return (ListView) getView().findViewById(android.R.id.list);
    }

    /**
     * The progress bar
     * @return the progress view
     */
    public ProgressBar getLoadingProgressBar() {
        return (ProgressBar) getView().findViewById(R.id.pb_loading);
    }

    /**
     * Force the empty list view to be shown or not.
     * If there is already items this will be HIDDEN.
     *
     * @param visible the visible state.
     */
    public void setEmptyViewVisibility(boolean visible) {

        if (getListView().getEmptyView() != null) {

            // The adapter must be set before this runs whenever an empty view is attached, since
            // its row count is read here.
            if (visible && getListView().getAdapter().getCount() <= 0) {
                getListView().getEmptyView().setVisibility(View.VISIBLE);
            }
            else {
                getListView().getEmptyView().setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Now set the empty list view
        setListEmptyView(view);

        // hide the empty view for now
        setEmptyViewVisibility(false);
    }

    /**
     * Setup the list empty view message
     * This will be shown once the list is finished loading.
     *
     * @param view the root
     */
    public void setListEmptyView(View view) {

        final RelativeLayout emptyView = (RelativeLayout) view.findViewById(android.R.id.empty);

        // add the message to the empty view container
        View noViewMessage = createEmptyView();
        // If a subclass returns null, no empty view is attached and setEmptyViewVisibility does
        // nothing.
        if (noViewMessage != null) {
            emptyView.addView(noViewMessage);

            // now set the empty view
            getListView().setEmptyView(emptyView);
        }
    }

    /**
     * Creates the view that will be displayed when the list is empty
     * @return the empty view
     */
    protected View createEmptyView() {

        final TextView noResults = new TextView(getActivity());
        // setPadding takes pixels, so PADDING is 5 pixels and not scaled by screen density.
        noResults.setPadding(PADDING, PADDING, PADDING, PADDING);
        noResults.setText(R.string.empty_list_message);

        return noResults;
    }
}
