/*
 * Builds a sectioned list of action links from the navigation arguments. It reads the sections for
 * the parent and navigation page refs. For each named section it adds a themed header view, and
 * for each section it adds one ActionLinksAdapter to the shared merge adapter and starts one
 * loader for it. The loader id equals the adapter's index in mAdapters, and that is how
 * onLoadFinished routes each cursor back to its adapter. Background and header keys get a suffix
 * from the navigation page ref unless it is "0". When a setting requires it, the activity is held
 * in portrait between onStart and onStop.
 */
package com.selbero.azimov.fragments;

import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.ActionLinksAdapter;
import com.selbero.azimov.model.ActionLink;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.NavUtil;
import com.selbero.azimov.util.ViewUtil;

import java.util.ArrayList;

/*
 * Fragment showing action links grouped in sections
 */
public class ActionLinks_Fragment extends ListWithAdBanners_F {

    public static final String EXTRA_NAVIGATION_REF = "com.selbero.azimov.fragments.ActionLinks_F.EXTRA_NAVIGATION_REF";
    public static final String EXTRA_PARENT_REF = "com.selbero.azimov.fragments.ActionLinks_F.EXTRA_PARENT_REF";
    public static final String EXTRA_IS_FULLSCREEN = "com.selbero.azimov.fragments.ActionLinks_F.EXTRA_IS_FULLSCREEN";
    protected static final String TAG = "ActionLinks_F";
    /**
     * The index in this list is the loader id; entries are only appended, so ids run 0, 1, 2 in
     * section order.
     */
    protected ArrayList<ActionLinksAdapter> mAdapters = new ArrayList<>();
    /**
     * Passed unchanged to every adapter created in addLinks.
     */
    protected int mNavIndex;
    /**
     * True only when onStart itself forced portrait, so onStop undoes only a lock this fragment
     * applied.
     */
    private boolean mLockScreen;

    @Override
    protected void initListView() {
        // Do not init the list view or ad
    }

    @Override
    protected void initDataset() {
        // Init common things
        super.initDataset();

        // Go to GA
        initGA();

        // Load the arguments
        final Nav nav = NavUtil.getNavFromArgs(getArguments());

        // Get the arguments
        final String parentRef = nav.getParentRef();
        // The ref is turned into a String, so 5 becomes "5"; the value "0" is later treated as the
        // default page, with no key suffix.
        final String navigationPageRef = "" + nav.getNavigationPageRef();
        final boolean hideCellImage = nav.getHideCellImage();

        // Get the sections
        final Cursor cSections = ActionLink.getSectionsCursor(getApplicationContext(), parentRef, navigationPageRef);

        // With no section rows, all links load under section ref "0" and no header is added.
        if (cSections.getCount() > 0) {
            while (cSections.moveToNext()) {
                // Column 0 holds the section ref and column 1 its display name; section "0" or an
                // empty name gets no header.
                final String sectionRef = cSections.getString(0);
                final String sectionName = cSections.getString(1);

                // Add the section header
                if (!sectionRef.equals("0") && !TextUtils.isEmpty(sectionName)) {

                    // For page ref 7 the header's style suffix is "_7"; for page "0" it is empty.
                    final View v = ViewUtil.MakeSectionHeaderItem.with(getApplicationContext(), sectionName)
                            .prefix("action_links_")
                            .suffix(navigationPageRef.equals("0") ? "" : "_" + navigationPageRef)
                            .getView();

                    // The header is added before the section's adapter, so it sits above that
                    // section's rows in the merged list.
                    mMergeAdapter.addView(v);
                }

                // Add the links for a given sections
                addLinks(mMergeAdapter, parentRef, navigationPageRef, hideCellImage, sectionRef);
            }
        } else {
            // Add the links with section ref 0
            addLinks(mMergeAdapter, parentRef, navigationPageRef, hideCellImage, "0");
        }

        // Close the cursor
        cSections.close();

        // Set Adapter
        getListView().setAdapter(mMergeAdapter);
        getListView().setDivider(null);


        // Check if we have background
        final String key = (navigationPageRef.equals("0")) ? "action_links_background" : "action_links_background_" + navigationPageRef;

        // Get the background drawable
        Drawable d = Theme.DrawableBuilder.with(getApplicationContext()).name(key).build();

        // For page ref 3 the lookup key is "action_links_background_3", and for "0" it is
        // "action_links_background"; a found drawable replaces the list background and turns off
        // the default one in applyListStyle.
        final boolean useCustomBackground = d != null;

        if (useCustomBackground) {
            Reflect.setViewBackgroundDrawable(getListView(), d);
        }

        // Apply the list style, with the default background only when there is no custom one
        ViewUtil.applyListStyle(getActivity(), getListView(), !useCustomBackground);

        setListShown(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Forces portrait only if the setting is on and the activity is not already portrait, so
        // an orientation the activity chose itself is left alone.
        if (isLocked()
                && getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            mLockScreen = true;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    private Boolean isLocked() {
        // Defaults to false, so without this setting the orientation is never changed.
        return Settings.getBoolean("CONFIG_lock_action_link_portrait", false);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (isLocked()
                && getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && mLockScreen) {
            mLockScreen = false;
            // Restores sensor-driven orientation rather than whatever was requested before
            // onStart.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * The adapter starts with no cursor; its data arrives through the loader started at the end.
     * Each call adds one adapter, one list entry and one loader, so N sections give loader ids 0
     * to N-1.
     */
    protected void addLinks(MergeAdapter mergeAdapter, String parentRef, String navigationPageRef, boolean hideCellImage, String sectionRef) {

        // Init adapter
        final ActionLinksAdapter a = ActionLinksAdapter.newInstance(this, null, mGAPageUri, mNavIndex, hideCellImage,
                new OnRowSelectedListener() {
                    @Override
                    public void onRowSelected(View viewSelected) {
                        // Set the view selected
                        getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                        // A tap switches the list to single choice and checks the tapped row,
                        // whose position counts the section header views in the merged list.
                        getListView().setItemChecked(getListView().getPositionForView(viewSelected), true);
                    }
                });

        mergeAdapter.addAdapter(a);

        // Add the adapter
        final int index = mAdapters.size();
        // Because index equals the current size, this appends, which keeps the list index equal to
        // the loader id.
        mAdapters.add(index, a);

        // Create a new bundle
        final Bundle args = new Bundle();
        args.putString("sectionRef", sectionRef);
        args.putString("parentRef", parentRef);
        args.putString("navigationPageRef", navigationPageRef);

        // The loader Id is equal with the adapter index
        getLoaderManager().restartLoader(index, args, this);

    }

    public interface OnRowSelectedListener {
        void onRowSelected(View viewSelected);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Get the arguments
        final String sectionRef = args.getString("sectionRef");
        // Rebuilds the cursor loader from the three refs stored by addLinks; the id is not needed
        // here because routing happens in onLoadFinished.
        final String parentRef = args.getString("parentRef");
        final String navigationPageRef = args.getString("navigationPageRef");

        // Create the loader
        return ActionLink.getLinksCursorLoader(getApplicationContext(), sectionRef, parentRef, navigationPageRef);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Get the adapter
        ActionLinksAdapter adapter = mAdapters.get(loader.getId());

        // Set the cursor
        adapter.swapCursor(cursor);

        // The cursor goes to the adapter whose index equals the loader id before the base class
        // handles the result.
        super.onLoadFinished(loader, cursor);
    }

    @Override
    protected void initGA() {

    }
}
