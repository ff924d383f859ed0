/*
 * Hosts the map screen inside a child FrameLayout. When the view is created, a navigation region
 * from the arguments may become the current map region, but only on first creation. It then builds
 * the map fragment class named in Settings, gives it this fragment's arguments and puts it in the
 * frame. It adds an optional venue-list menu item that posts a navigation event, offers
 * VenueFilter_F as the right drawer when categories are enabled, and passes back presses to the
 * child.
 */
package com.selbero.azimov.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnBackPressListener;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;
import com.selbero.azimov.util.Util;

public class Places_GMap_Activity_Fragment extends AzimovFragmentImpl {

	private static final String TAG = Places_GMap_Activity_Fragment.class.toString();

	private Fragment mFragment;

	@Override
	public void onResume() {
		
		super.onResume();
		
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		
		// A new content fragment replaces the frame's contents on every view creation, restores
		// included, so mFragment always points to the newest child.
		mFragment = getFragment(savedInstanceState);

		ft.replace(R.id.layout, mFragment);
		ft.commit();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Frame built in code; it takes the id R.id.layout so the transaction in onViewCreated can
		// target it.
		FrameLayout layout = new FrameLayout(getApplicationContext());
		layout.setId(R.id.layout);
		
		return layout;
	}

	protected Fragment getFragment(Bundle savedInstance) {

		Bundle bundle = getArguments();

		// check for map param
		if (savedInstance == null) {
			
			Nav nav = getNav();
			
			if (nav != null){
				if (nav.getRegion() > -1L) {
					MapRegion.setCurrentMapRegionSerial(getApplicationContext(), nav.getRegion());
				}
			}
		}

		Fragment places_f = getContentFragment();
		
		// pass bundle to fragment
		places_f.setArguments(bundle);

		return places_f;
	}
	
	@Override
	public Fragment getRightDrawer() {
		// Null means no right drawer; the filter drawer appears only when venue categories are
		// enabled.
		return (VenueFilter_F.isCategoriesEnabled(Controller.getContext())) ? new VenueFilter_F() : null;
	}
	
	/**
	 * Get content fragment for map
	 */
	public static Fragment getContentFragment(){
		
            // The class name comes from the map_fragment_classname setting, with Places_F.class
            // also handed to Util.getFragmentFromString.
            String className = Settings.getString("map_fragment_classname");
            Fragment frag = Util.getFragmentFromString(className, Places_F.class);
            return frag;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
        // The menu is cleared first, so the list item comes before anything super adds at the end.
        menu.clear();

        // list venues
        if (Settings.getBoolean("CONFIG_show_map_venue_list", true)) {

            Drawable icon = getResources().getDrawable(R.drawable.ic_menu_sort_alphabetically);

            Theme.tintDrawableWithColor(getApplicationContext(), icon, R.color.actionbar_textColor);

            MenuItem venueListItem = menu.add(Settings.getString("SEMANTICS_actionbar_venue_list_text",
                    "List")).
                    setIcon(icon).
                    setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            launchVenuesList();

                            return true;
                        }
                    });

            // The text is shown beside the icon only when the setting asks for it; otherwise only
            // the icon shows, when there is room.
            if (Settings.getBoolean("CONFIG_actionbar_show_venue_list_text", false)) {
                MenuItemCompat.setShowAsAction(venueListItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
            } else {
                MenuItemCompat.setShowAsAction(venueListItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            }
        }

		
		super.onCreateOptionsMenu(menu, inflater);
	}

    /**
     * Launch the venues list
     */
    protected void launchVenuesList(){

        // Goes to the flat venue list when there are no categories or the setting forces it,
        // otherwise to the category list.
        final String path = (VenueCategory.isEmpty(getApplicationContext()) || Settings.getBoolean("CONFIG_map_force_venue_list", false)) ? "/venues" : "/venue_category";

        Nav nav = new Nav(path);
        ReplaceInfo replace = new ReplaceInfo(nav);

        BusProvider.post(replace);
    }

	
    @Override
    public boolean onBackPress() {
    	// The child must implement OnBackPressListener or the cast throws; false, meaning not
    	// handled, when no child was created.
    	return (mFragment != null) ? ((OnBackPressListener)mFragment).onBackPress() : false;
    }
}
