package com.selbero.azimov.pojo.menuitems;

import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.model.NavigationItem;

/**
 * Nav Menu drawer item that shows the logout dialog when clicked.
 * 
 *
 */
public class LogoutMenuItem extends StandardMenuItem {   
   
   /**
    * Constructor
    * 
    * @param tab the tab
    */
   public LogoutMenuItem(NavigationItem tab){
      super(tab);
   }
   
   /**
    * Replaces navigation entirely. There is no internet check, no game action and no nav post.
    */
   @Override
   public void onClick() {
       DialogController.showLogoutDialog();
   }
}
