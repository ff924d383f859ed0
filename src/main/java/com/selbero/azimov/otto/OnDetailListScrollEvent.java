package com.selbero.azimov.otto;

/**
 * The vertical scroll of a details list changed.
 */
public class OnDetailListScrollEvent {

    private final int mScrollY;

    public OnDetailListScrollEvent(int scrollY) {
        mScrollY = scrollY;
    }

    public int getScrollY() {
        return mScrollY;
    }
}
