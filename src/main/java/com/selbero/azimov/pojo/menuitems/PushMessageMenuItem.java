package com.selbero.azimov.pojo.menuitems;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.otto.PushStatusChanged;

/**
 * The push message menu item
 * 
 */
public class PushMessageMenuItem extends AbsBadgedMenuItem {

   @Subscribe
   public void onPushReceived(PushStatusChanged pushStatusChanged) {
      // Any push status change recounts the badge.
      initBadge();
   }
   

   /**
    * Constructor
    * 
    * @param tab the tab
    */
   public PushMessageMenuItem(NavigationItem tab) {
      super(tab);
   }


   @Override
   protected int getBadgeCount() {
      
      //Responsible for retrieving the unread push notification count.
      PersistentStorage persistentStorage = new PersistentStorage();
      // A new storage is opened on every badge count.
      persistentStorage.open(Controller.getContext());
      return persistentStorage.pushMessageCount(false);
   }

}
