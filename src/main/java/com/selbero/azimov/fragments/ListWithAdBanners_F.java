package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.AdOld;
import com.selbero.azimov.model.IBanner;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AdGallery;

import java.util.ArrayList;

/**
 * A class which contains a list and ad banners
 */
public class ListWithAdBanners_F extends AzimovList_F {

    /**
     * The merge adapter
     */
    protected MergeAdapter mMergeAdapter;

    /**
     * The last scroll top position
     */
    private double mLastScrollTopPos;

    /**
     * Header spacer sized to the height
     * of the banner
     */
    private View mOldHeaderView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_with_ad_banners, container, false);
        // Every subclass view must contain empty_message with the title, subtitle, picture and
        // login button ids used by initEmptyView.
        initEmptyView(view);
        return view;
    }

    /**
     * Init the empty view
     * @param view - the view
     */
    protected void initEmptyView(View view) {

        View emptyV = view.findViewById(R.id.empty_message);

        // The empty view starts hidden; toggleEmptyView decides its state once a load finishes.
        emptyV.setVisibility(View.GONE);

        String title = getEmptyTitle();

        TextView titleTV = (TextView) emptyV.findViewById(R.id.empty_title);
        ViewUtil.setTvText(titleTV, title);

        String subtitle = getEmptySubtitle();

        TextView subtitleTV = (TextView) emptyV.findViewById(R.id.empty_subtitle);
        ViewUtil.setTvText(subtitleTV, subtitle);

        Drawable picture = getEmptyPictureDrawable();

        ImageView pictureIV = (ImageView) emptyV.findViewById(R.id.empty_picture);

        // A null drawable hides the picture instead of leaving an empty image slot.
        if (picture != null) {
            pictureIV.setImageDrawable(picture);
        }
        else {
            pictureIV.setVisibility(View.GONE);
        }

        View button = emptyV.findViewById(R.id.login_btn);

        // Subclasses opt in by overriding showLoginButton; the base class always hides the button.
        if (showLoginButton()) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AttendeeApi.getInstance().login(getActivity(), null);
                }
            });
        }
        else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Whether the login button is shown in the empty view
     *
     * @return yes/no
     */
    protected boolean showLoginButton() {
        return false;
    }

    /**
     * No empty result title
     *
     * @return the title
     */
    public String getEmptyTitle() {
        return getString(R.string.tba_title);
    }

    /**
     * No empty result subtitle
     *
     * @return the subtitle
     */
    public String getEmptySubtitle() {
        return getString(R.string.tba_subtitle);
    }

    /**
     * Picture drawable
     *
     * @return the drawable
     */
    public Drawable getEmptyPictureDrawable() {

        Theme.DrawableBuilder builder = Theme.DrawableBuilder.with(getApplicationContext());

        return builder.res(R.drawable.megaphone).build();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // The empty view is updated before the base class handles the cursor.
        toggleEmptyView(cursor);

        super.onLoadFinished(cursorLoader, cursor);
    }

    /**
     * Check if we need to toggle an empty view
     *
     * @param cursor the cursor
     */
    protected void toggleEmptyView(Cursor cursor) {

        // getView() must be non-null here. The empty view is shown for a null cursor or zero rows.
        View emptyView = getView().findViewById(R.id.empty_message);
        boolean listReady = false;

        if (cursor != null && cursor.getCount() > 0) {
            listReady = true;
        }

        if (emptyView != null) {
            emptyView.setVisibility(listReady ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Forces an empty view to show (OVERRIDE IF NECESSARY)
     */
    protected void showEmptyView() {
        // Passing null forces the empty view to be visible whatever the list holds.
        toggleEmptyView(null);
    }

    /**
     * Setup the list view states
     *
     * @param shown yes/no
     */
    public void setListShown(boolean shown) {

        View progress = getView().findViewById(R.id.empty_progress);
        View list = getView().findViewById(android.R.id.list);

        // the 2 views must exist
        if (progress != null && list != null) {

            // not shown
            if (!shown) {

                list.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);

            } else {

                progress.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * No animation
     *
     * @param shown yes/no
     */
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown);
    }

    /**
     * The banner setup runs only when the page has banners; the merge adapter is set on the list
     * in either case.
     */
    protected void initDataset() {

        // Merge adapter
        mMergeAdapter = new MergeAdapter();

        // get all the banners
        ArrayList<IBanner> banners = AdOld.getBannersForPage(getApplicationContext(), this);

        // make sure if has banners
        if (banners.size() > 0) {

            // Create a gallery for the banners
            final AdGallery myGallery = new AdGallery(
                    this,
                    banners,
                    (int) (Settings.getDouble("CONFIG_whatson_banner_duration_sec", 5d) * 1000)
            );

            // Only one spacer header is added per view. It must be added before setAdapter, which
            // older platform versions require for header views, and onDestroyView clears it so the
            // next view gets its own.
            if (mOldHeaderView == null) {

                // create an empty header view
                mOldHeaderView = new View(getActivity());

                // add to the list view
                getListView().addHeaderView(mOldHeaderView);
            }

            addGalleryDummySpace(myGallery);

            // Init the ad frame
            final FrameLayout myFrame = (FrameLayout) getView().findViewById(R.id.banner_ad);

            // Set it to visible
            myGallery.setVisibility(View.VISIBLE);

            // Add the gallery
            myFrame.addView(myGallery);

            // Set it to visible
            myFrame.setVisibility(View.VISIBLE);

            // Load the animation for hiding
            final Animation hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ad_slide_out_top);
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // INVISIBLE keeps the frame's layout space while hidden, so sliding it back in
                    // does not shift the list.
                    myFrame.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // Add an on scroll listener
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                // whether the banner is currently shown
                boolean isUp = true;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // A smaller first visible row than last time means scrolling up, so the banner
                    // is shown; a larger one hides it; an equal one does nothing. isUp keeps each
                    // animation from repeating on every scroll callback.
                    if (firstVisibleItem - mLastScrollTopPos < 0) {

                        if (!isUp) {

                            // Start the animation
                            myFrame.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.ad_slide_in_top));
                            myFrame.setVisibility(View.VISIBLE);

                            // Restart timer
                            myGallery.startTimer();

                            // create an impression request
                            myGallery.trackImpression();

                            // Set the control flag
                            isUp = true;
                        }

                    } else if (firstVisibleItem - mLastScrollTopPos > 0) {

                        if (isUp) {

                            // Set control flag
                            isUp = false;

                            // Start slide out animation
                            myFrame.startAnimation(hideAnimation);

                            // Stop the gallery timer
                            myGallery.pauseTimer();
                        }
                    }

                    // set the last scroll position
                    mLastScrollTopPos = firstVisibleItem;
                }
            });
        }

        getListView().setAdapter(mMergeAdapter);
    }

    /**
     * The adapter is detached before super tears down the view. The header is reset afterwards so
     * initDataset adds a fresh spacer to the new list.
     */
    @Override
    public void onDestroyView() {

        // set no adapter
        getListView().setAdapter(null);

        super.onDestroyView();

        // reset old header view
        mOldHeaderView = null;
    }


    /**
     * Add the gallery dummy space code
     * @param myGallery - the gallery to shown
     */
    private void addGalleryDummySpace(final AdGallery myGallery) {

        // The banner height is only known at draw time. The listener removes itself after one
        // pass, and if the height is still 0 it retries when the first ad image has downloaded.
        myGallery.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                // get the ad banner height
                int height = myGallery.getHeight();

                // if the height is greater than 0
                if (height > 0) {

                    // set the layout params
                    mOldHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                } else {

                    // if the height is 0 then the ad dimensions are not yet known
                    // add a listener to the ad gallery
                    // so that when the first ad gets downloaded
                    // we call the addGalleryDummySpace again
                    myGallery.setOnFirstImageDownloadedListener(new Runnable() {
                        @Override
                        public void run() {
                            // check for ad dimensions
                            addGalleryDummySpace(myGallery);
                        }
                    });
                }

                myGallery.getViewTreeObserver().removeOnPreDrawListener(this);

                // Returning false cancels this drawing pass, so the frame is redrawn with the
                // spacer already sized.
                return false;
            }
        });
    }
}
