package com.selbero.azimov.util;

import android.content.Context;
import android.text.style.URLSpan;
import android.view.View;

/**
 * A link opening its url in the app's web view instead of the external browser.
 */
public class InAppBrowserURLSpan extends URLSpan {

    private final boolean mHideCustomBackBtn;
    private final Context mContext;

    /**
     * @param hideCustomBackBtn true to open the web view without its own back button
     */
    public InAppBrowserURLSpan(String url, boolean hideCustomBackBtn, Context context) {
        super(url);
        mHideCustomBackBtn = hideCustomBackBtn;
        mContext = context;
    }

    @Override
    public void onClick(View widget) {
        Util.OpenWebSite.with(mContext, getURL()).setBackEnabled(!mHideCustomBackBtn).open();
    }
}
