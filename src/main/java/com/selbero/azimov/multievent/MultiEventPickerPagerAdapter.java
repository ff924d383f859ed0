/*
 * Pager adapter that turns each tab title into a fragment. It matches the title, ignoring case,
 * against three localized labels: all events, my events and recently viewed. The all-events title,
 * and any title matching none of the labels, gets the catalog picker fragment. That fragment
 * receives a catalog URL built from the client id resource, under the `EXTRA_URL` argument key.
 * `FragmentStatePagerAdapter` creates items on demand, so `getItem` may run again for a position
 * whose fragment state was discarded.
 */
package com.selbero.azimov.multievent;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.selbero.azimov.R;
import com.selbero.azimov.fragments.MultiEventPickerMain_F;
import com.selbero.azimov.fragments.MultiEventPickerMyEvents_F;
import com.selbero.azimov.fragments.MultiEventPickerRecent_F;
import com.selbero.azimov.model.XomoAPI;

class MultiEventPickerPagerAdapter extends FragmentStatePagerAdapter {

    private String[] mTabNames;
    private Context mContext;

    /**
     * Default constructor.
     */
    MultiEventPickerPagerAdapter(FragmentManager fm, String[] names, Context c) {
        super(fm);
        mTabNames = names;
        mContext = c;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.FragmentStatePagerAdapter#getItem(int)
     */
    @Override
    public Fragment getItem(int position) {
        // With no titles there is nothing to build. `getCount` still reads the array length, so
        // the names are expected to be non-null.
        if (mTabNames == null) {
            return null;
        }
        String name = mTabNames[position];

        Fragment frag = null;

        // create the correct fragment
        if (name.equalsIgnoreCase(mContext.getString(R.string.multievent_picker_main_all_events))) {
            frag = setupPickerFragment(mContext);
        } else if (name.equalsIgnoreCase(mContext.getString(R.string.multievent_picker_main_my_events))) {
            frag = new MultiEventPickerMyEvents_F();
        } else if (name.equalsIgnoreCase(mContext.getString(R.string.multievent_catalog_header_recently_viewed))) {
            frag = new MultiEventPickerRecent_F();
        } else {
            //  default fallback here just in case
            frag = setupPickerFragment(mContext);
        }

        return frag;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.view.PagerAdapter#getCount()
     */
    @Override
    public int getCount() {
        // One page per title.
        return mTabNames.length;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.view.PagerAdapter#getPageTitle(int)
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // The title shown on the tab is the raw name from the array, the same string used for
        // matching.
        return mTabNames[position];
    }

    /**
     * Configure the picker with the URL for the catalog assigned to this client.
     */
    private Fragment setupPickerFragment(Context c) {
        // create  the config
        Bundle config = new Bundle();
        // The URL depends on the `cid` string resource, so every catalog page in this adapter
        // points at the same catalog.
        final String url = XomoAPI.buildMultiEventCatalogUrl(c, c.getString(R.string.cid));

        config.putString("EXTRA_URL", url);

        // return the fragment instance to use
        Fragment frag = getPickerFragment(c);
        // Arguments are attached before the pager adds the fragment, as `setArguments` requires.
        frag.setArguments(config);

        return frag;
    }

    /**
     * Gets the fragment instance to show
     */
    protected Fragment getPickerFragment(Context c) {
        // Subclasses can override this to supply another picker fragment. `setupPickerFragment`
        // still attaches the URL bundle to whatever it returns.
        return new MultiEventPickerMain_F();
    }

}
