package com.selbero.azimov.factories;

import com.selbero.azimov.interfaces.MenuItemInterface;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.menuitems.FeedbackMenuItem;
import com.selbero.azimov.pojo.menuitems.HeaderMenuItem;
import com.selbero.azimov.pojo.menuitems.LogoutMenuItem;
import com.selbero.azimov.pojo.menuitems.ProfileMenuItem;
import com.selbero.azimov.pojo.menuitems.PushMessageMenuItem;
import com.selbero.azimov.pojo.menuitems.StandardMenuItem;

/**
 * Turns the rows of the navigation table into the side menu's items: the screens with a badge or an
 * action of their own get their own item, the others a standard one.
 */
public class MenuItemFactory {

    private MenuItemFactory() {
    }

    public static MenuItemInterface getMenuItemFromTab(NavigationItem tab) {
        Nav nav = tab.getNav();
        String path = nav != null ? nav.getPath() : null;
        if (Nav.PATH_MY_PROFILE.equals(path)) {
            return new ProfileMenuItem(tab);
        } else if (Nav.PATH_FEEDBACK.equals(path)) {
            return FeedbackMenuItem.getInstance(tab);
        } else if (Nav.PATH_PUSH.equals(path)) {
            return new PushMessageMenuItem(tab);
        } else if (Nav.PATH_LOGOUT_DIALOG.equals(path)) {
            return new LogoutMenuItem(tab);
        }
        return new StandardMenuItem(tab);
    }

    /**
     * The header of the menu section the tab starts.
     */
    public static MenuItemInterface getHeaderFromTab(NavigationItem tab) {
        return new HeaderMenuItem(tab);
    }
}
