package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.selbero.azimov.util.CustomFont;

/**
 * A Button that uses the app's custom font.
 */
public class AzimovButton extends Button {

    public AzimovButton(Context context) {
        super(context);
        CustomFont.getInstance(context).applyfont(this);
    }

    /**
     * @param typeface the typeface whose style the custom font takes
     */
    public AzimovButton(Context context, Typeface typeface) {
        super(context);
        CustomFont.getInstance(context).applyfont(this, typeface != null ? typeface.getStyle() : Typeface.NORMAL);
    }

    public AzimovButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public AzimovButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context);
    }

    private void applyFont(Context context) {
        Typeface typeface = getTypeface();
        CustomFont.getInstance(context).applyfont(this, typeface != null ? typeface.getStyle() : Typeface.NORMAL);
    }
}
