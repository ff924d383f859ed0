package com.selbero.azimov.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.Tag;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;

/**
 * A tag chip: the tag's text and, once delete is enabled, a delete mark.
 * By default a click opens the list of what carries the tag.
 */
public class TagView extends LinearLayout {

    private final Tag mTag;
    private final ImageView mDeleteView;

    /**
     * @param tag    the tag shown
     * @param nav    the nav of the screen showing the tag (its event pid is kept when the tag is opened)
     * @param parent the view group the tag goes into (for its context), or null
     */
    public TagView(Tag tag, final Nav nav, ViewGroup parent) {
        super(parent != null ? parent.getContext() : Controller.getContext());
        mTag = tag;
        Context context = getContext();

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = Util.dpToPixel(6);
        setPadding(padding * 2, padding, padding * 2, padding);
        setBackgroundColor(Theme.GetColor.with(context).res(R.color.sliding_tab_bg).getColor());

        AzimovTextView textView = new AzimovTextView(context);
        textView.setText(tag.getName());
        textView.setTextColor(Theme.GetColor.with(context).res(R.color.sliding_tab_item_font_color_normal).getColor());
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mDeleteView = new ImageView(context);
        mDeleteView.setImageResource(android.R.drawable.ic_delete);
        mDeleteView.setVisibility(View.GONE);
        LayoutParams deleteParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        deleteParams.leftMargin = padding;
        addView(mDeleteView, deleteParams);

        MarginLayoutParams params = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(padding / 2, padding / 2, padding / 2, padding / 2);
        setLayoutParams(params);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Nav tagNav = new Nav(Nav.PATH_TAGS_LIST);
                tagNav.setSerial(mTag.getSerial());
                if (nav != null && !TextUtils.isEmpty(nav.getPid())) {
                    tagNav.setPid(nav.getPid());
                }
                ReplaceInfoUtil.post(tagNav);
            }
        });
    }

    /**
     * Shows the delete mark (the click listener then removes the tag).
     */
    public void enableDelete() {
        mDeleteView.setVisibility(View.VISIBLE);
    }
}
