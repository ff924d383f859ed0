package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.selbero.azimov.util.CustomFont;

/**
 * A RadioButton that uses the app's custom font.
 */
public class AzimovRadioButton extends RadioButton {

    public AzimovRadioButton(Context context) {
        super(context);
        applyFont(context);
    }

    public AzimovRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public AzimovRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context);
    }

    private void applyFont(Context context) {
        Typeface typeface = getTypeface();
        CustomFont.getInstance(context).applyfont(this, typeface != null ? typeface.getStyle() : Typeface.NORMAL);
    }
}
