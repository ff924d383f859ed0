/*
 * Drawer row for the feedback tab, whose badge shows how many event serials FeedbackAnswers
 * reports as still needing feedback. A static factory first tries a class named by a configuration
 * setting and otherwise builds this class, and bus events refresh the badge and the selected
 * state.
 */
package com.selbero.azimov.pojo.menuitems;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.interfaces.MenuItemInterface;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.userData.FeedbackAnswers;
import com.selbero.azimov.otto.ActiveFragmentInfo;

/**
 * The feedback menu item
 * 
 */
public class FeedbackMenuItem extends AbsBadgedMenuItem {

   @Override
   @Subscribe
   public void onFirstFragment(ActiveFragmentInfo info) {
      onReplace(info.nav);
      
   }
   
   @Subscribe
   public void onFeedbackSubmit(FeedbackAnswers.OnFeedbackChanged onFeedbackChanged) {
      // Recounts after feedback changes; a count of zero hides the badge.
      initBadge();
   }
   
   /**
    * Returns the menu item according to the CONFIG_class_feedback_menu_item param.
    * 
    * @return the default if the configuration param is not properly set
    */
   public static MenuItemInterface getInstance(NavigationItem tab) {
      // Builds the class named by the CONFIG_class_feedback_menu_item setting, passing the tab to
      // its NavigationItem constructor.
      Object classInstance = Reflect.BuildClass.withClassNameSetting(
            "CONFIG_class_feedback_menu_item").setParameters(tab).setParameterTypes(NavigationItem.class).runConstructor();
      MenuItemInterface instance;
      // Any result that is null or not a MenuItemInterface falls back to this default class.
      if (classInstance != null && classInstance instanceof MenuItemInterface) {
         instance = (MenuItemInterface)classInstance;
      } else {
         instance = new FeedbackMenuItem(tab);
      }
      return instance;
   }

   /**
    * Constructor
    * 
    * @param tab the tab
    */
   public FeedbackMenuItem(NavigationItem tab) {
      super(tab);
      
   }


   @Override
   protected int getBadgeCount() {
      return FeedbackAnswers.getEventSerialsWithRequiredFeedback(false).length;
   }

}
