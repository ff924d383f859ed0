package com.pritelor.core.view;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical layout with an optional header above a scrolling content view that fills the rest.
 */
public class HeaderFooterLayout extends LinearLayout {
    private View mContent;

    /**
     * @param headerLayoutId layout of the header, or 0 for none
     */
    public HeaderFooterLayout(Context context, @LayoutRes int headerLayoutId) {
        super(context);
        setOrientation(VERTICAL);
        if (headerLayoutId != 0) {
            LayoutInflater.from(context).inflate(headerLayoutId, this, true);
        }
    }

    /**
     * set the scrolling content (e.g. a ListView), replacing any previous one
     */
    public void setContentScroll(View content) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = content;
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
    }
}
