package com.selbero.azimov.util;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;

public class BottomBarUtil {
	
	private final static String TAG = BottomBarUtil.class.toString();

	@Nullable
	public static LinearLayout getBottomBar(@Nullable View layout) {
		// Returns null when layout is null or has no lin_bottom_bar view. A view with that id must
		// be a LinearLayout, or the cast throws.
		LinearLayout bottomBarLayout = null;
		
		if (layout != null) {
			bottomBarLayout = (LinearLayout) layout.findViewById(R.id.lin_bottom_bar);
		}

		return bottomBarLayout;
	}

	/**
	 * Applies the themed backgrounds to the bottom bar and its stroke view
	 *
	 * @param bottomBar - the bottom bar view
	 */
	public static void styleBottomBar(@Nullable ViewGroup bottomBar) {
		if (bottomBar != null) {
			// The stroke view sits in the bar's parent, not inside the bar, so it is looked up
			// from the parent.
			final View strokeView = getStrokeView(bottomBar);

			if (strokeView != null) {
				final Drawable bottomBarStroke = Theme.DrawableBuilder
						.with(R.color.bottombar_strokeColor)
						.build();

				Reflect.setViewBackgroundDrawable(strokeView, bottomBarStroke);
			}

			final Drawable bottomBarBg = Theme.DrawableBuilder
					.with(R.color.bottombar_bgColor)
					.build();

			Reflect.setViewBackgroundDrawable(bottomBar, bottomBarBg);
		}
	}

    @Nullable
    private static View getStrokeView(@Nullable ViewGroup bottomBar) {
        if (bottomBar != null) {
            final ViewParent parent = bottomBar.getParent();
            // Returns null when the bar is detached or its parent is not a ViewGroup.
            if (parent != null && parent instanceof ViewGroup) {
                return  ((ViewGroup) parent)
                        .findViewById(R.id.lin_bottom_bar_stroke);
            }
        }

        return null;
	}

	/**
	 * Remove a view from a bottom bar
	 *
	 * @param tag - the specified tag (icon type)
	 * @param bottomBar - the bottom bar view
	 */
	public static void removeView(Object tag, LinearLayout bottomBar) {
		// bottomBar must be non-null. Only the first view carrying the tag is looked up and
		// removed.
		final View removeView = bottomBar.findViewWithTag(tag);
		
		if (removeView != null) {
			bottomBar.removeView(removeView);
		}
	}
	
	/**
	 * Depending on the amount of fields we should show the bottom bar or not.
	 * With any other changes to the bottom bar we also want to check this.
	 * 
	 * @param bottomBar - the bottom bar view (Linear layout or relative layout)
	 */
	public static void makeVisible(@Nullable ViewGroup bottomBar) {
        if (bottomBar != null) {
            // A bar with no children is hidden together with its stroke.
            if (bottomBar.getChildCount() < 1) {
                makeVisible(bottomBar, View.GONE);
            } else {
                makeVisible(bottomBar, View.VISIBLE);
            }
        }
	}
	
	/**
	 * Enable (visibility: visible) or disable (visibility: gone) a bottom bar
	 * @param bottomBar - the actual bottom bar
	 * @param visibility - whether or not the bottom bar should be visible
	 */
	public static void makeVisible(@Nullable ViewGroup bottomBar, int visibility) {
        // The stroke gets the same visibility, so the line never shows without the bar.
        if (bottomBar != null) {
            final View strokeView = getStrokeView(bottomBar);

            if (strokeView != null) {
                strokeView.setVisibility(visibility);
            }

            bottomBar.setVisibility(visibility);
        }
	}
}
