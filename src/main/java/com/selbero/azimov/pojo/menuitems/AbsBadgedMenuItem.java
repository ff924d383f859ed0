package com.selbero.azimov.pojo.menuitems;

import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.NavigationItem;

/**
 * Simple Nav Menu drawer item with a badge
 * 
 *
 */
public abstract class AbsBadgedMenuItem extends StandardMenuItem {
   
   /**
    * The badge text view
    */
   private TextView txtBadge;
   
   /**
    * Constructor
    * 
    * @param tab the tab
    */
   public AbsBadgedMenuItem(NavigationItem tab){
      super(tab);
   }
   
   @Override
   protected void initGlobalViews() {
      super.initGlobalViews();
      // Runs inside StandardMenuItem.createView, so the badge view is looked up before initBadge
      // uses it. The layout must contain row_menudrawer_badge.
      txtBadge = (TextView)mView.findViewById(R.id.row_menudrawer_badge);
   }
   
   @Override
   protected void createView() {
      super.createView();
      
      // Must come after super.createView(), because that call is what assigns txtBadge.
      initBadge();
   }
   
   /**
    * Initializes the badge
    */
   protected void initBadge(){
      int badgeCount = getBadgeCount();
      if (badgeCount > 0){
         txtBadge.setText(Integer.toString(badgeCount));
         txtBadge.setVisibility(View.VISIBLE);
      } else {
         txtBadge.setVisibility(View.GONE);
      }
   }
   
   /**
    * Returns the count of items for this tab
    * 
    * @return the integer
    */
   abstract protected int getBadgeCount();
}
