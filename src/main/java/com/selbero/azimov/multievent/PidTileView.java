package com.selbero.azimov.multievent;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.model.Pid;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovTextView;

/**
 * A tile of the tiled event catalogue: the event's picture with its title over the bottom.
 * Clicking it selects the event.
 */
public class PidTileView extends FrameLayout {

    /**
     * @param context           the context
     * @param pid               the event shown
     * @param height            the tile height in pixels
     * @param width             the tile width in pixels
     * @param selectionListener told when the tile is clicked
     */
    public PidTileView(Context context, final Pid pid, int height, int width, final OnPidSelectedListener selectionListener) {
        super(context);
        setLayoutParams(new LayoutParams(width, height));

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        String imageUrl = !TextUtils.isEmpty(pid.getImage()) ? pid.getImage() : pid.getThumbImage();
        ImageUtil.PopulateImageView.with(context, imageView, imageUrl)
                .placeholder(ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.GENERIC))
                .run();

        TextView titleView = new AzimovTextView(context);
        titleView.setText(pid.getTitle());
        titleView.setTextColor(Color.WHITE);
        titleView.setBackgroundColor(0x80000000);
        int padding = Util.dpToPixel(8);
        titleView.setPadding(padding, padding, padding, padding);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionListener != null) {
                    selectionListener.onPidSelected(pid);
                }
            }
        });
    }
}
