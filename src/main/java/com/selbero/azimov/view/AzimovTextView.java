package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selbero.azimov.util.CustomFont;

/**
 * A TextView that uses the app's custom font.
 */
public class AzimovTextView extends TextView {

    public AzimovTextView(Context context) {
        super(context);
        CustomFont.getInstance(context).applyfont(this);
    }

    /**
     * @param style the typeface style (Typeface.NORMAL, Typeface.BOLD...)
     */
    public AzimovTextView(Context context, int style) {
        super(context);
        CustomFont.getInstance(context).applyfont(this, style);
    }

    public AzimovTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public AzimovTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context);
    }

    private void applyFont(Context context) {
        Typeface typeface = getTypeface();
        CustomFont.getInstance(context).applyfont(this, typeface != null ? typeface.getStyle() : Typeface.NORMAL);
    }
}
