package com.selbero.azimov.interfaces;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.selbero.azimov.enums.FavoriteStatus;
import com.selbero.azimov.pojo.FavoriteStatusChange;
import com.selbero.azimov.view.FavoriteView;

/**
 * The favorite (star) state of an object, as shown by a FavoriteView.
 */
public interface Favorite {

    /**
     * Notified when the favorite status changed
     */
    interface FavoriteObserver {

        void onFavoriteStatusChanged();
    }

    FavoriteStatus getStatus();

    /**
     * @param baseName the prefix of the icon drawables
     */
    void setBaseName(String baseName);

    void setObserver(FavoriteObserver observer);

    /**
     * @return the icon for the current status
     */
    Drawable getIcon();

    boolean hasSeparator();

    /**
     * @return the action toggling the favorite, or null when it cannot be changed
     */
    View.OnClickListener getOnClick(FragmentActivity activity, FavoriteView view);

    /**
     * A favorite changed somewhere; update if it is this one
     */
    void onFavouriteStatusChanged(FavoriteStatusChange change, FavoriteView view);
}
