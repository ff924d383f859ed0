package com.selbero.azimov.pojo.menuitems;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.game.GameActionType;
import com.selbero.azimov.game.GameApi;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.ActiveFragmentInfo;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;

import java.util.HashMap;

/**
 * Simple Nav Menu drawer item with a tag and proper styling.
 * 
 *
 */
public class StandardMenuItem extends MenuItem {

   /**
    * The image view holding the icon
    */
   protected ImageView mImgIcon;

   /**
    * The icon drawable
    */
   protected Drawable mIcon;
   
   /**
    * The navigation
    */
   private Nav mNav;

   /**
    * Constructor
    * 
    * @param tab the tab
    */
   public StandardMenuItem(NavigationItem tab) {
      super(tab);
      // This is set after the base constructor, so onReplace only works once construction is
      // finished.
      mNav = tab.getNav();
   }
   
   public void onReplace(Nav nav){
      // Only the item whose nav equals the active one is selected. All others are cleared.
      if (mNav.equals(nav)){
         mView.setSelected(true);
      } else {
         mView.setSelected(false);
      }
   }
   

   @Subscribe
   public void onFirstFragment(ActiveFragmentInfo info) {
      onReplace(info.nav);
      
   }

   /**
    * Creates the view object
    */
   @Override
   protected void createView() {
      
      // Title and icon are resolved before the views are found. initGlobalViews must precede
      // setIconDrawable, which uses mImgIcon.
      mName = initTitle();
      mIcon = initIconDrawable();
      
      initGlobalViews();

      setIconDrawable();

      setBackground();
      setDivider();
      setOnClickListener();
   }

   /**
    *  Sets the onClickListener
    */
   private void setOnClickListener() {
      mView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            StandardMenuItem.this.onClick();
         }
      });
   }

   /**
    * Sets the divider
    */
   private void setDivider() {
      
      Drawable menuDrawerDivider = Theme.DrawableBuilder
            .with(mContext).res(R.color.menudrawer_divider).build();
      
      // sets the divider drawable      
      ImageView imgDivider = (ImageView) getView().findViewById(R.id.img_divider);
      // A ColorDrawable has no intrinsic height, so the divider is fixed at 1 px. Other drawables
      // keep their own height.
      if (menuDrawerDivider instanceof ColorDrawable){
         imgDivider.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1));
      } else {
         imgDivider.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
      }
      imgDivider.setImageDrawable(menuDrawerDivider);
   }

   /**
    * Returns the title for the menu
    * 
    * @return by default this is the title of the tab
    */
   protected String initTitle() {
      return mTab.getTitle();
   }

   /**
    * Sets the background drawable
    */
   private void setBackground() {
      
      // A state selector, so the setSelected calls from onReplace change the row's look.
      Drawable menudrawerRowBgDrawable = Theme.getDrawableSelector(mContext, R.drawable.menudrawer_row_bg);

      Reflect.setViewBackgroundDrawable(mView, menudrawerRowBgDrawable);

   }

   /**
    * Sets the icon drawable
    */
   protected void setIconDrawable() {
      if (mIcon != null) {
         mImgIcon.setImageDrawable(mIcon);
      } else {
         // INVISIBLE keeps the icon's space, so names stay aligned across rows.
         mImgIcon.setVisibility(View.INVISIBLE);
      }
   }

   /**
    * Returns the tinted icon drawable of the tab
    * 
    * @return the icon, or null if the tab has no icon
    */
   protected Drawable initIconDrawable() {
      Drawable icon = null;
      String iconPath = mTab.getIcon();
      // With no icon name the result is null, and the icon is then hidden.
      if (!TextUtils.isEmpty(iconPath)) {
         
         int tint = Theme.getColor(mContext, R.color.menudrawer_iconColor);
         
         icon = Theme.DrawableBuilder.with(mContext).name(iconPath).tint(tint).build();

         // if no drawable has been returned, uses the default eventbase one
         if (icon == null) {
            // An unknown icon name falls back to nav_eventbase with the same tint.
            icon = Theme.DrawableBuilder.with(mContext).name("nav_eventbase").tint(tint).build();
         }
      }
      return icon;
   }

   /**
    * Initializes a few global views.
    */
   protected void initGlobalViews() {
      mTxtName = (TextView) mView.findViewById(R.id.row_menudrawer_tab_name);
      mImgIcon = (ImageView) mView.findViewById(R.id.menudrawer_tab_icon);
   }

   @Override
   protected int getInflationView() {
      return R.layout.row_menudrawer;
   }

   /**
    * Handles a click on the menu item
    */
   public void onClick() {
      Nav nav = mTab.getNav();
      // Connectivity is checked, with its toast, only when the nav needs internet. Offline, the
      // click does nothing.
      if (!nav.isInternetRequired() || (NetworkUtil.internetConnectedOrToast())) {
         // Trigger the game action
         triggerGameAction();
         ReplaceInfoUtil.post(nav);
      }
   }

   private void triggerGameAction() {
      HashMap<String, Object> data = new HashMap<String, Object>();
      data.put("index", mTab.getIndex());
      GameApi.getInstance().triggerAction(GameActionType.NAV_ITEM, data);
   }

   @Override
   public void refreshView() {
   }

   @Override
   public void unregister() {
    // After this the item stops receiving bus events, including selection updates.
    BusProvider.unregister(this);
   }

   @Override
   public void register() {
    BusProvider.register(this);
   }
}
