package com.selbero.azimov.interfaces;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.selbero.azimov.pojo.Nav;

/**
 * A tile of the "my profile" screen.
 */
public interface ProfileTile {

    String getTitle();

    void setTitleColor(int color);

    int getTitleColor();

    boolean hasBadge();

    String getBadgeCount(Context context);

    int getIconResId();

    void setIconResName(String iconName);

    Drawable getBGDrawable();

    int getLayoutId();

    View.OnClickListener getOnClickListener(Fragment currentFragment);

    boolean isEnabled(Context context);

    Nav getNav();

    void setNeedsLogin(boolean needsLogin);
}
