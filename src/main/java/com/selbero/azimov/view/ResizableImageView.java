package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selbero.azimov.util.Log;

/**
 * An ImageView that takes the full width it is given and a height that keeps the aspect
 * ratio: a fixed ratio if one is set, otherwise the ratio of its picture (up to its max height).
 */
public class ResizableImageView extends ImageView {

    private static final String TAG = ResizableImageView.class.getSimpleName();

    /** width / height, 0 when not fixed */
    private float mFixedRatio = 0f;

    public ResizableImageView(Context context) {
        super(context);
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets a fixed width:height ratio, written "16:9", "16/9", "16x9" or "1.78".
     */
    public void setFixedRatioFromString(String ratio) {
        float fixedRatio = 0f;
        try {
            String[] parts = ratio.trim().split("\\s*[:/xX]\\s*");
            if (parts.length == 2) {
                float height = Float.parseFloat(parts[1]);
                fixedRatio = height > 0 ? Float.parseFloat(parts[0]) / height : 0f;
            } else {
                fixedRatio = Float.parseFloat(parts[0]);
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "Invalid picture ratio: " + ratio);
        }
        mFixedRatio = fixedRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float ratio = mFixedRatio;
        if (ratio <= 0) {
            Drawable drawable = getDrawable();
            if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                ratio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
            }
        }
        if (width > 0 && ratio > 0) {
            int height = (int) Math.ceil(width / ratio);
            if (mFixedRatio <= 0 && height > getMaxHeight()) {
                height = getMaxHeight();
            }
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
