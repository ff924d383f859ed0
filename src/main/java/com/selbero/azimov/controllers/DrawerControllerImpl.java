package com.selbero.azimov.controllers;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.enums.Side;
import com.selbero.azimov.factories.MenuItemFactory;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.interfaces.DrawerController;
import com.selbero.azimov.interfaces.MenuItemInterface;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.multievent.MultiEventPicker;
import com.selbero.azimov.otto.DrawerOpenRequest;
import com.selbero.azimov.otto.RefreshMenuItems;
import com.selbero.azimov.pojo.info.ReplaceInfo;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of the {@link DrawerController} for handling
 * drawers.
 */
public class DrawerControllerImpl implements DrawerController {
	
	/**
	 * A single static string referring to the tag used for
	 * the right drawer.
	 * */
	private static final String TAG_RIGHT_DRAWER = "right_drawer";
	
	/**
	 * Used for logging
	 * */
	private static final String TAG = DrawerControllerImpl.class.toString();
	

    /**
     * The decor drawer
     * */
    private DrawerLayout mDrawerLayout;

    /**
     * The {@link ActionBarDrawerToggle}
     * */
    private ActionBarDrawerToggle mDrawerToggle;
    
    /**
     * List of non-pinned items
     * */
    private List<MenuItemInterface> mNonPinnedMenuItems;
    
    /**
     * List of pinned items
     * */
    private List<MenuItemInterface> mPinnedMenuItems;

    /**
     * The scroll position of the menu drawer
     * */
    private final int mScrollPosition;

    /**
     * The serial of the side menu item in charge
     * of hosting the currently selected fragment.
     * */
    private final long mSelectedMenuItemSerial;

    /**
     * The left drawer from the drawer layout.
     * */
    private ViewGroup mLeftDrawer;
    
    /**
     * The {@link DualPanelActivity}
     * */
    private DualPanelActivity mActivity;
    
    /**
     * Any back stack change, including a pop, re-runs updateRightDrawer so the right drawer always
     * follows the fragment now showing.
     */
    private final FragmentManager.OnBackStackChangedListener mBackStackListener = new FragmentManager.OnBackStackChangedListener () {
		@Override
		public void onBackStackChanged() {
			updateRightDrawer();
		}
    };

	/**
	 * Constructor
	 * */
	public DrawerControllerImpl(DualPanelActivity activity, long selectedMenuItemSerial, int scrollPosition) {
		
		// store activity
		this.mActivity = activity;

		// drawerLayout
		mDrawerLayout = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
        
        // enable side menu
		mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mActivity.getSupportActionBar().setHomeButtonEnabled(true);

        // drawer listener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
        // left drawer
		mLeftDrawer = (ViewGroup) mActivity.findViewById(R.id.left_drawer);

        // store selected menu item serial
        mSelectedMenuItemSerial = selectedMenuItemSerial;
		
		// store scroll position
		mScrollPosition = scrollPosition;
		
		// add to backstack changed listener
		mActivity.getSupportFragmentManager().addOnBackStackChangedListener(mBackStackListener);
		
		// close right drawer
		closeRightDrawer();
		
		// register with the bus
		BusProvider.register(this);
		
		// apply configurations
		initDrawerListener();
		// populateMenuDrawer needs mLeftDrawer assigned above, and it is what first assigns both
		// menu item lists; refresh, register and unregister iterate those lists and assume this
		// has run.
		populateMenuDrawer();
		setDrawerBackground();
		// The custom view is set up here, ahead of onDrawerOpen, which looks for img_open inside
		// it.
		setActionBarCustomView();
		
		// post on drawer layout
		mDrawerLayout.post(new Runnable () {
			// Deferred until the drawer layout has run, so a left drawer that is already open at
			// creation still gets the open-state action bar that onDrawerOpened would otherwise
			// apply.
			@Override
			public void run () {
				if (isDrawerOpen(Gravity.LEFT)) {
					onDrawerOpen();
				}
			}
		});
		
		// enable ad
		enableAd();
		
	}
	
	/**
	 * Enable the side menu AD
	 * */
	private void enableAd() {
		
		// is ad enabled?
		if(Settings.getBoolean("CONFIG_has_side_menu_ad", false) ) {
			// image view
			final ImageView adView = (ImageView) mActivity.findViewById(R.id.img_ad);
			
			// set to ad resource
			adView.setImageResource(R.drawable.side_menu_ad);
			
			// mark visible
			adView.setVisibility(View.VISIBLE);
			
		}
		
	}
	
	/**
	 * Set the custom view of the action bar
	 * */
	private void setActionBarCustomView() {

		// get the activities custom view
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT);
		// Inflated without a parent; the layout params are supplied separately through
		// setCustomView.
		View customView = LayoutInflater.from(mActivity).inflate(R.layout.actionbar_open, null);

		// set the custom view
		getActionBar().setCustomView(customView, params);
	}
	
	/**
	 * Update the right drawer depending on availability
	 * */
	public void updateRightDrawer() {
		// remove any previously set contents
		closeRightDrawer();
		
		// get the left fragment
		Fragment f = mActivity.getFragmentBySide(Side.left);
			
		/// should we be using the left fragment?
		if(f != null && mActivity.isDualPane()) {
			// update the right drawer with this fragment
			setRightDrawer(f);
				
		}
		else {
		
			// right fragment could be the extra
			f = mActivity.getFragmentBySide(Side.right);
			
			// Reached when not in dual pane or when there is no left fragment. If neither side
			// yields a fragment, the right drawer stays locked closed by the closeRightDrawer call
			// above.
			if(f != null) {
				// update the right drawer with this fragment
				setRightDrawer(f);
			} 
				
		}
		
		
	}
	
	/**
	 * Any fragment replacement closes the left drawer. Bus events arrive only while registered,
	 * from construction or onResume until onPause.
	 */
	@Subscribe 
	public void onReplaceFragment(ReplaceInfo info) {
		// close the left drawer
		mDrawerLayout.closeDrawer(Gravity.LEFT);
	}
	
	

	/**
	 * Unlike the no-argument version, this does not lock the drawer first; a null info or null
	 * replacement leaves the right drawer as it is.
	 */
	@Override
	public void updateRightDrawer(ReplaceInfo info) {
		
		if(info != null) {
			// get new fragment
			final Fragment newFragment = info.getReplacement();
		
			// possible replacement?
			if(newFragment != null) {

				// set new right fragment as right drawer
				setRightDrawer(newFragment);
			}
		}
	}
	
	
	/**
	 * Set the right drawer based on the provided fragment
	 * */
	private void setRightDrawer(final Fragment fragment) {		
		
		// is an Azimov fragment
		if(fragment instanceof AzimovFragment) {
			
			// cast as azimov fragment
			final AzimovFragment f = (AzimovFragment) fragment;
			
			// get the right drawer
			Fragment rightDrawer = f.getRightDrawer();
			
			
			// there is a right drawer
			if(rightDrawer != null) {
				// add to fragment manager
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				// The tag lets the else branch below find and remove this fragment when a later
				// fragment has no right drawer. A fragment that is not an AzimovFragment changes
				// nothing, so the previous drawer content stays.
				ft.replace(R.id.right_drawer, rightDrawer, TAG_RIGHT_DRAWER);
				// commit only schedules the transaction; it is not applied at this point.
				ft.commit();
				
				// now unlock the drawer
				mDrawerLayout.post(new Runnable () {
					// Posted after the lock that closeRightDrawer posts, and posted runnables run
					// in order, so a drawer with content ends up unlocked. When there is no right
					// drawer, nothing unlocks it and it stays locked closed.
					@Override
					public void run () {

						// unlock it
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
						
					}
				});
				
			}
			else {				
				// locate right drawer
				Fragment drawer = mActivity.getSupportFragmentManager().findFragmentByTag(TAG_RIGHT_DRAWER);
				
				// is set?
				if(drawer != null) {
					// remove it
					mActivity.getSupportFragmentManager().beginTransaction().remove(drawer).commit();
				}
			}
		}
		
	}
	
	/**
	 * Open, close or toggle a drawer on request
	 * */
	@Subscribe
	public void onDrawerOpenRequest(final DrawerOpenRequest openRequest) {
		
		// Defaults to closing, so a request type not handled below closes the drawer.
		boolean close = true;
		
		// handle each possible request
		switch(openRequest.requestType) {
			case open:
				close = false;
				break;
			
			case close:
				close = true;
				break;
			
			case toggle:
				// Toggle closes the drawer if it is open, otherwise opens it.
				close = mDrawerLayout.isDrawerOpen(openRequest.gravity);
				break;
		}
		
		// pending close?
		if(close) {
			// close the drawer
			mDrawerLayout.closeDrawer(openRequest.gravity);
			
		}
		else {
			
			// open the drawer
			mDrawerLayout.openDrawer(openRequest.gravity);
		}
		
		
		// run items
		mDrawerLayout.post(new Runnable() {
			// Every request also sets the lock mode, so lock false unlocks that side even if it
			// was locked before. Locked closed also shuts the drawer, so an open request with lock
			// true ends closed.
			@Override
			public void run() {
				
				// open request included a lock request?
				if(openRequest.lock) {

					// lock the drawer
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, openRequest.gravity);
					
					
				}
				else {
					
					// unlock the drawer!
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, openRequest.gravity);

				}
				
			}
		});
		
	}
	
	/**
	 * Refresh menu items on request
	 * */
	@Subscribe
	public void onRefreshMenuItems(RefreshMenuItems refreshMenuItems) {
		// This refreshes the existing item views in place; unlike onDatabaseReady, it does not
		// rebuild the lists.
		refreshMenuItems();
	}

	/**
	 * Refresh menu items on database creation
	 * */
	@Subscribe
	public void onAttendeeDBReady(AttendeeApi.OnAttendeeDbReady ready) {
		refreshMenuItems();
	}	
	
	/**
	 * Refresh menu items on logout
	 * */
	@Subscribe
	public void onLogout(AttendeeApi.OnAttendeeLogout logout) {
		refreshMenuItems();
	}

	/**
	 * Refresh menu items on login
	 * */
	@Subscribe
	public void onLogin(AttendeeApi.OnAttendeeLogin logout) {
		refreshMenuItems();
	}
	
	/**
	 * Refresh menu items
	 * */
	private void refreshMenuItems() {
		// refresh pinned menu items
		for(MenuItemInterface m : mPinnedMenuItems) {
			// refresh each of them
			m.refreshView();
		}
		
		
		// refresh non pinned menu items
		for(MenuItemInterface m : mNonPinnedMenuItems) {
			m.refreshView();
		}
		
	}

	/**
	 * Get notified on new database ready
	 * */
	@Subscribe
	public void onDatabaseReady(Model.OnNewDatabaseOpen ready) {
		
		// release the old menu items
		unregisterMenuItems();
		
		// repopulate drawer
		populateMenuDrawer();
		
		// register to the new menu items
		registerMenuItems();
		
	}
	
	/**
	 * Set the menu drawer's background drawable
	 * */
	private void setDrawerBackground() {
		// This uses the application context from Controller rather than the activity.
		final Drawable menuDrawerBg = Theme.DrawableBuilder.with(Controller.getContext()).res(R.color.menudrawer_bg).build();
		Reflect.setViewBackgroundDrawable(mLeftDrawer, menuDrawerBg);
	}

	/**
	 * Initializes the elements (views, tabs, fragments) of the menu drawer
	 */
	private void populateMenuDrawer() {

		//get styles
        final int menuDrawerTextColor = Theme.getColor(mActivity, R.color.menudrawer_textColor);
	
        // create multi event area
        initDrawerMultieventGuide(menuDrawerTextColor);
        
        // create items
        initDrawerItems(menuDrawerTextColor);

	}
		
	/**
	 * Initialize the drawer's items
	 * @param menuDrawerTextColor the text color to set on the menu item
	 * */
	private void initDrawerItems(final int menuDrawerTextColor) {
		// locate tabs
		NavigationTabs navigationTabs = NavigationTabs.getInstance(mActivity);
		final ArrayList<NavigationItem> tabs = navigationTabs.getTabs();
        final float menuDrawerTextSize = Theme.getDimensionSp("menudrawer_textSize", R.dimen.menudrawer_textSize);
        final int menuDrawerTextUpperCase = Theme.getDimensionIntRes("menudrawer_textUppercase", R.integer.menudrawer_textUppercase);
        
        // create non pinned menu items
        mNonPinnedMenuItems = createNonPinnedMenuItems(tabs, menuDrawerTextSize, menuDrawerTextColor,menuDrawerTextUpperCase);

        // Both lists come from the same tabs, split by isSectionPinned, so each tab lands in
        // exactly one section.
        mPinnedMenuItems = createPinnedMenuItems(tabs, menuDrawerTextSize, menuDrawerTextColor,menuDrawerTextUpperCase);
        
		// create the non pinned section
		createNonPinnedSection();
		
		// create the pinned section
		createPinnedSection();
		
		// scroll to last position?
		scrollToLastPosition();
		
	}
	
	/**
	 * Scroll to the last position within the list
	 * */
	private void scrollToLastPosition(){

		// locate scroller
        final View scrollView = mActivity.findViewById(R.id.scroll_view);

        // post on view
        scrollView.post(new Runnable () {
			@Override
			public void run () {
				// Posted so the scroll runs after layout, when the content has its height.
				// mScrollPosition is fixed at construction, so every repopulation scrolls back to
				// that value, not to the current position.
				scrollView.scrollTo(0, mScrollPosition);
			}
        });
	}
	
	/**
	 * Create the pinned section
	 * */
	
	private void createPinnedSection() {
		// find pinned items container
		ViewGroup menuDrawerPinnedItems = (ViewGroup) mLeftDrawer.findViewById(R.id.pinned_section);
		
        // Cleared first so repopulating the drawer does not append duplicates.
        menuDrawerPinnedItems.removeAllViews();
        
		// add each item
		for(MenuItemInterface m : mPinnedMenuItems) {
			final View menuItemView = m.getView();
			selectIfShowingFragment(menuItemView, m);
			menuDrawerPinnedItems.addView(menuItemView);
		}
		
		// pinned section background
        if (mPinnedMenuItems.size() > 0) {
            // The background is only set when there are pinned items; an empty pinned section
            // keeps whatever background it already had.
            final Drawable pinnedSectionBg = Theme.DrawableBuilder.with(mActivity).res(R.color.menudrawer_pinned_bg).build();
            Reflect.setViewBackgroundDrawable(menuDrawerPinnedItems, pinnedSectionBg);
        }
	}
	
	/**
	 * Select the view if it should be a highlighted serial
	 * */
	private void selectIfShowingFragment(View view, MenuItemInterface menuItem) {

		// is the given menu item selected?
		if (menuItem.getSerial() == mSelectedMenuItemSerial) {
			// This only ever sets selection to true; it never clears it.
			view.setSelected(true);
		}
	}
	
	/**
	 * Create and return a list of the drawers pinned items
	 * */
	private List<MenuItemInterface> createPinnedMenuItems(ArrayList<NavigationItem> tabs,
			float menuDrawerTextSize, final int menuDrawerTextColor, int menuDrawerTextUpperCase) {
		
		// create list for storage of views
		List<MenuItemInterface> pinnedMenuItems = new ArrayList<MenuItemInterface> ();
		
		// walk through tabs
		for (NavigationItem nav : tabs) {
			
			// is the section pined?
            if (nav.isSectionPinned()) {

				MenuItemInterface menuItem = MenuItemFactory.getMenuItemFromTab(nav);
				
				// configure
				setDisplayStyles(menuDrawerTextSize,
						menuDrawerTextColor, menuDrawerTextUpperCase, menuItem);
				
				// add to pinned sections
				pinnedMenuItems.add(menuItem);
			}
		}
		
		// return
		return pinnedMenuItems;
	}
	
	/**
	 * Configures style fo menu item
	 * */
	private MenuItemInterface setDisplayStyles(float menuDrawerTextSize,
			final int menuDrawerTextColor, int menuDrawerTextUpperCase,
			MenuItemInterface menuItem) {
		// Only the value 1 turns on upper case; for example, 0 or 2 both give false.
		menuItem.setUpperCase(menuDrawerTextUpperCase == 1);
		menuItem.setTextSize(menuDrawerTextSize);
		menuItem.setTextColor(menuDrawerTextColor);
		
		// return the menu item
		return menuItem;
	}
	
	/**
	 * Create and returns a list of menu items for the non pinned section
	 * */
	private List<MenuItemInterface> createNonPinnedMenuItems(ArrayList<NavigationItem> tabs, float menuDrawerTextSize,
			final int menuDrawerTextColor, int menuDrawerTextUpperCase) {
		
		// create the tabs
		List<MenuItemInterface> nonPinnedTabs = new ArrayList<MenuItemInterface> ();

		// header styles
		int menuDrawerHeaderTextColor = Theme.GetColor.with(mActivity).res(R.color.menudrawer_header_textColor)
				.getColor();
		float menuDrawerHeaderTextSize = Theme.getDimensionSp("menudrawer_header_textSize", R.dimen.menudrawer_header_textSize);
		int menuDrawerHeaderTextUpperCase = Theme.getDimensionIntRes("menudrawer_header_textUppercase",
				R.integer.menudrawer_header_textUppercase);
		
		// walk through each item
		for (int i = 0; i < tabs.size(); i++) {
			// A header is added when the tab is the first in the list or its section serial
			// differs from the previous tab in the full list, pinned tabs included, and only if
			// the section name is non-empty. For example, A(1), B(1), C(2) gives header 1, A, B,
			// header 2, C. A non-pinned tab that follows a pinned tab of the same section gets no
			// header.
			final NavigationItem currentTab = tabs.get(i);
			
			// not pinned?
			if (!currentTab.isSectionPinned()) {
				
				// get previous tab
				NavigationItem previousTab = null;
				
				// index greater than 0?
				if (i > 0) {
					// can reach back to previous tab
					previousTab = tabs.get(i - 1);
				}
				
				// do we make a header item?
				if (previousTab == null || currentTab.getSectionSerial() != previousTab.getSectionSerial()) {
					// do we have a name?
					if (!TextUtils.isEmpty(currentTab.getSectionName())) {
						// add the header
						final MenuItemInterface header = MenuItemFactory.getHeaderFromTab(currentTab);
						
						setDisplayStyles(menuDrawerHeaderTextSize, 
								menuDrawerHeaderTextColor, 
								menuDrawerHeaderTextUpperCase,
								header);
						
						// set text color
						header.setTextColor(menuDrawerHeaderTextColor);
						header.setTextSize(menuDrawerHeaderTextSize);
						
						// add to tabs
						nonPinnedTabs.add(header);
					}
				}

				// add the current tab
				final MenuItemInterface currentTabView = MenuItemFactory.getMenuItemFromTab(currentTab);
				
				setDisplayStyles(menuDrawerTextSize, 
						menuDrawerTextColor,
						menuDrawerTextUpperCase,
						currentTabView);

				// add to tabs
				nonPinnedTabs.add(currentTabView);
				

			}
		}
		
		// return array
		return nonPinnedTabs;

	}
	
	

	/**
	 * Rebuilds the non-pinned container from mNonPinnedMenuItems, headers included, highlighting
	 * the item whose serial matches the selection.
	 */
	private void createNonPinnedSection() {
		// find non pinned items container
		ViewGroup menuDrawerNavigationItems = (ViewGroup) mLeftDrawer.findViewById(R.id.navigation_items_layout);
        menuDrawerNavigationItems.removeAllViews();
        
        // iterate through the items
        for(MenuItemInterface m : mNonPinnedMenuItems) {
        	// get view
        	final View menuItemView = m.getView();
        	
        	// select if showing
        	selectIfShowingFragment(menuItemView, m);
        	
			// add the view
        	menuDrawerNavigationItems.addView(menuItemView);
			
        }

	}

	/**
	 * Initialize the drawer's multi event guide if applicable
	 * @param menuDrawerTextColor the text color for the multi-event text view
	 * */
	private void initDrawerMultieventGuide(final int menuDrawerTextColor) {
	       View menuDrawerPid = mActivity.findViewById(R.id.row_menudrawer_pid);

	       // enable multi-event?
	       if (mActivity.getResources().getBoolean(R.bool.CONFIG_multi_db_picker)) {
	           // The row is only shown when the multi-db picker is configured; otherwise its
	           // visibility is left as set in the layout.
	           menuDrawerPid.setVisibility(View.VISIBLE);
	           menuDrawerPid.setOnClickListener(new View.OnClickListener() {
	               @Override
	               public void onClick(View v) {		
	            	   
	            	   // is logged in and is configured to be multi profile
	            	   if(AttendeeApi.getInstance().isLoggedIn(mActivity) && Settings.getBoolean("CONFIG_attendee_multi_profile",true)) {
	            		   
	            		   // show logout dialog
	            		   DialogController.showLogoutDialog(new OnFinishListener () {
							
							@Override
							public void onFinish(Boolean valueAsBoolean) {
								// The activity finishes whatever the dialog result is; the picker
								// is launched only on a true result.
								if (valueAsBoolean) {
									// should we launch the multi picker now?
			            			   if(!mActivity.getResources().getBoolean(R.bool.needs_login_on_app_start)) {
			            				   // When login is needed on app start, the picker is not
			            				   // launched from here.
			            				   MultiEventPicker.launch(mActivity);
			            			   }
								}
								
								// finish current activity
								mActivity.finish();
							}
	            		   });
	            		   
	            		   
	            	   }
	            	   else {
		 					// This path is taken when not logged in or when multi-profile is
		 					// turned off; it goes straight to the picker with no dialog.
		 					MultiEventPicker.launch(mActivity);
		   					
		   					// finish current activity
		   					mActivity.finish();
	            	   }
	                      
	               }
	           });

	           final Drawable homeIconDrawable = Theme.getDrawableSelector(mActivity,R.drawable.menudrawer_home_icon);
	           final ImageView homeIconIV = (ImageView) menuDrawerPid.findViewById(R.id.menudrawer_home_icon);
	           homeIconIV.setImageDrawable(homeIconDrawable);

	           ((TextView) menuDrawerPid.findViewById(R.id.menudrawer_pid)).setTextColor(menuDrawerTextColor);

	           final Drawable divBg = Theme.DrawableBuilder.with(mActivity).res(R.color.menudrawer_divider).build();
	           Reflect.setViewBackgroundDrawable(menuDrawerPid.findViewById(R.id.divider), divBg);

	           final Drawable placeholderGeneric = Theme.DrawableBuilder.with(mActivity).res(R.drawable.placeholder_generic).build();

	           final ImageView pidIcon = (ImageView) menuDrawerPid.findViewById(R.id.menudrawer_pid_icon);
	           
	           // The icon comes from the cached "picture_thumb" value for the current pid, with
	           // the generic placeholder shown meanwhile; turning the setting off hides the icon
	           // entirely.
	           if (Settings.getBoolean("CONFIG_show_side_menu_pid_icon", true)) {
		           ImageUtil.PopulateImageView.with(
		                   mActivity,
		                   pidIcon,
		                   CachePidTable.getInstance(mActivity).getStringFromPid(Model.getPid(), "picture_thumb")
		            )
		             .placeholder(placeholderGeneric)
		             .run();
	           }
	           else {
	        	   pidIcon.setVisibility(View.GONE);
	           }
	           
	           
	           ((TextView) menuDrawerPid.findViewById(R.id.menudrawer_pid)).setText(Settings.getString("INFO_event_name", ""));

	           final Drawable menuDrawerPidBg = Theme.DrawableBuilder.with(mActivity).name("menudrawer_pid_bg").res(R.color.menudrawer_pid_bg).build();
	           Reflect.setViewBackgroundDrawable(menuDrawerPid, menuDrawerPidBg);
	       }

	   }
	
	/**
	 * Initializes the drawers listener 
	 * */
	
    private void initDrawerListener() {
        // This is where mDrawerToggle is first assigned; syncState, onConfigurationChanged and
        // onOptionsItemSelected all rely on it.
        mDrawerToggle = new ActionBarDrawerToggle(
        		mActivity,
                mDrawerLayout,
                R.string.open, R.string.close) {


            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                // The keyboard is hidden only when the toggle handled the item, that is, the home
                // button.
                final boolean result = super.onOptionsItemSelected(item);
                if (result) {
                    Util.hideKeyboard(mActivity, mLeftDrawer);
                }

                return result;
            }


            @Override
            public void onDrawerClosed(View view) {
                // This reverses what onDrawerOpen sets, and it runs when either drawer closes.
                getActionBar().setBackgroundDrawable(Theme.DrawableBuilder.with(mActivity.getApplicationContext()).res(R.drawable.actionbar_bg).build());
                mActivity.setLogo(R.drawable.action_bar_icon);
                mActivity.supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                getActionBar().setDisplayShowTitleEnabled(true);
                getActionBar().setDisplayShowCustomEnabled(false);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            	
            	// This fires for both the left and the right drawer.
            	DrawerControllerImpl.this.onDrawerOpen();

            }
        };

        // set the listener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
       
   }
	
	/**
	 * callback method executed when the drawer is opened
	 * */
	private void onDrawerOpen () {
   		// If the left drawer is open, the right one is the other side and gets closed; otherwise
   		// the right drawer is taken as the one that opened and the left gets closed.
   		int otherSide = Gravity.LEFT;
   		
   		// determine item to close
   		if(isDrawerOpen(Gravity.LEFT)) {
   			otherSide = Gravity.RIGHT;
   		}
   		
   		// close other side
   		if(isDrawerOpen(otherSide)) {
   			mDrawerLayout.closeDrawer(otherSide);
   		}
   		
        // The open background is applied only when the theme supplies "actionbar_open_bg";
        // otherwise the current background stays.
        final Drawable actionbarOpenBg = Theme.DrawableBuilder.with(mActivity.getApplicationContext()).name("actionbar_open_bg").build();
        if (actionbarOpenBg != null) {
            getActionBar().setBackgroundDrawable(actionbarOpenBg);
        }
        
        // This falls back to the normal action bar icon when the theme has no open logo.
        Drawable actionBarLogo = Theme.getDrawable("actionbar_open_logo", true);
        if (actionBarLogo == null) {
        	actionBarLogo = mActivity.getResources().getDrawable(R.drawable.action_bar_icon);
        }
        
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        final ImageView img = (ImageView) getActionBar().getCustomView().findViewById(R.id.img_open);
        
        // If the current custom view has no img_open, actionbar_open is inflated again before the
        // logo is set.
        if (img == null) {
        	setActionBarCustomView();
        	final ImageView img2 = (ImageView) getActionBar().getCustomView().findViewById(R.id.img_open);
        	img2.setImageDrawable(actionBarLogo);
        } else {
        	
        	img.setImageDrawable(actionBarLogo);
        }

    	// set invalidate
        mActivity.supportInvalidateOptionsMenu();
	}
	
	/**
	 * Obtain an instance to the action bar
	 * */
	private ActionBar getActionBar() {
		return mActivity.getSupportActionBar();
	}
	
	/**
	 * Close the right drawer
	 * */
	private void closeRightDrawer() {
		
		// Posted so it runs after pending layout work. Locked closed also shuts a right drawer
		// that is open, and it keeps the user from opening it until something unlocks it.
		mDrawerLayout.post(new Runnable () {
			@Override
			public void run () { 
				// close the right drawer and prevent from opening
				
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
			}
		});
		
	}
	

	/**
	 * {@inheritDoc}
	 * */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The toggle has already flipped the left drawer at this point; if the right drawer is
        // visible, both are closed, so the home press ends with no drawer open.
        if (mDrawerToggle.onOptionsItemSelected(item)) {

            // close open drawers
            if (mDrawerLayout.isDrawerVisible(Gravity.RIGHT)) {
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }

            result = true;
        }

        return result;
	}

	@Override
	public boolean isDrawerOpen(int gravity) {
		// delegate to implementation
		return mDrawerLayout.isDrawerOpen(gravity);
	}

	@Override
	public void syncState() {
		// sync
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// delegate to implementation
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// do nothing
		
	}

	@Override
	public void onRestore(Bundle savedInstanceState) {
		// do nothing
	}

	@Override
	public void onSave(Bundle outState) {

		// do nothing
	}

	/**
	 * The left drawer is closed whenever the activity stops, so it is not left open on return.
	 */
	@Override
	public void onStop() {
		// close the drawer
		mDrawerLayout.closeDrawer(Gravity.LEFT);
	}

	/**
	 * Unregister from all menu items
	 * */
	private void unregisterMenuItems() {
		// unregister non pinned
		for(MenuItemInterface m : mNonPinnedMenuItems) {
			// This must run before populateMenuDrawer replaces the lists, because items dropped
			// from the lists can no longer be reached to unregister.
			m.unregister();
		}
		
		// unregister pinned
		for(MenuItemInterface m : mPinnedMenuItems) {
			m.unregister();
		}
	}
	
	/**
	 * Register to all menu items
	 * */
	private void registerMenuItems() {
		// register non pinned
		for(MenuItemInterface m : mNonPinnedMenuItems) {
			m.register();
		}
				
		// register pinned
		for(MenuItemInterface m : mPinnedMenuItems) {
			m.register();
		}
	}

	@Override
	public void onStart() {
		// do nothing
	}

	@Override
	public void onRestart() {
		// The views are rebuilt here. This runs between onPause, which unregistered the old items,
		// and onResume, which registers the new ones, so registration stays paired.
		populateMenuDrawer();
	}

	@Override
	public void onResume() {
		// register bus
		BusProvider.register(this);
		
		// register to menu items
		registerMenuItems();
	}

	/**
	 * While paused, no bus events are handled, so drawer and refresh requests posted in that time
	 * are not acted on.
	 */
	@Override
	public void onPause() {
		// unregister bus
		BusProvider.unregister(this);
		
		// unregister from menu items
		unregisterMenuItems();
		
	}

	@Override
	public void onDestroy() {
		// do nothing
	}

	/**
	 * isDrawerVisible also counts a drawer that is still animating. The left drawer is checked
	 * first, and false is returned only when neither drawer is visible, leaving the back press to
	 * the caller.
	 */
	@Override
	public boolean onBackPress() {
		// is left drawer open?
		if(mDrawerLayout.isDrawerVisible(Gravity.LEFT)) {
			// close left
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
		else if(mDrawerLayout.isDrawerVisible(Gravity.RIGHT)) {
			// close right
			mDrawerLayout.closeDrawer(Gravity.RIGHT);
		}
		else {
			
			// 	not consumed
			return false;
		}
		
		// consumed
		return true;
	}

	/**
	 * The right drawer is recomputed from the fragments currently shown by side.
	 */
	@Override
	public void onAttach() {
		// update the right drawer
		updateRightDrawer();
	}
	
}
