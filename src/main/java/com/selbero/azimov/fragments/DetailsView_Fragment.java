/*
 * Shows the details of one data object, with a collapsing header above swipeable section tabs.
 * onActivityCreated picks a DetailsController from the Nav and has it build its sections. A tab
 * controller indexes those sections, and the header section's view goes into the header container.
 * Tabs are built only on the header's first pre-draw, because page spacing depends on the measured
 * header height. While the first tab scrolls, Otto scroll events move the header up to a computed
 * minimum, fade the header content out and fade the action bar title in. Loader callbacks are
 * routed to sections by loader id, and bus events arrive only between onResume and onPause.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.controllers.AttendeeDetailsController;
import com.selbero.azimov.controllers.DetailsControllerImpl;
import com.selbero.azimov.controllers.EditableDetailsController;
import com.selbero.azimov.controllers.LeadDetailsController;
import com.selbero.azimov.controllers.LeadEditableDetailsController;
import com.selbero.azimov.controllers.LoadingController;
import com.selbero.azimov.controllers.MediaPlayerControllerImpl;
import com.selbero.azimov.controllers.ShareControllerImpl;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.interfaces.DetailsController;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsTabController;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.MediaPlayerController;
import com.selbero.azimov.interfaces.ShareController;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsTabControllerImpl;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.OnDetailListScrollEvent;
import com.selbero.azimov.otto.RefreshDetailSections;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.otto.RefreshPagerTitles;
import com.selbero.azimov.util.BottomBarUtil;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.MathUtil;
import com.selbero.azimov.util.PagerStripUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AlphaForegroundColorSpan;
import com.selbero.azimov.view.AzimovScrollView;
import com.selbero.azimov.view.PagerSlidingTabStrip;

/**
 * Shows one element Details. It uses a {@link DetailsController} to load the
 * visual elements appearing in the fragment.
 * <p>
 * This fragment animates the header so that tab changes and list scrolling
 * transition smoothly.
 */
public class DetailsView_Fragment extends AzimovFragmentImpl implements DetailsView,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = DetailsView_Fragment.class.getSimpleName();

    /**
     * Position at which the header section's view is inserted into the header content group, so
     * the group must already hold at least one child for this index to be valid.
     */
    private static final int HEADER_INSERT_INDEX = 1;

    public static boolean sReloadFlag = false;

    private DetailsController mDetailsController;
    private DetailsTabController mTabController;
    private PagerSlidingTabStrip mTabStrip;
    private ViewPager mSectionPager;
    private PagerAdapter mTabPagerAdapter;
    private MediaPlayerController mMediaPlayerController;

    // share feedback
    private ShareController mShareController;

    /**
     * Important variables of the animation.
     */
    private int mHeaderInitialHeight;
    private View mHeader;
    private ViewGroup mHeaderContent;

    /**
     * False until the first onResume. That first resume only sets it, because the sections were
     * just built in onActivityCreated; every later resume reloads them.
     */
    private boolean mHasLoaded;
    private SpannableString mSpannableString;
    private LoadingController mLoadingController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_details, container, false);
    }

    /**
     * Refreshes tab titles only after initTabs has given the pager an adapter; before that the
     * strip has nothing to redraw.
     */
    @com.squareup.otto.Subscribe
    public void onRefreshPagerTitles(RefreshPagerTitles refresh) {
        if (null != mTabStrip && null != mSectionPager && null != mSectionPager.getAdapter()) {
            mTabStrip.notifyDataSetChanged();
        }
    }

    /**
     * Editing with path "/lead" gives LeadEditableDetailsController, and any other editing path
     * gives EditableDetailsController. When not editing, "/lead" gives LeadDetailsController, an
     * object of type "attendee" gives AttendeeDetailsController, and everything else gets
     * DetailsControllerImpl. For example, a non-editing Nav on "/lead" holding an attendee still
     * gets LeadDetailsController, because the path is tested first.
     */
    private DetailsController getDetailsController() {
        final Nav nav = getNav();
        return nav.isEditing() ?
                nav.getPath().equals("/lead") ?
                        new LeadEditableDetailsController(this)
                        : new EditableDetailsController(this) :
                nav.getPath().equals("/lead") ?
                        new LeadDetailsController(this)
                        : nav.obj() != null && nav.obj().isType("attendee") ?
                                new AttendeeDetailsController(this) :
                                new DetailsControllerImpl(this);
    }

    /**
     * Transparency applies only in single-pane mode. When the config key is absent, it follows the
     * blur setting, so turning blur on also turns transparency on.
     */
    private boolean isActionBarTransparencyEnabled() {
        return getActivity() != null && !getDualPanelActivity().isDualPane()
                && Settings.getBoolean("CONFIG_details_transparent_action_bar_enabled", isBlurEnabled());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The loading controller is set up first so its overlay shows while the sections are
        // created.
        initLoadController();

        getTitle();

        // The controllers are built only when null. onDestroyView clears them, so a recreated view
        // gets fresh ones. The tab controller must come second because it indexes the details
        // controller's sections.
        if (mDetailsController == null) {
            mDetailsController = getDetailsController();
            mDetailsController.createSections();
        }

        if (mTabController == null) {
            mTabController = new DetailsTabControllerImpl(mDetailsController.getDetailsType());
            mTabController.indexSections(mDetailsController.getSections());
        }

        // Asks the activity to rebuild the options menu so the share, details and loading
        // controllers can add their items.
        getActivity().invalidateOptionsMenu();
        initBackground();
        initMenu();
        initMediaPlayer();

        // Needs both controllers in place. The title starts fully transparent because the header
        // starts expanded.
        initHeaderAndTabs();
        setActionBarTitleAlpha(0);
    }

    //initialise the controller to the loadingView
    private void initLoadController() {
        // Without a view no loading controller exists; onCreateOptionsMenu checks for that null.
        if (getView() != null) {
            View loadingLayout = getView().findViewById(R.id.layout_loading);
            ViewGroup croutonPlace = (ViewGroup) getView().findViewById(R.id.crouton_place);
            mLoadingController = new LoadingController((ActionBarActivity) getActivity(), loadingLayout, croutonPlace);
            addLifeCycleObserver(mLoadingController);
            // The Nav decides whether the overlay is shown at start; the controller then listens
            // on the bus for its own events.
            mLoadingController.showLoadingOverlay(getNav().showLoadingOverlay());
            mLoadingController.registerForBus();
        }
    }
    private void initHeaderAndTabs() {
        if (getView() != null) {
            mHeader = getView().findViewById(R.id.detail_header);
            final DetailsSection header = mDetailsController.getHeaderSection();

            // The tab strip and pager are set up only from the listener registered inside this
            // branch, so they depend on the controller supplying a header section.
            if (header != null) {
                mHeaderContent = (ViewGroup) getView().findViewById(R.id.detail_header_content);
                final View content = header.createView();
                mHeaderContent.addView(content, HEADER_INSERT_INDEX);

                // Drops the spacing reserved for the tab strip when initTabs will hide the strip
                // for having fewer than two pages.
                if (mTabController.getNumberOfTabs() < 2) {
                    getView().findViewById(R.id.detail_tabs_margin_view).setVisibility(View.GONE);
                }

                if (!isActionBarTransparencyEnabled()) {
                    getView().findViewById(R.id.detail_header_action_bar_padding).setVisibility(View.GONE);
                }
                initHeaderBackground(header);

                // Runs once, when the header is measured but not yet drawn. It records the height,
                // builds the tabs that depend on it and applies the starting scroll, then removes
                // itself. Returning false skips this frame so the next draw already shows the
                // tabs.
                mHeader.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        mHeaderInitialHeight = mHeader.getHeight();
                        initTabs();
                        resetScroll();
                        mHeader.getViewTreeObserver().removeOnPreDrawListener(this);
                        return false;
                    }
                });
            }
        }
    }

    /**
     * A plain themed colour is set first. The blurred picture, when enabled and available, is
     * loaded asynchronously and layered over it.
     */
    private void initHeaderBackground(DetailsSection headerSection) {

        Reflect.setViewBackgroundDrawable(mHeader, Theme
                .DrawableBuilder.with(getActivity())
                .res(R.color.details_header_bg)
                .build());

        if (isBlurEnabled()) {
            // The style option "blur_picture_big" equal to "1" selects the big picture URL. Any
            // other value, or its absence (which defaults to "0"), selects the regular picture.
            final String pictureUrl = getBlurImageUrl(headerSection.getStyleOptions().optString("blur_picture_big", "0").equals("1"));
            //if no picture found, skip blur
            if (!TextUtils.isEmpty(pictureUrl)) {
                ImageUtil.LoadBitmapFromUrl.with(getActivity(), pictureUrl, new FileCache.ListenerBitmap() {
                    @Override
                    public void resourceLoaded(String uri, final Bitmap fileDownloaded, final boolean newThread) {
                        // The header can be gone by the time the image arrives, so both the bitmap
                        // and the view are checked.
                        if (fileDownloaded != null && mHeader != null) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    final Context context = getActivity();
                                    // The fragment may have detached while the bitmap loaded or
                                    // blurred; a null activity skips all view changes.
                                    if (context != null) {
                                        final Integer blurRadius = Theme
                                                .GetDimension.with(context).res(R.integer.details_blurred_bg_blur_radius)
                                                .getDimensionInt();
                                        final Bitmap blurredBitmap = ImageUtil.fastBlur(context, fileDownloaded, pictureUrl, blurRadius);

                                        if (blurredBitmap != null) {
                                            mHeader.setBackgroundColor(
                                                    Theme.GetColor.with(context)
                                                            .res(R.color.details_blurred_bg)
                                                            .getColor());
                                            BitmapDrawable blurredBgBMD = new BitmapDrawable(context.getResources(), blurredBitmap);
                                            final Integer blurredBgAlpha = Theme
                                                    .GetDimension.with(context).res(R.integer.details_blurred_bg_alpha)
                                                    .getDimensionInt();
                                            blurredBgBMD.setAlpha(blurredBgAlpha);
                                            ImageView blurredBgIV = (ImageView) mHeader.findViewById(R.id.detail_header_background);
                                            // Keeps the image view's current height and stretches
                                            // it to full width, so the blurred bitmap does not
                                            // resize the header.
                                            blurredBgIV.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, blurredBgIV.getHeight()));
                                            blurredBgIV.setImageDrawable(blurredBgBMD);
                                        }
                                    }
                                }
                            };
                            // When the bitmap arrives on another thread, the view changes are
                            // posted to the header image view so they run on the UI thread.
                            // Otherwise they run right away.
                            if (newThread) {
                                ImageView blurredBgIV = (ImageView) mHeader.findViewById(R.id.detail_header_background);
                                if (blurredBgIV != null) {
                                    blurredBgIV.post(runnable);
                                }
                            } else {
                                runnable.run();
                            }
                        }
                    }
                }).run();
            }
        }
    }

    /**
     * Reads the picture URL from the controller's data object; an empty result makes the caller
     * skip the blur.
     */
    private String getBlurImageUrl(boolean blurBigPicture) {
        DataObject dataObject = mDetailsController.getDataObject();
        return blurBigPicture ? dataObject.picture_big_url()
                : dataObject.picture_url();
    }

    private boolean isBlurEnabled() {
        return Settings.getBoolean("CONFIG_details_enable_blurred_bg", false);
    }

    private void initMediaPlayer() {
        mMediaPlayerController =
                new MediaPlayerControllerImpl(getView(), getActivity());
        addLifeCycleObserver(mMediaPlayerController);
    }

    @Override
    public CharSequence getTitle() {
        return super.getTitle();
    }

    /**
     * Rebuilds the title as a spannable on every call, with a colour span whose alpha ranges from
     * 0 (hidden) to 1 (opaque). Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE. It does nothing when
     * the action bar is not transparent.
     */
    private void setActionBarTitleAlpha(float alpha) {
        if (isActionBarTransparencyEnabled()) {
            mSpannableString = new SpannableString(super.getTitle());
            Integer color = Theme.GetColor
                    .with(getApplicationContext())
                    .res(R.color.actionbar_textColor)
                    .getColor();
            AlphaForegroundColorSpan alphaForegroundColorSpan = new AlphaForegroundColorSpan(color);
            alphaForegroundColorSpan.setAlpha(alpha);
            mSpannableString.setSpan(alphaForegroundColorSpan, 0, mSpannableString.length(), 33);
            getActionBar().setTitle(mSpannableString);
        }
    }

    /**
     * The negative header translation at which the header is fully collapsed. The transparent
     * action bar's height and the 48dp strip, when shown, stay uncovered. For example, a 600px
     * header with a 168px action bar and a 144px strip gives -600 + 168 + 144 = -288. It uses
     * mTabStrip, so it is only valid after initTabs.
     */
    private int getMinScroll() {
        return -mHeaderInitialHeight +
                (isActionBarTransparencyEnabled() ? getActionBar().getHeight() : 0) +
                (mTabStrip.isShown() ? Util.dpToPixel(48) : 0);
    }

    /**
     * When the pager opens on a tab after the first (for example from the Nav's tab), the header
     * starts collapsed at once, without animation, and the title is fully shown.
     */
    private void resetScroll() {
        if (null != mSectionPager && mSectionPager.getCurrentItem() > 0) {
            mHeader.setTranslationY(getMinScroll());
            mHeaderContent.setAlpha(0f);
            adjustFirstTabScroll();
            setActionBarTitleAlpha(1);
        }
    }

    /**
     * Paints the fragment root with the themed details background colour.
     */
    private void initBackground() {
        Reflect.setViewBackgroundDrawable(getView(), Theme
                .DrawableBuilder.with(getActivity())
                .res(R.color.details_bg)
                .build());
    }

    /**
     * The share controller is bound to the current data object. Enabling the options menu makes
     * onCreateOptionsMenu run for this fragment.
     */
    private void initMenu() {
        mShareController = new ShareControllerImpl(mDetailsController.getDataObject(), getActivity());
        // set to have options
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (mShareController != null) {
            mShareController.createMenu(menu, inflater);
        }
        if (mDetailsController != null) {
            mDetailsController.createMenu(menu);
        }
        if (mLoadingController != null) {
            mLoadingController.createMenu(menu);
        }
    }

    /**
     * Synchronized with refreshSections so tab building and re-indexing do not interleave. A Nav
     * tab value is applied only when it is all digits; it is treated as a tab serial and mapped to
     * a pager position.
     */
    private synchronized void initTabs() {
        if (getView() != null) {
            mTabStrip = (PagerSlidingTabStrip) getView().findViewById(R.id.detail_tabs);
            mTabStrip
                    .setAllCaps(
                            Theme
                                    .GetDimension
                                    .with(getApplicationContext())
                                    .res(R.integer.sliding_tab_event_textUppercase)
                                    .getDimensionInt() == 1);

            mSectionPager = (ViewPager) getView().findViewById(R.id.detail_pager_sections);
            mTabPagerAdapter = getPagerAdapter();
            mSectionPager.setAdapter(mTabPagerAdapter);
            String tab = getNav().getTab();

            if (!TextUtils.isEmpty(tab) && TextUtils.isDigitsOnly(tab)) {
                int position = mTabController.getPositionByTabSerial(Integer.parseInt(tab));
                mSectionPager.setCurrentItem(position);
            }

            // With a single page the strip is hidden. getMinScroll then stops reserving the 48dp
            // for it, because it checks isShown.
            if (mSectionPager.getAdapter().getCount() < 2) {
                mTabStrip.setVisibility(View.GONE);
            } else {
                PagerStripUtil.stylePagerSlidingStrip(mTabStrip, "details_");

                mTabStrip.setViewPager(mSectionPager);
                mTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageSelected(int tabindex) {
                        // Leaving the first tab collapses the header with an animation, because
                        // only the first tab's scroll drives the header. Returning to tab 0 does
                        // not expand it until that tab reports a new scroll.
                        if (tabindex > 0)
                            scrollToMin();

                        mTabController.onTabSelected(tabindex);
                    }
                });
            }
            mTabStrip.setShouldExpand(true);
        }
    }

    /**
     * Animates the header and its content together over 300 ms toward the collapsed state, then
     * aligns the first tab so that returning to it matches the collapsed header.
     */
    private void scrollToMin() {
        mHeader.animate()
                .translationY(getMinScroll())
                .setDuration(300)
                .setInterpolator(new AccelerateInterpolator())
                .start();
        mHeaderContent.animate()
                .alpha(0f)
                .setDuration(300)
                .setInterpolator(new AccelerateInterpolator())
                .start();
        adjustFirstTabScroll();
        setActionBarTitleAlpha(1);
    }

    /**
     * Scrolls the cached first tab by -minScroll (288 in the getMinScroll example) so its content
     * sits just under the collapsed header. Views that are not AzimovScrollView are left alone.
     */
    private void adjustFirstTabScroll () {
        View firstTab = mTabController.getTabViewFromCache(0);
        if (firstTab instanceof AzimovScrollView) {
            AzimovScrollView scrollView = (AzimovScrollView) firstTab;
            scrollView.scrollTo(scrollView.getScrollX(), -getMinScroll());
        }
    }

    /**
     * The page count is read once, when the adapter is created; later re-indexing does not change
     * it.
     */
    private class DetailsPager extends PagerAdapter {
        int mCount = mTabController.getNumberOfTabs();

        public DetailsPager() {
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabController.getTabName(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
        }

        /**
         * The first tab gets a spacer equal to the full header height so its content starts below
         * the expanded header. Other tabs start under the collapsed header: 600 + (-288) = 312 in
         * the getMinScroll example.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int dummyHeaderHeight;
            if (position == 0) {
                dummyHeaderHeight = mHeaderInitialHeight;
            } else {
                dummyHeaderHeight = getMinScroll() + mHeaderInitialHeight;
            }
            View tabView = mTabController.getTabViewFor(position, dummyHeaderHeight);

            if (position == 0) {
                // Syncs the header to the first tab's current scroll position when that page is
                // created.
                onScrollChanged(new OnDetailListScrollEvent(tabView.getScrollY()));
            }

            container.addView(tabView);
            return tabView;
        }
    }

    private PagerAdapter getPagerAdapter() {
        return new DetailsPager();
    }


    @Override
    public void hideTabPager() {
        mTabStrip.setVisibility(View.GONE);
    }

    @Override
    public boolean isAlive() {
        // Counts the fragment as alive only while it is attached, not being removed and still has
        // a view.
        return isAdded() && !isRemoving() && getView() != null;
    }

    @Override
    public IBinder getWindowToken() {
        return getView().getWindowToken();
    }

    @Override
    public LoaderManager.LoaderCallbacks<Cursor> getCallBack() {
        return this;
    }

    @Override
    public ViewGroup getBottomBar() {
        // search in the view
        return (ViewGroup) getView().findViewById(R.id.layout_bottom_bar);
    }

    /**
     * Sets the visibility that ViewUtil maps from the flag, then lets BottomBarUtil apply its own
     * visibility handling to the same bar.
     */
    @Override
    public void showBottomBar(boolean show) {
        int visibility = ViewUtil.getVisibility(show);

        getBottomBar().setVisibility(visibility);
        BottomBarUtil.makeVisible(getBottomBar());
    }

    @Override
    public FragmentPlacement getFragmentPlacement() {
        // always slave
        return FragmentPlacement.SLAVE;
    }

    /**
     * Loader ids are section ids. With no controller, null is returned and no loader is created.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (mDetailsController != null) {
            DetailsSection section = mDetailsController.getSectionById(id);
            loader = section.onCreateLoader(id, args);
        }
        return loader;
    }

    /**
     * Results go to the section that owns the loader's id; they are dropped once the controller
     * has been cleared.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mDetailsController != null) {
            DetailsSection section = mDetailsController.getSectionById(loader.getId());
            section.onLoadFinished(loader, data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Subscribe
    public void onScrollChanged(OnDetailListScrollEvent onDetailListScrollEvent) {
        if (mSectionPager.getCurrentItem() == 0) {
            int minScroll = getMinScroll();
            //scrollY can be negative too
            int targetTranslationY = Math.max(-onDetailListScrollEvent.getScrollY(), minScroll);
            mHeader.setTranslationY(targetTranslationY);
            //get the translation values from the header translation
            final float transRange = MathUtil.clamp(mHeader.getTranslationY() / minScroll, 0f, 1f);
            mHeaderContent.setAlpha(1 - transRange);
            setActionBarTitleAlpha(MathUtil.clamp(5 * transRange - 4f, 0f, 1f));
        }
    }

    /**
     * The bus is registered only while resumed, so scroll and refresh events sent while paused are
     * not received.
     */
    @Override
    public void onResume() {
        super.onResume();
        BusProvider.register(this);
        if (mHasLoaded) {
            refreshSections();
        } else {
            mHasLoaded = true;
        }
    }

    @Subscribe
    public void refreshSections(RefreshDetailSections refresh) {
        refreshSections();
    }

    /**
     * Reloads the sections, then re-indexes the tab controller on them, so the tabs always map to
     * the current section list.
     */
    private synchronized void refreshSections() {
        mDetailsController.reloadSections();
        mTabController.indexSections(mDetailsController.getSections());
    }

    @Override
    public void onPause() {
        BusProvider.unregister(this);
        super.onPause();
    }

    /**
     * Clears the controllers so the next onActivityCreated rebuilds them for the new view.
     */
    @Override
    public void onDestroyView() {
        mDetailsController = null;
        mTabPagerAdapter = null;
        mTabController = null;
        mShareController = null;
        mLoadingController = null;
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        mDetailsController = null;
        mTabController = null;
        mShareController = null;
        mLoadingController = null;
        super.onDestroy();
    }

    /**
     * The overlay action bar is on only while the fragment is started. onStop turns it off and
     * restores the plain title in place of the alpha spannable.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (isActionBarTransparencyEnabled()) {
            getDualPanelActivity().enableTransparentOverlayActionBar();
        }
    }

    @Override
    public void onStop() {
        if (isActionBarTransparencyEnabled()) {
            getDualPanelActivity().disableTransparentOverlayActionBar();
            getActivity().setTitle(super.getTitle());
        }
        super.onStop();
    }
}
