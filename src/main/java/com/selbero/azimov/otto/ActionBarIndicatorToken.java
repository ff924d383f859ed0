package com.selbero.azimov.otto;

/**
 * Bus event showing or hiding the progress indicator of the action bar; the same
 * token is posted again to hide it.
 */
public class ActionBarIndicatorToken {

    private boolean mShow;

    public ActionBarIndicatorToken(boolean show) {
        mShow = show;
    }

    public void setShow(boolean show) {
        mShow = show;
    }

    public boolean isShow() {
        return mShow;
    }
}
